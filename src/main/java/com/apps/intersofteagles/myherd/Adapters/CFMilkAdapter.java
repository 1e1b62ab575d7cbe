/*
 * A RecyclerView adapter that lists calf-feeding milk records (AM, noon, PM and total per cow and
 * date) for the cow set through setCow. The rows live in populator, which is refilled from the
 * local DbHandler through getCMilks. LoadAllProducts downloads records over HTTP in the
 * background, saves each one to the local database, and on finishing calls redefine so the list is
 * rebuilt from the database. The retrieve flag, together with date1 and date2, switches both the
 * database query and the server request between all records and a date range.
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
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.v2.milking.MilkActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Milk_record;
import com.apps.intersofteagles.myherd.POJOs.Milk_summary;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFMilkAdapter extends RecyclerView.Adapter<CFMilkAdapter.Holder> {
    String[] name = {"cow cow", "merry cow", "Black cow", "yellow cpw", "Smat cow", "brilly cow"};
    String[] AM = {"AM: 20", "AM: 24", "AM: 30", "AM: 34", "AM: 23", "AM: 18"};
    String[] PM = {"AM: 20", "AM: 24", "AM: 30", "AM: 34", "AM: 23", "AM: 18"};
    private static String url_all_products = "http://www." + MainActivity.URL + ".appspot.com/android_calf_feeding";
    public static String url_range = "http://www." + MainActivity.URL
            + ".appspot.com/android_calf_feeding";
    // Progress Dialog
	private ProgressDialog pDialog;
	private int DAYS = 0;

	// JSON parser class
	JSONParser jParser = new JSONParser();
	/**
	 * The first query argument when retrieve is false, paired with "all" as the second one.
	 */
	private String theDate = "ALL";
	// products JSONArray
	JSONArray products = null;
	//Products to be displayed in this holder
	List<Milk_record> populator = new ArrayList<Milk_record>();
	/**
	 * The rows the user has picked. It is matched with contains and remove, so Milk_record
	 * equality decides which entry matches.
	 */
	List<Milk_record> selection = new ArrayList<Milk_record>();
	Context context;
	LayoutInflater inflater;
	/**
	 * Static, so every instance shares it. While it equals PLACEHOLDER, LoadAllProducts shows its
	 * progress dialog; otherwise the dialog is built but never shown.
	 */
	public static int venue = 0;
	ClickListener clickListener;
	EmptyListener emptyListener;
	DbHandler db;
	public final static int PLACEHOLDER = 0,NORMAL = 1;

    Cow cow;

	/**
	 * The context must implement both ClickListener and EmptyListener; otherwise these casts throw
	 * ClassCastException when the adapter is built.
	 */
	public CFMilkAdapter(Context context){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		clickListener = (ClickListener) context;
		emptyListener = (EmptyListener) context;
		db = new DbHandler(context);
	}

	public Cow getCow() {
		return cow;
	}

	public void setCow(Cow cow) {
		this.cow = cow;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.row_cfm, parent, false);

		return new Holder(itemView);
	}
    public void animate(View holder){
        AlphaAnimation anim = new AlphaAnimation(0,1);
        anim.setDuration(500);
        holder.startAnimation(anim);
    }
	/**
	 * Running sums that grow on every bind, so a row that scrolls back into view adds its values
	 * again.
	 */
	double amTotal = 0,noonTotal = 0, pmTotal = 0, totalTotal = 0;
	@Override
	public void onBindViewHolder(final Holder holder,
			final int position) {
		final Milk_record milking = populator.get(position);
		String _name = milking.getName(), let = "#";
		// If the name is empty or null, charAt throws and the avatar letter stays "#".
		try {
			let = String.valueOf(_name.charAt(0));
		} catch (Exception e) {
		}
		amTotal+=milking.getAM();
		noonTotal+=milking.getNoon();
		pmTotal+=milking.getPM();
		totalTotal+=milking.getTotal();

		holder.name.setText(_name+"");
		holder.letter.setText(let.toUpperCase());
		holder.am.setText("AM: " + d(milking.getAM()));
		holder.pm.setText("PM: " + d(milking.getPM()));
		holder.noon.setText("Noon: " + d(milking.getNoon()));
		holder.date.setText(milking.getDate());
		holder.total.setText((d(milking.getTotal())));
        // If the date doesn't parse, smartDate formats a null Date and throws. The catch then
        // leaves the month text as the recycled holder last had it.
        try {
            holder.month.setText(smartDate(milking.getDate()));
        } catch (Exception e) {
        }

        // getStatus must not be null. Downloaded records are saved as "sent", and only "unsent"
        // records get the second holder image.
        if (milking.getStatus().equals("unsent"))// if pending sync with db
            holder.icon
                    .setImageResource(R.drawable.letter_holder2);
        else
            holder.icon.setImageResource(R.drawable.letter_holder);

        // The date header appears only on the first row of a run of equal dates. For the dates d1,
        // d1, d2, rows 0 and 2 show it and row 1 hides it, which assumes that equal dates sit next
        // to each other in populator.
        if (position != 0) {// don't compare at index 0 coz at that point we have no preceding records;
            Milk_record pre = populator.get(position - 1);
            if (milking.getDate()
                    .equals(pre.getDate())) {//if same date, no neeed to display the date
                holder.month.setVisibility(View.GONE);

            } else
                holder.month.setVisibility(View.VISIBLE);

        } else {// at zero display the date making sure none of them end up being invisible
            holder.month.setVisibility(View.VISIBLE);
        }
        holder.selected.setVisibility(selection.contains(milking) ? View.VISIBLE : View.GONE);
        holder.layout.setTag(R.id.holder, holder);
        holder.itemView.setTag(R.id.object, milking);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than from the bound position, because
                // rows may have moved or been removed since binding. NO_POSITION means the row is
                // being removed.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                clickListener.onMilk_recordClicked(milking, pos);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return true;
                clickListener.onMilk_recordLongClicked(milking, pos);
                // Returning true consumes the long press, so the plain click listener doesn't also
                // fire.
                return true;
            }
        });
	}
	/**
	 * The pattern always prints two decimals and groups thousands, for example 1234.5 becomes
	 * "1,234.50". A value below 1 prints with no leading digit, so 0.5 becomes ".50".
	 */
	public String d(Double val){
		DecimalFormat dec = new DecimalFormat("#,###.00");
		return dec.format(val);
	}
	/**
	 * Parses a yyyy-MM-dd string and returns the full weekday name, two spaces, the short month
	 * and the day, using the default locale.
	 */
	public String smartDate(String _date) {
		Date date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd").parse(_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE,  MMM d");
		return sdf.format(date);
	}
	@Override
	public int getItemCount() {
		// RecyclerView calls this often, so isEmpty or isPopulated fires on every call and not
		// only when the list changes.
		if(populator.size()==0){
			emptyListener.isEmpty();
		}else{
			emptyListener.isPopulated();
		}
		return populator.size();
	}


	/**
	 * Runs when the download finishes or is cancelled. It reloads from the database with the
	 * current range and only afterwards clears retrieve, so later reloads go back to all records.
	 */
	public void redefine(){
		notifyDataSetChanged();
		refreshFromDatabase(true);
		if(retrieve)
			retrieve = false;
	}
	/**
	 * execute returns at once, and populator has just been cleared, so the database copy is shown
	 * while the download runs in the background.
	 */
	public void refresh(){
		MainActivity.modified = true;
		populator.clear();
		new LoadAllProducts().execute();
		if(populator.size()==0)
			refreshFromDatabase(true);//reinitiate from database
		selection.clear();
	}

	/**
	 * Uses date1 and date2 when retrieve is set, and otherwise theDate with "all". It returns the
	 * number of distinct dates; for records on the dates A, A and B it returns 2.
	 */
	public int refreshFromDatabase(boolean refresh){
		Milk_record m;
		populator.clear();
		List<String> dates = new ArrayList<String>();
		List<Milk_record> temp = db.getCMilks(retrieve?date1:theDate,retrieve?date2:"all", cow);
		for(int i = 0;i < temp.size();i++){
			m = temp.get(i);
			populator.add(m);
			if(!dates.contains(m.getDate()))
				dates.add(m.getDate());
		}
		if(refresh) {
			refine();
		}
		return dates.size();
	}
	public void refine(){this.notifyDataSetChanged();}

	/**
	 * Shows the local rows for the range at once, then requests the same range from the server.
	 * redefine resets retrieve once that request ends.
	 */
	public void retrieve(String date1,String date2){
		MainActivity.modified = true;
		this.date1 = date1;
		this.date2 = date2;
		retrieve = true;
		DAYS = refreshFromDatabase(true);
        Log.e("DIFFERENCE IN DAYS",DbHandler.getDays(date1, date2) + ", Days from DB," + DAYS);
        Log.e("DIFFERENCE IN DATESS", date1 + ", ," + date2);
		new LoadAllProducts().execute();
    }
	/**
	 * Reads only the database and leaves retrieve untouched. A null date2 narrows the query to the
	 * single day date1.
	 */
	public void retrieveLocal(String date1,String date2){
		populator.clear();
		populator.addAll(db.getCMilks(date1,date2==null?date1:date2, cow));
		notifyDataSetChanged();
	}
	public void notRetrieve(){
		retrieve = false;
	}
	public List<Milk_record> getSelection(){return selection;}
	public void filterDate(String date1,String date2){
		populator.clear();
		populator.addAll(db.getCMilks(date1,date2, cow));
		notifyDataSetChanged();
	}
	/**
	 * Built from the static fields that the most recent server response filled in. Before any
	 * response these are zero and "", and TOTAL_ is cut to an int.
	 */
	public Milk_summary getSummary(){
		return new Milk_summary(DATE_,NO_OF_COWS_,AVERAGE_,HIGHEST_,LOWEST_,(int) TOTAL_);
	}

	/**
	 * 	Prepares data for our adapter
	 *
	 * */
	class LoadAllProducts extends AsyncTask<String, Integer, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Connecting...");
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgress(0);
			// The back key can't dismiss the dialog. Its Cancel button calls cancel(true), so
			// onCancelled runs instead of onPostExecute.
			pDialog.setCancelable(false);
			final AsyncTask task = LoadAllProducts.this;
			pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog,int which) {task.cancel(true);}});
			emptyListener.onLoading(true);
			if(venue==PLACEHOLDER)// only show dialog when user easonably expects it
				pDialog.show();

		}

		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The farmer ID is always sent, and the date range only when retrieve is set.
			params.add(new BasicNameValuePair(C.farmerID,MainActivity.USER_ID));
			if(retrieve){
				params.add(new BasicNameValuePair("date1",date1));
				params.add(new BasicNameValuePair("date2",date2));
			}
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(
					retrieve?url_range:url_all_products, "GET", params);

			// Check your log cat for JSON reponse
			if(json!=null)
			try {
				Log.i("All Products: ", json.toString());
			}catch(Exception e){}
						if(json!=null)
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				// Every summary key is read inside one try. The first missing key stops the rest,
				// but the fields already assigned keep their new values.
				try {
					DATE_ = json.getString(TAG_DATE);
					TOTAL_ = json.getInt(TOTAL);
					HIGHEST_ = json.getInt(HIGHEST);
					LOWEST_ = json.getInt(LOWEST);
					AVERAGE_ = json.getInt(AVERAGE);
					NO_OF_COWS_ = json.getInt(NO_OF_COWS);
				}catch (Exception e){}
				try{Log.i("All Products: ", json.toString());
				}catch(Exception e){}

					if (success == 1) {
						double progress = TOTAL_;
						// products found
						// Getting Array of products
						products = json.getJSONArray(TAG_MILKDATA);
						// The list shows these once onPostExecute reads them back from the database, on the main thread.
						// looping through All products
						for (int i = 0; i < products.length(); i++) {
							JSONObject c = products.getJSONObject(i);
							// Checked once per item. Returning early still hands control to
							// onCancelled, which reloads whatever rows were saved so far.
							if (isCancelled())
								return null;

							// cowcode and row_id are optional and default to "" and "none".
							String code = "";
							try {
								code = c.getString(TAG_CODE);
							} catch (Exception e) {
							}
							// Storing each json item in variable
							String date = c.getString(TAG_PID);
							String name = c.getString(TAG_COW);
							// the cow id is not stored, but must be present
							c.getString(TAG_COWID);
							String am = c.getString(M1);
							String noon = c.getString(M2);
							String pm = c.getString(M3);
							String rowid = "none";
							try {
								rowid = c.getString("row_id");
							} catch (Exception e) {
							}
							// build a record from the json item
							Milk_record milking;
							// An unparsable m1, m2 or m3, such as "abc", skips only that item
							// through continue. Otherwise total adds the three values, so "2.5",
							// "1" and "3" give 6.5.
							try {
								milking = new Milk_record(code,
									name, Double.parseDouble(am),
									Double.parseDouble(noon),
									Double.parseDouble(pm),
									total(am, noon, pm), date, "sent", rowid);
							} catch (NumberFormatException e) {
								continue;
							}
							db.addCMilk(milking);
							// The saved row's status is set to "sent" in the calf_feeding_milk
							// table, matching id to the cow code.
							db.updateStatus("calf_feeding_milk", "id",
									code, "sent");
							publishProgress(new Integer[]{i});
						}
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}


		/**
		 * After completing background task Dismiss the progress dialog **
		 * **/
		@Override
		protected void onPostExecute(String file_url) {

			pDialog.dismiss();
			emptyListener.onLoading(false);
			try {
				// MilkActivity.refresh is a static field that may not be set, so any failure here
				// is ignored.
				MilkActivity.refresh.setRefreshing(false);
			} catch (Exception e) {
			}
			redefine();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setMessage("Downloading records...");
			try {
				// Percent is the item index over the array length. Item 4 of 10 gives 40, and the
				// last item, index 9, gives 90. A null products array throws, and the catch
				// absorbs it.
				double val = (double) values[0], max = (double) products.length(), percent = val / max;
				percent *= 100;
				pDialog.setProgress((int) percent);
			}catch(Exception e){}
		}

		@Override
		protected void onCancelled(String s) {
			try {
				pDialog.dismiss();
				emptyListener.onLoading(false);
			}catch(Exception e){}
			redefine();
		}
		/**
		 * A NumberFormatException here reaches the catch around the Milk_record constructor.
		 */
		public double total(String am,String noon,String pm){
			double amount = Double.parseDouble(am);
			amount+=Double.parseDouble(noon);
			amount+=Double.parseDouble(pm);
			return amount;
		}
	}

	/**
	 * Uses the fine-grained notify calls so the RecyclerView can animate the single change.
	 */
	public Milk_record removeItem(int position) {
		Milk_record milk_record = populator.remove(position);
		notifyItemRemoved(position);
		return milk_record;
	}
	public void replaceItems(List<Milk_record> items){
		populator.clear();
		populator.addAll(items);
		this.notifyDataSetChanged();
	}

	public void addItem(int position, Milk_record milk_record) {
		populator.add(position, milk_record);
		notifyItemInserted(position);
	}

	public void moveItem(int fromPosition, int toPosition) {
		final Milk_record milk_record = populator.remove(fromPosition);

		populator.add(toPosition, milk_record);
		notifyItemMoved(fromPosition, toPosition);
	}

	private void applyRemovals(List<Milk_record> toRemove) {
		// Walks backward so that removing index i doesn't shift the indices still to be visited.
		// Every row that is not in the target list is dropped.
		for (int i = populator.size() - 1; i >= 0; i--) {
			final Milk_record milk_record = populator.get(i);
			if (!toRemove.contains(milk_record)) {
				removeItem(i);
			}
		}
	}

	public void applyAdditions(List<Milk_record> toAdd) {
		for (int i = 0, count = toAdd.size(); i < count; i++) {
			final Milk_record milk_record = toAdd.get(i);
			if (!populator.contains(milk_record)) {
				// Each missing record is inserted at the index it has in the target list, counted
				// from the start.
				addItem(i, milk_record);
			}
		}
	}

	public void applyMovements(List<Milk_record> toMove) {
		// Works from the end of the target list toward the start, moving each row to its target
		// index. Run after applyRemovals and applyAdditions, it leaves populator in the same order
		// as the target list.
		for (int toPosition = toMove.size() - 1; toPosition >= 0; toPosition--) {
			Milk_record milk_record = toMove.get(toPosition);
			int fromPosition = populator.indexOf(milk_record);
			if (fromPosition >= 0 && fromPosition != toPosition) {
				moveItem(fromPosition, toPosition);
			}
		}
	}

	/**
	 * Order matters: removals first, so the additions and moves work on a list that holds only
	 * wanted rows.
	 */
	public void animateTo(List<Milk_record> pojos) {
		try {
			applyRemovals(pojos);
			applyAdditions(pojos);
			applyMovements(pojos);
		}catch(Exception e){Log.e("Filtering:::",e.getMessage());}
	}
	/**
	 * Returns the live list, so changes made by the caller skip the adapter's notify calls.
	 */
	public List<Milk_record> getList(){
		return populator;
	}

	public void toggleSelection(Milk_record milk,int position) {
		if(selection.contains(milk)){
			selection.remove(milk);
		}else
			selection.add(milk);
		notifyItemChanged(position);

	}public void clearSelection() {
		selection.clear();
		notifyDataSetChanged();
	}public void selectAll() {
		selection.clear();
		selection.addAll(populator);
		notifyDataSetChanged();
	}public void deleteSelection() {
		for (Milk_record milk:selection
				) {
			populator.remove(milk);
		}
		notifyDataSetChanged();
	}
	public boolean allSelected(){
		// Compares sizes only, so this is also true when both lists are empty.
		return selection.size()==populator.size();
	}
	/**
	 * Row view holder for a milk record.
	 */
	class Holder extends  RecyclerView.ViewHolder {
		TextView letter,name,date,total,am,pm,noon,month,label;
		ImageView icon;
        View selected;
		RelativeLayout layout;
		public Holder(View itemView) {
			super(itemView);
			letter = (TextView) itemView.findViewById(R.id.record_letter);
			name = (TextView) itemView.findViewById(R.id.record_name);
			date = (TextView) itemView.findViewById(R.id.record_date);
			total = (TextView) itemView.findViewById(R.id.record_total);
			am = (TextView) itemView.findViewById(R.id.am);
			pm = (TextView) itemView.findViewById(R.id.pm);
			noon = (TextView) itemView.findViewById(R.id.noon);
			month = (TextView) itemView.findViewById(R.id.month);
			label = (TextView) itemView.findViewById(R.id.litres_label);
			icon = (ImageView) itemView.findViewById(R.id.record_icon);
            selected = itemView.findViewById(R.id.selected);
            layout = (RelativeLayout) itemView.findViewById(R.id.layout);
		}
	}
	/**
	 * Implemented by the context. isEmpty and isPopulated report the row count, and onLoading
	 * brackets each download.
	 */
	public interface EmptyListener{
		void isEmpty();
		void isPopulated();
		void onLoading(boolean active);
	}
	public interface ClickListener{
		void onMilk_recordClicked(Milk_record milk_record,int position);
		void onMilk_recordLongClicked(Milk_record milk_record,int position);
	}

    public interface SummaryListener{
        void updateSummary(Milk_summary summary);
    }
	public interface SelectionListener{
		void inSelection(int position);
        void outSelection();
	}

    public interface OnMilkListChanged{
        void onChange();
    }
    private static final String
            TAG_SUCCESS = "success";
	/**
	 * TAG_PID and TAG_DATE are both "date". The first is read from each item in the array, and the
	 * second from the top-level summary.
	 */
	private static final String TAG_PID = "date";
	private static final String TAG_COW = "cowname";
	private static final String TAG_MILKDATA = "milkdata";
	private static final String TAG_CODE = "cowcode";
	private static final String TAG_COWID = "cow_id";
	private static final String M1 = "m1";
	private static final String M2 = "m2";
	private static final String M3 = "m3";
	private static final String TOTAL = "total";
    private static final String AVERAGE = "average";
    private static final String HIGHEST = "highest";
    private static final String LOWEST = "lowest";
    /**
     * Static summary values shared by every instance, written on the background thread and read by
     * getSummary.
     */
    private static double TOTAL_ = 0;
    private static Integer HIGHEST_ = 0;
    private static Integer LOWEST_ = 0;
    private static Integer AVERAGE_ = 0;
    private static Integer NO_OF_COWS_ = 0;
    private static String DATE_ = "";
    private static final String NO_OF_COWS = "no_of_cows";
    private static final String TAG_DATE = "date";
    private String date1="",date2="";
    /**
     * Set only by retrieve() and cleared by redefine or notRetrieve. It is read by both the
     * database query and the HTTP request.
     */
    private boolean retrieve = false;
}
