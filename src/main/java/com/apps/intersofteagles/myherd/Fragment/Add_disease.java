/*
 * Creates a new disease record or edits an existing one. onCreateView looks up a disease by the
 * "id" argument. If one is found, it fills the name and remarks and relabels the button "EDIT".
 * The click listener validates the name, builds a Disease with status "unsent" and passes it to
 * DbHandler.addDisease. In edit mode the saved record keeps the looked-up row id and the activity
 * then closes. In add mode the row id is "none" and the cleared form stays open for the next
 * entry.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Disease;
import com.apps.intersofteagles.myherd.R;

public class Add_disease extends BaseFragment {


    public Add_disease() {
    }

    /**
     * This listener only runs after onCreateView has set name, remarks and db. Whether disease is
     * null chooses between add mode and edit mode.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (formValidated()) {
                // The name is trimmed but remarks are stored exactly as typed. Every save, new or
                // edited, is marked "unsent".
                Disease disease1 = new Disease(disease!=null?disease.getRow_id():"none", name.getText().toString().trim(), remarks.getText().toString(), "unsent");
                // Clearing the fields before the insert is harmless because disease1 has already
                // copied their text.
                name.setText("");
                remarks.setText("");
                db.addDisease(disease1);
                Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                if(disease!=null){
                    getActivity().finish();
                }
            }
        }
    };

    Button add;
    AutoCompleteTextView name;
    EditText remarks;
    DbHandler db;
    Disease disease;
    private boolean name_exists, exists;
    FragmentManager manager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_disease, container, false);
        db = new DbHandler(getActivity());
        Bundle bundle = getArguments();

        // getArguments() is used without a check, so the fragment must be created with a bundle. A
        // null result from getDisease leaves the form in add mode.
        disease = db.getDisease(bundle.getString("id"));

        manager = getActivity().getFragmentManager();

        add = (Button) v.findViewById(R.id.add);
        add.setOnClickListener(clickListener);
        name = (AutoCompleteTextView) v.findViewById(R.id.diseasename);
        remarks = (EditText) v.findViewById(R.id.comments);

        if(disease!=null){
            name.setText(disease.getName());
            remarks.setText(disease.getRemarks());
            add.setText("EDIT");
        }

        return v;
    }

    /**
     * Only the name is required. The check runs on the untrimmed text, so a name of only spaces
     * passes and is then stored as an empty string after the trim in the click handler.
     */
    public boolean formValidated() {
        boolean result = true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            result = false;
            name.setError("Required");
        }
        return result;
    }


}
