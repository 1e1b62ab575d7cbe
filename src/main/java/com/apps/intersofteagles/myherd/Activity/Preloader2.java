/*
 * Shows a first-run introduction of four text-and-image slides followed by the Control fragment,
 * and requests a fixed set of permissions. Pressing Done closes the intro and commits the
 * PRELOADED flag as true in the "MyHerdSettings" preferences. Skipping jumps to the last slide and
 * requests the same permissions directly, and back presses are ignored.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Fragment.Control;
import com.apps.intersofteagles.myherd.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class Preloader2 extends AppIntro {
     /**
      * Preference key for the completion flag; it is public so other code can read the same flag.
      */
     public static String PRELOADED = "preloaded";
     SharedPreferences settings;
     SharedPreferences.Editor editor;
     private String SETTINGS = "MyHerdSettings";
     /**
      * These permissions go to askForPermissions with slide number 4 and are requested again, with
      * request code 55, when Skip is pressed.
      */
     private String[] perms = new String[]{Manifest.permission.INTERNET,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.GET_ACCOUNTS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        editor = settings.edit();

        addSlide(AppIntroFragment.newInstance("WELCOME TO\nSMART COW", "Your smart dairy management software\nSwipe to continue", R.drawable.cow, Color.parseColor("#096e66")));
        addSlide(AppIntroFragment.newInstance("MANAGE INVENTORY", "Keep smart records of your cows, know the state and performance of each cow in detail. health records, production etc", R.drawable.br, Color.parseColor("#2f3d00")));
        addSlide(AppIntroFragment.newInstance("MILKING", "Keep track of every milk record, get the analysis of production, manage and keep track of sales", R.drawable.slide1, Color.parseColor("#75bdba")));
        addSlide(AppIntroFragment.newInstance("FINANCE", "Get analysis of sales, expenses and a full report of financial records ie Income, expenses incurred and the profit gained", R.drawable.account, Color.parseColor("#096e66")));
        addSlide(new Control());
        askForPermissions(perms, 4);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Do something when users tap on Done button.
        finish();

        // commit writes synchronously, so the flag is stored before this method returns; finish
        // only schedules the close.
        editor.putBoolean(Preloader2.PRELOADED, true).commit();
    }

    @Override
    protected void onPageSelected(int position) {
        super.onPageSelected(position);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skipping jumps to the last slide and asks for the permissions
        getPager().setCurrentItem(4);
        // Index 4 is the Control slide, the fifth one added in onCreate. Request code 55 separates
        // this result from other permission requests.
        ActivityCompat.requestPermissions(Preloader2.this, perms, 55);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled during the intro
    }
}
