/*
 * Shows the cows stored in the local database as a selectable RecyclerView list. The constructor
 * loads the cows right away through refreshFromDatabase, and it reports changes and clicks to the
 * context, which must implement EmptyListener. Each row shows the cow's name, category, send
 * status and whether it is selected. A tap is passed on to the listener. The listener can then
 * call select(View) with the row's layout to toggle the cow in the shared selection list.
 * animateTo brings the shown list in line with a target list through separate remove, add and move
 * notifications.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Cow_Adapter_Market extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ProgressDialog pDialog;
    Context context;
    LayoutInflater inflater;

    EmptyListener emptyListener;
private static String url_all_products = "http://www." + MainActivity.URL + ".appspot.com/android_read_cows";
    String[] name = {"Green cow", "Yellow cow", "Cow That", "Cowcow", "Many cow", "Lazy cow", "Huge cow", "Smart cow", "Samantha cow", "Ashley cow", "cow cow cow"};
    String[] breed = {"sire", "jime", "Sorato", "june", "sholy", "ndiju", "chowjo", "Smart cow", "Samantha cow", "Ashley cow", "cow cow cow", "sds", "sassd", "sdssd"};
    String[] details = {"Av", "found in kamba land", "which one?", "a very funny cow", "oh the numbers", "sleeps all day", "size is everything", "can code C#", "it has a nice smile", "good lookin cow", "and a very cow christmass"};
    JSONParser jParser = new JSONParser();

    Activity activity;
    FragmentManager manager;

    private static final String TAG_SUCCESS = "success";
    private static final String TAG_DATE = "date";

    private static final String TABLE_NAME = "cows";
    private static final String COWNAME = "cowname";
    private static final String BREED = "breed";
    private static final String DOB = "dob";
    private static final String LACTATION = "lactations";
    private static final String COW_CODE = "cowcode";
    private static final String SIRE = "sire";
    private static final String DAM = "dam";
    private static final String COLOR = "color";
    private static final String CATEGORY = "category";
    private static final String GROUP = "group";
    private static final String BIRTH_WEIGHT = "bweight";


    private static final String TABLE_SALES = "salesdata";
    private static final String TABLE_DEATHS = "deathsdata";
    private static final String CLIENT = "client";
    private static final String CAUSE = "cause";
    private int type = 0;
    private static String TABLE = "deaths";
    private static final int COW = 0;
    private static final int SALE = 1;
    private static final int DEATH = 2;

    DbHandler db;
    JSONArray products = null;
    List<Cow> populator = new ArrayList<>();
    public List<Object> selection = new ArrayList<>();

    /**
     * The context must implement EmptyListener, or the cast throws ClassCastException. Because the
     * list is loaded here, listChanged fires before the adapter is attached to any RecyclerView.
     */
    public Cow_Adapter_Market(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
        emptyListener = (EmptyListener) context;
        db = new DbHandler(context);

        refreshFromDatabase();
    }
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Cow_Holder(inflater.inflate(R.layout.cow_row, parent, false));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Cow_Holder cowHolder = (Cow_Holder) holder;
        final Cow cow = populator.get(position);
        cowHolder.title.setText(cow.getName().toUpperCase());
        cowHolder.detail.setText(cow.getCategory().toLowerCase());
        cowHolder.layout.setTag(cow);
        // Membership is decided by List.contains, so by Cow equality. Both branches set visibility
        // and background because a recycled holder still shows whatever the previous row left.
        if (selection.contains(cow)){

            cowHolder.selected.setVisibility(View.VISIBLE);
            cowHolder.layout.setBackgroundColor(context.getResources().getColor(R.color.select));
        }
        else{
            cowHolder.selected.setVisibility(View.GONE);
            cowHolder.layout.setBackgroundColor(context.getResources().getColor(R.color.windowBackground));
        }

        // Only the exact status "sent" gets the sent icon. Any other value, including an empty
        // one, gets the double tick.
        if (cow.getStatus().equals("sent")) {
            cowHolder.status.setImageResource(R.drawable.sent);

        } else {
            cowHolder.status.setImageResource(R.drawable.double_tick);
        }
        // The holder and the cow are stored under keys on the row layout. The shared clickListener
        // and select(View) then need only the clicked view to recover them.
        cowHolder.layout.setTag(R.id.holder,cowHolder);
        cowHolder.layout.setTag(R.id.object,cow);

        cowHolder.layout.setOnClickListener(clickListener);
    }
    /**
     * A single listener instance serves every row. It does not select anything itself; it hands
     * the cow to EmptyListener.itemSelected, which decides what happens.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Cow cow = (Cow) v.getTag(R.id.object);
           emptyListener.itemSelected(cow);

        }
    };
    /**
     * The view must be a row layout that onBindViewHolder has tagged, or the holder is null and
     * the cast target is missing. This changes the row's views directly and sends no notify call.
     * Adding a cow pops the marker from scale 0 to 1 over 300 ms, while removing it hides the
     * marker at once.
     */
    public void select(View v){
        Cow_Holder holder = (Cow_Holder) v.getTag(R.id.holder);
        Cow cow = (Cow) v.getTag(R.id.object);

        if (selection.contains(cow)){
            selection.remove(cow);
            holder.selected.setVisibility(View.GONE);
            holder.layout.setBackgroundColor(context.getResources().getColor(R.color.windowBackground));
        }
        else{
            selection.add(cow);
            holder.selected.setVisibility(View.VISIBLE);
            holder.selected.setScaleX(0);
            holder.selected.setScaleY(0);
            holder.selected.animate().scaleY(1).scaleX(1).setDuration(300).setInterpolator(new DecelerateInterpolator());
            holder.layout.setBackgroundColor(context.getResources().getColor(R.color.select));
        }
    }
    /**
     * Returns the live selection list itself, so a caller that changes it changes what later binds
     * show.
     */
    public List<Object> getSelection() {
        return selection;
    }

    /**
     * Looks up each row view once per inflated layout so that binding does not search the view
     * tree again.
     */
    class Cow_Holder extends RecyclerView.ViewHolder{
        TextView title, detail;
        ImageView icon,status;
        RelativeLayout selected,layout;

        public Cow_Holder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.address);
            detail = (TextView) itemView.findViewById(R.id.row_detail);
            icon = (ImageView) itemView.findViewById(R.id.list_image);
            status = (ImageView) itemView.findViewById(R.id.status);
            selected = (RelativeLayout) itemView.findViewById(R.id.selected);
            layout = (RelativeLayout) itemView.findViewById(R.id.cow_press);

        }
    }

    public interface EmptyListener {
        void itemCheck(boolean isEmpty);
        void listChanged(List<Cow> list);
        void itemSelected(Cow cow);
    }
    /**
     * Replaces the list contents with the current database rows. Only the listener is told here;
     * no RecyclerView notify call is made.
     */
    public void refreshFromDatabase() {

        type = COW;

        populator.clear();
        List<Cow> cow_list = db.getCows();
        // looping through all rows and adding to list
        for (Cow cow : cow_list) {
            populator.add(cow);
        }
        emptyListener.listChanged(populator);

    }

    /**
     * Empties the backing list without notifying the RecyclerView or the listener.
     */
    public void clearList() {
        populator.clear();
    }


    @Override
    public int getItemCount() {
        // The RecyclerView asks for the count often, so itemCheck is called on every query, not
        // only when the list changes.
        emptyListener.itemCheck(populator.isEmpty());
        return populator.size();
    }


    /**
     * Each of these three methods changes the backing list and sends the matching fine-grained
     * notification, so rows animate rather than redraw.
     */
    public Cow removeItem(int position) {
        Cow model = populator.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, Cow model) {
        populator.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final Cow model = populator.remove(fromPosition);
        populator.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    private void applyRemovals(List<Cow> cows) {
        // Walking from the end means that removing index i only shifts entries that have already
        // been checked.
        for (int i = populator.size() - 1; i >= 0; i--) {
            final Cow model = populator.get(i);
            if (!cows.contains(model)) {
                removeItem(i);
            }
        }
    }

    /**
     * Each missing cow is inserted at the index it has in the target list. This matches only
     * because removals have already run.
     */
    public void applyAdditions(List<Cow> cows) {
        for (int i = 0, count = cows.size(); i < count; i++) {
            final Cow model = cows.get(i);
            if (!populator.contains(model)) {
                addItem(i, model);
            }
        }
    }

    public void applyMovements(List<Cow> cows) {
        // Works from the last target position backwards and moves each cow still out of place to
        // its target index.
        for (int toPosition = cows.size() - 1; toPosition >= 0; toPosition--) {
            final Cow model = cows.get(toPosition);
            final int fromPosition = populator.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * The order matters. For example, with the list [A,B,C] and the target [C,D,A], removals drop
     * B to give [A,C]. Additions insert D at index 1 to give [A,D,C]. Movements then move A to
     * index 2, giving [D,C,A], and D to index 1, giving [C,D,A].
     */
    public void animateTo(List<Cow> cows) {
        applyRemovals(cows);
        applyAdditions(cows);
        applyMovements(cows);
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<Cow> getList() {
        return populator;
    }

    /**
     * Formats a numeric string with grouping and no decimals in the default locale. For example,
     * "1234567" becomes "1,234,567" and "1234.6" rounds to "1,235". Input that fails to parse,
     * including null, is returned unchanged.
     */
    public String number(String num){
        String values = num;
        try {
            DecimalFormat formatter = new DecimalFormat("#,###");
            values = formatter.format(Double.valueOf(num));
        } catch(Exception e) {
        }
        return values;
    }
}
