/*
 * Holds two background jobs. The static deleteThread reads the local queue of pending deletions
 * and posts each one to the server from a plain Thread. It then clears or keeps the queue and
 * signals the static handler, which hides the progress View the caller passed in. The two-argument
 * constructor starts LoadMessages, which fetches a message title, text and id into instance fields
 * for comparison with the id the caller supplied. That constructor casts its context to
 * MessageListener, so the context must implement it.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BackThreads {



    public interface MessageListener {
        public void OnNewMessageReceived(int message_id);
    }

    /**
     * Id the caller already has, compared with the fetched message_id in onPostExecute.
     */
    private int old_message_id = 0;
    private String MESSAGE = "message",
            MESSAGE_TITLE = "title",
            MESSAGE_ID = "message_id";
    private static String url_all_products = "http://www.farm-service.example/android_read_messages";
    private String message = "", title = "";
    private int message_id = 0;
    MessageListener messageListener;
    JSONParser jParser = new JSONParser();
    Context context;
    /**
     * Static, so it is shared by every deleteThread call: a second call before the first finishes
     * replaces it, and the handler then hides and clears only the latest View.
     */
    static View progress;

    //handler
    static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs after each deletion pass; the try absorbs a null progress, and setting it to
            // null drops the reference to the View.
            try {
                progress.setVisibility(View.GONE);
            }catch(Exception ee){

            }
            progress = null;
        }

    };

    /**
     * Starts the message download as soon as the object is built.
     */
    public BackThreads(Context context, int old) {

        this.context = context;
        old_message_id = old;
        this.messageListener = (MessageListener) context;
        new LoadMessages().execute();
    }

    public BackThreads() {

    }
    /**
     * Shows the given View, if any, while the worker thread posts deletions; the handler hides it
     * afterwards.
     */
    public static void deleteThread(final Context cont, View p) {
        progress = p;
        if(progress!=null)
            progress.setVisibility(View.VISIBLE);
        final DbHandler db = new DbHandler(cont);
        Thread runnable = new Thread(new Runnable() {
            @Override
            public void run() {
                String db_row_id;
                String deleteType;
                String table;
                // stays true until at least one deletion was posted successfully
                boolean noneSent = true;
                // set when any deletion could not be posted in this pass
                boolean failed = false;
                HttpClient httpClient = new DefaultHttpClient();
                // A single HttpPost is reused for every queued row; only its entity is replaced
                // before each execute.
                HttpPost httpPost = new HttpPost("https://" + MainActivity.URL + ".appspot.com/android_deletions");
                Cursor cc = db.getDeletions();
                Log.e("IN DELETE", "cursor located");

                // Cursor columns from getDeletions: 0 is the row id, 1 the delete type, 2 the
                // table name.
                while(cc.moveToNext()) {
                    db_row_id = cc.getString(0);
                    deleteType = cc.getString(1);
                    table = cc.getString(2);

                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                        nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                        // For any type other than "n", the same id is sent as name, code and
                        // row_id together with the table; type "n" sends only row_id and table.
                        if (!deleteType.equals("n"))
                        {
                            nameValuePairs.add(new BasicNameValuePair("name", db_row_id));
                            nameValuePairs.add(new BasicNameValuePair("code", db_row_id));
                            nameValuePairs.add(new BasicNameValuePair("table", table));
                            nameValuePairs.add(new BasicNameValuePair("row_id", db_row_id));
                        }
                        else
                        {
                            nameValuePairs.add(new BasicNameValuePair("row_id", db_row_id));
                            nameValuePairs.add(new BasicNameValuePair("table", table));
                        }
                        C.print(nameValuePairs);
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse httpResponse = httpClient.execute(httpPost);
                        HttpEntity httpEntity = httpResponse.getEntity();

                        String response = EntityUtils.toString(httpEntity);
                        // A response of any HTTP status counts as sent here; only an exception
                        // while building or executing the request marks the pass as failed.
                        noneSent = false;



                    } catch (Exception e) {
                        failed = true;
                        e.printStackTrace();
                    }
                }
                cc.close();
                httpClient.getConnectionManager().shutdown();
                // The queue is cleared only when every post of this pass went through. Otherwise
                // it is kept whole, and the next run posts each deletion again.
                if(noneSent == false && !failed)
                    db.clearDeletions();
                else
                    db.closeDb();
                // Signals the handler whether or not the posts succeeded, so the progress View is
                // always hidden at the end.
                handler.sendEmptyMessage(0);
            }
        });
        runnable.start();


    }

    /**
     * Fetches one message over GET with no parameters and fills title, message and message_id.
     */
    class LoadMessages extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * getting messages from url
         */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);

            // Check your log cat for JSON reponse
            if (json != null) {
                Log.e("All MESSAGES: ", json.toString());

                try {
                    title = (json.getString(MESSAGE_TITLE));
                    message = (json.getString(MESSAGE));
                    // A missing key throws JSONException and skips the assignments after it, so
                    // those fields keep their earlier values.
                    message_id = json.getInt(MESSAGE_ID);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        protected void onPostExecute(String file_url) {

            if (message_id != old_message_id) {
                int newId = message_id;
            }
        }

    }
}
