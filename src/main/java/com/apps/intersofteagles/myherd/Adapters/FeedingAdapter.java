/*
 * A RecyclerView adapter that shows one of three lists (stock items, feed consumptions or feed
 * orders) read from the local database through DbHandler, with `mode` recording which list is
 * current. Each load method clears `populator`, refills it from the database, clears `selection`
 * and redraws. `refresh` shows the local rows first, then starts the matching AsyncTask, which
 * fetches JSON from the server, writes each row into the database and, on finish or cancel, calls
 * `redefine` to reload the list on the main thread. `retrieve` narrows orders and consumptions to
 * a date range and fetches from the server when fewer distinct dates are stored locally than the
 * range spans. The hosting context must implement both EmptyListener and ClickListener, which
 * receive empty/loading state and row clicks.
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

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.FeedingActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Consumption;
import com.apps.intersofteagles.myherd.POJOs.Order;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are held as plain Objects, so one adapter can carry any of the three POJO types, and the
 * view type is chosen per row from its class.
 */
public class FeedingAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{

    Context context;
    LayoutInflater inflater;
    // urls of the remote catalogue, store, consumption and order lists
    private static String url_all_products = "http://www."+ MainActivity.URL+".appspot.com/android_dairy_feeds_catalog";
    private static String url_all_products_store = "http://www."+ MainActivity.URL+".appspot.com/android_farm_store";

    private static String url_all_consumption = "http://www."+ MainActivity.URL+".appspot.com/android_farmers_daily_feeding";
    private static String url_all_orders = "http://www."+ MainActivity.URL+".appspot.com/android_farmers_feeds_purchases";
    private static String url_orders_store = "http://www."+ MainActivity.URL+".appspot.com/android_farmers_feeds_purchases";
    private static String url_consumption_store = "http://www."+ MainActivity.URL+".appspot.com/android_farm_store_consumption";
    // JSON Node names
    private static final String TAG_STOCK = "stock";
    /**
     * Key of the item name in every server row, for stock, consumption and order arrays alike.
     */
    private static final String TAG_NAME = "item";
    private static final String QUANTITY = "qty";
    private static final String COST = "cost";
    private static final String SUPPLIER = "supplier";
    private static final String TAG_DATE = "date";
    private static final String AMOUNT = "amount";
    private static final String TAG_SUCCESS = "success";


    /**
     * These three values are used both as RecyclerView view types and as values of `mode`.
     */
    private static final int STOCK=0;
    private static final int CONSUMPTION=1;
    private static final int ORDER=2;
    /**
     * Shared by all three tasks: each task's onPreExecute replaces it with a new dialog, and the
     * finish and cancel callbacks dismiss whatever dialog the field holds at that moment.
     */
    private ProgressDialog pDialog;


	private static String TAG_TABLE="stock_data";
    DbHandler db;
    /**
     * Date range set by `retrieve`, used by the loaders and by the network tasks only while
     * `retrieve` is true.
     */
    private String date1="", date2="";
    /**
     * Set by `retrieve(...)` and cleared by `redefine`, or at once when local data already covers
     * the range.
     */
    private boolean retrieve = false;

	String cat[] = {"Salt","Feeds","Hay","Medicine","Hay","Salt","Medicine"};
    JSONParser jParser = new JSONParser();
    /**
     * Holds the last array parsed by a task; onProgressUpdate reads its length to turn an index
     * into a percentage.
     */
    JSONArray products = null;
	/**
	 * The rows currently shown; each load fills it with a single type, but the adapter handles any
	 * mix.
	 */
	List<Object> populator = new ArrayList<Object>();
	/**
	 * Selected rows, a subset of `populator`, matched by `contains`/`remove`, so the POJOs' equals
	 * decides membership.
	 */
	List<Object> selection=new ArrayList<Object>();
    EmptyListener listener;
    /**
     * Picks what refreshFromDatabase, refresh and retrieve reload or fetch; it starts as STOCK and
     * changes only inside the load methods.
     */
    private int mode = STOCK;
    /**
     * Switches every task between the store URLs and JSON keys and the farmer ones.
     */
    private boolean isStore = false;

