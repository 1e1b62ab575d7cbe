/*
 * Lists agents in a RecyclerView, each with its name, category and route on a catalog-style row
 * with a fixed staff icon. The list can be replaced wholesale, which redraws it, or grown item by
 * item without duplicates, which does not redraw it.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.POJOs.Agents;
import com.apps.intersofteagles.myherd.R;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class AgentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  List<Agents> populator = new ArrayList<>();
  Context context;
  LayoutInflater inflater;

  public AgentsAdapter(Context context) {
    this.context=context;
    this.inflater=LayoutInflater.from(context);
  }

  public void clear(){populator.clear();}

  /**
   * The caller's list object is adopted, not copied, so later changes the caller makes to it
   * affect what is shown.
   */
  public void setPopulator(List<Agents> populator) {
    this.populator = populator;
    notifyDataSetChanged();
  }

  /**
   * Duplicates are rejected by `equals`; no change notification is sent, so callers must refresh
   * the view after adding.
   */
  public void addItem(Agents item) {
    if (!populator.contains(item))
      this.populator.add(item);
  }

  @Override
  public int getItemCount() {
    return populator.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    Agents item=populator.get(position);
    final CompanyHolder companyHolder=(CompanyHolder) holder;
    companyHolder.name.setText(item.getName());
    companyHolder.desc2.setText("Category: "+item.getCategory());
    companyHolder.desc3.setText("Route: "+item.getRoute());
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View rowCompany =inflater.inflate(R.layout.row_catalog,parent,false);
    return new CompanyHolder(rowCompany);
  }
  class CompanyHolder extends RecyclerView.ViewHolder{

    TextView name,desc3,desc2,desc;
    public CompanyHolder(View itemView) {
      super(itemView);
      name=itemView.findViewById(R.id.title);
      desc=itemView.findViewById(R.id.desc);
      desc2=itemView.findViewById(R.id.desc2);
      desc3=itemView.findViewById(R.id.desc3);
      // The extra description line and the icon are the same for every agent, so they are set once
      // per holder instead of on each bind.
      desc.setVisibility(View.GONE);
      CircularImageView iconAgent=itemView.findViewById(R.id.icon);
      iconAgent.setImageResource(R.drawable.staff);
    }
  }
}
