/*
 * Shows the end-of-trial screen and lets the user enter a new key, which is checked against a
 * remote account service. The button works in two stages through the pressed flag: the first tap
 * swaps the sad state for the key field, and later taps send the key. Verification runs the GET
 * request off the UI thread and stores the outcome in static fields. onPostExecute then hands the
 * outcome through redefine to onUserVerified, which saves a full-account result to the shared
 * "MyHerdSettings" preferences and opens MainActivity.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TrialOver extends Fragment {
    private String FIRST_KEY="firstTimer";
    private  static String USER_KEY="my_key_code";
    private static String USER_VERIFIED="verification";
    private static String END_OF_TRIAL="trialover";
    private static String USER_IS_TRIAL="user_access_type";
    private static final String CATEGORY="category";
    private static final String TAG_SUCCESS="success";
    private static final String TAG_DATE="date";
    TextView email,then,continua,contactus,sad;
    ImageView image;
    JSONParser jParser=new JSONParser();
    private String user_id=null;
    EditText key;
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    private static final String TAG_DAYS="days";
    private static int DAYS_USED;
    /**
     * Endpoint read by Verification. Its host part is taken from MainActivity.URL when this class
     * is first initialised.
     */
    private static String url_all_products =
            "http://www."+MainActivity.URL+".appspot.com/android_read_users_account";

    /**
     * Results written by doInBackground and read in onPostExecute. Being static, they outlive any
     * one fragment, and TRIAL and DAYS_USED keep their last values when a later check fails.
     */
    private static boolean TRIAL=false,VERIFIED=false;
    private ProgressDialog pDialog;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        settings=getActivity().getSharedPreferences("MyHerdSettings",0);
        editor=settings.edit();

        View view=inflater.inflate(R.layout.verify, container, false);
         key=view.findViewById(R.id.perm);
        // Hidden until the first tap on the button reveals it.
        key.setVisibility(View.GONE);
        key.setOnLongClickListener(longClickListener);
        image=view.findViewById(R.id.image);
        sad=view.findViewById(R.id.sad);
         then=view.findViewById(R.id.then);
        email=view.findViewById(R.id.username);
        contactus=view.findViewById(R.id.contacus);
        continua=view.findViewById(R.id.sign_in);
        continua.setOnClickListener(onClickListener);
        // Inflate the layout for this fragment
        return view;
    }
    /**
     * False until the first tap; after that, every tap tries to submit the key.
     */
    private boolean pressed=false;
    View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!pressed){
                image.setImageResource(R.drawable.happy);
                sad.setVisibility(View.INVISIBLE);
                contactus.setVisibility(View.GONE);
                email.setVisibility(View.GONE);
                then.setText("Type in the new key\n and continue");
                then.setTextColor(getResources().getColor(R.color.select));
                key.setVisibility(View.VISIBLE);
                pressed=true;
            }else{
                // Needs at least two characters. An empty or one-character entry only shows a
                // toast.
                if(key.getText().length()>1){

                   // Copied into a field because doInBackground reads it off the UI thread instead
                   // of reading the view.
                   user_id =key.getText().toString();
                    new Verification().execute();
                }else{
                    Toast.makeText(getActivity(),"Enter a code",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * Long press replaces the key text with the clipboard contents and consumes the event.
     */
    View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            ClipboardManager clipboardManager= (ClipboardManager) getActivity().getSystemService(v.getContext().CLIPBOARD_SERVICE);
            key.setText(clipboardManager.getText());

            return true;
        }
    };


    public void launchApp(){
        Intent intent=new Intent(getActivity(), MainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//scene transition is available only for android lolipop and above
            getActivity().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
        }else{
            startActivity(intent);
        }
    }


    /**
     * A trial key is refused with a message and nothing is stored. A full key is saved, both trial
     * flags are cleared, the user is marked verified and the app is launched. A failed check
     * stores nothing.
     */
    public void onUserVerified(boolean verified,boolean trial,int daysUsed) {
        if (verified) {
            if (trial) {
                Toast.makeText(getActivity(), "You entered a trial account", Toast.LENGTH_LONG).show();
            } else {
                // Each put is committed at once and synchronously, so the values are on disk
                // before MainActivity starts and reads them.
                editor.putString(USER_KEY, key.getText().toString()).commit();
                editor.putBoolean(USER_IS_TRIAL, false).commit();

                editor.putBoolean(END_OF_TRIAL, false).commit();
                editor.putBoolean(USER_VERIFIED, verified).commit();
                launchApp();
                Toast.makeText(getActivity(), "Welcome back", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "Verification failed", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Runs the key check. The progress dialog blocks the screen from onPreExecute until
     * onPostExecute dismisses it.
     */
    class Verification extends AsyncTask<String,String,String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog=new ProgressDialog(getActivity());
            pDialog.setMessage("Verifying. Please wait...");
            pDialog.setIndeterminate(false);
            // The back key cannot dismiss the dialog while the request is running.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> nameValuePairs=new ArrayList<>();
            // The entered key is sent as the user_id parameter.
            nameValuePairs.add(new BasicNameValuePair("user_id",user_id));
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET",nameValuePairs);
            if (json != null) {
                Log.e("All USERS HAPA!!!!: ", json.toString());
                try {
                    // Only success == 1 counts as verified. For example,
                    // {"success":1,"category":"trial","days":5} gives VERIFIED true, TRIAL true
                    // and DAYS_USED 5. Any other success value, a missing field, or a null
                    // response leaves VERIFIED false.
                    int success = json.getInt(TAG_SUCCESS);
                    if (success == 1) {
                        String category = json.getString(CATEGORY);
                         DAYS_USED=json.getInt(TAG_DAYS);
                       VERIFIED=true;
                       // Any category other than the exact string "trial" is treated as a full
                       // account.
                       if(category.equals("trial")){
                           TRIAL=true;

                       }else{
                           TRIAL=false;
                       }

                    } else {
                      VERIFIED=false;
                    }
                } catch (JSONException e) {
                    VERIFIED=false;
                    e.printStackTrace();
                }
            } else {
                VERIFIED=false;
            }
            // Results travel through the static fields, not through this return value.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Dismissed before redefine, so the dialog is gone whether or not MainActivity is
            // launched.
            pDialog.dismiss();
            redefine();

        }
    }

    /**
     * Runs on the UI thread from onPostExecute and passes the static results to onUserVerified.
     */
    public void redefine(){

         onUserVerified(VERIFIED,TRIAL,DAYS_USED);

    }
}
