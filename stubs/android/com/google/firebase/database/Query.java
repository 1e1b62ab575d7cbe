// Stand-in for Firebase Realtime Database's Query: a location with an optional order by a child,
// equalTo filter and limitToLast, read from the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Each builder returns a new Query on the same path, so orderByChild, equalTo and limitToLast can
 * be chained. In evaluate, children are sorted by the chosen child and then by key. The equalTo
 * filter is applied before limitToLast keeps the last entries, so limitToLast(2) after equalTo
 * gives the last two matches.
 */
public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final Object equal;
    private final int last;

    Query(FirebaseDatabase db, List<String> path, String orderBy, Object equal, int last) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
        this.last = last;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, equal, last);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value, last);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, orderBy, equal, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, null, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, null, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(listener);
    }

    DataSnapshot snapshot(Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }

    // A copy of what this query sees now: the node, or its chosen children in query order.
    Object evaluate(Object root) {
        Object node = root;
        for (String key : path) node = FirebaseDatabase.child(node, key);
        if (orderBy == null && equal == null && last == 0) return copy(node);
        if (!(node instanceof Map)) return null;
        List<Map.Entry<?, ?>> children = new ArrayList<>(((Map<?, ?>) node).entrySet());
        if (orderBy != null) {
            children.sort((a, b) -> {
                int c = compare(FirebaseDatabase.child(a.getValue(), orderBy), FirebaseDatabase.child(b.getValue(), orderBy));
                return c != 0 ? c : FirebaseDatabase.KEYS.compare((String) a.getKey(), (String) b.getKey());
            });
        }
        Map<String, Object> out = new LinkedHashMap<>();
        int from = 0;
        if (equal != null) children.removeIf(e -> !Objects.equals(equal, FirebaseDatabase.child(e.getValue(), orderBy)));
        if (last > 0) from = Math.max(0, children.size() - last);
        for (Map.Entry<?, ?> e : children.subList(from, children.size())) out.put((String) e.getKey(), copy(e.getValue()));
        return out.isEmpty() ? null : out;
    }

    // Order of values: none, false, true, numbers, text, then objects.
    private static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 1) return Boolean.compare((Boolean) a, (Boolean) b);
        if (ra == 2) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 3) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new TreeMap<>(FirebaseDatabase.KEYS);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }
}
