/*
 * Posts herd-management notifications each time an alarm broadcast arrives. onReceive loads the
 * last-seen markers from the "MyHerdSettings" preferences and sets up one shared
 * NotificationCompat.Builder. A worker thread then picks the first non-empty breeding reminder
 * list (calving, pregnancy-diagnosis date, heat check 1, heat check 2), fetches news and events,
 * and checks weekly calf weighing, while the calling thread may sign the stored user in again. The
 * background work hands its results as Message bundles to two Handlers, one for the inbox-style
 * breeding summary and one for single big-text alerts; both post only from 08:00 to 21:59.
 * Seen-markers in preferences and tags in the local database stop the same alert from repeating.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.apps.intersofteagles.myherd.Activity.CompanyMore;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.v2.DashBoard;
import com.apps.intersofteagles.myherd.Activity.v2.breeding.BreedingActivity;
import com.apps.intersofteagles.myherd.Activity.v2.milking.MilkActivity;
import com.apps.intersofteagles.myherd.Activity.v2.mortality.WeightActivity;
import com.apps.intersofteagles.myherd.Adapters.MilkrecordAdapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.CNews;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Evnt;
import com.apps.intersofteagles.myherd.POJOs.Milk_record;
import com.apps.intersofteagles.myherd.POJOs.User;
import com.apps.intersofteagles.myherd.POJOs.WRecording;
import com.apps.intersofteagles.myherd.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-broadcast state in instance fields, which the worker thread, the AsyncTasks and both
 * Handlers read and overwrite.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Filled by calvinglist, pdList, heat1List and heat2List, with either the month's entries or
     * today's entries, depending on the seen-marker.
     */
    List<Breeding> calving;
    List<Breeding> pd_date;
    List<Breeding> heat_check1;
    List<Breeding> heat_check2;
    /**
     * Column name of the chosen breeding list ("date_due", "pdate", "hc1" or "hc2"), set in
     * getShowList and passed to BreedingActivity as the "request" extra.
     */
    private static String request = "";
    DbHandler db;
    /**
     * Stored first-of-month markers, one per breeding list; a list shows its whole month only
     * while its marker differs from the current month.
     */
    String monthlyHeat1, monthlyHeat2;
    String monthlyPD, monthlyCalving;
    String weeklyWeight;
    /**
     * Set to true by whichever list method returns a whole month's entries; passed to
     * BreedingActivity as the "monthly" extra.
     */
    private boolean monthly = false;
    public static long alarm_time = AlarmManager.INTERVAL_HOUR;
    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    String seen;
    public static final String NOTI_EXACT_SEEN = "noti-seen";
    public static final String NOTI_MONTH_SEEN_CALVING = "noti-seen_m_ca";
    public static final String NOTI_MONTH_SEEN_PD = "noti-seen_m_pd";
    public static final String NOTI_MONTH_SEEN_HEAT = "noti-seen_m_h";
    public static final String NOTI_MONTH_SEEN_HEAT2 = "noti-seen_m_h2";
    public static final String NOTI_LAST_WEIGHT = "noti-last-weight";
    public static final String NOTI_ID = "noti-id";
    NotificationManager manager;
    NotificationCompat.InboxStyle inboxStyle;
    NotificationCompat.Builder builder;
    /**
     * Notification id for the breeding summary, loaded from preferences and then set by
     * getShowList to 0–3, so each reminder category replaces its own earlier notification.
     */
    private static int ID = 0;
    /**
     * Default summary title, overwritten by each list method that returns entries.
     */
    String title = "Alerts for this month";
    private boolean trial;
    SharedPreferences settings;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The database handle, context and preference editors must be ready before the worker
        // thread starts, because every helper below reads them.
        db = new DbHandler(context);
        this.context = context;
        preferences = context.getSharedPreferences("MyHerdSettings", Context.MODE_PRIVATE);
        editor = preferences.edit();
        settings = C.prefs(context);

        // When nothing is stored, a fixed past date is used, so the first comparison against the
        // current day or month does not match and the alert can show.
        seen = preferences.getString(NOTI_EXACT_SEEN, "01/08/2001");
        monthlyCalving = preferences.getString(NOTI_MONTH_SEEN_CALVING, "01/08/2001");
        monthlyPD = preferences.getString(NOTI_MONTH_SEEN_PD, "01/08/2001");
        monthlyHeat1 = preferences.getString(NOTI_MONTH_SEEN_HEAT, "01/08/2001");
        monthlyHeat2 = preferences.getString(NOTI_MONTH_SEEN_HEAT2, "01/08/2001");
        weeklyWeight = preferences.getString(NOTI_LAST_WEIGHT, "01/08/2001");
        // The stored id is only a starting value; getShowList overwrites it whenever a breeding
        // list is found.
        ID = preferences.getInt(NOTI_ID, 0);

        trial = settings.getBoolean("trial", true);

        //initiate notification
        builder = new NotificationCompat.Builder(context);
        //set the title of the notification
        builder.setContentTitle("You have alerts ");
        //set the image for the large icon
        Bitmap large = BitmapFactory.decodeResource(context.getResources(), R.drawable.cow);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            //logic to clip to squarebitmap and set it as to setLargeIcon
            large = C.squareBitmap(large);
        builder.setLargeIcon(large);
        //set the small icon
        builder.setSmallIcon(R.drawable.imagis);
        //set the timestamp of the notification to be current
        builder.setWhen(System.currentTimeMillis());
        //set the style of the notification to auto cancel
        builder.setAutoCancel(true);
        //play the default notification sound
        builder.setDefaults(Notification.DEFAULT_SOUND);
        //instantiate and initiate notification manager
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Database and network work runs off the receiver's thread; results reach the notification
        // manager only through the Handlers, which run on the thread that created this receiver.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //load the list and create the NotificationCompat.inboxStyle

                List<Breeding> show = getShowList();

                // One line per cow, e.g. "DAISY..served on.." plus a readable date; a row whose
                // name or date fails leaves its slot null.
                String[] notiStrings = new String[show.size()];
                for (int i = 0; i < show.size(); i++) {
                    try {
                        notiStrings[i] = show.get(i).getName().toUpperCase() + "..served on.." + new MDate(show.get(i).getDate()).smartDate();
                    } catch (Exception e) {
                    }
                }
                Message message = new Message();
                message.getData().putStringArray("list", notiStrings);
                // The inbox handler is only messaged when there is at least one cow to list.
                if (!show.isEmpty()) {
                    handler.sendMessage(message);
                }

                // News, events and weekly weighing are checked on the same worker thread, after
                // the breeding list has been queued.
                checkForUpdates();
                checkWeeklyNotifications();

            }
        }).start();

        // Runs on the receiver's thread at the same time as the worker; it only decides whether to
        // launch a SignInUser task.
        checkMisc();

    }

    /**
     * Builds one big-text alert from a bundle with "title", "text", "id" and "intent". The
     * "intent" value indexes the class array: 0 news and 1 events open CompanyMore, 2 opens
     * MilkActivity, 3 DashBoard, 4 MainActivity, 5 WeightActivity. For example, the weekly weight
     * reminder sends 5, so tapping it opens WeightActivity. A missing key falls back to 0.
     */
    Handler alertHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int option = bundle.getInt("intent", 0);
            Class<?>[] classes = new Class<?>[]{CompanyMore.class, CompanyMore.class, MilkActivity.class, DashBoard.class, MainActivity.class, WeightActivity.class};
            builder.setContentTitle(bundle.getString("title"));
            builder.setContentText(bundle.getString("text"));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bundle.getString("text")).setBigContentTitle(bundle.getString("title")));
            Intent intent = new Intent(context, classes[option]);
            // News and events share CompanyMore; the "type" extra tells it which tab to show.
            if (option <= 1) {
                intent.putExtra("type", option == 0 ? CompanyMore.Companion.getNEWS() : CompanyMore.Companion.getEVENTS());
                intent.putExtra("gen", true);
            } else if (option == 2) {
                intent.putExtra("msg", "milk record");
            }

            // Request code 0 with FLAG_CANCEL_CURRENT replaces any existing PendingIntent with the
            // same code and matching target, so the new extras are the ones delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);

            // The id is tagged as viewed only when the alert is actually posted, so an alert
            // blocked by the hour check can be offered again on a later alarm; later tagViewed
            // calls look up this id.
            if (goodTime()) {
                //set the unique tag of the news/event
                db.addTag(bundle.getString("id"));
                //alert user with the updates
                manager.notify(r.nextInt(100), builder.build());
            }
        }
    };

    /**
     * Shared by the worker thread and both AsyncTasks for their HTTP requests.
     */
    JSONParser jParser = new JSONParser();
    JSONArray products = null;
    JSONArray products2;
    JSONArray news_data;
    JSONArray events_data;

    Random r = new Random();

    /**
     * Runs three checks in order: an evening milk report, a payment reminder early in the month,
     * and at most one alert from the news and events feeds. Any exception ends the method
     * silently.
     */
    public void checkForUpdates() {
        try {
            Calendar calendar = Calendar.getInstance();
            int hr = calendar.get(Calendar.HOUR_OF_DAY);
            // From 19:00 onward, fetches today's milk records, but only if today's report has not
            // been tagged yet and a farmer id is stored.
            if (hr > 18) {
                String date = new MDate("" + System.currentTimeMillis()).getDBdate();
                if (!db.tagViewed(date) && settings.getString("farmerID", null) != null)
                    new LoadAllProducts().execute(new String[]{});
            }

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Only on days 2, 3 and 4 of the month and only for unpaid accounts; e.g. on day 3
            // with no payment recorded, a reminder that opens DashBoard (intent 3) is queued.
            if (day < 5 && day > 1 && !hasPaid()) {
                String date = new MDate(calendar.getTime()).uniqueDate();
                if (!db.tagViewed(date)) {
                    Message message = new Message();
                    message.getData().putString("title", "Hi, there. It's a new month");
                    message.getData().putString("text", "Kindly don't forget to pay for your monthly subscription to SmartCow. Your No. 1 Dairy Management System");
                    message.getData().putString("id", new MDate("" + System.currentTimeMillis()).getDBdate());//use date as the id
                    message.getData().putInt("intent", 3);
                    alertHandler.sendMessage(message);
                }
            }

            String url_news = C.news_url;
            String url_events = C.events_url;
            // Both feeds are requested before either is read; if either call fails, the getInt
            // below throws and the outer catch ends the method.
            JSONObject json = jParser.makeHttpRequest(url_news, "GET", new ArrayList<NameValuePair>());
            JSONObject jsonO = jParser.makeHttpRequest(url_events, "GET", new ArrayList<NameValuePair>());
            int success1 = jsonO.getInt("success");
            // Events are checked before news. The return after the first unseen upcoming event
            // means that run sends no news alert.
            if (success1 == 1) {
                // If the array is missing, the field keeps whatever value it had before.
                try {
                    events_data = jsonO.getJSONArray("events_data");
                } catch (Exception e) {
                }
                for (int i = 0; i < events_data.length(); i++) {
                    JSONObject c = events_data.getJSONObject(i);
                    Evnt event = new Evnt(c.getString("event"), c.getString("desc"), c.getString("organizer"), c.getString("date"), c.getString("location"), c.getString("contact"), c.getString("charges"));
                    // happened returns true for past or unparseable dates, so those events are
                    // skipped.
                    if (!happened(event.getDate())) {
                        //return the event if not in DB already
                        if (!db.tagViewed(event.getEvent())) {
                            Message message = new Message();
                            message.getData().putString("title", "Event: " + event.getEvent());
                            StringBuilder stringBuilder = new StringBuilder(event.getDesc()).append("\nOrganizer: ").append(event.getOrganizer())
                                    .append("\nLocation: ").append(event.getLocation()).append("\nCharges: ").append(event.getCharges())
                                    .append("\nDate: ").append(event.getDate());
                            message.getData().putString("text", stringBuilder.toString());
                            message.getData().putString("id", event.getEvent());//use event name as unique id
                            message.getData().putInt("intent", 1);
                            alertHandler.sendMessage(message);
                            return;
                        }
                    }
                }
            }
            int success = json.getInt("success");
            if (success == 1) {
                try {
                    news_data = json.getJSONArray("news_data");

                } catch (Exception e) {
                }
                // Stops at the first upcoming news item whose details text has not been tagged;
                // that text is the tag.
                for (int i = 0; i < news_data.length(); i++) {
                    JSONObject c = news_data.getJSONObject(i);
                    CNews news = new CNews(c.getString("date"), c.getString("topic"), c.getString("details"));
                    // check if the news item has already happened
                    if (!happened(news.getDate())) {
                        //return the first unseen news
                        if (!db.tagViewed(news.getDetails())) {
                            Message message = new Message();
                            message.getData().putString("title", news.getTopic());
                            message.getData().putString("text", news.getDetails());
                            message.getData().putString("id", news.getDetails());//use news message as unique id
                            message.getData().putInt("intent", 0);
                            alertHandler.sendMessage(message);
                            break;
                        }
                    }
                }

            }
        } catch (Exception e) {
        }

    }

    /**
     * Queues a weighing reminder when nothing was recorded this week, at least one calf exists,
     * and the stored week marker differs from the current week.
     */
    private void checkWeeklyNotifications() {
        try {
            List<WRecording> recordings = db.getWeeklyWRecording();
            List<Cow> calves = db.getCows(C.CALF);
            //check if weekly weight recording is done
            if (recordings.isEmpty() && !calves.isEmpty() && isNewWeek(preferences.getString(NOTI_LAST_WEIGHT, "01/08/2001"))) {
                Message message = new Message();
                message.getData().putString("title", "Weight Recording");
                message.getData().putString("text", "Remember to always record your calves' weight records to monitor their growth");
                message.getData().putString("id", new MDate("" + System.currentTimeMillis()).getDBdate());
                message.getData().putInt("intent", 5);
                alertHandler.sendMessage(message);
                // The week marker is saved as soon as the message is sent, even if the handler
                // later skips posting because of the hour, so the reminder is offered at most once
                // per week marker.
                preferences.edit().putString(NOTI_LAST_WEIGHT, new MDate().getWeekFormat()).apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Background Async Task to Load all product by making HTTP Request
     */
    class LoadAllProducts extends AsyncTask<String, Integer, Boolean> {
        /**
         * Downloads the farmer's milk records for today's date range, saves each locally as
         * already sent, writes a production total for each date, and then queues a daily milk
         * report.
         */
        private static final String TAG_COW = "cow";
        private static final String TAG_MILKDATA = "milkdata";
        private static final String TAG_CODE = "code";
        private double TOTAL_ = 0;
        private List<Milk_record> populator = new ArrayList<>();

        /**
         * getting today's milk records from url
         */
        protected Boolean doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<>();
            // date1 and date2 are both built from the current time, so the range covers a single
            // day.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            String date1 = "", date2 = "";
            date1 = new MDate(new String[]{"" + System.currentTimeMillis()}).getMisc();
            params.add(new BasicNameValuePair("date1", date1));
            date2 = new MDate(new String[]{"" + System.currentTimeMillis()}).getMisc();
            params.add(new BasicNameValuePair("date2", date2));
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(MilkrecordAdapter.url_range, "GET", params);
            if (json != null) {
                try {
                    try {
                        Log.i("All Products: ", json.toString());
                    } catch (Exception e) {
                    }
                    // Checking for success TAG
                    int success = json.getInt("success");
                    try {
                        Log.i("All Products: ", json.toString());
                    } catch (Exception e) {
                    }
                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray(TAG_MILKDATA);
                        // looping through All Products
                        populator.clear();
                        // Daily totals assume the records arrive grouped by date. Example: A(10),
                        // A(5), B(7) gives i=0 TOTAL_=10, i=1 same date TOTAL_=15, i=2 new date
                        // writes "15.0" for A and restarts at 7, and the last index writes "7.0"
                        // for B.
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            // A cancelled task stops adding records but still returns true below.
                            if (isCancelled())
                                break;
                            // "code" is optional and defaults to an empty string; it is also the
                            // id used to mark the local row as sent.
                            String code = "";
                            try {
                                code = c.getString(TAG_CODE);
                            } catch (Exception e) {
                            }
                            String date = c.getString("date");
                            String cow = c.getString(TAG_COW).toUpperCase();
                            String rem1 = c.getString("m1");
                            String rem2 = c.getString("m2");
                            String rem3 = c.getString("m3");
                            // "row_id" is optional and defaults to "none".
                            String row_id = "none";
                            try{
                                row_id = c.getString("row_id");
                            }catch (Exception e){

                            }

                            // A non-numeric yield throws NumberFormatException, caught below; the
                            // method then returns false, and records saved before it stay in the
                            // database.
                            double m1 = Double.parseDouble(rem1);
                            double m2 = Double.parseDouble(rem2);
                            double m3 = Double.parseDouble(rem3);
                            double total2 = total(rem1, rem2, rem3);
                            Milk_record record = new Milk_record(code, cow, m1, m2, m3, total2, date, "sent",row_id);
                            populator.add(record);
                            // add the record to the local db
                            db.addMilk_record(record);
                            //update sync status
                            db.updateStatus("milk_records", "id", code, "sent");
                            publishProgress(i);
                            //add milk production for the respective date
                            if (i != 0) {
                                if (record.getDate().equals(populator.get(i - 1).getDate())) {
                                    TOTAL_ += record.getTotal();
                                } else {
                                    db.addMilkproduction("" + TOTAL_, populator.get(i - 1).getDate());
                                    TOTAL_ = 0;
                                    TOTAL_ += record.getTotal();
                                }
                            } else {
                                //first record
                                TOTAL_ = 0;
                                TOTAL_ += record.getTotal();
                            }
                            if (i == (products.length() - 1)) {
                                db.addMilkproduction("" + TOTAL_, populator.get(i).getDate());
                            }
                        }
                        // Success is reported even when the array is empty, so the report below
                        // still runs and says no milk was recorded.
                        return true;
                    }

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }


            return false;
        }

        /**
         * Runs on the main thread after doInBackground; a failed fetch sends no report.
         */
        protected void onPostExecute(Boolean result) {
            if (!result)
                return;
            double value = db.milkedToday();

            Message message = new Message();
            message.getData().putString("title", "Today's Milk report");
            // Reads today's total from the local database, not from the downloaded list, so
            // records entered locally also count.
            message.getData().putString("text", (value > 0) ? "Total milk produced: " + value + " Lts" : "You did not record any milk records today. Record daily produce to get detailed summaries and analysis");
            message.getData().putString("id", new MDate("" + System.currentTimeMillis()).getDBdate());//use date as unique id
            //set notification to open Milkrecording activity
            message.getData().putInt("intent", 2);
            alertHandler.sendMessage(message);
        }


        /**
         * Re-parses the three yield strings and returns their sum; it throws NumberFormatException
         * for the same inputs as the parses in doInBackground.
         */
        public double total(String one, String two, String three) {
            double rem1 = Double.parseDouble(one);
            double rem2 = Double.parseDouble(two);
            double rem3 = Double.parseDouble(three);
            return rem1 + rem2 + rem3;
        }
    }

    /**
     * Re-validates stored credentials on hours divisible by 3 (0, 3, 6 … 21). When no mobile
     * number is stored, the email is sent under the "mobile" key.
     */
    public void checkMisc() {
        try {
            String phone, password;
            Calendar calendar = Calendar.getInstance();
            int hr = calendar.get(Calendar.HOUR_OF_DAY);
            if (hr % 3 == 0) {
                phone = settings.getString("mobile", null);
                password = settings.getString("password", null);
                if (phone == null)
                    phone = settings.getString("email", null);
                if (phone != null && password != null) {
                    // The arguments are two key/value pairs in the order doInBackground reads
                    // them: args[0]=args[1], args[2]=args[3].
                    new SignInUser().execute(new String[]{"mobile", phone, "password", password});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs in again with the stored credentials and overwrites the cached profile in settings
     * with the server's answer.
     */
    class SignInUser extends AsyncTask<String, Integer, User> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * validating the user and refreshing the stored profile
         */
        protected User doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(args[0], args[1]));
            params.add(new BasicNameValuePair(args[2], args[3]));

            // The host is built from MainActivity.URL; in CUSTOM mode the full address is logged.
            String url_all_products = "http://www." + MainActivity.URL
                    + ".appspot.com/android_validate_user";
            if (MainActivity.CUSTOM)
                Log.e("CUSTOM URL", url_all_products);
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_products,
                    "GET", params);
            if (json != null) {
                User user = null;
                try {
                    // Checking for success TAG
                    int success = json.getInt("success");
                    if (success == 1) {
                        // Getting Array of users
                        products2 = json.getJSONArray("user_data");

                        // Each element overwrites the same preference keys, so when several users
                        // are returned, the last one's values are kept and its User is returned.
                        for (int i = 0; i < products2.length(); i++) {
                            JSONObject c = products2.getJSONObject(i);
                            if (isCancelled() == true)
                                return user;
                            // Storing each json item in variable
                            String farmId = c.getString("farmerID");
                            String surname = c.getString("last_name");
                            String tezvin = c.getString("mobile");
                            String firstn = c.getString("first_name");
                            String kaunti = c.getString("county");
                            String shamba = c.getString("farm");
                            String place = c.getString("location");
                            String username = c.getString("user_name");
                            String baruapepe = c.getString("email");
                            String category = c.getString("category");
                            // Keeps the password that was sent unless the server returns one.
                            String password = args[3];
                            try {
                                password = c.getString("password");
                            } catch (Exception ignored) {
                            }
                            // Accounts count as paid unless the server says otherwise; "code"
                            // stays null when absent.
                            int paid = 1;
                            try {
                                paid = c.getInt("paid");
                            } catch (Exception ignored) {
                            }
                            String code = null;
                            try {
                                code = c.getString("code");
                            } catch (Exception ignored) {
                            }
                            // create preferences
                            user = new User(username, farmId, shamba, kaunti, place, null, baruapepe, tezvin, null, null, null, "dairy", code);
                            settings.edit().putString("farmerID", farmId).apply();
                            settings.edit().putString("username", username).apply();
                            settings.edit().putString("fname", firstn).apply();
                            settings.edit().putString("sname", surname).apply();
                            settings.edit().putString("email", baruapepe).apply();
                            settings.edit().putString("mobile", tezvin).apply();
                            settings.edit().putString("county", kaunti).apply();
                            settings.edit().putString("location", place).apply();
                            settings.edit().putString("farm", shamba).apply();
                            settings.edit().putString("code", code).apply();
                            settings.edit().putString("password", password).apply();
                            settings.edit().putBoolean("payed", paid == 1).apply();
                            // Only the category "PERMANENT", in any letter case, clears the trial
                            // flag.
                            settings.edit().putBoolean("trial", !category.toUpperCase().equals("PERMANENT")).apply();

                        }
                        return user;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error the User built so far is returned, which is null if no
                    // element was read.
                    return user;
                }
            }
            // Also reached when the response is missing or "success" is not 1.
            return null;
        }

        protected void onPostExecute(User user) {
        }
    }

    /**
     * Builds the breeding summary: one inbox line per cow, the title set by the chosen list
     * method, and a "N cows" summary. Tapping it opens BreedingActivity with the chosen column and
     * the monthly flag.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            inboxStyle = new NotificationCompat.InboxStyle();

            Bundle bundle = msg.getData();
            String[] s = bundle.getStringArray("list");
            for (int i = 0; i < s.length; i++) {
                inboxStyle.addLine(s[i]);
            }
            inboxStyle.setBigContentTitle(title);
            inboxStyle.setSummaryText(s.length + " cows");

            builder.setContentTitle(title);
            builder.setContentText(title);
            builder.setStyle(inboxStyle);

            Intent intent = new Intent(context, BreedingActivity.class);
            intent.putExtra("monthly", monthly);
            intent.putExtra("request", request);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);

            // Posts only in allowed hours and only when today differs from the stored
            // NOTI_EXACT_SEEN date; reusing the id replaces the previous summary of that category.
            if (goodTime()) {
                if (!seen()) {
                    manager.notify(ID, builder.build());
                }
            }
        }
    };

    /**
     * Tries calving, PD, heat check 1 and heat check 2 in that order and stops at the first
     * non-empty list. For example, if calving's monthly summary was already seen and no cow calves
     * today, calvinglist returns empty and the PD list is tried next. Each list method it reaches
     * may set title, monthly and a month-seen marker as side effects.
     */
    public List<Breeding> getShowList() {
        List<Breeding> showList;
        if (!calvinglist().isEmpty()) {
            ID = 0;
            request = "date_due";
            showList = calving;
        } else if (!pdList().isEmpty()) {
            ID = 1;
            request = "pdate";
            showList = pd_date;
        } else if (!heat1List().isEmpty()) {
            ID = 2;
            request = "hc1";
            showList = heat_check1;
        } else if (!heat2List().isEmpty()) {
            ID = 3;
            request = "hc2";
            showList = heat_check2;
        } else
            return new ArrayList<Breeding>();


        return showList;

    }

    /**
     * If the month has due dates and this month's marker is not set, returns the whole month and
     * marks it seen (only in allowed hours, so it is not marked before it can be posted). Once
     * marked, it returns only today's due cows.
     */
    public List<Breeding> calvinglist() {
        calving = db.getBreedingNoti("date_due", getDay1(), getDayLast());
        if (calving.isEmpty()) {
            return new ArrayList<>();
        } else if (!seenMonthlyCalving()) {
            title = "Cows calving this month";
            monthly = true;
            if (goodTime())
                makeSeen(NOTI_MONTH_SEEN_CALVING);
            return calving;
        } else {
            title = "Cows calving today";
            calving = db.getBreedingNoti("date_due", MainActivity.getToday(), null);
            return calving;
        }

    }

    /**
     * Same month-then-today logic as calvinglist, applied to the "pdate" column with its own
     * marker.
     */
    public List<Breeding> pdList() {
        pd_date = db.getBreedingNoti("pdate", getDay1(), getDayLast());
        if (pd_date.isEmpty()) {
            return new ArrayList<>();
        } else if (!seenMonthlyPD()) {
            title = "Cows reaching pd date this month";
            monthly = true;
            if (goodTime())
                makeSeen(NOTI_MONTH_SEEN_PD);
            return pd_date;
        } else {
            title = "Cows reaching pd date today";
            pd_date = db.getBreedingNoti("pdate", MainActivity.getToday(), null);
            return pd_date;
        }
    }

    /**
     * Same month-then-today logic, applied to the "hc1" column with its own marker.
     */
    public List<Breeding> heat1List() {
        heat_check1 = db.getBreedingNoti("hc1", getDay1(), getDayLast());
        if (heat_check1.isEmpty()) {
            return new ArrayList<>();
        } else if (!seenMonthlyHEAT1()) {
            title = "Cows reaching heat check 1 this month";
            monthly = true;
            if (goodTime())
                makeSeen(NOTI_MONTH_SEEN_HEAT);
            return heat_check1;
        } else {
            title = "Cows reaching heat check 1 today";
            heat_check1 = db.getBreedingNoti("hc1", MainActivity.getToday(), null);
            return heat_check1;
        }
    }

    /**
     * Same month-then-today logic, applied to the "hc2" column with its own marker.
     */
    public List<Breeding> heat2List() {
        heat_check2 = db.getBreedingNoti("hc2", getDay1(), getDayLast());
        if (heat_check2.isEmpty()) {
            return new ArrayList<>();
        } else if (!seenMonthlyHEAT2()) {
            title = "Cows reaching heatCheck2 this month";
            monthly = true;
            if (goodTime())
                makeSeen(NOTI_MONTH_SEEN_HEAT2);
            return heat_check2;
        } else {
            title = "Cows reaching heatCheck2 today";
            heat_check2 = db.getBreedingNoti("hc2", MainActivity.getToday(), null);
            return heat_check2;
        }
    }

    /**
     * Compares today with the stored date through MDate.smartDate, so both are reduced to the same
     * display form before the comparison.
     */
    public boolean seen() {
        String val1 = new MDate(String.valueOf(System.currentTimeMillis())).smartDate();
        String val2 = new MDate(seen).smartDate();
        return val1.equals(val2);
    }

    /**
     * Stores the first day of the current month; commit writes it synchronously, before the
     * handler runs.
     */
    public void makeSeen(String key) {
        editor.putString(key, getDay1()).commit();
    }

    /**
     * True when the stored calving marker has the same smartDate form as this month's first day,
     * i.e. the month summary was already marked.
     */
    public boolean seenMonthlyCalving() {
        String val1 = new MDate(getDay1()).smartDate();
        String val2 = new MDate(monthlyCalving).smartDate();
        return val1.equals(val2);
    }

    public boolean seenMonthlyPD() {
        String val1 = new MDate(getDay1()).smartDate();
        String val2 = new MDate(monthlyPD).smartDate();
        return val1.equals(val2);
    }

    public boolean seenMonthlyHEAT1() {
        String val1 = new MDate(getDay1()).smartDate();
        String val2 = new MDate(monthlyHeat1).smartDate();
        return val1.equals(val2);
    }

    public boolean seenMonthlyHEAT2() {
        String val1 = new MDate(getDay1()).smartDate();
        String val2 = new MDate(monthlyHeat2).smartDate();
        return val1.equals(val2);
    }

    /**
     * First day of the current month as yyyy-MM-dd, used as the lower bound of the monthly queries
     * and as the value of the month-seen markers.
     */
    public static String getDay1() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        Date day1 = c.getTime();


        SimpleDateFormat s5 = new SimpleDateFormat("yyyy-MM-dd");


        return s5.format(day1);
    }

    public static String getDayLast() {
        Calendar rightNow = Calendar.getInstance();
        // getActualMaximum accounts for month length, giving day 30 for a 30-day month and day 29
        // for February in a leap year.
        rightNow.set(Calendar.DAY_OF_MONTH, rightNow.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date dt = rightNow.getTime();


        SimpleDateFormat s5 = new SimpleDateFormat("yyyy-MM-dd");
        return s5.format(dt);
    }

    /**
     * Allows notifications from hour 8 through hour 21, i.e. 08:00 to 21:59 local time.
     */
    public boolean goodTime() {
        long milis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milis);
        int hr = calendar.get(Calendar.HOUR_OF_DAY);
        if (hr < 8)
            return false;
        else if (hr > 21)
            return false;
        else
            //OK to notify
            return true;
    }

    /**
     * A week counts as new whenever the current week string differs from the stored one, including
     * the fixed default.
     */
    public boolean isNewWeek(String lastWeek) {
        return !new MDate().getWeekFormat().equals(lastWeek);
    }
    // Return true if event happened
    public boolean happened(String date) {
        // A date that MDate cannot parse counts as already happened, so that item is skipped.
        try {
            MDate mDate = new MDate(date);
            long expiry = mDate.getTimeValue();
            long current = System.currentTimeMillis();
            return current > expiry;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Payment status comes from Utils.checkPayment using the database and settings.
     */
    private boolean hasPaid() {
        return Utils.INSTANCE.checkPayment(db,settings);
    }

}