    /**
     * Both casts throw ClassCastException right here if the context lacks either interface, so the
     * adapter can only be built from a host that implements both.
     */
    public FeedingAdapter(Context context){
        this.context = context;
        this.inflater=LayoutInflater.from(context);
        listener=(EmptyListener) context;
        clickListener= (ClickListener) context;
        db = new DbHandler(context);
    }

    public boolean isStore() {
        return isStore;
    }

    public void setStore(boolean store) {
        isStore = store;
    }

    /**
     * Any row that is none of the three POJO types falls back to the stock view type.
     */
    @Override
	public int getItemViewType(int position) {
		if (populator.get(position) instanceof Stock) {return STOCK;}
		else if (populator.get(position) instanceof Consumption) {	return CONSUMPTION;}
        else if (populator.get(position) instanceof Order) {	return ORDER;}
		return STOCK;
	}



	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The fallback after the switch covers any other view type, matching the fallback in
        // getItemViewType.
        switch (viewType) {
            case CONSUMPTION:
                return new ConsumpHolder(inflater.inflate(R.layout.consump_row, parent, false));
            case STOCK:
                return new StockHolder(inflater.inflate(R.layout.stock_row, parent, false));
            case ORDER:
                return new OrderHolder(inflater.inflate(R.layout.order_row, parent, false));
        }

