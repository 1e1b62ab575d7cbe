/*
 * Collects a farmer's sign-up details, checks them, and sends them to the signup_farmer endpoint
 * from a background AsyncTask. A connectivity receiver is registered in onResume and removed in
 * onPause to keep the connected flag current, and formValidated refuses to submit while that flag
 * is false. When the reply has a success code of 1 or 2, the background half copies the reply into
 * SharedPreferences and builds a User. onPostExecute then creates a farms entry in Firebase if
 * none exists under that user's uid, and writes the user under users, opening the dashboard once
 * that write succeeds. The success and msg fields carry the reply from the background half of the
 * task to its UI-thread half.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.apps.intersofteagles.myherd.Activity.v2.DashBoard;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.POJOs.Farm;
import com.apps.intersofteagles.myherd.POJOs.User;
import com.apps.intersofteagles.myherd.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RequestAccount extends AppCompatActivity {
    Button add;
    TextView sname, phone, email, password, location, farm, remarks, fname;
    RadioButton trial;
    JSONParser jParser = new JSONParser();
    /**
     * Holds the server's result code from the last request, with -1 meaning no reply was parsed.
     * onPreExecute resets both this and msg, so a failed request cannot show the previous
     * request's reply.
     */
    private int success = -1;
    private String msg = "Done";
    /**
     * Starts false and stays false until networkStateReceiver has run, so the form cannot be
     * submitted before the first connectivity broadcast arrives.
     */
    private boolean connected;
    DatabaseReference database;
    SharedPreferences preferences;
    ProgressDialog pdiag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_account);
        database = FirebaseDatabase.getInstance().getReference();
        preferences = C.prefs(this);
        initUI();
    }

    /**
     * Holds one county per line. initUI splits it on newlines to fill the county options, and
     * doInBackground strips the " County" suffix before sending, so "Nakuru County" goes out as
     * "Nakuru".
     */
    private String counties = "Baringo County\n" +
            "Bomet County\n" +
            "Bungoma County\n" +
            "Busia County\n" +
            "Elgeyo Marakwet County\n" +
            "Embu County\n" +
            "Garissa County\n" +
            "Homa Bay County\n" +
            "Isiolo County\n" +
            "Kajiado County\n" +
            "Kakamega County\n" +
            "Kericho County\n" +
            "Kiambu County\n" +
            "Kilifi County\n" +
            "Kirinyaga County\n" +
            "Kisii County\n" +
            "Kisumu County\n" +
            "Kitui County\n" +
            "Kwale County\n" +
            "Laikipia County\n" +
            "Lamu County\n" +
            "Machakos County\n" +
            "Makueni County\n" +
            "Mandera County\n" +
            "Meru County\n" +
            "Migori County\n" +
            "Marsabit County\n" +
            "Mombasa County\n" +
            "Muranga County\n" +
            "Nairobi County\n" +
            "Nakuru County\n" +
            "Nandi County\n" +
            "Narok County\n" +
            "Nyamira County\n" +
            "Nyandarua County\n" +
            "Nyeri County\n" +
            "Samburu County\n" +
            "Siaya County\n" +
            "Taita Taveta County\n" +
            "Tana River County\n" +
            "Tharaka Nithi County\n" +
            "Trans Nzoia County\n" +
            "Turkana County\n" +
            "Uasin Gishu County\n" +
            "Vihiga County\n" +
            "Wajir County\n" +
            "West Pokot County";
    EditText county;

    /**
     * Recomputes connected on each connectivity broadcast. A null active network counts as
     * offline, and each offline result also shows a toast.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            connected = activeNetwork == null ? false : activeNetwork
                    .isConnected();

            if (!connected) {
                Toast.makeText(RequestAccount.this, "You are not connected", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Must run after setContentView, because every view lookup here depends on the inflated
     * layout.
     */
    public void initUI() {
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        trial = findViewById(R.id.trial);
        fname = findViewById(R.id.fname);
        sname = findViewById(R.id.sname);
        phone = findViewById(R.id.phone);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        county = findViewById(R.id.county);
        location = findViewById(R.id.location);
        farm = findViewById(R.id.farm);
        remarks = findViewById(R.id.remarks);

        C.setOptions(county, counties.split("\\n"));
        add = findViewById(R.id.request);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // doInBackground reads these ten values by index 0 to 9 in exactly this order, so
                // inserting or reordering one shifts every field sent. The phone goes in already
                // normalised by getPhone, and the trial button becomes the category TRIAL or
                // PERMANENT.
                if (formValidated()) {
                    new Request().execute(C.t(fname), C.t(sname),
                            C.t(email), getPhone(), C.t(county),
                            C.t(location), C.t(farm),
                            trial.isChecked() ? "TRIAL" : "PERMANENT", C.t(remarks), C.t(password));
                }
            }
        });

        trial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The warning view is visible only while the trial option is checked.
                findViewById(R.id.warning).setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Normalises the typed number to a ten-digit form with a leading zero. For example,
     * "+254712345678", "254712345678" and "712345678" all come out as "0712345678". Any other
     * leading plus is stripped, and formValidated then requires exactly ten characters.
     */
    public String getPhone() {
        String phone = C.t(this.phone);
        if (phone.startsWith("+254")) {
            phone = phone.replace("+254", "0");
        }
        if (phone.startsWith("254")) {
            phone = "0" + phone.substring(3);
        }
        // Runs after the two prefix rewrites, so only a number typed as 7 followed by the rest
        // gains its zero here; rewritten numbers already start with 0.
        if (phone.startsWith("7")) {
            phone = "0" + phone;
        }

        if (phone.startsWith("+"))
            phone = phone.replaceAll("\\+", "");
        return phone.trim();
    }

    /**
     * Checks every field rather than stopping at the first failure, so each bad field gets its own
     * error marker in a single pass. Remarks is the only text field left unchecked.
     */
    public boolean formValidated() {
        boolean ok = true;
        if (TextUtils.isEmpty(fname.getText().toString())) {
            ok = false;
            fname.setError("Required");
        }
        if (TextUtils.isEmpty(sname.getText().toString())) {
            ok = false;
            sname.setError("Required**");
        }
        if (TextUtils.isEmpty(phone.getText().toString())) {
            ok = false;
            phone.setError("Required**");
        }
        if (TextUtils.isEmpty(email.getText().toString()) || !validEmail()) {
            ok = false;
            email.setError("Provide a valid email");
        }
        if (TextUtils.isEmpty(county.getText().toString())) {
            ok = false;
            county.setError("Required**");
        }
        if (TextUtils.isEmpty(location.getText().toString())) {
            ok = false;
            location.setError("Required**");
        }
        if (TextUtils.isEmpty(farm.getText().toString())) {
            ok = false;
            farm.setError("Required**");
        }
        if (TextUtils.isEmpty(password.getText().toString())) {
            ok = false;
            password.setError("Required**");
        } else
            Toast.makeText(this, "Your password will be in Uppercase", Toast.LENGTH_SHORT).show();
        // The length is checked on the normalised number, so an empty phone fails twice, and this
        // later setError replaces "Required**" with "Incorrect format".
        if (getPhone().length() != 10) {
            ok = false;
            phone.setError("Incorrect format");
        }
        // A missing connection blocks submission even when every field is valid.
        if (!connected) {
            Toast.makeText(this, "You are not connected", Toast.LENGTH_SHORT).show();
            ok = false;
        }
        return ok;
    }

    public boolean validEmail() {
        String email = this.email.getText().toString();
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Pairs with the unregister in onPause, so the receiver updates connected only while
            // the activity is in the foreground.
            registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if the receiver is not currently registered; the catch
            // lets onPause finish in that case.
            unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Keeps one non-cancelable dialog, created on first use. Later calls only change its message
     * and show it if it is hidden.
     */
    public void showDialog(String message) {
        if (pdiag == null) {
            pdiag = new ProgressDialog(this);
            pdiag.setCancelable(false);
        }
        pdiag.setMessage(message);
        if (!pdiag.isShowing()) {
            pdiag.show();
        }
    }

    public void dismissDiag() {
        if (pdiag != null && pdiag.isShowing()) {
            pdiag.dismiss();
        }
    }

    /**
     * Takes the ten form values in the order built in initUI. It returns the User built from a
     * reply with code 1 or 2, and null otherwise.
     */
    class Request extends AsyncTask<String, Integer, User> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog("Requesting...");
            msg = null;
            success = -1;
        }

        @Override
        protected void onPostExecute(final User user) {
            super.onPostExecute(user);
            dismissDiag();
            // A reply counts only when doInBackground set both msg and success. A missing reply or
            // a network error leaves them at their reset values, which leads to the generic error
            // toast.
            if (msg != null && success != -1) {
                // Code 2 means the account already existed. The server's message is swapped for a
                // login notice, but the same sign-in path follows as for code 1.
                if (success != 2)
                    Toast.makeText(RequestAccount.this, msg, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(RequestAccount.this, "Account already exists, Logging in", Toast.LENGTH_LONG).show();
                // user is null for any code other than 1 or 2, so only the server's message is
                // shown.
                if (user != null) {
                    // Reads once and writes a Farm only if nothing exists under this uid, so an
                    // existing farm is not overwritten. This runs alongside the user write below,
                    // not before it.
                    database.child("farms").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (!dataSnapshot.exists()) {
                                //create farm
                                database.child("farms").child(user.getUid()).setValue(
                                        new Farm(user.getFarm(), user.getUid(), user.getUsername(), user.getLocation(), user.getPhone(), null, null,
                                                null, null, null));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // The dashboard opens only after the users entry is saved; on failure the user
                    // stays on this form with a retry toast.
                    database.child("users").child(user.getUid()).setValue(user).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            dismissDiag();
                            startActivity(new Intent(getBaseContext(), DashBoard.class));
                        }

                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            dismissDiag();
                            Toast.makeText(RequestAccount.this, "Try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    dismissDiag();
                }
            } else
                Toast.makeText(RequestAccount.this, "Unknown error, try again later", Toast.LENGTH_LONG).show();
        }

        @Override
        protected User doInBackground(String... strings) {
            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("first_name", strings[0]));
                params.add(new BasicNameValuePair("second_name", strings[1]));
                params.add(new BasicNameValuePair("email", strings[2]));
                params.add(new BasicNameValuePair("mobile", strings[3]));
                // Removes the " County" suffix that the option list adds.
                params.add(new BasicNameValuePair("county", strings[4].replace(" County", "")));
                params.add(new BasicNameValuePair("location", strings[5]));
                params.add(new BasicNameValuePair("farm", strings[6]));
                params.add(new BasicNameValuePair("category", strings[7]));
                params.add(new BasicNameValuePair("remarks", strings[8]));
                params.add(new BasicNameValuePair("password", strings[9]));

                // Prints only the first nine pairs, which leaves the password at index 9 out of
                // the output.
                C.print(new ArrayList<>(params.subList(0, 9)));

                // Makes the request synchronously through JSONParser with method GET; this is why
                // it must stay inside doInBackground.
                JSONObject json = jParser.makeHttpRequest("https://www." + MainActivity.URL + ".appspot.com/admin/signup_farmer", "GET", params);

                if (json != null) {
                    try {
                        // the response carries the password, keep it out of the log
                        JSONObject logged = new JSONObject(json.toString());
                        logged.remove("password");
                        Log.e("All Products: ", logged.toString());
                    } catch (Exception e) {
                        Log.e("All Products:", e.getMessage());
                    }

                    // getInt and getString throw if a key is absent. That exception goes to the
                    // outer catch and the task returns null.
                    success = json.getInt("success");
                    msg = json.getString("message");
                    Log.e("MESSAGE", String.format("%d: %s", success, msg));
                    // Codes 1 and 2 both carry the farmer's details. Any other code returns null,
                    // and msg is kept for the toast.
                    if (success == 1 || success == 2) {
                        String farmerId = "" + json.getString("farmerID");
                        String lname = json.getString("last_name");
                        String mobile = json.getString("mobile");
                        String fname = json.getString("first_name");
                        String county = json.getString("county");
                        String farm = json.getString("farm");
                        String locatoin = json.getString("location");
                        String username = json.getString("user_name");
                        String email = json.getString("email");
                        String category = json.getString("category");
                        // Falls back to the typed password when the reply has no password field.
                        String password = strings[9];
                        try {
                            password = json.getString("password");
                        } catch (Exception e) {

                        }
                        // payed defaults to 1 and code to null when the reply omits them.
                        int payed = 1;
                        try {
                            payed = json.getInt("paid");
                        } catch (Exception e) {

                        }
                        String code = null;
                        try {
                            code = "" + json.getString("code");
                        } catch (Exception e) {

                        }
                        // These values are saved before any Firebase write, so they remain stored
                        // even if the later users write fails.
                        preferences.edit().putString("farmerID", farmerId).apply();
                        preferences.edit().putString("username", username).apply();
                        preferences.edit().putString("fname", fname).apply();
                        preferences.edit().putString("sname", lname).apply();
                        preferences.edit().putString("email", email).apply();
                        preferences.edit().putString("mobile", mobile).apply();
                        preferences.edit().putString("county", county).apply();
                        preferences.edit().putString("location", locatoin).apply();
                        preferences.edit().putString("farm", farm).apply();
                        preferences.edit().putString("code", code).apply();
                        preferences.edit().putString("password", password).apply();
                        preferences.edit().putBoolean("payed", payed == 1).apply();
                        preferences.edit().putBoolean(SignIn.LOGGED_IN, true).apply();
                        // Any category other than PERMANENT, compared after upper-casing, is
                        // stored as a trial.
                        preferences.edit().putBoolean("trial", !category.toUpperCase().equals("PERMANENT")).apply();
                        preferences.edit().putString(SignIn.DATE_RECEIVED, new MDate(System.currentTimeMillis() + "").getDBdate()).apply();

                        preferences.edit().putBoolean("signed_in", true).apply();
                        //request account
                        preferences.edit().putBoolean("requested", true).apply();
                        return new User(username, farmerId, farm, county, locatoin, "", email, mobile, "0", "",
                                new MDate(System.currentTimeMillis() + "").smartDate(), "DAIRY", code);
                    }
                }
            } catch (Exception e) {
                try {
                    Log.i("ERROR CREATING ACC: ", e.getMessage());
                    e.printStackTrace();
                } catch (Exception e2) {
                }
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds and posts a notification with sound telling the user the request was sent. On
     * releases before Lollipop, the large cow icon is passed through C.squareBitmap first.
     */
    public void showChatNotification() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.cow);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            icon = C.squareBitmap(icon);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.small_icon)
                        .setLargeIcon(icon)
                        .setAutoCancel(true);
        String title = "Request sent", message = "An email will be sent with your credentials. If you don't receive it within 24 hours please contact us";
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("An email will be sent to you with your access details, if you do not receive it within 24 hours please contact us on info@farmapp.example"))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setWhen(System.currentTimeMillis());
        Notification note = mBuilder.build();
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the fixed id 10, so a later call replaces a notification already shown by this
        // method instead of adding a second one.
        mNotificationManager.notify(10, note);
    }
}
