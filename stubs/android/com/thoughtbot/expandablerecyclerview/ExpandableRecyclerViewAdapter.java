// Stand-in for thoughtbot expandablerecyclerview's ExpandableRecyclerViewAdapter: lays the groups and
// the children of expanded groups out as one flat list; a click on a group row expands or collapses it.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int GROUP = 2, CHILD = 1;
    protected final List<? extends ExpandableGroup> groups;
    /**
     * Expansion is held only in this array: unlike the library, there is no onSaveInstanceState or
     * onRestoreInstanceState, so expanded groups are not kept when the adapter is recreated.
     */
    private final boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    // {group index, child index or -1 for the group row} of a flat position.
    private int[] locate(int flatPosition) {
        int p = flatPosition;
        for (int g = 0; g < groups.size(); g++) {
            if (p == 0) return new int[]{g, -1};
            p--;
            int children = expanded[g] ? groups.get(g).getItemCount() : 0;
            if (p < children) return new int[]{g, p};
            p -= children;
        }
        throw new IndexOutOfBoundsException("No row at " + flatPosition);
    }

    @Override
    public int getItemCount() {
        int count = groups.size();
        for (int g = 0; g < groups.size(); g++) if (expanded[g]) count += groups.get(g).getItemCount();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CHILD) return onCreateChildViewHolder(parent, viewType);
        GVH holder = onCreateGroupViewHolder(parent, viewType);
        holder.setOnGroupClickListener(this::toggle);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        // Unlike the library, binding a group row does not call expand() or collapse() on its
        // holder, so a recycled holder learns its state only from its own clicks.
        if (at[1] < 0) onBindGroupViewHolder((GVH) holder, position, groups.get(at[0]));
        else onBindChildViewHolder((CVH) holder, position, groups.get(at[0]), at[1]);
    }

    public boolean toggleGroup(int flatPos) {
        return toggle(flatPos);
    }

    private boolean toggle(int flatPosition) {
        int g = locate(flatPosition)[0];
        int children = groups.get(g).getItemCount();
        expanded[g] = !expanded[g];
        if (expanded[g]) notifyItemRangeInserted(flatPosition + 1, children);
        else notifyItemRangeRemoved(flatPosition + 1, children);
        return expanded[g];
    }
}
