/*
 * Shows one animal's breeding records in a compact list, with date, cost in Ksh and bull name.
 * `loadFromDb` fills it from the local database for a given animal id and redraws it.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class Ai_smallAdapter extends RecyclerView.Adapter<Ai_smallAdapter.Holder> {
  List<Breeding> populator = new ArrayList<>();
  Context context;
  DbHandler db;
  String type;
  LayoutInflater inflater;
  public Ai_smallAdapter(Context context,String type) {
    this.context=context;
    this.db=new DbHandler(context);
    this.type=type;
    this.inflater=LayoutInflater.from(context);
  }

  @Override
  public void onBindViewHolder(Holder holder, int position) {
    Breeding item=populator.get(position);
    holder.date.setText(item.getDate());
    holder.cost.setText("Ksh "+item.getCost());

      // `getBull_name()` must not return null, since `toLowerCase` is called on it directly.
      holder.desc.setText("Bull: " + item.getBull_name().toLowerCase());
  }

  @Override
  public int getItemCount() {
    return populator.size();
  }
  /**
   * The list is cleared and refilled, not merged, so calling it again for another animal replaces
   * the earlier rows.
   */
  public void loadFromDb(String animal_id){
    populator.clear();
    populator.addAll(db.getIndiBreedings(animal_id));
    this.notifyDataSetChanged();

  }
  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new Holder(inflater.inflate(R.layout.small_row,parent,false));
  }
  class Holder extends RecyclerView.ViewHolder{
    TextView date,desc,cost;
    public Holder(View itemView) {
      super(itemView);
      date=(TextView) itemView.findViewById(R.id.date_summary);
      desc=(TextView) itemView.findViewById(R.id.desc);
      cost=(TextView) itemView.findViewById(R.id.cost_desc);
    }
  }
}
