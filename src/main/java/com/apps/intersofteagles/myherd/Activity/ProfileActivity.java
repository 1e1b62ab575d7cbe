/*
 * Builds the whole screen in code: a centered vertical column inside a ScrollView, holding a round
 * photo and six text rows, with sizes converted from dp and sp. When a uid is given, it starts the
 * photo load and one read of users/uid. The read's callback fills the rows kept in the fields, or
 * puts a message in the name row when the record is missing or the read is cancelled. When no uid
 * is given, nothing is requested.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.POJOs.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mikhaellopez.circularimageview.CircularImageView;

/**
 * The profile of the user whose uid the intent carries ("uid"): photo, name, farm and contacts, read
 * from users/uid. The photo and the name take part in the callers' shared-element transitions as
 * "circle" and "username".
 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * These rows are created in onCreate and filled later by the database callback, which runs
     * after onCreate has returned.
     */
    private TextView username, farm, location, occupation, phone, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uid = getIntent().getStringExtra("uid");
        setTitle("Profile");

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(16);
        content.setPadding(pad, pad, pad, pad);

        CircularImageView photo = new CircularImageView(this);
        ViewCompat.setTransitionName(photo, "circle");
        content.addView(photo, new LinearLayout.LayoutParams(dp(120), dp(120)));

        username = text(content, 22);
        ViewCompat.setTransitionName(username, "username");
        farm = text(content, 16);
        location = text(content, 16);
        occupation = text(content, 16);
        phone = text(content, 16);
        email = text(content, 16);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);

        // With no uid the screen stays as built, and only the name row shows a message; no photo
        // or record is requested.
        if (uid == null) {
            username.setText("No profile");
            return;
        }
        C.loadUserPhoto(uid, photo, false);
        // A single-value listener reads the record once and is then removed, so later changes
        // under users/uid never reach this screen.
        FirebaseDatabase.getInstance().getReference().child("users").child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // exists() is checked first, so a missing record gives null here and ends
                        // in the "No profile" message.
                        User user = dataSnapshot.exists() ? dataSnapshot.getValue(User.class) : null;
                        if (user == null) {
                            username.setText("No profile");
                            return;
                        }
                        username.setText(user.getUsername());
                        // Rows whose value is null or empty are left blank instead of showing a
                        // bare label.
                        show(farm, "Farm", user.getFarm());
                        show(location, "Location", user.getLocation());
                        show(occupation, "Occupation", user.getOccupation());
                        show(phone, "Phone", user.getPhone());
                        show(email, "Email", user.getEmail());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        username.setText("The profile could not be loaded");
                    }
                });
    }

    /**
     * Adds a centered, full-width text row of the given sp size to parent, 8 dp below the previous
     * view, and returns it so it can be filled later.
     */
    private TextView text(LinearLayout parent, int sp) {
        TextView view = new TextView(this);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setPadding(0, dp(8), 0, 0);
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private static void show(TextView view, String label, String value) {
        if (value != null && !value.isEmpty()) view.setText(label + ": " + value);
    }

    /**
     * Converts for the current display density and rounds to whole pixels: at density 2, dp(16)
     * gives 32 and dp(120) gives 240.
     */
    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
