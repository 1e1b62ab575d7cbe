/*
 * Builds a sectioned list of calving records from the local database, grouped by how long ago the
 * calving was: under 45 days, 45 to 90 days, and over 90 days. populator mixes String headers with
 * Calved records, and getItemViewType gives 0 for Calved and 1 for anything else. That type
 * decides which holder onCreateViewHolder builds and how onBindViewHolder fills it. The
 * constructor loads the data at once, and redefine reloads and redraws.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Calved;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * This class sorts out the calving records displaying them according the number of days after 
 * calving 
 * 
 */

public class PostCalvedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Order is header, its group, next header, and so on; every non-Calved element is shown as a
     * header through toString.
     */
    List<Object> populator = new ArrayList<>();
    /**
     * Rows whose record is in this list show the selected marker; this class only reads it.
     */
    List<Object> selection = new ArrayList<>();
    // JSON Node names
    private static final String TAG_SUCCESS = "success";

    // url to get all products list
    private static String url_all_products = "http://www."+ MainActivity.URL +".appspot.com/android_breeding";

    JSONParser jParser = new JSONParser();

    // products JSONArray
    JSONArray products = null;

    // Progress Dialog
    private ProgressDialog pDialog;

    private static final String TABLE_NAME = "calved_data";
    private static final String DATE = "date";
    private static final String CALF_CODE = "calf_code";
    private static final String SEX = "sex";
    private static final String COLOR = "color";
    private static final String COWNAME = "cow";
    private static final String CALF_NAME = "calf_name";
    private static final String BIRTH_WEIGHT = "weight";

    String [] name={"Green cow","Yellow cow","Cow That","Cowcow","Many cow","Lazy cow","Huge cow",
            "Smart cow","Samantha cow", "Ashley cow", "cow cow cow"};
    String [] breed={"sire","jime","Sorato","june","sholy","ndiju","chowjo","Smart cow",
            "Samantha cow", "Ashley cow", "cow cow cow", "sds", "sassd", "sdssd"};
    String [] details={"Av","found in kamba land","which one?","a very funny cow","oh the numbers",
            "sleeps all day","size is everything","can code C#","it has a nice smile",
            "good lookin cow","and a very cow christmass"};

    LayoutInflater inflater;
    DbHandler db;
    Context context;

    Activity activity;
    public PostCalvedAdapter(Context context) {
        this.context=context;
        inflater= LayoutInflater.from(context);
        db = new DbHandler(context);
        // Loads straight away, so the list is full before the adapter is attached.
        refreshFromDB();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v=inflater.inflate(R.layout.calved_row,parent,false);
        View title=inflater.inflate(R.layout.row_title,parent,false);
        // Type 0 gets a calving card; every other type gets a header row holder.
        if(viewType==0) return new MyViewHolder(v);
        else return new Holder(title);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder hold, int position) {

        Object object=populator.get(position);
        if(hold.getItemViewType()==0){
            MyViewHolder holder= (MyViewHolder) hold;
            final Calved calved=(Calved) object;
            Cow cow=db.getCowById(calved.getCow());
            // Shows the cow's name if the cow id is found; otherwise shows the raw cow id.
            holder.title.setText(cow!=null? cow.getName():calved.getCow());
            holder.detail.setText(DbHandler.displayDate(calved.getDate()));

            // Tags the card with its record and holder, so code that holds only the view can get
            // both back with getTag.
            holder.root.setTag(R.id.object, calved);
            holder.root.setTag(R.id.holder, holder);

            // Status must not be null; "sent" shows the sent icon and any other value shows
            // double_tick.
            if(calved.getStatus().equals("sent"))
            {
                holder.status.setImageResource(R.drawable.sent);
            }
            else
            {
                holder.status.setImageResource(R.drawable.double_tick);
            }

            holder.selected.setVisibility(selection.contains(calved)? View.VISIBLE: View.GONE);
        }
        else {
            Holder holder= (Holder) hold;
            holder.title.setText(object.toString());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the element's class, so headers and records can be mixed in one
        // list.
        return populator.get(position) instanceof Calved?0:1;
    }

    public void redefine(){
        refreshFromDB();
        notifyDataSetChanged();
    }
    public void refreshFromDB(){
        populator.clear();
        // Each window compares only dates. For example, a calving 30 days ago falls in the first
        // group, 60 days in the second, and 120 in the third. A calving exactly 45 days ago goes
        // to the second group, and one exactly 90 days ago goes to the third.
        List<Calved> newPregs = db.getPostCalved("date(date) > date('now', '-45 day')");
        List<Calved> milkingPregs = db.getPostCalved("date(date) <= date('now', '-45 day') AND date(date) > date('now', '-90 day')");
        List<Calved> dryPregs = db.getPostCalved("date(date) <= date('now', '-90 day')");

        // Headers are added even when their group is empty.
        populator.add("0 - 45 days");
        populator.addAll(newPregs);
        populator.add("45 - 90 days");
        populator.addAll(milkingPregs);
        populator.add("Over 90 days");
        populator.addAll(dryPregs);

        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return populator.size();
    }
    class MyViewHolder extends RecyclerView.ViewHolder{
        CardView root;
        TextView title, detail;
        RelativeLayout layout;
        View selected;
        ImageView icon;
        ImageView status;



        public MyViewHolder(View itemView) {
            super(itemView);
            root= (CardView) itemView.findViewById(R.id.root);
            title=(TextView) itemView.findViewById(R.id.title);
            detail=(TextView) itemView.findViewById(R.id.date);
            layout=(RelativeLayout) itemView.findViewById(R.id.layout);
            selected=itemView.findViewById(R.id.selected);
            icon= (ImageView) itemView.findViewById(R.id.icon);
            status=(ImageView) itemView.findViewById(R.id.status);

        }
    }
    class Holder extends RecyclerView.ViewHolder{
        TextView title;
        public Holder(View itemView) {
            super(itemView);
            // The whole row_title view is used as the TextView; if that layout's root is not a
            // TextView, this cast throws.
            title=(TextView) itemView;
        }
    }

}
