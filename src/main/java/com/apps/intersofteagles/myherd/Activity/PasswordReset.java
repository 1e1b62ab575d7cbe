/*
 * Serves two flows chosen by the boolean "ret" extra: changing the signed-in user's password, or
 * requesting access details by phone. onCreate relabels the two input fields for the chosen mode
 * and wires the submit button, which starts one of two AsyncTasks. Both tasks share the single
 * ProgressDialog, showing it before their request and dismissing it afterwards. ResetPassword
 * sends farmerID and the new password to the change_user_password endpoint and, when the reply's
 * success is 1, stores the password in preferences and closes. SignInUser sends email and a
 * normalized mobile number to the recovery endpoint, then posts a recovery notification and
 * closes.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordReset extends AppCompatActivity {
    Button submit;
    EditText password,password2;
    ProgressDialog pdiag;
    // JSON parser class
    JSONParser jParser = new JSONParser();
    /**
     * True when the screen was opened for recovery; read from the "ret" extra in onCreate,
     * defaulting to false, and checked again on every click.
     */
    private boolean retrieve = false;

    // products JSONArray
    JSONArray products = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        retrieve = getIntent().getBooleanExtra("ret",false);
        Toolbar mToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle((retrieve)?"Forgot password":"Reset password");
        submit = (Button)findViewById(R.id.go);
        password = (EditText)findViewById(R.id.password);
        password2 = (EditText)findViewById(R.id.password2);

        // In recovery mode the first field is reused for the phone number and the second is
        // hidden, so only one field is visible.
        if (retrieve){
            password.setHint("Phone");
            password2.setHint("Email");
            password2.setVisibility(View.GONE);
        }

        // Created once here and shared by both tasks; it is non-cancelable, so the user cannot
        // dismiss it while a request runs.
        pdiag= new ProgressDialog(this);
        pdiag.setMessage("Please wait...");
        pdiag.setCancelable(false);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first field must always be non-empty, but the second is required only
                // outside recovery mode, so in recovery an empty hidden field still passes.
                if (!TextUtils.isEmpty(password.getText().toString())
                        && (!TextUtils.isEmpty(password2.getText().toString()) || retrieve)) {
                    // Recovery sends the second field's trimmed text as email, together with the
                    // phone number normalized by getPhone.
                    if(retrieve)
                        new SignInUser().execute("email",password2.getText().toString().trim(),"mobile",getPhone());
                    else {
                        // A reset only proceeds when both entries match exactly, including case
                        // and whitespace; otherwise a toast is shown and no request starts.
                        if (password.getText().toString().equals(password2.getText().toString()))
                            new ResetPassword().execute("farmerID", MainActivity.USER_ID, "password", password.getText().toString());
                        else
                            Toast.makeText(PasswordReset.this,"Passwords do not match",Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    /**
     * Rewrites the number into a leading-zero form by checking prefixes in order. "+254712345678"
     * becomes "0712345678" at the first check, "254712345678" drops its three-digit prefix at the
     * second, and "712345678" gains a "0" at the third. Each check sees the result of the one
     * before it, so a number already converted to start with "0" is not changed again.
     */
    public String getPhone() {
        String myPhone = C.t(password);
        if (myPhone.startsWith("+254")) {
            myPhone = myPhone.replace("+254", "0");
        }
        if (myPhone.startsWith("254")) {
            myPhone = "0" + myPhone.substring(3);
        }
        if (myPhone.startsWith("7")) {
            myPhone = "0" + myPhone;
        }
        return myPhone;
    }

    /**
     * Sends the two key/value pairs passed to execute as GET parameters and yields the integer
     * "success" field of the reply.
     */
    class ResetPassword extends AsyncTask<String, Integer, Integer> {
        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdiag.show();
        }

        @Override
        protected Integer doInBackground(String... args) {

            // Building Parameters
            int success = 0;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(args[0],args[1]));
            params.add(new BasicNameValuePair(args[2],args[3]));
            // The host name is built by inserting MainActivity.URL between the fixed prefix and
            // suffix.
            JSONObject json = jParser.makeHttpRequest("https://www."+ MainActivity.URL + ".appspot.com/change_user_password", "GET",params);

            // Check for success tag
            if (json != null) {
                try {
                      // success stays 0 when the response is null or has no numeric "success"
                      // field, so both cases are reported as failure.
                      success = json.getInt("success");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return success;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(final Integer success) {
            pdiag.dismiss();

            // check for success tag
            if(success != null) {
                // Only 1 counts as success. The new password is saved under "password" in the
                // preferences from C.prefs before the screen closes.
                if (success == 1) {
                    SharedPreferences prefs = C.prefs(PasswordReset.this);
                    prefs.edit().putString("password", password.getText().toString()).apply();
                    Toast.makeText(PasswordReset.this,"Success",Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(PasswordReset.this,"Failed, try again",Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Builds a notification on channel "smart_cow" that opens SignIn when tapped. Below Lollipop
     * the large icon is first passed through C.squareBitmap. Because the id is always 10, a repeat
     * call replaces the earlier notification instead of adding a second one.
     */
    public void showRecoveryNotification()
    {
        Bitmap cow = BitmapFactory.decodeResource(getResources(), R.drawable.cow);
        Bitmap icn;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            icn = C.squareBitmap(cow);
        else
            icn = cow;

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (getApplicationContext(),"smart_cow")
                .setSmallIcon(R.drawable.small_icon)
                .setLargeIcon(icn)
                .setAutoCancel(true);

        int requestID = 2;
        Intent intent = new Intent(this, SignIn.class);
        // With FLAG_UPDATE_CURRENT and request code 2, an existing matching PendingIntent is
        // reused and its extras are updated.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,requestID,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String message = "Password recovery";

        builder.setContentTitle(message)
                .setTicker(message)
                .setContentIntent(pendingIntent)
                .setContentText("You will receive an SMS with your login details")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("You will receive an SMS with your login credentials if the details you entered match"))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setWhen(System.currentTimeMillis());

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int msgUID = 10;
        manager.notify(msgUID, notification);
    }

    /**
     * Sends the email and mobile pairs to the recovery endpoint. The background step returns the
     * "password" string of the last user_data entry that has one, or null when there is none or
     * the reply is missing or not a success.
     */
    class SignInUser extends AsyncTask<String, Integer, String> {
        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdiag.show();
        }

        @Override
        protected String doInBackground(String... args) {

            String aa = null;
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(args[0],args[1]));
            params.add(new BasicNameValuePair(args[2],args[3]));
            String u = "https://www."+ MainActivity.URL + ".appspot.com/android_recover_access_details";
            // The full URL is logged only when MainActivity.CUSTOM is set.
            if (MainActivity.CUSTOM) Log.e("CUSTOM URL", u);
            JSONObject json = jParser.makeHttpRequest(u, "GET", params);

            // Check for success tag

            try {
                if (json != null) {
                    // Checking for SUCCESS TAG
                    int success = json.getInt("success");

                    if (success == 1) {
                        // successfully received product details
                        products = json.getJSONArray("user_data"); // JSON Array

                        // loop through All the data
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            // Cancellation is checked once per entry, which ends the loop with
                            // whatever value was found so far.
                            if (isCancelled()) // If cancelled break out
                                break;

                            try {
                            // An entry without a "password" string is skipped silently, so the
                            // value from an earlier entry is kept.
                            aa = c.getString("password");
                            } catch (Exception d){

                            }
                        }
                        return aa;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return aa;

        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(final String success) {
            // The notification is posted and the screen closes for every outcome, including a null
            // result.
            pdiag.dismiss();
            showRecoveryNotification();
            finish();
        }
    }
}
