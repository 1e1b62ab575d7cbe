/*
 * Builds a sign-in screen that reads the stored account state from the "MyHerdSettings"
 * preferences and uses it to shape the form. onCreate must run before onCreateView, because
 * onCreateView reads the settings object that onCreate opens. When the account is already
 * verified, the key field is removed and the button reads "Login". A saved name is filled in, and
 * a long press on the key field pastes the clipboard text.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.R;

public class Screen4 extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Preference key names. TrialOver uses the same strings, so both screens read and write the
     * same stored entries.
     */
    private static String USER_KEY="my_key_code";
    private static String USER_VERIFIED="verification";
    private static String END_OF_TRIAL="trialover";
    private static String USER_IS_TRIAL="user_access_type";
    private static String DATE_RECEIVED="date_receivced";
    private static String REFERENCE_DATE="ref_date";

 EditText key;
    ProgressDialog pdialog;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    private String mParam1;
    private String mParam2;
    private Button verify;
    private boolean firstTime=true;private String FIRST_KEY="firstTimer";
    EditText username;
    private String PASSWORD="passcode";
    private String USERNAME="username";
    private String KEY="key";CheckBox checkBox;
    private String LOGGED_IN="logged_in";
    private String SETTINGS="MyHerdSettings";
    private String SAVED="saved";
    private boolean saved=false;
    private String name,password,secretKey;
    private boolean isTrial=false;
    private boolean trialExpired=false;
    /**
     * Stores both strings in the argument bundle, where onCreate reads them back. Arguments set
     * this way are kept when the system re-creates the fragment, which fields set through a
     * constructor would not be.
     */
    public static Screen4 newInstance(String param1, String param2) {
        Screen4 fragment = new Screen4();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public Screen4() {
        // Required empty public constructor
    }
        LinearLayout layout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
         // Mode 0 is the private mode. The editor is made once here and kept in a field for later
         // writes.
         settings =getActivity().getSharedPreferences(SETTINGS,0);
         editor= settings.edit();
        // Defaults apply when nothing is stored yet, so a fresh install reads as a trial user
        // whose trial has not ended and who has no name or code.
        name=settings.getString(USERNAME,"No name");
        password=settings.getString(PASSWORD,"No code");
        isTrial=settings.getBoolean(USER_IS_TRIAL,true);
        trialExpired=settings.getBoolean(END_OF_TRIAL,false);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.screen4, container, false);
        verify=view.findViewById(R.id.sign_in);
         username=view.findViewById(R.id.username);
        key=view.findViewById(R.id.perm);
        key.setOnLongClickListener(longClickListener);
        checkBox=view.findViewById(R.id.checkBox);
        layout=view.findViewById(R.id.change);

        // These flags are read here rather than in onCreate, so they are current each time the
        // view is rebuilt.
        firstTime=settings.getBoolean(FIRST_KEY,true);
        saved=settings.getBoolean(SAVED,false);

        // A verified account needs no key.
        if(settings.getBoolean(USER_VERIFIED,false)){


            // The key field is taken out of its parent layout rather than hidden, so it no longer
            // takes up space.
            layout.removeView(key);
            verify.setText("Login");
        }
        // Prefills only when the saved flag is set; otherwise name may hold the "No name" default.
        if(saved)
            username.setText(name);


        return view;
    }

    /**
     * Starts MainActivity. On Lollipop (API 21) and later it passes a scene-transition bundle so
     * the activity change animates; earlier versions start it plainly.
     */
    public void launchApp(){
        Intent intent=new Intent(getActivity(), MainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//scene transition is available only for android lolipop and above
            getActivity().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
        }else{
            startActivity(intent);
        }
    }

    /**
     * Returning true consumes the long press, so the usual text-selection menu does not open.
     * Instead the key field is overwritten with the clipboard's current text.
     */
    View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            ClipboardManager clipboardManager= (ClipboardManager) getActivity().getSystemService(v.getContext().CLIPBOARD_SERVICE);
            key.setText(clipboardManager.getText());

            return true;
        }
    };
}