        return new StockHolder(inflater.inflate(R.layout.stock_row, parent, false));
	}

	 ClickListener clickListener;

	 /**
	  * Callbacks get the row object itself plus its current adapter position.
	  */
	 public interface ClickListener {
		 void onObjectClicked(Object view, int position);
		 void onObjectLongClicked(Object view, int position);
	 }

	/**
	 * RecyclerView calls this often, so the host may get isEmpty/isPopulated many times for one
	 * unchanged list.
	 */
	@Override
	public int getItemCount() {
		if (populator.size()==0){
			listener.isEmpty();
		}else{
			listener.isPopulated();
        }
		return populator.size();
	}

	@Override
	 public void onBindViewHolder(final RecyclerView.ViewHolder nuevo, final int position) {
		// The holder's view type, set in onCreateViewHolder, decides which cast below is valid.
		switch (nuevo.getItemViewType()) {
		case STOCK:
			final StockHolder newHolder = (StockHolder) nuevo;
			final Stock ItemStock = (Stock) populator.get(position);

            newHolder.name.setText(ItemStock.getName());
            // Quantities and prices go through number(), which drops decimals and adds grouping,
            // e.g. "1234.7" becomes "1,235".
            newHolder.stock.setText(number(ItemStock.getQty())+" "+ItemStock.getUnit());
            newHolder.reorder.setText("Reorder at: "+number(ItemStock.getReoder())+" "+ItemStock.getUnit());
            newHolder.unit_price.setText("Unit price: "+number(ItemStock.getUnitPrice())+" KES");
            // An empty name makes charAt(0) throw; the catch leaves the letter view with whatever
            // text it had.
            try {
                newHolder.letter.setText(String.valueOf(ItemStock.getName().charAt(0)) );
            }catch (Exception e){ }

            // Status "sent" gets the sent icon; any other status gets the double tick.
            if (ItemStock.getStatus().equals("sent")){
                newHolder.icon.setImageResource(R.drawable.sent);
            }else {
                newHolder.icon.setImageResource(R.drawable.double_tick);
            }


            // The listeners read getAdapterPosition() at click time rather than the bound
            // position, so the index stays current after rows move.
            newHolder.press.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onObjectClicked(ItemStock, newHolder.getAdapterPosition());
                }
            });
            newHolder.press.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickListener.onObjectLongClicked(ItemStock, newHolder.getAdapterPosition());
                    return true;
                }
            });
            // The marker follows `selection`, which is why toggleSelection only has to redraw the
            // one row.
            newHolder.selected.setVisibility(selection.contains(ItemStock)?View.VISIBLE:View.GONE);
			break;
            case ORDER:
                final OrderHolder orderHolder = (OrderHolder) nuevo;
                final Order ItemObj = (Order) populator.get(position);

                // An order's name field may hold a stock id (LoadAllOrders stores one when it
                // finds the item), so it is looked up again for display, falling back to the raw
                // value.
                Stock item = db.getSingleStockById(ItemObj.getName());
                String name = (item==null)?ItemObj.getName():item.getName();
                orderHolder.name.setText(name);
                orderHolder.supplier.setText("Supplier:: "+ItemObj.getSupplier());
                orderHolder.date.setText(DbHandler.displayDate(ItemObj.getDate()));
                orderHolder.amount.setText("Amount:: "+number(ItemObj.getAmount()));
                // Cost is unit price times amount, with unparsable parts taken as 0; e.g. cost
                // "50" and amount "3" give 150.0, shown as "150".
                double cost = d(ItemObj.getCost()) * d(ItemObj.getAmount());
                orderHolder.cost.setText(number(String.valueOf(cost)));

                if (ItemObj.getStatus().equals("sent")){
                    orderHolder.status.setImageResource(R.drawable.sent);
                }else {
                    orderHolder.status.setImageResource(R.drawable.double_tick);
                }

                orderHolder.press.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onObjectClicked(ItemObj, orderHolder.getAdapterPosition());
                    }
                });
                orderHolder.press.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        clickListener.onObjectLongClicked(ItemObj, orderHolder.getAdapterPosition());
                        return true;
                    }
                });
                orderHolder.selected.setVisibility(selection.contains(ItemObj)?View.VISIBLE:View.GONE);

                break;

		case CONSUMPTION:
			final ConsumpHolder cHolder = (ConsumpHolder) nuevo;
			final Consumption cObj = (Consumption) populator.get(position);
            // A consumption's name holds the item id (LoadAllConsumps builds it from item_id), so
            // the stock row supplies the readable name and unit.
            Stock stock = db.getSingleStockById(cObj.getName());

            name = (stock==null)?cObj.getName():stock.getName();
            cHolder.name.setText(name);
            // The unit is appended with no space, e.g. "12" and "kg" give "12kg"; with no matching
            // stock the unit part is empty. The date is set on the same line.
            cHolder.quantity.setText(number(cObj.getTotal_quantity())+((stock)!=null?stock.getUnit():""));            cHolder.date.setText(DbHandler.displayDate(cObj.getDate()));
            // The consumption cost is shown raw, without number() formatting.
            cHolder.cost.setText("KES "+cObj.getCost());
            cHolder.cow.setText("No of cows: "+cObj.getNo_of_cows());

            if (cObj.getStatus().equals("sent")){
                cHolder.status.setImageResource(R.drawable.sent);
            }else {
                cHolder.status.setImageResource(R.drawable.double_tick);
            }

            cHolder.press.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onObjectClicked(cObj, cHolder.getAdapterPosition());
                }
            });
            cHolder.press.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickListener.onObjectLongClicked(cObj, cHolder.getAdapterPosition());
                    return true;
                }
            });
            cHolder.selected.setVisibility(selection.contains(cObj)?View.VISIBLE:View.GONE);

			break;
		}
	}

    // parses a number, falling back to zero
    public double d(String p){
        try {
            return Double.parseDouble(p);
        }catch (Exception ex){ return 0.0;}
    }

	 /**
	  * Returns the live list, so callers that change it change what the adapter treats as
	  * selected.
	  */
	 public List<Object> getSelection(){
			return selection;
	 }

	/**
	 * Ignores the date range: stock is always loaded in full.
	 */
	public void loadStock(){
        mode = STOCK;
		populator.clear();
		for (Stock o: db.getStock()) {
			populator.add(o);
		}
        selection.clear();
		notifyDataSetChanged();
	}
    /**
     * Same as loadStock but uses the DbHandler overload that takes `param`.
     */
    public void loadStock(String param){
        mode = STOCK;
        populator.clear();
        for (Stock o: db.getStock(param)) {
            populator.add(o);
        }
        selection.clear();
        notifyDataSetChanged();
    }

    /**
     * Uses the date range only while `retrieve` is set, otherwise asks for "ALL". It returns the
     * count of distinct dates among the loaded orders, e.g. three orders on two dates give 2,
     * which `retrieve` compares against the days in the range.
     */
    public int loadOrders(){
        mode = ORDER;
        ArrayList<String> dates = new ArrayList<>();
        populator.clear();
        for (Order o: db.getOrders( retrieve? date1:"ALL", retrieve? date2:null)) {
            populator.add(o);
            if(!dates.contains( o.getDate())){dates.add(o.getDate() );}
        }
        selection.clear();
        notifyDataSetChanged();
        return dates.size();
    }
    /**
     * Takes `param` directly and ignores the stored date range.
     */
    public int loadOrders(String param){
        mode = ORDER;
        ArrayList<String> dates = new ArrayList<>();
        populator.clear();
        for (Order o: db.getOrders(param)) {
            populator.add(o);
            if(!dates.contains( o.getDate())){dates.add(o.getDate() );}
        }
        selection.clear();
        notifyDataSetChanged();
        return dates.size();
    }

	/**
	 * Like loadOrders, but with no range it passes null for both dates. Returns the count of
	 * distinct consumption dates.
	 */
	public int loadConsumptions(){
        mode = CONSUMPTION;
        ArrayList<String> dates = new ArrayList<>();
        populator.clear();
        for (Consumption o: db.getConsumption( retrieve?date1:null, retrieve?date2:null)) {
            populator.add(o);
            if(!dates.contains( o.getDate())){dates.add(o.getDate() );}
        }
        selection.clear();
        notifyDataSetChanged();
        return dates.size();
    }
    /**
     * Uses `param` directly, ignoring `retrieve`, and returns the count of distinct dates as the
     * other loaders do.
     */
    public int loadConsumptions(String param){
        mode = CONSUMPTION;
        ArrayList<String> dates = new ArrayList<>();
        populator.clear();
        for (Consumption o: db.getConsumption(param)) {
            populator.add(o);
            if(!dates.contains( o.getDate())){dates.add(o.getDate() );}
        }
        selection.clear();
        notifyDataSetChanged();
        return dates.size();
    }

    /**
     * Runs on the main thread at the end of every task. It reloads the current mode's rows from
     * the database, then drops the date range so later loads show everything.
     */
    public void redefine(){
        refreshFromDatabase();
        notifyDataSetChanged();
        if (retrieve){retrieve=false;}
    }

	/**
	 * Background Async Task to Load all product by making HTTP Request
	 * */
	class LoadAllProducts extends AsyncTask<String, Integer, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			// Shows a horizontal 0–100 dialog whose only way out is its Cancel button, since
			// back-press cancelling is off.
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Loading stock. Please wait...");
			pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgress(0);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
            // The button handler needs the task itself; cancel(true) sets isCancelled(), which the
            // loop checks once per row.
            final LoadAllProducts task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    task.cancel(true);
                }
            });
            // With the static incognito flag set the dialog is built but not shown; the host still
            // gets onLoading(true).
            if(!FeedingActivity.incognito) {
                pDialog.show();
            }
            listener.onLoading(true);
		}

		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<>();
            // Every request carries the logged-in user's id under the key held in C.farmerID.
            params.add(new BasicNameValuePair(C.farmerID ,MainActivity.USER_ID));
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest( isStore? url_all_products_store : url_all_products, "GET", params);
			// A null response (failed request) skips all parsing; onPostExecute still runs and
			// reloads from the database.
			if (json!=null) {
			// Check your log cat for JSON reponse
			try {Log.i("All Products: ", json.toString());} catch (Exception e) {}
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				// Only success == 1 stores anything; any other value leaves the database as it
				// was.
				if (success == 1) {
					// products found
					// Getting Array of Products
					products = json.getJSONArray("stock_data");


					// looping through All Products; the list shows them once redefine reads them
					// back from the database, on the main thread.
					for (int i = 0; i < products.length(); i++) {
						// The cancel check comes after reading row i and before storing it, so
						// rows stored before the cancel stay in the database.
						JSONObject c = products.getJSONObject(i);
                        if (isCancelled()) {
                            break;
                        }

						// Storing each json item in variable
						String value = c.getString(TAG_NAME);
						// The "stock" key holds the quantity on hand.
						String stock = c.getString(TAG_STOCK);
						String unitp = c.getString("unit_price");
						String reorder = c.getString("reorder");

                        // row_id, item_id and category are optional in the response and default to
                        // "none"; a missing required key throws JSONException and stops the whole
                        // loop.
                        String row_id = "none";
                        try {row_id=c.getString("row_id");}catch (Exception e){}

						String item_id = "none";
                        try {item_id=c.getString("item_id");}catch (Exception e){}
                        String category = "none";
                        try {category=c.getString("category");}catch (Exception e){}
						// Rows from the server are created with status "sent", which selects the
						// sent icon in onBindViewHolder.
						Stock s = new Stock(value,stock,c.getString("unit"),unitp,reorder, "sent", row_id,category, item_id);
                        db.addStock(s);
                        db.updateStatus("feed_stock", "name", value, "sent" );
                        // Progress uses a zero-based index, so the last row reports (n-1)/n; with
                        // 4 rows the bar stops at 75% before the dialog closes.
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

        @Override
        protected void onProgressUpdate(Integer... p) {
            try {
                // Any failure here, such as `products` still being null, is swallowed and the bar
                // stays where it was.
                double val = (( p [0]) / (double)products.length()) * 100;
                pDialog.setProgress((int) val);
            } catch (Exception ex) {}
        }
        @Override
        protected void onCancelled(String result){
            try {
                pDialog.dismiss();
                listener.onLoading(false);
            }catch (Exception ex){}
            redefine();
        }


		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// Dismisses the dialog, clears the host's loading state, then reloads the list from
			// the database.
			pDialog.dismiss();
            listener.onLoading(false);
            redefine();
		}

	}


	class LoadAllConsumps extends AsyncTask<String, Integer, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Loading consuptions. Please wait...");
			pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgress(0);
			pDialog.setCancelable(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            final LoadAllConsumps task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    task.cancel(true);
                }
            });
            if(!FeedingActivity.incognito) {
                pDialog.show();
            }
            listener.onLoading(true);
		}

		/**
		 * getting all consumptions from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<>();
            // Date bounds are sent only during a ranged retrieve; otherwise the server gets just
            // the user id.
            params.add(new BasicNameValuePair(C.farmerID ,MainActivity.USER_ID));
            if (retrieve){
                params.add(new BasicNameValuePair("date1", date1));
                params.add(new BasicNameValuePair("date2", date2));
            }
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest( isStore? url_consumption_store : url_all_consumption, "GET", params);
			if (json!=null) {
			// Check your log cat for JSON reponse
			try {Log.i("All Products: ", json.toString());	} catch (Exception e) {	}
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					// consumptions found
					products = json.getJSONArray("feeding_data");

					// looping through all consumptions; redefine lists them from the database
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);
                        if (isCancelled()) {
                            break;
                        }

						// Storing each json item in variable
						String value = c.getString(TAG_NAME);
						// The quantity key differs between the store and farmer responses.
						String stock = c.getString( isStore? "quantity" : "total_quantity");
                        // item_id is required here, unlike in the stock task; a row without it
                        // throws and ends the loop.
                        String item_id = c.getString("item_id");
						String date = c.getString("date");
						String no_of_cows = c.getString("no_of_cows");
						String qpc = c.getString("quantity_per_head");
						String cost = c.getString("cost");


						String row_id = "none";
                        try {row_id=c.getString("row_id");} catch (Exception e){}
                        try {c.getString("cow_id");}catch (Exception e){}
						String group = null;
                        try {group=c.getString("group");}catch (Exception e){}

                        // The item name is looked up locally so the status update can use the
                        // stock id, falling back to the name when no stock matches.
                        Stock s = db.getSingleStock(value);
                        Log.e("ITEM_ID_CONS:", item_id+".."  );

						// The Consumption takes item_id as its name field, which onBindViewHolder
						// later resolves back to a stock name.
						Consumption csm = new Consumption(item_id,date,stock,group, "sent", row_id, no_of_cows, qpc, cost);
                        db.addConsumption(csm, true);
                        db.updateStatus("feed_consumption", "name", (s==null)?value:s.getId(), "sent" );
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

        @Override
        protected void onProgressUpdate(Integer... p) {
            try {
                double val = (( p [0]) / (double)products.length()) * 100;
                pDialog.setProgress((int) val);
            } catch (Exception ex) {}
        }
        @Override
        protected void onCancelled(String result){
            try {
                pDialog.dismiss();
                listener.onLoading(false);
            }catch (Exception ex){}
            redefine();
        }


		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
            listener.onLoading(false);
            redefine();
		}

	}

	class LoadAllOrders extends AsyncTask<String, Integer, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Loading orders. Please wait...");
			pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgress(0);
			pDialog.setCancelable(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            final LoadAllOrders task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    task.cancel(true);
                }
            });
            if(!FeedingActivity.incognito) {
                pDialog.show();
            }
            listener.onLoading(true);
		}

		/**
		 * getting all orders from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<>();
            // Date bounds are added only during a ranged retrieve.
            params.add(new BasicNameValuePair(C.farmerID ,MainActivity.USER_ID));
            if (retrieve){
                params.add(new BasicNameValuePair("date1", date1));
                params.add(new BasicNameValuePair("date2", date2));
            }
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest( isStore? url_orders_store : url_all_orders, "GET", params);
			if (json!=null) {
			// Check your log cat for JSON reponse
			try {Log.i("All Products: ", json.toString());	} catch (Exception e) {}
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					// orders found
					products = json.getJSONArray("purchases_data");

					// looping through all orders; redefine lists them from the database
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);
                        if (isCancelled()) {
                            break;
                        }

						// Storing each json item in variable
						String name = c.getString(TAG_NAME);
                        String date = c.getString("date");
                        // Quantity and supplier keys differ between store and farmer responses;
                        // unit_price is stored as the order's cost.
                        String qty = c.getString((isStore)?"quantity":"qty");
                        String cost = c.getString("unit_price");
                        String supplier = c.getString((isStore)?"organization":"supplier");

						String row_id = "none";
                        try {row_id=c.getString("row_id");}catch (Exception e){}

                        // When the name matches a local stock item its id is stored instead, and
                        // onBindViewHolder turns it back into a name.
                        Stock s = db.getSingleStock(name);
						String cow_id = "";

                        Order o = new Order( (s==null)?name:s.getId(),date, qty,cost, supplier, "sent", row_id, cow_id);
                        db.addOrder(o, true);
                        db.updateStatus("feed_orders", "name", (s==null)?name:s.getId(), "sent" );
                        // Unlike the other tasks, there is no early return after the loop; the
                        // method falls through to the common return null.
                        publishProgress(i);

					}

					}
			} catch (JSONException e) {
				Log.e("ERROR IN ORDERS", e.getMessage()  );
                e.printStackTrace();
			}
			}
			return null;
		}

        @Override
        protected void onProgressUpdate(Integer... p) {
            try {
                double val = (( p [0]) / (double)products.length()) * 100;
                pDialog.setProgress((int) val);
            } catch (Exception ex) {}
        }
        @Override
        protected void onCancelled(String result){
            try {
                pDialog.dismiss();
                listener.onLoading(false);
            }catch (Exception ex){}
            redefine();
        }


		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
            listener.onLoading(false);
            redefine();
		}

	}


    /**
     * Reloads the list for the current mode. It returns the distinct date count for orders and
     * consumptions and 0 for stock.
     */
    public int refreshFromDatabase(){
        int ret = 0;
        if (mode == STOCK){
            loadStock();
        }else if (mode == ORDER){
            ret = loadOrders();
        }else if (mode == CONSUMPTION){
            ret = loadConsumptions();
        }
        selection.clear();
        return ret;
    }

    /**
     * Example: if getDays reports 7 for the range but only 5 distinct dates are stored, the
     * matching task is started. `retrieve` stays true so the task sends the date bounds, and
     * `redefine` clears it when the task ends. Stock mode starts no task.
     */
    public void retrieve(String date1, String date2){
        this.date1=date1;
        this.date2=date2;
        retrieve = true;
        int result = refreshFromDatabase();
        if(result <  DbHandler.getDays(date1, date2)){
            // some days are missing locally, fetch them from the server
            if (mode == ORDER){
                new LoadAllOrders().execute();
            }else if (mode == CONSUMPTION){
                new LoadAllConsumps().execute();
            }
        }else {
            // Local data already covers the range, so the flag is cleared at once and the filter
            // applies only to this one load.
            if (retrieve) {
                retrieve = false;
            }
        }
    }

	/**
	 * Local rows appear immediately; the started task overwrites them through `redefine` once the
	 * server data is stored.
	 */
	public void refresh(){
        if (mode == STOCK){
            //old data display
            loadStock();
            TAG_TABLE= TAG_STOCK+"_data";
            new LoadAllProducts().execute();
        }else if (mode == ORDER){
            loadOrders();
            TAG_TABLE = "orders_data";
            new LoadAllOrders().execute();
        }else if (mode == CONSUMPTION){
            loadConsumptions();
            TAG_TABLE = "consumption_data";
            new LoadAllConsumps().execute();
        }
        selection.clear();
	}

       /**
        * Non-numeric input is returned unchanged. Numbers are rounded to whole values with comma
        * grouping, e.g. "2500000" becomes "2,500,000".
        */
       public String number(String num){
        try {
            DecimalFormat format = new DecimalFormat("#,###");
            num = format.format(Double.valueOf(num));
           } catch (NumberFormatException ex){}
           return num;
       }

	/**
	 * getItemCount drives isEmpty/isPopulated on each call; the tasks call onLoading(true) before
	 * a fetch and onLoading(false) after it.
	 */
	public interface EmptyListener {
		public void isEmpty();
		public void isPopulated();
        public void onLoading(boolean loading);
	}
	/**
	 * Adds the object if absent and removes it if present, then redraws only that row's marker.
	 */
	public void toggleSelection(Object obj, int position) {
		if (selection.contains(obj)) {
			selection.remove(obj);
		}
		else {
			selection.add(obj);
		}
				notifyItemChanged(position);
	}
	   public void clearSelection() {
         selection.clear();
         notifyDataSetChanged();
	}
	/**
	 * Replaces the selection with every shown row, so allSelected() becomes true.
	 */
	public void selectAll(){
        selection.clear();
        selection.addAll(populator);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes selected rows from the shown list only; the database is not touched and `selection`
	 * keeps its entries.
	 */
	public void deleteSelection(){
        populator.removeAll(selection);
		notifyDataSetChanged();
	}
    /**
     * Compares sizes only, so an empty list with an empty selection counts as all selected.
     */
    public boolean allSelected(){
        return selection.size()==populator.size();
    }
	
	/**
	 * Looks up the consump_row views once per holder; rows are pressed through the view with id
	 * `layout`.
	 */
	class ConsumpHolder extends RecyclerView.ViewHolder {
		TextView name, quantity, date, cow, cost;
		ImageView status;
        ImageView iconer;
		RelativeLayout press;
		View selected;

		public ConsumpHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);
			quantity = (TextView) itemView.findViewById(R.id.quant);
			date = (TextView) itemView.findViewById(R.id.date);
			cow= (TextView) itemView.findViewById(R.id.cow);
            status = (ImageView) itemView.findViewById(R.id.status);
            cost = (TextView) itemView.findViewById(R.id.cost);
            press = (RelativeLayout) itemView.findViewById(R.id.layout);
			selected = itemView.findViewById(R.id.selected);
            iconer = (ImageView) itemView.findViewById(R.id.icon);
		}

	}	
	/**
	 * Looks up the order_row views once per holder, with the same `layout` press target as
	 * consumptions.
	 */
	class  OrderHolder extends RecyclerView.ViewHolder {
        TextView name, amount, date, supplier, cost;
        ImageView status;
        ImageView iconer;
        RelativeLayout press;
        View selected;

		public OrderHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);
			amount = (TextView) itemView.findViewById(R.id.amount);
			date = (TextView) itemView.findViewById(R.id.date);
            supplier = (TextView) itemView.findViewById(R.id.supplier);
            cost = (TextView) itemView.findViewById(R.id.cost);
            status = (ImageView) itemView.findViewById(R.id.status);
            press = (RelativeLayout) itemView.findViewById(R.id.layout);
			selected = itemView.findViewById(R.id.selected);
            iconer = (ImageView) itemView.findViewById(R.id.icon);
		}

	}	
	   /**
	    * Looks up the stock_row views once per holder; unlike the other rows, the press target is
	    * the view with id `press`.
	    */
	   class StockHolder extends RecyclerView.ViewHolder {
        TextView name, stock, reorder, unit_price, letter;
        RelativeLayout press;
		ImageView icon;
		View selected;
           ImageView iconer;
		public StockHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);
			stock = (TextView) itemView.findViewById(R.id.stock);
           letter = (TextView) itemView.findViewById(R.id.letter);
           reorder=(TextView) itemView.findViewById(R.id.reorder);
           unit_price=(TextView) itemView.findViewById(R.id.unit_price);
           press = (RelativeLayout) itemView.findViewById(R.id.press);
			icon = (ImageView) itemView.findViewById(R.id.status);
			selected = itemView.findViewById(R.id.selected);
           iconer = (ImageView) itemView.findViewById(R.id.icon);
		}
	}



}
