/*
 * Shows a blocking payment screen and lets the user re-check their payment status with the server.
 * onCreate reads the isPay extra and wires the views. When that extra is false, it replaces the
 * texts and clears the stored farmerID and signed_in values. It then reads monthly_payment once
 * from Firebase to patch the message. Pressing verify starts SignInUser with the mobile number
 * kept in preferences; the task writes trial and payed flags back to those preferences, and the
 * screen closes only when the server reports paid equal to 1.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Warning extends AppCompatActivity {
    public static final String SETTINGS = "MyHerdSettings";
    Button verify;
    ImageView image;
    JSONArray products;
    SharedPreferences settings;

    /**
     * Holds the isPay intent extra; false, which is also the default when the extra is absent,
     * selects the reset branch in onCreate.
     */
    private boolean payment_warning = false;
    /**
     * Created once in the constructor, so every SignInUser run started by repeated verify presses
     * shares this parser.
     */
    JSONParser jParser;
    ProgressDialog pdialog;
    DatabaseReference database;
    TextView message;
    TextView contact;
    CardView verifying;
    LinearLayout linear;
    SharedPreferences.Editor editor;


    public Warning() {
        jParser = new JSONParser();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);
        try {
            payment_warning = getIntent().getBooleanExtra("isPay", false);
        } catch (Exception e) {
        }

        database = FirebaseDatabase.getInstance().getReference();

        settings = C.prefs(this);
        editor = settings.edit();
        pdialog = new ProgressDialog(this);
        pdialog.setMessage("Please wait ...");
        pdialog.setCancelable(false);
        linear = (LinearLayout) findViewById(R.id.linear);
        verifying = (CardView) findViewById(R.id.verifying);
        message = (TextView) findViewById(R.id.message);
        contact = (TextView) findViewById(R.id.contact);
        image = (ImageView) findViewById(com.wooplr.spotlight.R.id.image);
        verify = (Button) findViewById(R.id.verify);
        // With isPay false, the texts are overwritten, the button label is emptied and the saved
        // farmerID and signed_in values are cleared, so the stored sign-in is dropped before the
        // user can verify.
        if (!payment_warning) {
            message.setText("Please complete your monthly payment");
            contact.setText("PAYBILL NO.  123456\n\nIn case of any issues please contact us on info@dairyapp.example");
            verify.setText("");
            editor.putString("farmerID", null).apply();
            editor.putBoolean("signed_in", false).apply();
        }

        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View r) {
                // Each press starts a new task; the non-cancelable dialog shown in onPreExecute
                // covers the screen until the request finishes.
                new SignInUser().execute("mobile", settings.getString("mobile", ""));
            }
        });
        // A single read rather than a lasting listener, so a later change to monthly_payment does
        // not update the text.
        database.child("monthly_payment").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String payment_msg = message.getText().toString();
                    try {
                        // Replaces every "100" in the current message with the stored amount, so
                        // "Pay 100 now" with a value of 250 becomes "Pay 250 now"; any exception
                        // here leaves the text unchanged.
                        payment_msg = payment_msg.replaceAll("100", dataSnapshot.getValue().toString());
                        message.setText(payment_msg);
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Swaps the verifying card for the contact list and slides each child in from 200 pixels to
     * the left. Child i waits i*150 ms, so three children start at 0, 150 and 300 ms, and each
     * takes 400 ms to reach an offset of 1 pixel.
     */
    public void showContacts() {
        verifying.setVisibility(View.GONE);
        linear.setVisibility(View.VISIBLE);
        for (int i = 0; i < linear.getChildCount(); i++) {
            linear.getChildAt(i).setTranslationX(-200);
        }

        for (int i = 0; i < linear.getChildCount(); i++) {
            linear.getChildAt(i).animate()
                    .translationX(1)
                    .setDuration(400)
                    // Delay it based on which child we're animating
                    .setStartDelay(i * 150);
        }
    }

    @Override
    public void onBackPressed() {
        // finishAffinity needs API 16; it finishes this activity and those below it in the task,
        // so back cannot return to screens behind the warning.
        if (Build.VERSION.SDK_INT >= 16) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    class SignInUser extends AsyncTask<String, Integer, Boolean> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Builds one query pair from the caller's arguments: here the key mobile and the
            // stored number, or an empty string if none was saved.
            params.add(new BasicNameValuePair(args[0], args[1]));
            String url = "http://www." + MainActivity.URL + ".appspot.com/" + "android_validate_user";

            // The full endpoint is logged only when MainActivity.CUSTOM is set.
            if (MainActivity.CUSTOM) {
                Log.e("CUSTOM URL", url);
            }

            JSONObject json = jParser.makeHttpRequest(url, "GET", params);

            // Check your log cat for JSON response
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e) {
                }
                try {
                    int success = json.getInt("success");
                    if (success == 1) {
                        // products found
                        products = json.getJSONArray("user_data");
                        // Only the first record is used; an empty array falls through to a false
                        // result.
                        if (products.length() > 0) {

                            JSONObject p = products.getJSONObject(0);
                            String farm_id;

                            if (!isCancelled()) {
                                farm_id = "" + p.getString("farmerID");
                                // These reads discard their values, but getString throws
                                // JSONException for any missing key, which sends the whole check
                                // to the catch and a false result.
                                p.getString("last_name");
                                p.getString("mobile");
                                p.getString("first_name");
                                p.getString("county");
                                p.getString("farm");
                                p.getString("location");
                                p.getString("user_name");
                                p.getString("email");
                                String category = p.getString("category");
                                int paid;
                                // paid becomes -1 when the key is absent or not an integer, which
                                // is treated as unpaid.
                                try {
                                    paid = p.getInt("paid");
                                } catch (Exception e) {
                                    paid = -1;
                                }

                                // trial is true for any category other than PERMANENT, compared
                                // case-insensitively through toUpperCase. Both flags are saved
                                // before returning, so they persist even when the result is false.
                                settings.edit().putBoolean("trial", !category.toUpperCase().equals("PERMANENT")).apply();
                                settings.edit().putBoolean("payed", paid == 1).apply();
                                return paid == 1;
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean file_url) {
            pdialog.dismiss();
            // True only when the server returned success 1 and paid 1; then the warning closes,
            // otherwise it stays open and a toast reports the missing payment.
            if (file_url) {
                Toast.makeText(Warning.this, "Payment confirmed", Toast.LENGTH_SHORT).show();
                finish();
            } else
                Toast.makeText(Warning.this, "You have not completed your payment", Toast.LENGTH_SHORT).show();
        }

    }


}
