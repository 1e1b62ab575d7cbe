/*
 * Shows one of four kinds of cow records (name and date) read from the local database, chosen by
 * the index given to the constructor. Loading runs getList on a new background thread and hands
 * the result back through a Handler, so the backing list is swapped and redrawn on the thread that
 * created the adapter. Each count query reports to the host, through EmptyCheck, whether the list
 * is empty together with that index.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Calving;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Drying_Adapter extends RecyclerView.Adapter<Drying_Adapter.MyViewHolder> {
    private static String url_all_products = "http://www."+MainActivity.URL+".appspot.com/android_read_breeding";
    private static final String TAG_SUCCESS = "success";
    private static String TABLE_NAME="drying_list";
    private static final String COWNAME = "cow";
    private static final String DATE = "date";

    private ProgressDialog pDialog;
    String[] name={"Green cow","Yellow cow","Cow That","Cowcow","Many cow","Lazy cow","Huge cow","Smart cow","Samantha cow","Ashley cow","cow cow cow"};
    String[] breed={"sire","jime","Sorato","june","sholy","ndiju","chowjo","Smart cow","Samantha cow","Ashley cow","cow cow cow","sds","sassd","sdssd"};
    String[] details={"Av","found in kamba land","which one?","a very funny cow","oh the numbers","sleeps all day","size is everything","can code C#","it has a nice smile","good lookin cow","and a very cow christmass"};
    JSONParser jParser = new JSONParser();
    JSONArray products = null;
    FragmentManager manager;
    List<Calving> populator=new ArrayList<>();
    LayoutInflater inflater;
    DbHandler db;
    EmptyCheck emptyCheck;
    /**
     * Built with the no-argument constructor, so it is tied to the Looper of the thread that
     * creates the adapter; that thread must have one, as the main thread does.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };

    Context context;
    int index;
    Activity activity;
    /**
     * choice selects the table in getList, and context must implement EmptyCheck. The first load
     * starts here, so the list stays empty until the worker posts back.
     */
    public Drying_Adapter(Context context, int choice) {
        this.context=context;
        this.index=choice;
        inflater=LayoutInflater.from(context);
        db=new DbHandler(context);
        emptyCheck=(EmptyCheck)context;
        refreshFromDB();
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=inflater.inflate(R.layout.calving_row,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Calving c=populator.get(position);
        holder.title.setText(c.getCow());
        holder.detail.setText(DbHandler.displayDate(c.getDate()));
    }

    public void refreshFromDB(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database read happens on the worker thread, off the UI thread.
                final List<Calving> fresh = getList();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing and refilling happen inside the posted Runnable, so the list
                        // only changes on the handler's thread and never while RecyclerView reads
                        // it from another.
                        populator.clear();
                        populator.addAll(fresh);
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();

    }

    /**
     * 0 gives getPD, 1 drying, 2 steaming, 3 calving; any other value, such as 5, falls back to
     * getDrying. Every branch returns Calving objects.
     */
    public List<Calving> getList(){
        switch (index){
            case 0:return db.getPD();
            case 1:return db.getDrying();
            case 2:return db.getSteaming();
            case 3:return db.getCalving();
            default:return db.getDrying();
        }
    }

    @Override
    public int getItemCount() {
        // Passes index so a host with several of these lists can tell which one is empty.
        emptyCheck.emptyCheck(populator.isEmpty(),index);
        return populator.size();
    }
    public interface EmptyCheck{
        void emptyCheck(boolean empty, int index);
    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        View selected;
        TextView title,detail;
        public MyViewHolder(View view) {
            super(view);
            title=(TextView)view.findViewById(R.id.name);
            detail=(TextView)view.findViewById(R.id.date);
        }
    }

}
