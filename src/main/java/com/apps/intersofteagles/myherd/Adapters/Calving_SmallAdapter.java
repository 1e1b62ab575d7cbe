/*
 * Lists one animal's calving records in a compact row showing date, calf code and lower-cased calf
 * name. The list starts empty; loadFromDb replaces it with what the database returns for the given
 * name and redraws the list.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Calved;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class Calving_SmallAdapter extends RecyclerView.Adapter<Calving_SmallAdapter.Holder>{

	Context context;
	LayoutInflater inflater;
	List<Calved> populator = new ArrayList<>();
	String type;
	DbHandler db;
	
	public Calving_SmallAdapter(Context context, String type) {
		this.context = context;
		db = new DbHandler(context);
		this.type= type;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		Calved calved = populator.get(position);
		holder.date.setText(calved.getDate());

		holder.cost.setText("Code: "+calved.getCalf_code());
		// Throws if a record has no calf name, since toLowerCase is called on it directly.
		holder.desc.setText("Calf: "+calved.getCalf_name().toLowerCase());
	}

	@Override
	public int getItemCount() {
		return populator.size();
	}

	
	
	/**
	 * Clears the old rows first, so rows from an earlier name never remain.
	 */
	public void loadFromDb(String name) {
		populator.clear();
		populator.addAll(db.geInditCalved(name));
		notifyDataSetChanged();
	}
	
	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(inflater.inflate(R.layout.small_row, parent, false));
	}

	class Holder extends RecyclerView.ViewHolder {

		TextView date, desc, cost;

		public Holder(View itemView) {
			super(itemView);
			date = itemView.findViewById(R.id.detail);
			desc = itemView.findViewById(R.id.desc);
			cost = itemView.findViewById(R.id.cost);
			
		}
		
	}
}
