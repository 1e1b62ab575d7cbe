/*
 * Shows calving records from the local database in a selectable list, and can also pull the
 * farmer's calving records from the breeding web service into that database. The constructor loads
 * rows straight away; refresh runs LoadAllProducts, which writes every server row through
 * DbHandler and then calls redefine to reload the list from the database. The post flag decides
 * both which rows refreshFromDB loads and what each row's title shows. Selection is held in a
 * separate list that onBindViewHolder reads to show or hide each row's highlight. Clicks and empty
 * or loading changes go to the hosting Context, which must implement both listener interfaces.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.app.Activity;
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

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.BreedingActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Calved;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calved_Adapter extends RecyclerView.Adapter<Calved_Adapter.MyViewHolder>{

	LayoutInflater inflater;
	FragmentManager manager;
	Context context;
	Activity activity;
	EmptyListener emptyListener;
	ClickListener clickListener;

	/**
	 * Lets the host switch between empty, populated and loading views; isEmpty or isPopulated
	 * fires on every getItemCount call, so it may fire many times per layout pass.
	 */
	public interface EmptyListener{
		public void isEmpty();
		public void isPopulated();
		public void onLoading(boolean loading);
	}
	
	public Calved_Adapter(Context context, FragmentManager manager){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.manager = manager;
		// Both casts throw ClassCastException at construction if the Context does not implement
		// EmptyListener and ClickListener.
		emptyListener = (EmptyListener) context;
		clickListener = (ClickListener) context;
		db = new DbHandler(context);
		// post is still false here, so the first load always uses db.getCalved(null); setPost only
		// takes effect on the next refreshFromDB or redefine.
		refreshFromDB();
	}
	
	
	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.calved_row, parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position) {
		final Calved calved = populator.get(position);
		Cow cowById = db.getCowById(calved.getCow());
		
		String text;
		// In post mode the title is the mother's name when the cow id resolves locally, else the
		// raw cow id; otherwise it is the calf's name.
		if (post)
			text = cowById != null ? cowById.getName() : calved.getCow();
		else
			text = calved.getCalf_name();
		
		holder.title.setText(text);
		holder.detail.setText(DbHandler.displayDate(calved.getDate()));

		// The record and its holder are kept as view tags so code holding only the view can get
		// them back.
		holder.root.setTag(R.id.object, calved);
		holder.root.setTag(R.id.holder, holder);
		
		holder.root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// getAdapterPosition gives the row's current position, not the one it was bound
				// at, because rows can move after binding.
				clickListener.onCalvedClicked(calved, holder.getAdapterPosition());
				
			}
		});

		holder.root.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				clickListener.onCalvedLongClicked(calved, holder.getAdapterPosition());

				return true;
			}
		});

		// Only records whose status is "sent" get the sent icon; any other status shows the double
		// tick.
		if (calved.getStatus().equals("sent")) 
			holder.status.setImageResource(R.drawable.sent);
		 else 
			holder.status.setImageResource(R.drawable.double_tick);

		// Membership is tested with List.contains, so it depends on Calved's equals.
		holder.selected.setVisibility(selection.contains(calved) ? View.VISIBLE : View.GONE);
	}
	
	public List<Calved> getSelection(){
		return selection;
	}

	public List<Calved> getList(){
		return populator;
	}
	
	class MyViewHolder extends RecyclerView.ViewHolder {

		TextView title;
		TextView detail;

		RelativeLayout layout;
		View selected;
		ImageView icon;
		ImageView status;
		
		CardView root;
		
		public MyViewHolder(View view) {
			super(view);
			root = view.findViewById(R.id.root);
			title = view.findViewById(R.id.title);
			detail = view.findViewById(R.id.detail);
			layout = view.findViewById(R.id.layout);
			selected = view.findViewById(R.id.selected);
			icon = view.findViewById(R.id.icon);
			status = view.findViewById(R.id.status);
		}

	}
	private static String url_all_products = "https://www."+ MainActivity.URL+".appspot.com/android_breeding";

	private static final String TAG_SUCCESS = "success";
	private static final String TABLE_NAME = "calved_data";

	// products JSONArray
	JSONArray products = null;
	
	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();
	List<Calved> populator = new ArrayList<Calved>();
	List<Calved> selection = new ArrayList<Calved>();
	DbHandler db;
	private ProgressDialog pDialog;
	private static final String DATE = "date";
	private static final String COLOR = "color";
	private static final String SEX = "sex";
	private static final String CALF_NAME = "calf_name";
	private static final String CALF_CODE = "calf_code";
	private static final String COWNAME = "cow";
	private static final String BIRTH_WEIGHT = "weight";
	String[] name = {"Green cow","Yellow cow","Cow That","Cowcow","Many cow","Lazy cow",
			"Huge cow","Smart cow","Samantha cow","Ashley cow","cow cow cow"};    
	String[] breed = {"sire","jime","Sorato","june","sholy","ndiju","chowjo","Smart cow",
			"Samantha cow","Ashley cow","cow cow cow","sds", "sassd", "sdssd"};
	String[] details = {"Av","found in kamba land","which one?","a very funny cow","oh the numbers", 
			"sleeps all day", "size is everything", "can code C#","it has a nice smile","good lookin cow",
			"and a very cow christmass" };
	
	
	class LoadAllProducts extends AsyncTask<String, Integer, String> {

		/**
		 * Before starting background thread
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is horizontal with max 100 because onProgressUpdate reports a percentage;
			// the Cancel button cancels this task, which ends the row loop at the next isCancelled
			// check.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Loading cows...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgress(0);
			pDialog.setCancelable(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			final LoadAllProducts task = this;
			pDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", 
					
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							task.cancel(true);					
						}
					});
			pDialog.setCancelable(false);
			// In incognito mode no dialog is shown, but the host is still told loading has
			// started.
			if (!BreedingActivity.incognito)
				pDialog.show();
			emptyListener.onLoading(true);
		}
		
		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The request sends only the current user's farmer id.
			params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_all_products, "GET",  params);

			if (json != null) {
				try{Log.i("All Products: ", json.toString());}catch(Exception e){}

				try {
					// Checking for SUCCESS TAG
					int success = json.getInt(TAG_SUCCESS);
					// Rows are only read when the server reports success as 1; any other value, or
					// a null response, leaves the database unchanged.
					if (success == 1) {

						// Getting Array of Products
						products = json.getJSONArray(TABLE_NAME);

						// looping through All Products
						for (int i = 0; i < products.length(); i++) {
							JSONObject c = products.getJSONObject(i);
							// Returning after cancellation makes AsyncTask call onCancelled
							// instead of onPostExecute.
							if (isCancelled())
								return null;
							// A JSONException on one row skips only that row; a failure outside
							// this block ends the whole loop.
							try {
							// Storing each json item in variable
							String date = c.getString(DATE);
							String name = c.getString("cowname");
							String cow_code = c.getString("cowcode");
							String calfName = c.getString(CALF_NAME);
							String bullName = c.getString("bullname");
							String sex = c.getString(SEX);
							String bull_code = c.getString("bullcode");
							String weight = c.getString(BIRTH_WEIGHT);
							String breed = c.getString("breed");
							String calf_code = c.getString(CALF_CODE);
							String color = c.getString(COLOR);
							String row_id = c.getString("row_id");
							String insemination_id = c.getString("insemination_id");
							String cow_id = null;
							
							try {
								// cow_id is optional in the response; when missing it stays null
								// unless the cow code matches a local cow.
								cow_id = c.getString("cow_id");
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// A local cow found by code takes precedence over the server's cow_id.
							Cow cowByCode = db.getCowByCode(cow_code);
							if (cowByCode != null)
								cow_id= cowByCode.getId();
							
							// Server rows are stored with status "sent", so they show the sent
							// icon.
							Calved calved = new Calved(calfName,cow_id, insemination_id, weight, calf_code, color, sex, date, "sent", row_id, breed);

							db.addCalved(calved);
							db.updateStatus("calving_records", "name", name, "sent");
							
							// Publishes the row index, which onProgressUpdate turns into a
							// percentage.
							publishProgress(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

				return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				// Percentage of rows done: index 4 of 10 rows gives 40; the last row of 10 gives
				// 90.
				int progress = (int) (((double)values[0]/(double)products.length())*100);
				pDialog.setProgress(progress);
			} catch (Exception e) {
			}
		}
		
		@Override
		protected void onCancelled(String result) {
			try {
				pDialog.dismiss();
				emptyListener.onLoading(false);
			} catch (Exception e) {
			}
			// Even a cancelled download reloads the list, so rows stored before cancellation
			// appear.
			redefine();
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			emptyListener.onLoading(false);
			redefine();

		}

	}

	/**
	 * Reloads from the database and redraws; used after each download finishes or is cancelled.
	 */
	public void redefine() {
		refreshFromDB();
		notifyDataSetChanged();
	}

	public void refresh(){
		new LoadAllProducts().execute();
	}

	public void refreshFromDB(){
		populator.clear();
		// Post mode keeps only records dated more than 45 days before today in SQLite's date
		// terms, so a record 46 days old is included and one 45 days old is not.
		List<Calved> calved = post ? db.getPostCalved("date(date) < date('now', '-45 day')") : db.getCalved(null);
		for (Calved datum : calved ) 
			populator.add(datum);
		
		notifyDataSetChanged();
	}
	
	private boolean post;
	public void setPost(boolean post) {
		this.post = post;
	}
	public boolean isPost() {
		return post;
	}
	public interface ClickListener{
		public void onCalvedClicked(Calved calved, int pos);
		public void onCalvedLongClicked(Calved calved, int pos);
	}

	@Override
	public int getItemCount() {
		if (populator.size() == 0)
			emptyListener.isEmpty();
		else
			emptyListener.isPopulated();

		return populator.size();
	}
	
	/**
	 * Adding or removing a record rebinds only its row, which shows or hides the highlight.
	 */
	public void toggleSelection(Calved calved, int position){
		if (selection.contains(calved))
			selection.remove(calved);
		else
			selection.add(calved);
		
		notifyItemChanged(position);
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
	
	public void deleteSelection(){

		
		// Only the in-memory list changes here; nothing is deleted from the database, and the
		// selection list is left as it is.
		for (Calved calved : selection) {
			populator.remove(calved);
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Compares sizes only, so an empty list with an empty selection counts as all selected.
	 */
	public boolean allSelected(){
		return selection.size() == populator.size();
	}

}
