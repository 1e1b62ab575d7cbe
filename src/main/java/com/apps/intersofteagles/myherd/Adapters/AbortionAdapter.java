/*
 * Shows abortion records in a selectable RecyclerView list and refreshes them from a remote
 * breeding endpoint. `load` starts a background task that saves each downloaded record to the
 * local database, marks it sent and marks its insemination as aborted. Only after that does
 * `refreshDb` rebuild the list from the database. Clicks, long clicks and empty-state checks go to
 * the hosting context, which must implement `Interactor`. Selection is kept as a separate list of
 * items from `populator`, and each bound row shows its selected marker from it.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.BreedingActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Abortion;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbortionAdapter extends RecyclerView.Adapter<AbortionAdapter.Holder> {
  /**
   * Rows shown, in display order; `refreshDb` replaces its contents and `deleteSelection` removes
   * from it.
   */
  List<Abortion> populator = new ArrayList<>();
  /**
   * Items currently selected; a row shows its `select` view when this list contains its item, so
   * `contains` relies on `Abortion` equality.
   */
  List<Abortion> selection = new ArrayList<>();
  Context context;
  LayoutInflater inflater;
  DbHandler db;
  Interactor interactor;
  JSONParser jParser = new JSONParser();
  ProgressDialog pDialog;
  JSONArray products;

  public AbortionAdapter(Context context) {
    this.context=context;
    this.db=new DbHandler(context);
    this.inflater=LayoutInflater.from(context);
    // The cast throws `ClassCastException` at construction if the context does not implement
    // `Interactor`.
    this.interactor=(Interactor) context;
  }
  @Override
  public void onBindViewHolder(Holder holder, int position) {
    final Abortion item=populator.get(position);
    holder.cost.setText("Cost: "+context.getResources().getString(R.string.currency)+item.getCost());
    holder.name.setText(item.getCowname());
    MDate mDate=new MDate(item.getDate());
    holder.date.setText(mDate.smartDate());
    holder.option.setText("Option: "+item.getOption());
    holder.vet.setText("Vet: "+item.getVet());
    holder.cause.setText("Cause: "+item.getCause());
    holder.cost.setText("Cost: "+context.getResources().getString(R.string.currency)+item.getCost());
    // Visibility is set on every bind, because recycled holders would otherwise keep a previous
    // row's marker.
    holder.select.setVisibility(selection.contains(item)?View.VISIBLE:View.GONE);
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        interactor.onItemClicked(item);
      }
    });
    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        interactor.onItemLongClicked(item);
        return true;
      }
    });
    // Records saved by the download task carry status "sent" and get the `sent` icon; any other
    // status gets `double_tick`.
    if (item.getStatus().equals("sent")){
      ImageView inflated=(ImageView) holder.itemView.findViewById(R.id.upload_status);
      inflated.setImageResource(R.drawable.sent);
    }else{
      ImageView inflated=(ImageView) holder.itemView.findViewById(R.id.upload_status);
      inflated.setImageResource(R.drawable.double_tick);
    }
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    View row=inflater.inflate(R.layout.row_abortion,parent,false);
    return new Holder(row);
  }

  @Override
  public int getItemCount() {
    // The host is told whether the list is empty each time the count is queried, tagged with code
    // 0.
    interactor.emptyChecker(populator.isEmpty(),0);
    return populator.size();
  }
  class Holder extends RecyclerView.ViewHolder{
    TextView name,date,vet,cost,option,cause;
    View select;
    public Holder(View itemView) {
      super(itemView);
      select=itemView.findViewById(R.id.selected);
      name=(TextView) itemView.findViewById(R.id.title);
      date=(TextView) itemView.findViewById(R.id.date_summary);
      vet=(TextView) itemView.findViewById(R.id.venue);
      cost=(TextView) itemView.findViewById(R.id.cost_desc);
      cause=(TextView) itemView.findViewById(R.id.cause);
      option=(TextView) itemView.findViewById(R.id.option);
    }
  }
  public void toggleSelection(Abortion abortion,int position){
    if (selection.contains(abortion)){
      selection.remove(abortion);
    }else{
      selection.add(abortion);
    }
    // The row is located with `indexOf`, so the item must be in `populator`; if it is not, -1 is
    // passed.
    notifyItemChanged(populator.indexOf(abortion));
  }
  public void clearSelection(){
    selection.clear();
    notifyDataSetChanged();
  }
  public void selectAll(){
    selection.clear();
    selection.addAll(populator);
    notifyDataSetChanged();
  }
  /**
   * Removes selected items from the displayed list only; the database and the `selection` list
   * itself are left unchanged.
   */
  public void deleteSelection(){
    for (Abortion mAbort : selection){
      populator.remove(mAbort);
    }
    notifyDataSetChanged();
  }
  /**
   * Compares sizes only, so an empty list with an empty selection counts as all selected.
   */
  public boolean allSelected(){
    return selection.size()==populator.size();
  }
  public List<Abortion> getSelection(){
    return this.selection;
  }
  public List<Abortion> getPopulator(){
    return this.populator;
  }

  /**
   * Goes through the network download; `refreshDb` alone reloads only what is already stored
   * locally.
   */
  public void refresh(){
    load();
  }
  public void refreshDb(){
    populator.clear();
    List<Abortion> stored=db.getAbortions(null,null);
    for (Abortion mAbort :stored){
      populator.add(mAbort);
    }
    this.notifyDataSetChanged();
  }
  public void load(){
    new LoadAllProducts().execute();
  }
  public interface Interactor{
    void onItemClicked(Abortion item);
    void onItemLongClicked(Abortion item);
    void emptyChecker(boolean empty,int code);
  }
  class LoadAllProducts extends AsyncTask<String, Integer, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      LoadAllProducts task=this;
      // The dialog is built even in incognito mode, so the progress and dismiss calls later always
      // have a dialog to act on.
      pDialog = new ProgressDialog(context);
      pDialog.setMessage("Connecting. Please wait...");
      pDialog.setIndeterminate(false);
      pDialog.setCancelable(false);
      pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      pDialog.setMax(100);
      pDialog.setProgress(0);
      pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // `cancel(true)` makes `isCancelled` true, which the download loop checks before each
          // record, and routes completion to `onCancelled` instead of `onPostExecute`.
          task.cancel(true);
        }
      });
      if (!BreedingActivity.incognito) {
        pDialog.show();
      }
    }

    protected String doInBackground(String... args) {
      List<NameValuePair> params = new ArrayList<>();
      // The request is scoped to the current farmer, whose id is sent under the key held in
      // `C.farmerID`.
      params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
      String url = "https://" + MainActivity.URL + ".appspot.com/" + "android_breeding";
      JSONObject json = jParser.makeHttpRequest(url, "GET", params);
      DbHandler db=new DbHandler(context);
      if (json != null) {
        try {
          Log.i("All Products: ", json.toString());
        } catch (Exception ignored) {

        }
        try {
          int success = json.getInt("success");
          if (success == 1) {
            products = json.getJSONArray("abortions_data");
            // The list shows these once onPostExecute reads them back from the database, on the main thread.
            for (int i = 0; i < products.length(); i++) {
              JSONObject c = products.getJSONObject(i);
              if (isCancelled()) {
                break;
              }

              // Storing each json item in variable
              String name = c.getString("name");
              // A record missing any required key (name, code, option, date, cause, cost, vet)
              // throws `JSONException`; this ends the loop and leaves later records unsaved.
              c.getString("code");
              String option = c.getString("option");
              String date = c.getString("date");
              String cause = c.getString("cause");
              String cost = c.getString("cost");
              String vet = c.getString("vet");
              // `row_id` and `insemination_id` are optional. If `row_id` is missing both stay
              // null, and if only `insemination_id` is missing, `row_id` keeps its value.
              String row_id=null,
                      insemination_id = null;
              try{
                row_id = c.getString("row_id");
                insemination_id = c.getString("insemination_id");
              }catch (Exception ignore){}

              Abortion item = new Abortion(name,insemination_id,option,date,cause,cost,vet,"sent",row_id);
              db.addAbortion(item);
              // Saving the record is followed by two updates: its row is marked "sent" by
              // `row_id`, and the linked calving record is set to "Aborted".
              db.updateStatus("abortion_records","idd",row_id,"sent");
              db.updateCalvingStatus("Aborted",insemination_id);

              publishProgress(i);
            }
            return null;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      return null;
    }

    protected void onProgressUpdate(Integer... args) {
      try {
        // Progress is the zero-based index over the count, so with 4 records the updates are 0,
        // 25, 50 and 75, and the bar never reaches 100.
        double prog = (double) args[0] / (double) products.length() * 100.0;
        pDialog.setProgress((int)prog);
        pDialog.setMessage("Downloading breeding records..");
      } catch (Exception ignored) {
      }
    }
    @Override
    protected void onCancelled(String s) {
      try {
        pDialog.dismiss();
      } catch (Exception ignored) {
      }
      // Records already saved before cancelling are not reloaded here; they appear only after the
      // next `refreshDb`.
      AbortionAdapter.this.notifyDataSetChanged();
    }

    protected void onPostExecute(String file_url) {
      pDialog.dismiss();
      // The list is rebuilt from the database rather than from the JSON, so both downloaded and
      // previously stored records appear.
      refreshDb();
      AbortionAdapter.this.notifyDataSetChanged();
    }
  }
}
