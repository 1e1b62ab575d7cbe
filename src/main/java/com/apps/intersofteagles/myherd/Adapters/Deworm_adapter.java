/*
 * RecyclerView adapter that lists deworming records from the local database and syncs them from
 * the server. refreshDB fills populator from DbHandler, and the rows are bound from that list.
 * refresh and retrieve start LoadAllProducts, which sends a GET with the farmer ID and, in range
 * mode, two dates. It stores each returned record locally with status "sent", and then redefine
 * reads the database again on the main thread. Row taps go to the Context, which must implement
 * ClickListener. The selection list is kept apart from the shown rows.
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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.HealthActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.Health_deworming;
import com.apps.intersofteagles.myherd.POJOs.Deworm;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deworm_adapter extends RecyclerView.Adapter<Deworm_adapter.Holder>{

	LayoutInflater inflater;
	DbHandler db;
	Context context;
	EmptyListener emptyListener;
	String name[] = new String[]{ "Green cow",
			"Yellow cow",
			"Cow That",
			"Cowcow",
			"Many cow",
			"Lazy cow",
			"Huge cow",
			"Smart cow",
			"Samantha cow",
			"Ashley cow",
			"cow cow cow"
	};
	String details[] = new String[]{
			"A very green cow",
			"found in kamba land",
			"which one?",
			"a very funny cow",
			"oh the numbers",
			"sleeps all day",
			"size is everything",
			"can code C#",
			"it has a nice smile",
			"good lookin cow",
			"and a very cow christmass"};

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
	private static final String TAG_TABLE = "deworming";
	private static final String TAG_NAME = "cow";
	private static final String TAG_DATE = "date";
	private static final String COST = "cost";
	private static final String NO_OF_COWS = "no_of_cows";
	private static final String DEWORMER = "dewormer";
	// products JSONArray
	JSONArray products = null;
	/**
	 * Rows currently shown. refreshDB clears and rebuilds it from the database each time, so edits
	 * made here last only until the next reload.
	 */
	List<Deworm> populator = new ArrayList<Deworm>();
	/**
	 * Records the user has picked. Lookups use contains and remove, so matching depends on how
	 * Deworm defines equals.
	 */
	List<Deworm> selection = new ArrayList<Deworm>();
	/**
	 * Date range set by retrieve. It is read only while retrieve is true, both for the local query
	 * and for the request parameters.
	 */
	private String date1, date2;
	/**
	 * Range mode flag. retrieve sets it, and redefine clears it once a background load has
	 * finished or been cancelled.
	 */
	private boolean retrieve = false;

	public Deworm_adapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Throws ClassCastException unless the hosting context implements ClickListener.
		clickListener = (ClickListener) context;
		db = new DbHandler(context);
		// The first fill comes only from the local database; no request is made until refresh or
		// retrieve is called.
		refreshDB();
	}


	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.row_deworm, parent, false);
		return new Holder(view);
	}


	@Override
	public int getItemCount() {
		// RecyclerView calls this often, so the placeholder is kept in step with the list.
		// Health_deworming.placeholder must already be set when the list is first measured.
		if(populator.size()==0) {
			Health_deworming.placeholder.setVisibility(View.VISIBLE);
		}
		else{
			Health_deworming.placeholder.setVisibility(View.GONE);
		}
		return populator.size();
	}
	ClickListener clickListener;

	@Override
	public void onBindViewHolder(final Holder holder, final int position) {
		final Deworm deworm = populator.get(position);
		holder.name.setText(deworm.getName());
		holder.category.setText(deworm.getDewormer());
		holder.cost.setText(deworm.getCost());
		holder.date.setText(DbHandler.displayDate(deworm.getDate()));
		holder.date2.setText(DbHandler.displayDate(deworm.getDate2()));
		holder.root.setTag(R.id.holder, holder);
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Takes the holder's position at click time rather than the bound position, since
				// rows can shift after binding.
				clickListener.onDewormClicked(deworm, holder.getAdapterPosition());
			}
		});
		holder.root.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				clickListener.onDewormLongClicked(deworm, holder.getAdapterPosition());
				// Returning true consumes the long press, so a normal click does not also fire.
				return true;
			}
		});

		holder.selected.setVisibility(selection.contains(deworm) ? View.VISIBLE : View.GONE);
		// Only the exact status "sent" shows the sent icon; any other value shows double_tick. The
		// status must not be null.
		if(deworm.getStatus().equals("sent")){
			holder.status.setImageResource(R.drawable.sent);
		}
		else{
			holder.status.setImageResource(R.drawable.double_tick);
		}

	}

	/**
	 * Caches the row's child views once per inflated row so binding avoids repeated lookups.
	 */
	class Holder extends RecyclerView.ViewHolder {
		CardView root;
		RelativeLayout layout;
		TextView name, category, date, date2, cost;
		ImageView image1, icon, status;
		View selected;

		public Holder(View itemView) {
			super(itemView);
			root = (CardView) itemView.findViewById(R.id.root);
			name = (TextView) itemView.findViewById(R.id.name);
			date = (TextView) itemView.findViewById(R.id.from);
			category = (TextView) itemView.findViewById(R.id.to);
			date2 = (TextView) itemView.findViewById(R.id.date_received);
			cost = (TextView) itemView.findViewById(R.id.quantity);
			image1 = (ImageView) itemView.findViewById(R.id.separator_top);
			icon = (ImageView) itemView.findViewById(R.id.image_health);
			selected = itemView.findViewById(R.id.selected);
			status = (ImageView) itemView.findViewById(R.id.status);
			layout = (RelativeLayout) itemView.findViewById(R.id.layout);}
	}

	/**
	 * Callback pair an implementer can use to learn whether the list is empty or populated.
	 */
	public interface EmptyListener{
		public void isEmpty();
		public void isPopulated();
	}

	/**
	 * Returns the adapter's own list, so callers that change it change the selection directly.
	 */
	public List<Deworm> getSelection() {
		return selection;
	}

	/**
	 * refreshDB runs before the flag is cleared, so the reload still uses the requested range.
	 * Later reloads go back to all records.
	 */
	public void redefine(){
		notifyDataSetChanged();
		refreshDB();
		if(retrieve)
			retrieve = false;
	}

	/**
	 * Shows local data at once, then syncs in the background; the rows are read again when the
	 * task finishes.
	 */
	public void refresh(){
		populator.clear();
		refreshDB();
		new LoadAllProducts().execute();
	}

	/**
	 * Returns the number of distinct dates, not rows. For example, five records spread over three
	 * dates return 3, which retrieve compares with the day count.
	 */
	public int refreshDB(){
		populator.clear();
		List<String> dates = new ArrayList<String>();
		// "ALL" tells getDeworms to ignore dates; in range mode the two stored dates are passed
		// instead.
		String date_action = retrieve ? date1 : "ALL";
		String date_action2 = retrieve ? date2 : null;
		List<Deworm> health = db.getDeworms(date_action, date_action2);
		for(Deworm hr : health){
			populator.add(hr);
			if(!dates.contains(hr.getDate())){
				dates.add(hr.getDate());
			}
		}
		notifyDataSetChanged();
		return dates.size();
	}


	/**
	 * The String result is a message to show as a toast, or null when there is nothing to report.
	 */
	class LoadAllProducts extends AsyncTask<String, Integer, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Loading deworming...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.setMax(100);
			pDialog.setProgress(0);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			// The listener captures the task so the dialog's Cancel button can stop it.
			final AsyncTask asyncTask = this;
			pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							asyncTask.cancel(true);
						}
					});
			// The dialog is always built, so the later dismiss calls have an object to act on; it
			// is shown only outside incognito mode.
			if(!HealthActivity.incognito)
				pDialog.show();
		}


		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The farmer ID is always sent; the date pair is added only in range mode.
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
				// No response means nothing is stored. onPostExecute shows this text and still
				// reloads the local rows.
				return "Could not reach the server. Deworming records were not synced.";
			}

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				// Any success value other than 1 falls through to the final return null, so no
				// message is shown.
				if (success == 1) {
					// products found
					// Getting Array of Products
					products = json.getJSONArray(TAG_TABLE);

					// looping through All Products
					// The list shows these once onPostExecute reads them back from the database, on the main thread.
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						// Checked before each record. Records stored before cancellation stay in
						// the database, and onCancelled runs instead of onPostExecute.
						if (isCancelled()) {
							return null;
						}

						// Storing each json item in variable
						String name = c.getString("name");
						String code = c.getString("code");
						String date2 = c.getString("next_date");
						String cost = c.getString(COST);
						String dewormer = c.getString(DEWORMER);
						String date = c.getString(TAG_DATE);
						// Records without a row_id keep "none".
						String row_id = "none";
						try{row_id = c.getString("row_id");}
						catch (Exception e){}
						Deworm deworm = new Deworm(name,
								date, dewormer, cost, date2, "sent", row_id);
						// The record is stored first and then marked sent, matched by name and
						// date in the deworming_records table.
						db.addDeworm(deworm);
						db.updateStatus("deworming_records", "name", name, "date", date, "sent");
					}
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				pDialog.dismiss();
				// A parse failure stops the loop, so the records stored before the bad entry
				// remain.
				return "Some deworming records could not be loaded. The list may be incomplete.";
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			try {
				// Percent is index over array length times 100; for example, item 3 of 12 gives
				// 25. Errors, such as products still being null, are ignored.
				double percent = (double) progress[0] / products.length() * 100;
				pDialog.setProgress((int) percent);
			} catch (Exception e) {
			}
		}

		@Override
		protected void onCancelled(String result) {
			try{pDialog.dismiss();}catch (Exception e){}
			// Reloads from the database so records stored before the cancel are shown.
			redefine();
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String message) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			redefine();
			// A toast appears only when the background step returned a message.
			if (message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}

	/**
	 * Loads the range locally and fetches from the server only when there are fewer distinct dates
	 * than days. For example, a 7-day range with 4 stored dates triggers a fetch. Without a fetch,
	 * the flag stays set, so later refreshDB calls keep using this range.
	 */
	public void retrieve(String date1, String date2){
		this.date1 = date1;
		this.date2 = date2;
		retrieve = true;
		int records = refreshDB();
		if(records < DbHandler.getDays(date1, date2)){
			new LoadAllProducts().execute();
		}
	}

	/**
	 * Adds the record if it is absent and removes it if present, then redraws only that row to
	 * show or hide its marker.
	 */
	public void toggleSelection(Deworm deworm, int position){
		if(selection.contains(deworm)){
			selection.remove(deworm);
		}
		else{
			selection.add(deworm);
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
	 * Removes the selected records from the shown list only; nothing here touches the database,
	 * and the selection stays as it was.
	 */
	public void deleteSelection(){
		for(Deworm deworm : selection){
			populator.remove(deworm);
		}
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

	/**
	 * Implemented by the hosting context; each call passes the record and its current adapter
	 * position.
	 */
	public interface ClickListener{
		public void onDewormClicked(Deworm deworm, int position);
		public void onDewormLongClicked(Deworm deworm, int position);
	}

}
