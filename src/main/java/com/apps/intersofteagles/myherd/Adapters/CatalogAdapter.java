/*
 * Shows catalog items with name, vendor, unit price and description under a fixed program icon.
 * Callers fill it with setPopulator, addItem or clear, none of which notify the RecyclerView, so
 * the caller must call notifyDataSetChanged afterwards. A selection list exists, but no shown
 * method uses it.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.POJOs.Catalog;
import com.apps.intersofteagles.myherd.R;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.Holder>{

	Context context;
	LayoutInflater inflater;
	List<Catalog> populator = new ArrayList<Catalog>();
	List<Catalog> selection = new ArrayList<Catalog>();
	
	public CatalogAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list itself, so later changes the caller makes to that list change what
	 * the adapter shows.
	 */
	public void setPopulator(List<Catalog> populator) {
		this.populator = populator;
	}
	
	/**
	 * Appends without notifying; the new row shows only after the caller notifies the adapter.
	 */
	public void addItem(Catalog registry){
		populator.add(registry);
	}
	
	public void clear(){
		populator.clear();
	}
	
	
	@Override
	public void onBindViewHolder(Holder holder, int position) {
		Catalog item = populator.get(position);
		holder.name.setText(item.getItem_name());
		holder.desc.setText("Vendor: "+item.getVendor_name());
		holder.desc2.setText("Unit price: "+item.getUnit_price());
		holder.desc3.setText("Description: "+item.getDesc());
		
	}
	@Override
	public int getItemCount() {
		return populator.size();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(inflater.inflate(R.layout.row_catalog, parent, false));
	}

	class Holder extends RecyclerView.ViewHolder {

			TextView name, desc, desc2,desc3;
			
		public Holder(View itemView) {
			super(itemView);
			name = itemView.findViewById(R.id.name);
			desc = itemView.findViewById(R.id.desc);
			desc2 = itemView.findViewById(R.id.desc2);
			desc3 = itemView.findViewById(R.id.desc3);
			
			// Every row gets the same drawable; the icon is set once here, not per item.
			CircularImageView profile_photo = itemView.findViewById(R.id.icon);
			profile_photo.setImageResource(R.drawable.program);
		}
		
	}
}
