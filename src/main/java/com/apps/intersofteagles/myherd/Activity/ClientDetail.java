/*
 * Shows one client's record, found by the name passed in the launching intent, and lets the user
 * dial the contact or edit the contact number and the unit price. onCreate sets up window
 * transitions before any content exists, reads the client and the milk totals from DbHandler, and
 * fills the views. Limited users get no money figures and no edit buttons. setUpEdit builds one
 * dialog that serves both edits, and the editingNumber flag, set by whichever edit button was
 * tapped, decides which field the dialog's Edit button writes back.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Transition;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Client;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;

public class ClientDetail extends AppCompatActivity {
    TextView contact, name, letter, location, unit_price, sales, payments, total, debt;
    LinearLayout layout;
    ImageButton call, edit, edit_number;
    ImageView header;
    EditText up;
    /**
     * Stays null until onCreate calls setUpEdit, so the two edit listeners work only after that
     * call, because they show this dialog.
     */
    Dialog edit_up = null;
    /**
     * True while the shared dialog edits the contact number and false while it edits the unit
     * price; editer_no and editer_up set it just before showing the dialog.
     */
    boolean editingNumber = true;
    DbHandler db;

    Fade fade;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this block runs ahead of
        // super.onCreate and setContentView; move(1) gives the decelerating enter curve and
        // move(0) the anticipating exit curve.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            fade = new Fade();
            fade.setDuration(500);
            getWindow().setEnterTransition(fade);
            getWindow().setExitTransition(fade);
            getWindow().setSharedElementEnterTransition(move(1));
            getWindow().setSharedElementExitTransition(move(0));
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_detail);


        db = new DbHandler(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Client Details");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        name = (TextView) findViewById(R.id.client_name);
        letter = (TextView) findViewById(R.id.letter);
        location = (TextView) findViewById(R.id.num);
        unit_price = (TextView) findViewById(R.id.unit);
        contact = (TextView) findViewById(R.id.contact);
        sales = (TextView) findViewById(R.id.sales);
        total = (TextView) findViewById(R.id.total);
        debt = (TextView) findViewById(R.id.debt);
        payments = (TextView) findViewById(R.id.payments);
        header = (ImageView) findViewById(R.id.header);

        // The header ends up visible, while the layout stays invisible until animateChildren makes
        // it visible and slides its children in.
        header.setVisibility(View.INVISIBLE);
        layout = (LinearLayout) findViewById(R.id.layout);
        layout.setVisibility(View.INVISIBLE);

        header.setVisibility(View.VISIBLE);
        animateChildren();

        String name_st = getIntent().getStringExtra("name");

        Client current = db.getClient(name_st);

        String loc = current.getLocation();

        String cont = current.getContact();
        String price = current.getUnit_price();


        name.setText(name_st);

        // The name extra must be non-empty, because charAt(0) takes its first character for the
        // letter badge.
        letter.setText(String.valueOf(name_st.charAt(0)));
        // Swap contact and location when they appear to be stored in each other's place
        if (cont != null && loc != null) {
            // Example: contact "town" and location "0712" fail both contact tests, so contact
            // shows "0712", and location then shows "town"; the location test accepts only
            // lowercase letters, apostrophes and exclamation marks, so any uppercase letter or
            // space falls through to the contact check.
            contact.setText(cont.matches("[0-9+]*") || !loc.matches("[0-9+]*") ? cont : loc);
            location.setText(loc.matches("[a-z'!]*") || !cont.matches("[a-z'!]*") ? loc : cont);
        } else {
            location.setText(loc);
            contact.setText(cont);
        }

        // For limited users the unit price, sales, payments and debt views keep their layout text;
        // total litres below is filled for everyone.
        if (!MainActivity.limited_user) {
            unit_price.setText(price);

            String salesF = db.getMilk_salesForClient(name_st, "S");
            String paymentsF = db.getMilk_paymentForClient(current.getId());
            sales.setText(number(salesF) + " Ksh");

            payments.setText(number(paymentsF) + " Ksh");


            // Debt is total sales minus total payments; for example, sales "5000" and payments
            // "3200" give 1800.0, shown as "1,800 Ksh".
            debt.setText(number("" + (C.d(salesF).doubleValue() - C.d(paymentsF).doubleValue())) + " Ksh");
        }
        total.setText(number(db.getMilk_salesForClient(name_st, "L")) + " lts");

        // setUpEdit reads the name view for the dialog title, so it must run after the name is
        // set.
        setUpEdit();

        call = (ImageButton) findViewById(R.id.call);

        edit = (ImageButton) findViewById(R.id.edit);

        edit.setOnClickListener(editer_up);

        edit_number = (ImageButton) findViewById(R.id.edit_no);
        edit_number.setOnClickListener(editer_no);

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                call(contact.getText().toString());

            }
        });

        edit_number.setVisibility(MainActivity.limited_user ? View.GONE : View.VISIBLE);
        edit.setVisibility(MainActivity.limited_user ? View.GONE : View.VISIBLE);

    }

    /**
     * On Lollipop and later, circularly reveals the view from its centre, with the end radius set
     * to the full diagonal (a 300 by 400 view gives 500, which covers the corners from the
     * centre); older versions just make the view visible.
     */
    void enterReveal(View myView) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // get the center for the clipping circle
            int cx = myView.getWidth() / 2;
            int cy = myView.getHeight() / 2;

            // get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(myView.getWidth(), myView.getHeight());

            // create the animator for this view (the start radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);


            // make the view visible and start the animation
            myView.setVisibility(View.VISIBLE);
            anim.setDuration(500);
            anim.start();

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                }
            });
        } else
            myView.setVisibility(View.VISIBLE);

    }

    public void animateChildren() {
        layout.setVisibility(View.VISIBLE);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);

            int ANIMATION_DELAY_CONSSTANT = 100;
            int ANIMATION_BETW_ELEMENTS_DELAY = 10;

            // The delay is 100 + i·(100 − 10i) ms, so child 0 waits 100, child 1 190, child 2 260
            // and child 3 310. The gaps shrink by 20 ms each step, the delay peaks at 350 for
            // child 5, and it falls back to 100 at child 10.
            int delay = ANIMATION_DELAY_CONSSTANT + (i * (ANIMATION_DELAY_CONSSTANT - (i * ANIMATION_BETW_ELEMENTS_DELAY)));


            // Each child starts 100 pixels above its place and slides down over 300 ms on a
            // decelerating curve, with its scale set back to 1.
            view.setTranslationY(-100);
            view.animate().setDuration(300).setStartDelay(delay).setInterpolator(new DecelerateInterpolator()).translationY(1).scaleX(1)
                    .scaleY(1);

        }
    }


    public void setUpEdit() {
        AlertDialog.Builder build = new AlertDialog.Builder(ClientDetail.this);
        View view = getLayoutInflater().inflate(R.layout.edit_up, null);
        up = (EditText) view.findViewById(R.id.up);
        build.setView(view);
        final String name = this.name.getText().toString().trim();
        build.setTitle("Edit " + name.toLowerCase());

        build.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Saves the dialog text under the field code "No" for the contact or "Up" for the
                // unit price, then writes it into the matching view so the screen shows the change
                // without reloading.
                if (editingNumber) {
                    db.updateClient(name, up.getText().toString(), "No");
                    contact.setText(up.getText().toString());
                    Toast.makeText(getBaseContext(), "Updated", Toast.LENGTH_SHORT).show();
                } else {
                    db.updateClient(name, up.getText().toString(), "Up");
                    unit_price.setText(up.getText().toString());

                    Toast.makeText(getBaseContext(), "Updated", Toast.LENGTH_SHORT).show();
                }
                edit_up.dismiss();
            }
        });

        build.setNegativeButton("Cancel", null);

        edit_up = build.create();
    }

    View.OnClickListener editer_up = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            editingNumber = false;
            edit_up.show();
            // Prefills the shared field with the price on screen, replacing whatever the previous
            // edit left in it.
            up.setText(unit_price.getText().toString());
        }
    };
    View.OnClickListener editer_no = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            editingNumber = true;
            edit_up.show();
            up.setText(contact.getText().toString());
        }
    };

    /**
     * Groups thousands and drops the decimals with rounding, e.g. "12345.6" becomes "12,346"; text
     * that is not a number, or null, makes Double.valueOf throw, and the input is returned
     * unchanged.
     */
    public String number(String s) {
        try {
            DecimalFormat myformatter = new DecimalFormat("#,###");

            return myformatter.format(Double.valueOf(s));
        } catch (Exception exception) {
        }
        return s;
    }

    /**
     * Builds a 500 ms bounds transition with an anticipating curve when i is 0 and a decelerating
     * one otherwise; it returns null below Lollipop, so callers use it only inside a version
     * check.
     */
    public static Transition move(int i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ChangeBounds changeBounds = new ChangeBounds();

            if (i == 0)
                changeBounds.setInterpolator(new AnticipateInterpolator());
            else
                changeBounds.setInterpolator(new DecelerateInterpolator());

            changeBounds.setDuration(500);
            return changeBounds;
        }

        return null;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call; a
     * failure such as no dialer app shows the exception message in a toast.
     */
    public void call(String s) {

        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + s));
            startActivity(callIntent);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_client_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
