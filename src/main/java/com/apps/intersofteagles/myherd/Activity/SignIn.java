/*
 * Signs a user in against a remote validation endpoint, then mirrors the account into Firebase
 * before opening the dashboard. onCreate wires up the sign-in form, the trial and link controls. A
 * sign-in click checks the input and starts SignInUser. Its background step sends the credentials
 * over HTTP, parses the returned user records and writes each field into the preferences. Its
 * UI-thread step creates the farm node if it is absent, overwrites the user node and starts
 * DashBoard once that write succeeds. The host part of the endpoint comes from MainActivity.URL,
 * which changeLink can replace and persist under "mUrl".
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends AppCompatActivity {
    public static final int SELECT_IMAGE_INTENT = 0;
    EditText field, password;
    DatabaseReference database;
    Button sign_in;
    public static String FIRST_KEY="firstTimer";
    AppCompatCheckBox remeber;
    /**
     * Preference keys: SignInUser writes LOGGED_IN on every successful record and DATE_RECEIVED
     * only on the first sign-in.
     */
    public static String LOGGED_IN="logged_in";
    public static String DATE_RECEIVED="date_receivced";
    private  static String USER_KEY="my_key_code";

    TextView help,contact, tryout, link;

    public static String REFERENCE = "gs://YOUR_PROJECT_ID.appspot.com";
    ProgressDialog pdialog;
    SharedPreferences preferences;
   JSONParser jParser;
   JSONArray products;
    private String SETTINGS = "MyHerdSettings";
    /**
     * Never reassigned in this class, so onCreate always hides the remember box, leaves it
     * checked, and hides the forgot-password link.
     */
    boolean login = true;
    private  int cycle_count = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        database = FirebaseDatabase.getInstance().getReference();
        preferences = C.prefs(this);
        // In CUSTOM mode the endpoint host is restored from the value changeLink saved, with
        // "smart-cow" as the fallback that the sign-in click then rejects.
        if(MainActivity.CUSTOM)
            MainActivity.URL=preferences.getString("mUrl","smart-cow");
        jParser = new JSONParser();

        //casting widgets
        help = findViewById(R.id.help);
        contact = findViewById(R.id.contact);
        tryout = findViewById(R.id.tryout);
        link = findViewById(R.id.link);

        field = findViewById(R.id.field);
        password = findViewById(R.id.password);
        remeber = findViewById(R.id.remember);
        sign_in = findViewById(R.id.sign_in);

        pdialog = new ProgressDialog(this);
        pdialog.setMessage("Please wait...");
        pdialog.setCancelable(false);
        if(login){
            remeber.setVisibility(View.GONE);
            remeber.setChecked(true);
            findViewById(R.id.forgot_password).setVisibility(View.GONE);
        }
        // After a first successful sign-in, the request-account and trial entries are hidden and
        // the help text is cleared.
        if(preferences.getBoolean("signed_in",false)){
            contact.setVisibility(View.GONE);
            tryout.setVisibility(View.GONE);
            if (!preferences.getBoolean(LOGGED_IN, false))
            {
                help.setText("");
            }else {
                help.setText("");
            }

        }
        // A caller that passes trial_over gets the request-account link shown and a blinking help
        // message pointing to it.
        if(getIntent().getBooleanExtra("trial_over", false)){
            tryout.setVisibility(View.GONE);
            contact.setVisibility(View.VISIBLE);

            help.setText("Your trial period has expired. Please request for a permanent account below");
            animateHelp();
        }

        sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty before any request is made, and the form of the
                // identifier decides which parameter name the server receives.
                if (!TextUtils.isEmpty(field.getText().toString()) && !TextUtils.isEmpty(password.getText().toString())) {
                    if(MainActivity.CUSTOM && MainActivity.URL.equals("smart-cow")){
                        Toast.makeText(SignIn.this, "Please provide a custom link", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String email_mobile = field.getText().toString().trim();
                    // The password is upper-cased and trimmed before it is sent.
                    String passsword = password.getText().toString().toUpperCase().trim();
                    // validate your  data
                    if (Patterns.EMAIL_ADDRESS.matcher(email_mobile).matches())
                        new SignInUser().execute("email",email_mobile,"password",passsword);
                    else if(email_mobile.matches("[0-9]*")){
                        // A digits-only entry is sent as a mobile number only when it has exactly
                        // 10 digits: 0712345678 is sent, 071234567 gets this toast. Input that is
                        // neither an email nor all digits starts no request and shows no message.
                        if(email_mobile.length()==10)new SignInUser().execute("mobile",email_mobile,"password",passsword);
                        else Toast.makeText(SignIn.this, "Number should not be more or less than 10 digits", Toast.LENGTH_LONG).show();
                    }

                }else {
                    Toast.makeText(SignIn.this, "Please fill in all the required details", Toast.LENGTH_SHORT).show();
                }

            }
        });
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(),RequestAccount.class));
            }
        });
        tryout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {tryIt();}
        });

        // Hides the help area when none of the branches above gave it text.
        if(help.getText().length()<1)help.setVisibility(View.GONE);

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLink();
            }
        });
