// Stand-in for Firebase Realtime Database, which can't be had here: one data tree kept in memory for the
// running app. Writes change the tree at once; value and child listeners are told on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.ExclusionStrategy;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Holds the whole tree in one shared instance. A write puts each path update into root, then
 * re-evaluates every registration, which posts only the events whose result changed. A null or
 * empty value removes its node and any parent that is left empty. Unlike Firebase, the returned
 * Task is already complete, because no server has to confirm the write.
 */
public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    // Children sort by key: keys that are 32-bit integers first, by number, then the rest as text.
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };
    // Objects are mapped by their fields; references to Android or Firebase objects are no data.
    static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) {
            String name = f.getDeclaredClass().getName();
            return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("com.google.firebase.");
        }

        public boolean shouldSkipClass(Class<?> c) {
            return false;
        }
    }).create();
    private static FirebaseDatabase instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private Object root;
    private long lastPushTime;
    private final char[] lastRandom = new char[12];

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    // Keys made from the time (8 chars) and a random tail that counts up within one millisecond,
    // so they sort in the order they were made.
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        char[] key = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        if (now != lastPushTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = PUSH_CHARS.charAt(random.nextInt(64));
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 'z') lastRandom[i--] = '-';
            if (i >= 0) lastRandom[i] = PUSH_CHARS.charAt(PUSH_CHARS.indexOf(lastRandom[i]) + 1);
        }
        lastPushTime = now;
        System.arraycopy(lastRandom, 0, key, 8, 12);
        return new String(key);
    }

    synchronized Task<Void> write(Map<List<String>, Object> updates) {
        for (Map.Entry<List<String>, Object> update : updates.entrySet())
            root = put(root, update.getKey(), 0, toTree(update.getValue()));
        for (Registration r : new ArrayList<>(registrations)) r.update();
        return Tasks.forResult(null);
    }

    synchronized void listen(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        if (once) {
            DataSnapshot snapshot = query.snapshot(query.evaluate(root));
            main.post(() -> value.onDataChange(snapshot));
            return;
        }
        Registration r = new Registration(query, value, child);
        registrations.add(r);
        r.update();
    }

    /**
     * Only the listener object is matched, so this drops it from every query it was added to;
     * Firebase removes it only from the query that removeEventListener is called on.
     */
    synchronized void unlisten(Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.value == listener || r.child == listener) {
                r.active = false;
                it.remove();
            }
        }
    }

    private class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        boolean active = true, started;
        Object last;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        void update() {
            Object now = query.evaluate(root);
            if (value != null) {
                if (started && Objects.equals(now, last)) return;
                DataSnapshot snapshot = query.snapshot(now);
                post(() -> value.onDataChange(snapshot));
            } else {
                Map<?, ?> before = last instanceof Map ? (Map<?, ?>) last : new HashMap<>();
                Map<?, ?> after = now instanceof Map ? (Map<?, ?>) now : new HashMap<>();
                for (Map.Entry<?, ?> e : before.entrySet()) {
                    if (after.containsKey(e.getKey())) continue;
                    DataSnapshot gone = new DataSnapshot((String) e.getKey(), e.getValue());
                    post(() -> child.onChildRemoved(gone));
                }
                String previous = null;
                for (Map.Entry<?, ?> e : after.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot((String) e.getKey(), e.getValue());
                    String prev = previous;
                    if (!before.containsKey(e.getKey())) post(() -> child.onChildAdded(snapshot, prev));
                    else if (!e.getValue().equals(before.get(e.getKey())))
                        post(() -> child.onChildChanged(snapshot, prev));
                    previous = (String) e.getKey();
                }
            }
            started = true;
            last = now;
        }

        private void post(Runnable event) {
            main.post(() -> {
                if (active) event.run();
            });
        }
    }

    // The tree: maps (TreeMap by KEYS) of children, with String, Boolean, Long or Double leaves.
    // Empty maps are never kept.
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        @SuppressWarnings("unchecked")
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(KEYS);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    static Object child(Object node, String key) {
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    static Object toTree(Object value) {
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement e) {
        if (e.isJsonObject() || e.isJsonArray()) {
            Map<String, Object> map = new TreeMap<>(KEYS);
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> c : ((JsonObject) e).entrySet()) {
                    Object v = fromJson(c.getValue());
                    if (v != null) map.put(c.getKey(), v);
                }
            } else {
                JsonArray array = (JsonArray) e;
                for (int i = 0; i < array.size(); i++) {
                    Object v = fromJson(array.get(i));
                    if (v != null) map.put(String.valueOf(i), v);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (!e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (!p.isNumber()) return p.getAsString();
        Number n = p.getAsNumber();
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        return d == Math.rint(d) && Math.abs(d) < 9007199254740992d ? (Object) (long) d : (Object) d;
    }

    // A map whose keys are 0..n (at least half of them present) reads back as a list, as arrays were written.
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object k : map.keySet()) {
            Integer i = asInt((String) k);
            if (i == null || i < 0) {
                max = -2;
                break;
            }
            max = Math.max(max, i);
        }
        if (max >= 0 && map.size() * 2 > max) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    static JsonElement toJson(Object node) {
        return GSON.toJsonTree(plain(node));
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        try {
            Integer i = Integer.valueOf(key);
            return i.toString().equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
