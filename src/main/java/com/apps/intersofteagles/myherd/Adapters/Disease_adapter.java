/*
 * RecyclerView adapter that lists disease records read from the local database and syncs them from
 * the server. Its flow is the same as for deworming: refreshDB loads rows, LoadAllProducts fetches
 * JSON, maps each entry with Gson, stores it as "sent", and redefine reloads the rows. Empty state
 * goes to an EmptyListener context if there is one; otherwise it goes to the Health_disease
 * placeholder. removeItem, addItem and moveItem, combined by animateTo, change the shown list in
 * place with item-level notifications so that filtering can animate.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.HealthActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.Health_disease;
import com.apps.intersofteagles.myherd.POJOs.Disease;
import com.apps.intersofteagles.myherd.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Disease_adapter extends RecyclerView.Adapter<Disease_adapter.Holder>
		{

	LayoutInflater inflater;
	DbHandler db;
	Context context;
	ClickListener clickListener;


	// Progress Dialog
	private ProgressDialog pDialog;

	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();

	// url to get all products list
	private static String url_all_products = "https://www."
			+ MainActivity.URL + ".appspot.com/android_cow_health";
	private static String url_retrieve_products = "https://www."
			+ MainActivity.URL + ".appspot.com/android_cow_health";

	// JSON Node names
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_TABLE = "vaccinations";
	private static final String TAG_NAME = "cow";
	private static final String TAG_DATE = "date";
	private static final String COST = "cost";
	private static final String NO_OF_COWS = "no_of_cows";
	private static final String VACCINE = "vaccine";
	// products JSONArray
	JSONArray products = null;
	/**
	 * Rows currently shown. refreshDB replaces the contents, while animateTo edits the list in
	 * place.
	 */
	List<Disease> populator = new ArrayList<Disease>();
	/**
	 * Range set by retrieve; it is sent with the request only while retrieve is true.
	 */
	private String date1, date2;

	private boolean retrieve = false;

	public Disease_adapter(Context context){
		this.context = context;
		db = new DbHandler(context);
		// Throws ClassCastException unless the hosting context implements ClickListener.
		clickListener = (ClickListener) context;
		inflater = LayoutInflater.from(context);
		refreshDB();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.row_disease, parent, false);
		return new Holder(view);
	}


	@Override
	public int getItemCount() {
		// A context that implements EmptyListener handles the empty state itself, and the static
		// placeholder is then left alone.
		if(context instanceof EmptyListener) {
			if(populator.size()==0) ((EmptyListener) context).isEmpty();
			else ((EmptyListener) context).isPopulated();
		}
		else if(populator.size()==0) {
			Health_disease.placeholder.setVisibility(View.VISIBLE);
		}
		else{
			Health_disease.placeholder.setVisibility(View.GONE);
		}
		return populator.size();
	}

	@Override
	public void onBindViewHolder(final Holder holder, final int position) {
		final Disease disease = populator.get(position);
		holder.name.setText(disease.getName());
		holder.remarks.setText(disease.getRemarks());
		// The holder and the record are stored as tags on the row layout so code holding only the
		// view can get them back.
		holder.layout.setTag(R.id.holder, holder);
		holder.layout.setTag(R.id.object, disease);
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int current = holder.getAdapterPosition();
				// NO_POSITION means the row has been removed or is waiting for layout, so the tap
				// is ignored rather than reporting an invalid index.
				if (current == RecyclerView.NO_POSITION) return;
				clickListener.onDiseaseClicked(disease, current);
			}
		});

		holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int current = holder.getAdapterPosition();
				if (current == RecyclerView.NO_POSITION) return true;
				clickListener.onDiseaseLongClicked(disease, current);
				return true;
			}
		});

		holder.selected.setVisibility(selection.contains(disease) ? View.VISIBLE : View.GONE);
		// Only the status "sent" shows the sent icon; anything else shows double_tick. The status
		// must not be null.
		if(disease.getStatus().equals("sent")){
			holder.status.setImageResource(R.drawable.sent);
		}
		else{
			holder.status.setImageResource(R.drawable.double_tick);
		}

	}
	/**
	 * Holds the row's child views, looked up once per inflated row.
	 */
	class Holder extends RecyclerView.ViewHolder{

		TextView name, remarks;
		ImageView image, status;
		RelativeLayout layout;
		View selected;

		public Holder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);
			remarks = (TextView) itemView.findViewById(R.id.remarks);
			image = (ImageView) itemView.findViewById(R.id.image);
			selected = itemView.findViewById(R.id.selected);
			status = (ImageView) itemView.findViewById(R.id.status);
			layout = (RelativeLayout) itemView.findViewById(R.id.layout);

		}

	}

	/**
	 * Returns the adapter's own list, not a copy.
	 */
	public List<Disease> getSelection() {
		return selection;
	}

	/**
	 * The reload runs before the flag is cleared; refreshDB here ignores the range either way.
	 */
	public void redefine(){
		notifyDataSetChanged();
		refreshDB();
		if(retrieve)
			retrieve = false;
	}
	public void refresh(){
		populator.clear();
		refreshDB();
		new LoadAllProducts().execute();
	}

	/**
	 * Loads all diseases whatever the range, and always returns 1.
	 */
	public int refreshDB(){
		populator.clear();
		populator.addAll(db.getDiseases());
		notifyDataSetChanged();
		return 1;
	}

	public void retrieve(String date1, String date2){
		this.date1 = date1;
		this.date2 = date2;
		retrieve = true;
		int records = refreshDB();
		// Because refreshDB returns 1, a fetch starts whenever getDays returns more than 1.
		// Otherwise, the flag is cleared at once.
		if(records < DbHandler.getDays(date1, date2)){
			new LoadAllProducts().execute();
		}
		else if(retrieve){
			retrieve = false;
		}
	}

	/**
	 * Leaves context, db, inflater and clickListener null, so reloading, binding and syncing need
	 * the Context constructor.
	 */
	public Disease_adapter(){

	}

	/**
	 * Removes the row and notifies only that position so RecyclerView can animate the removal.
	 */
	public Object removeItem(int position) {
		final Disease model = populator.remove(position);
		notifyItemRemoved(position);
		return model;
	}

	public void addItem(int position, Disease model) {
		populator.add(position, model);
		notifyItemInserted(position);
	}

	/**
	 * Remove and then insert keeps the other rows in order; notifyItemMoved animates the row from
	 * its old index to its new one.
	 */
	public void moveItem(int fromPosition, int toPosition) {
		final Disease model = populator.remove(fromPosition);
		populator.add(toPosition, model);
		notifyItemMoved(fromPosition, toPosition);
	}

	/**
	 * Walks backwards so that removing index i does not shift the indices still to be visited.
	 */
	private void applyRemovals(List<Disease> models) {
		for(int i=populator.size()-1; i>=0; i--){
			final Disease model = populator.get(i);
			if(!models.contains(model)){
				removeItem(i);
			}
		}
	}
	/**
	 * Inserts each missing model at its index in the target list, so the new rows land in roughly
	 * the right place before applyMovements puts them in order.
	 */
	public void applyAdditions(List<Disease> models) {
		for(int i = 0; i<models.size(); i++){
			final Disease model = models.get(i);
			if(!populator.contains(model)){
				addItem(i, model);
			}
		}
	}
	/**
	 * Works from the end, finding each model's current index and moving it to its target index;
	 * models not in the shown list are skipped.
	 */
	public void applyMovements(List<Disease> models) {
		for(int toPosition=models.size()-1; toPosition>=0; toPosition--){
			final Disease model = models.get(toPosition);
			final int fromPosition = populator.indexOf(model);
			if(fromPosition >= 0 && fromPosition != toPosition){
				moveItem(fromPosition, toPosition);
			}
		}
	}

	/**
	 * The order matters: after removals and additions both lists hold the same models, so
	 * movements only need to reorder them. For example, [A,B,C] to [C,A] removes B to give [A,C],
	 * then moves A to index 1 to give [C,A].
	 */
	public void animateTo(List<Disease> models){
		applyRemovals(models);
		applyAdditions(models);
		applyMovements(models);
	}
	/**
	 * Returns the live list used for binding.
	 */
	public List<Disease> getList(){
		return populator;
	}

	public interface ClickListener{
		public void onDiseaseClicked(Disease disease, int position);
		public void onDiseaseLongClicked(Disease disease, int position);
	}
	public interface EmptyListener{
		public void isEmpty();
		public void isPopulated();
	}
	class LoadAllProducts extends AsyncTask<String, Integer, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Loading diseases...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.setMax(100);
			pDialog.setProgress(0);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			final AsyncTask asyncTask = this;
			pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							asyncTask.cancel(true);
						}
					});
			if(!HealthActivity.incognito)
				pDialog.show();
		}

		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(
					C.farmerID, MainActivity.USER_ID));
			if(retrieve){
				params.add(new BasicNameValuePair("date1",
						date1));
				params.add(new BasicNameValuePair("date2",
						date2));
			}
			// getting JSON string from URL
			String url = retrieve ? url_retrieve_products : url_all_products;
			JSONObject json = jParser.makeHttpRequest(url,
					"GET", params);

			// Check your log cat for JSON reponse
			if (json != null) {
				try {
					Log.i("All Products: ", json.toString());
				} catch (Exception e) {
				}
			} else {
				return "Could not reach the server. Diseases were not synced.";
			}

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					// products found
					// Getting Array of Products
					String JSON_DATA = "diseases_data";
					// Records come from the "diseases_data" array, not from TAG_TABLE.
					products = json.getJSONArray(JSON_DATA);

					// looping through All Products; the list shows them once redefine reads them back
					// from the database, on the main thread and with their status.
					Gson gson = new Gson();
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						if (isCancelled()) {
							return null;
						}
						// Gson fills Disease fields from JSON keys with matching names; the status
						// is then forced to "sent" before storing.
						Disease disease = gson.fromJson(c.toString(), Disease.class);
						disease.setStatus("sent");
						db.addDisease(disease);
						// Marks the stored record sent by matching disease_id against the record's
						// row_id.
						db.updateStatus("disease_records", "disease_id", disease.getRow_id(), "sent");
						// Drives onProgressUpdate. For 10 records the bar reaches 90%, with index
						// 9, before the dialog closes.
						publishProgress(i);
					}
					return null;
				}
			} catch (JSONException e) {
				Log.e("EX", e.getMessage(), e);
				e.printStackTrace();
				// Records stored before the bad entry remain and appear after the reload.
				return "Some diseases could not be loaded. The list may be incomplete.";
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			try {
				double percent = (double) progress[0] / products.length() * 100;
				pDialog.setProgress((int) percent);
			} catch (Exception e) {
			}
		}

		@Override
		protected void onCancelled(String result) {
			try{pDialog.dismiss();}catch (Exception e){}
			// Cancelling still reloads so records stored before the cancel are shown.
			redefine();
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String message) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			redefine();
			// Only a non-null message from doInBackground produces a toast.
			if (message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}

	/**
	 * Field initializers run before any constructor body, so this list exists when the
	 * constructor's refreshDB triggers binding.
	 */
	List<Disease> selection = new ArrayList<Disease>();
	/**
	 * Flips membership using equals and redraws only that row's selection marker.
	 */
	public void toggleSelection(Disease disease, int position){
		if(selection.contains(disease)){
			selection.remove(disease);
		}
		else{
			selection.add(disease);
		}
		notifyItemChanged(position);
	}

	public void clearSelection(){
		selection.clear();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the selection with every row now shown.
	 */
	public void selectAll(){
			selection.clear();
			selection.addAll(populator);
			notifyDataSetChanged();
	}
	/**
	 * Removes the selected records from the shown list only, then clears the selection so
	 * allSelected and the markers start fresh.
	 */
	public void deleteSelection(){
		for(Disease disease : selection){
			populator.remove(disease);
		}
		selection.clear();
		notifyDataSetChanged();
	}
	/**
	 * True when the counts match, including when both lists are empty.
	 */
	public boolean allSelected(){
		if(selection.size() == populator.size())
			return true;
		else return false;
	}

}