// In CUSTOM mode a user who has not yet signed in sees the link control and a prompt to change it
// before signing in.
if(MainActivity.CUSTOM){
    if(!preferences.getBoolean("signed_in",false)){link.setVisibility(View.VISIBLE);
        help.setText("Be sure to change the link below before proceeding");}
    tryout.setVisibility(View.GONE);contact.setVisibility(View.GONE);
}
// Runs in every mode, so trial and contact end up hidden even after the trial_over branch made
// contact visible.
tryout.setVisibility(View.GONE);contact.setVisibility(View.GONE);
    }

    public void forgotP(View v)
    {
        startActivity(new Intent(this, PasswordReset.class).putExtra("ret", true));
    }

    /**
     * After confirmation, signs in to the shared trial account with only the mobile pair, so
     * doInBackground sends one parameter and no password.
     */
    public void tryIt(){
        new AlertDialog.Builder(this).setMessage("This will sign you into a trial account shared with other trial users. This account lasts for 2 days where you will be required to request for a permanent account if you wish continue to enjoy the full features of the system").setPositiveButton("PROCEED", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SignInUser().execute("mobile","0700000000");
            }
        }).setNegativeButton("CANCEL", null).setTitle("TRY THE FREE VERSION").create().show();

    }

    public void animateHelp(){
        AlphaAnimation alphaAnim =  new AlphaAnimation(0, 1); // fades from transparent to opaque
        alphaAnim.setRepeatCount(Animation.INFINITE);   // the help text blinks continuously
        alphaAnim.setDuration(1000);   // one second here.
        // REVERSE makes every other repeat play backwards, so opacity goes 0 to 1 and then back to
        // 0 in an endless blink.
        alphaAnim.setRepeatMode(Animation.REVERSE);
        alphaAnim.setStartOffset(500);    // delay to half second.
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        help.startAnimation(alphaAnim);
    }


    /**
     * The isShowing check makes repeated calls do nothing, and any exception from the dialog is
     * swallowed so the sign-in flow goes on.
     */
    private void showProgress() {
        try {
            if (pdialog != null && !pdialog.isShowing()) {
                pdialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirrors showProgress: dismisses only a dialog that is showing and swallows any exception
     * from it.
     */
    private void dismissProgress() {
        try {
            if (pdialog != null && pdialog.isShowing()) {
                pdialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }



    /**
     * Runs the credential check off the UI thread. Returns the parsed User, or null when the
     * request fails, the reply is not a success, or a JSON error comes before any record is
     * parsed.
     */
    private class SignInUser extends AsyncTask<String, Integer, User> {
        /**
         * Set in the background step and read in onPostExecute to choose between the
         * connection-error and invalid-credentials toasts.
         */
        private boolean networkError;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }


        /**
         * keyValue holds name/value pairs in order: indexes 0 and 1 always, and indexes 2 and 3
         * only when a password is given.
         */
        @Override
        protected User doInBackground(String... keyValue) {
            User user = null;
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(keyValue[0], keyValue[1]));
            // the trial sign-in passes only a mobile number
            if (keyValue.length > 3)
                params.add(new BasicNameValuePair(keyValue[2], keyValue[3]));

            String URL="https://www."+ MainActivity.URL+".appspot.com/android_validate_user";
            if(MainActivity.CUSTOM)Log.e("CUSTOM URL", URL);
            JSONObject jo = null;

            try {
                jo = jParser.makeHttpRequest(URL, "GET", params);
            } catch (Exception e) {
                Log.e("SignIn", "sign-in request failed", e);
            }
            // A thrown request and a null reply both count as a network error. Any JSON reply
            // clears the flag, even when sign-in fails.
            networkError = jo == null;
            if (jo != null) {
                try {
                    if (jo.getInt("success") == 1) {

                        products = jo.getJSONArray("user_data");

                        // Each record overwrites user and the stored preferences, so with several
                        // records the last one wins.
                        for (int i = 0; i < products.length(); i++) {

                            JSONObject c = products.getJSONObject(i);

                            // On cancellation it returns the user built from earlier records, or
                            // null, without storing this record.
                            if (isCancelled()) return user;
                            String farmerID = c.getString("farmerID") + "";
                            String last_name = c.getString("last_name");
                            String mobile = c.getString("mobile");
                            String first_name = c.getString("first_name");
                            String county = c.getString("county");
                            String farm = c.getString("farm");
                            String location = c.getString("location");
                            String username = c.getString("user_name");
                            String email = c.getString("email");
                            String category = c.getString("category");
                            String pop = c.getString("po_box");
                            String code = c.getString("box_code");
                            String town = c.getString("town");
                            String id_no = c.getString("id_no");
                            String middle_name = c.getString("middle_name");
                            int payed = 1;
                            // The fallback password is the typed value, or "admin" for the trial
                            // call. A password supplied by the server replaces it when present.
                            String passsword = keyValue.length > 3 ? keyValue[3] : "admin";

                            try {
                                passsword = c.getString("password");
                            } catch (Exception ignored) {
                            }
                            // If the paid field is missing, payed stays at 1, which is stored as
                            // payed true below.
                            try {
                                payed = c.getInt("paid");
                            } catch (Exception ignored) {
                            }

                            String payk = null;
                            try {
                                payk = c.getString("code");
                            } catch (Exception ignored) {
                            }


                            user = new User(username, farmerID, farm, county, location, null, email, mobile, null, null, null, "dairy", payk);
                            preferences.edit().putString("farmerID",farmerID).apply();
                            preferences.edit().putString("username",username).apply();
                            preferences.edit().putString("fname",first_name).apply();
                            preferences.edit().putString("sname",last_name).apply();
                            preferences.edit().putString("email",email).apply();
                            preferences.edit().putString("mobile",mobile).apply();
                            preferences.edit().putString("county",county).apply();
                            preferences.edit().putString("code",payk).apply();
                            preferences.edit().putString("location",location).apply();
                            preferences.edit().putString("farm",farm).apply();
                            preferences.edit().putString("password",passsword).apply();
                            preferences.edit().putString("po_box",pop).apply();
                            preferences.edit().putString("box_code",code).apply();
                            preferences.edit().putString("town",town).apply();
                            preferences.edit().putString("middle_name",middle_name).apply();
                            preferences.edit().putString("id_no",id_no).apply();


                            // Only a paid value of exactly 1 stores true.
                            preferences.edit().putBoolean("payed",payed==1).apply();

                            preferences.edit().putBoolean(LOGGED_IN, true).apply();
                            // Any category other than PERMANENT, compared in upper case, marks the
                            // account as a trial.
                            preferences.edit().putBoolean("trial",!category.toUpperCase().equals("PERMANENT")).apply();

                            preferences.edit().putBoolean("code_reviewed",true).apply();
                            // DATE_RECEIVED is stamped only on the first sign-in. This check must
                            // run before signed_in is set true below, or the date would never be
                            // written.
                            if(!preferences.getBoolean("signed_in", false))preferences.edit().putString(DATE_RECEIVED,new MDate(System.currentTimeMillis()+"").getDBdate()).apply();

                            preferences.edit().putBoolean("signed_in", true).apply();

                        }

                    } else {
                        user = null;
                    }
                } catch (JSONException e) {
                    // A malformed record stops parsing. user keeps what the last complete record
                    // produced, and networkError stays false, so a null user is reported as
                    // invalid credentials.
                    e.printStackTrace();
                }
                return user;
            }

            return null;
        }


        @Override
        protected void onPostExecute(final User user) {

            if (user != null) {
                // The farm node is written only if it does not exist yet, so an existing farm is
                // kept. This runs separately from the user write below.
                database.child("farms").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if(!snapshot.exists())database.child("farms").child(user.getUid()).setValue(new Farm(user.getFarm(),user.getUid(),user.getUsername(),user.getLocation(),user.getPhone(),null,null,null,null,null));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Toast.makeText(SignIn.this, "Error, Try again", Toast.LENGTH_SHORT).show();
                    }
                });
                // The user node is replaced on every sign-in. The dashboard opens only after this
                // write succeeds, and the progress dialog is dismissed in both outcomes.
                database.child("users").child(user.getUid()).setValue(user).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        dismissProgress();
                        startActivity(new Intent(getBaseContext(), DashBoard.class));
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        dismissProgress();
                        Toast.makeText(SignIn.this, "Try again", Toast.LENGTH_SHORT).show();
                    }
                });


            } else {
                // The progress dialog is dismissed here because no Firebase callback will run to
                // dismiss it.
                dismissProgress();
                if (networkError)
                    Toast.makeText(SignIn.this, "Connection error, please check your network and try again", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(SignIn.this, "User not found or invalid credentials", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // From API 16, finishAffinity closes all of this task's activities. Older versions finish
        // this activity and then end the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            finishAffinity();
        else {
            super.onBackPressed();
            System.exit(0);
        }
    }

    /**
     * Stores the trimmed entry both under mUrl, which onCreate reads back, and in MainActivity.URL
     * for the current session. An empty entry is stored as is.
     */
    public void changeLink(){
        EditText link = new EditText(this);
        link.setHint("link");
        new AlertDialog.Builder(this).setView(link).setTitle("Change link").setMessage("Enter link provided by SmartCow admin").setNegativeButton("CANCEL", null).setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putString("mUrl",link.getText().toString().trim()).apply();
                MainActivity.URL=link.getText().toString().trim();
            }
        }).create().show();
    }



}
