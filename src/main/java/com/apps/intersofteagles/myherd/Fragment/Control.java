/*
 * Lets the user choose an admin or staff role and stores a "LIMITED" flag in the private
 * MyHerdSettings preferences. The checkbox writes the flag on every change, choosing staff shows
 * the limiter and checks the box, and choosing admin writes false and unchecks it. The radio
 * buttons and checkbox start from the layout's state, not from the stored value.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.R;

public class Control extends Fragment
{
    RadioButton admin, staff;
    CheckBox limited_access;
    View limiter;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    private String
    SETTINGS = "MyHerdSettings";

    public Control(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control, container, false);

        preferences = getActivity().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // One editor is created per view and reused by all three listeners; each apply writes its
        // change without blocking.
        editor = preferences.edit();

        admin = (RadioButton)view.findViewById(R.id.admin);
        staff = (RadioButton)view.findViewById(R.id.staff);

        limiter = view.findViewById(R.id.limiter);

        limited_access = (CheckBox)view.findViewById(R.id.limited_access);
        limited_access.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written at once, so the stored value always follows the checkbox.
                if (isChecked) editor.putBoolean("LIMITED", true).apply();
                else editor.putBoolean("LIMITED", false).apply();
            }
        });

        staff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    limiter.setVisibility(View.VISIBLE);
                    // setChecked only fires the checkbox listener when the state actually changes,
                    // and that listener then stores true.
                    limited_access.setChecked(true);
                }
                else
                {
                    // Hiding the limiter leaves the stored flag unchanged; the admin listener is
                    // what resets it.
                    limiter.setVisibility(View.GONE);
                }
            }
        });

        admin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    // Stores false directly and clears the checkbox, so choosing staff again
                    // fires its change event.
                    editor.putBoolean("LIMITED", false).apply();
                    // If the box was checked, this also fires its listener, which stores false a
                    // second time.
                    limited_access.setChecked(false);
                }
            }
        });

        return view;
    }
}
