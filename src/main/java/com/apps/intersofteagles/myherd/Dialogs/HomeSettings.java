/*
 * Builds a settings dialog for the hosting activity, which must implement SettingsListener. Chart
 * options, the notification flag and the day limit are kept in the "MyHerdSettings" preferences,
 * while the remember flag and the custom URL go to the preferences from C.prefs. The notification
 * switch starts or cancels an hourly repeating alarm that broadcasts to AlarmReceiver. Each time
 * the dialog opens, the stored notification flag is reset from whether that alarm's PendingIntent
 * exists. Pressing Done saves the seek bar value and the URL, and calls onSettingsDismissed only
 * if a chart option or the seek bar changed.
 */
package com.apps.intersofteagles.myherd.Dialogs;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.AlarmReceiver;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.Notify;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.snackbar.Snackbar;

public class HomeSettings extends DialogFragment {
    Notify notify;
    TextView textView;
    /**
     * NOTI_KEY and PROGRES_KEY are stored in settings, and REM_KEY and USER_URL in preferences.
     */
    String NOTI_KEY = "notify";
    String REM_KEY = "remember";
    String PROGRES_KEY = "seeker";
    SharedPreferences settings;
    private static String USER_URL = "mUrl";
    SharedPreferences preferences;
    SwitchCompat toggle,remember;
    SeekBar seekBar;
    TextView limit;
    SharedPreferences.Editor editor;
    EditText link;
    /**
     * Set by the three chart checkboxes and the seek bar; Done checks it to decide whether the
     * activity must be told to refresh.
     */
    boolean state_changed = false;
    SettingsListener listener;
    CheckBox fill,curve,label;
    public static String MYSETTINGS = "MyHerdSettings";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

//        init
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Throws ClassCastException if the host activity does not implement SettingsListener.
        listener = (SettingsListener)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Settings");
        final View view = inflater.inflate(R.layout.home_settings,null);
        builder.setView(view);
        toggle = (SwitchCompat)view.findViewById(R.id.home_toggle);
        remember = (SwitchCompat)view.findViewById(R.id.home_toggle2);
        remember.setEnabled(!MainActivity.trial);
        textView = (TextView)view.findViewById(R.id.notifications);
        link = (EditText)view.findViewById(R.id.link);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        fill = (CheckBox)view.findViewById(R.id.fill);
        curve = (CheckBox)view.findViewById(R.id.curve);
        label = (CheckBox)view.findViewById(R.id.label);
        // This value is only temporary; the stored limit replaces it a few lines below.
        seekBar.setProgress(10);
        limit = (TextView)view.findViewById(R.id.limit);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Proceed with caution", Toast.LENGTH_LONG).show();
            }
        });

//        setup
        settings = getActivity().getSharedPreferences(MYSETTINGS,Context.MODE_PRIVATE);
        editor = settings.edit();
        preferences = C.prefs(getActivity());

        // Saved values are loaded before the listeners are attached, so loading neither sets
        // state_changed nor rewrites preferences. Each option defaults to true.
        fill.setChecked(settings.getBoolean("fill_home",true));
        curve.setChecked(settings.getBoolean("curve_home",true));
        label.setChecked(settings.getBoolean("label",true));
        fill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("fill_home",isChecked).commit();
                state_changed = true;
            }
        });
        curve.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("curve_home",isChecked).commit();
                state_changed = true;
            }
        });
        label.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("label",isChecked).commit();
                state_changed = true;
            }
        });

        Intent intent_alarm = new Intent(getActivity(), AlarmReceiver.class);
        // With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists.
        // This tells whether the alarm is scheduled, and NOTI_KEY is overwritten to match.
        boolean isAlarmUp = (PendingIntent.getBroadcast(getActivity(),
                0,
                intent_alarm,
                PendingIntent.FLAG_NO_CREATE) != null);
        if(isAlarmUp == false){
            editor.putBoolean(NOTI_KEY,false).commit();
        }else {
            editor.putBoolean(NOTI_KEY,true).commit();
        }

        // The default true never applies, because NOTI_KEY was written just above. setChecked runs
        // before the listener is attached, so the alarm is left as it is.
        toggle.setChecked(settings.getBoolean(NOTI_KEY,true));
        remember.setChecked(preferences.getBoolean(REM_KEY,false));
        // The limit is restored before the seek bar listener exists, so the label has to be set
        // here by hand and state_changed stays false.
        seekBar.setProgress(settings.getInt(PROGRES_KEY,10));
        limit.setText(settings.getInt(PROGRES_KEY,10)+" days");
        // "smart-cow" is used when no URL is stored; Done compares against the same default.
        link.setText(preferences.getString(USER_URL,"smart-cow"));
