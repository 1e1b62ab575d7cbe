/*
 * Lists breed catalog entries held as raw JSON objects, showing each entry's name and code.
 * Tapping a row opens a `BreedCatalog` dialog with that entry's full JSON object.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Dialogs.BreedCatalog;
import com.apps.intersofteagles.myherd.POJOs.Catalog;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BreedCatalogAdapter extends RecyclerView.Adapter<BreedCatalogAdapter.Holder> {
  Context context;
  LayoutInflater inflater;
  List<JSONObject> populator = new ArrayList<>();
  List<Catalog> selection = new ArrayList<>();
  public BreedCatalogAdapter(Context context) {
    this.context=context;
    this.inflater=LayoutInflater.from(context);
  }
  /**
   * The caller's list is adopted by reference and no redraw is triggered, so callers must call
   * `notifyDataSetChanged` themselves.
   */
  public void setPopulator(List<JSONObject> populator){
    this.populator=populator;
  }
  public void addItem(JSONObject item){
    this.populator.add(item);
  }
  /**
   * Clearing also empties any list passed earlier to `setPopulator`, because that list is shared,
   * and no redraw is triggered.
   */
  public void clear(){
    this.populator.clear();
  }
  @Override
  public void onBindViewHolder(Holder holder, int position) {
    // The object is captured `final` so the click listener opens the dialog for this row's entry.
    final JSONObject catalog=populator.get(position);
    // If "name" or "code" is missing, the stack trace is printed and that field and any remaining
    // one stay blank.
    holder.name.setText("");
    holder.code.setText("");
    try {
      holder.name.setText(catalog.getString("name"));
      holder.code.setText("Code: "+catalog.getString("code"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        BreedCatalog details=new BreedCatalog(context,catalog);
        details.show();
      }
    });
  }

  @Override
  public int getItemCount() {
    return populator.size();
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    View row=inflater.inflate(R.layout.row_breed_cata,parent,false);
    return new Holder(row);
  }
  class Holder extends RecyclerView.ViewHolder{
    TextView name,code;
    public Holder(View itemView) {
      super(itemView);
      name=(TextView)itemView.findViewById(R.id.title);
      // The code text is shown in the view with id `from`.
      code=(TextView)itemView.findViewById(R.id.from);
    }
  }
}
