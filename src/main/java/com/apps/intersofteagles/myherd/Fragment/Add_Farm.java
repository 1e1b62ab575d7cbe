/*
 * Shows a form for a farm profile stored in Firebase Realtime Database under "farms". If a "name"
 * argument is given, it reads farms/<name> once and fills the fields, relabelling the button
 * "UPDATE". Submitting checks five required fields, then builds a Farm from the text fields and
 * MainActivity.USER_ID. It writes the farm's map to /farms/<USER_ID> behind a non-cancelable
 * progress dialog. Success clears the form and calls the host's
 * FragmentInteraction.onTaskFinished; failure only dismisses the dialog. The year started is set
 * through a date picker.
 */
package com.apps.intersofteagles.myherd.Fragment;

import androidx.fragment.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.FragmentInteraction;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.POJOs.Farm;
import com.apps.intersofteagles.myherd.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Add_Farm extends Fragment {
    DatabaseReference farm_ref;
    FragmentManager manager;
    EditText name, year_started;
    EditText owner, location;
    EditText phone, address;
    EditText email, website, milk_target;
    Button add;
    ProgressDialog pd;
    View rootView;
    DatePickerDialog dpd;
    Farm mFarm;
    String farm_name;
    /**
     * Host activity cast to FragmentInteraction; if the cast fails the exception is swallowed and
     * this stays null, which the catch around onTaskFinished absorbs.
     */
    FragmentInteraction fragmentInteraction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            fragmentInteraction = (FragmentInteraction) getActivity();
        } catch (Exception e) {
        }

        // Arguments must be non-null, but "name" may be absent, which skips the load and leaves a
        // blank form.
        Bundle fromAdapter = getArguments();
        manager = getActivity().getSupportFragmentManager();
        farm_name = fromAdapter.getString("name");
        farm_ref = FirebaseDatabase.getInstance().getReference().child("farms");
        rootView = inflater.inflate(R.layout.add_farm, container, false);
        // t() looks views up in rootView, so the inflate on the line above must come first.
        name = t(R.id.name);
        owner = t(R.id.owner);
        location = t(R.id.location);
        email = t(R.id.email);
        website = t(R.id.farm_website);
        phone = t(R.id.phone);
        address = t(R.id.farm_address);
        milk_target = t(R.id.milk_target);
        year_started = t(R.id.year_started);
        add = (Button) rootView.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validated())
                    postFarm();
            }
        });
        if(farm_name != null){
            // A single read, not a live listener; onCancelled does nothing, so a failed read
            // leaves the form empty.
            farm_ref.child(farm_name).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // getValue maps the snapshot onto Farm and gives null when the node does not
                    // exist.
                    Farm farm = dataSnapshot.getValue(Farm.class);
                    if(farm != null)
                    {
                        mFarm = farm;
                        if(mFarm != null)
                        {
                            add.setText("UPDATE");
                            name.setText(mFarm.getName());
                            address.setText(mFarm.getAddress());
                            email.setText(mFarm.getEmail());
                            phone.setText(mFarm.getMobile());
                            milk_target.setText(mFarm.getMilk_target());
                            location.setText(mFarm.getLocation());
                            try {
                                // Any exception from formatting the stored value through MDate is
                                // swallowed, leaving year_started blank while the other fields
                                // still fill.
                                year_started.setText(new MDate(mFarm.getYear_started()).getMisc());
                            }catch (Exception e){}
                            website.setText(mFarm.getWebsite());
                            owner.setText(mFarm.getOwner());
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // Non-cancelable so it stays until the write's success or failure listener dismisses it.
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Updating records...");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Indeterminate bar drawn by SmoothProgressDrawable in the primary text colour: four
        // mirrored, reversed sections with stroke width and separator length of 4.
        pd.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(getActivity())
                .color(ContextCompat.getColor(getActivity(), R.color.textColorPrimary))
                .interpolator(new DecelerateInterpolator())
                .sectionsCount(4)
                .separatorLength(4)
                .strokeWidth(4)
                .speed(2.5f)
                .progressiveStartSpeed(2)
                .progressiveStopSpeed(3.4f)
                .reversed(true)
                .mirrorMode(true)
                .build());

        Calendar calendar = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(
                listener,
                calendar.get(Calendar.YEAR), // Initial year selection
                calendar.get(Calendar.MONTH), // Initial month selection
                calendar.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );
        year_started.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the dialog adds a fragment tagged "date", so this check keeps a second
                // tap from opening a second copy while one is open.
                if(manager.findFragmentByTag("date") == null)
                    dpd.show(manager, "date");
            }
        });
        return rootView;
    }

    int[] ids = {R.id.name, R.id.owner, R.id.location,
            R.id.email, R.id.farm_website, R.id.phone, R.id.farm_address, R.id.milk_target, R.id.year_started};
    EditText[] editText = {name, owner, location, email, website, phone, address, milk_target, year_started};

    /**
     * Takes the raw text of each field; year_started holds the day/month/year text written by the
     * date listener, and the owner id comes from MainActivity.USER_ID.
     */
    public Farm getFarm(){
        Farm farm = new Farm(
                tx(name),
                MainActivity.USER_ID,
                tx(owner),
                tx(location),
                tx(phone),
                tx(address),
                tx(email),
                tx(website),
                tx(year_started),
                tx(milk_target)
        );
        return farm;
    }
    public void postFarm(){
        pd.show();
        Farm farm = getFarm();
        Map farmValues = farm.toMap();
        Map<String, Object> childUpdates = new HashMap<>();
        // The write goes under the current user's id rather than the farm_name used for loading,
        // and updateChildren sets the whole node at that path to the new map.
        childUpdates.put("/farms/"+MainActivity.USER_ID, farmValues);
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        databaseReference.updateChildren(childUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                pd.dismiss();
                clearTexts();
                try {
                    // Fails silently when the host does not implement FragmentInteraction.
                    fragmentInteraction.onTaskFinished();
                }
                catch (Exception ex){}
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Nothing is shown on failure; the entered text is kept so the user can tap again.
                pd.dismiss();
            }
        });
    }

    public void clearTexts(){
        name.setText("");
        location.setText("");
        address.setText("");
        year_started.setText("");
        website.setText("");
        phone.setText("");
        owner.setText("");
        email.setText("");
        milk_target.setText("");
    }
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so monthOfYear 11 and dayOfMonth 3 give "3/12/" followed
            // by the year.
            year_started.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    };

    public String tx(EditText editText) {
        return editText.getText().toString();
    }

    public EditText t(int id) {
        return (EditText) rootView.findViewById(id);
    }

    /**
     * Requires name, location, owner, year started and phone; email, website, address and milk
     * target may be empty. Every check runs so all missing fields are flagged together.
     */
    public boolean validated() {
        boolean noError = true;
        if(TextUtils.isEmpty(name.getText().toString()))
        {
            name.setError("Required");
            noError = false;
        }
        if(TextUtils.isEmpty(location.getText().toString())){
            location.setError("Required");
            noError = false;
        }
        if(TextUtils.isEmpty(owner.getText().toString())){
            owner.setError("Required");
            noError = false;
        }
        if(TextUtils.isEmpty(year_started.getText().toString())){
            year_started.setError("Required");
            noError = false;
        }
        if(TextUtils.isEmpty(phone.getText().toString())){
            phone.setError("Required");
            noError = false;
        }
        return noError;
    }
}