//        Listeners
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                limit.setText(i+" days");
                state_changed = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                // The check must come before the getBroadcast call with flags 0 below, because
                // that call creates the PendingIntent and would make the check always true.
                boolean isAlarmUp = (PendingIntent.getBroadcast(getActivity(),
                        0,
                        intent,
                        PendingIntent.FLAG_NO_CREATE) != null);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // Uses the same request code 0 and intent as the existence checks, so cancel
                // matches the scheduled alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(),
                        0,
                        intent,
                        0);

                if(isChecked){
                    Snackbar.make(toggle, "Notifications enabled", Snackbar.LENGTH_SHORT).show();
                    textView.setText("Disable notifications");
                    // An alarm is scheduled only when none existed. The first broadcast is due at
                    // once, then every hour of elapsed time, and it wakes the device.
                    if(!isAlarmUp){
                        editor.putBoolean(NOTI_KEY,true).commit();
                        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, pendingIntent);
                    }
                } else{
                    Snackbar.make(toggle, "Notifications disabled", Snackbar.LENGTH_SHORT).show();
                    textView.setText("Enable notifications");
                    // Unchecking always clears the flag and cancels, whether an alarm was up or
                    // not.
                    editor.putBoolean(NOTI_KEY,false).commit();
                    alarmManager.cancel(pendingIntent);
                }
            }
        });
        remember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    preferences.edit().putBoolean(REM_KEY, true).apply();
                }
                else{
                    preferences.edit().putBoolean(REM_KEY, false).apply();
                }
                // The remember flag was already applied to preferences above; this commits any
                // edits still pending on the settings editor.
                editor.commit();
            }
        });

//        Done
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The day limit is saved only here. Leaving the dialog another way keeps the old
                // stored value, even though the label changed, whereas checkbox and switch changes
                // are committed at once.
                editor.putInt(PROGRES_KEY,seekBar.getProgress());
                editor.commit();
               // An empty field keeps the stored URL. The comparison uses the untrimmed text but
               // saves the trimmed text, so "farm " against a stored "farm" saves "farm" again.
               if(link.getText().length() != 0){
                   if(!link.getText().toString().equals(preferences.getString(USER_URL,"smart-cow"))){
                       preferences.edit().putString(USER_URL,link.getText().toString().trim()).apply();
                       // Also updates MainActivity.URL, so the running app uses the new address
                       // without rereading preferences.
                       MainActivity.URL = link.getText().toString().trim();
                       Toast.makeText(getActivity(), "Url saved", Toast.LENGTH_SHORT).show();
                   }
               }
               if(state_changed){
                   listener.onSettingsDismissed();
               }
            }
        });
        link.setVisibility(!MainActivity.CUSTOM ? View.GONE:View.VISIBLE);

        // The switch listener was not called by the earlier setChecked, so the label is set here
        // to match the initial state.
        if(toggle.isChecked()){
            textView.setText("Disable notifications");
        }
        else{
            textView.setText("Enable notifications");
        }
        return builder.create();
    }

    //        This is where we make contact with the activity with which we are associated
    public interface SettingsListener{
        void onSettingsDismissed();
    }
}
