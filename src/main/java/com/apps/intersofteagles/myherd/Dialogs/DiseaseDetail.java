/*
 * Shows a full-screen dialog that describes one disease, looked up by id in the local database.
 * getInstance stores the id in the fragment arguments, and onCreateDialog reads it back and
 * fetches the Disease. The dialog then fills four RecyclerViews with the comma-separated cause,
 * symptom, treatment and prevention text, one row per item, through the inner Adapter.
 * onActivityCreated then sets a window animation on the dialog built earlier.
 */
package com.apps.intersofteagles.myherd.Dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Commoners.MyDividerItemDecoration;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Disease;
import com.apps.intersofteagles.myherd.R;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;

public class DiseaseDetail extends DialogFragment {

    Disease disease;
    DbHandler db;
    Toolbar toolbar;
    RecyclerView prevention,symptoms,causes,treatment;
    LinearLayout content;


    /**
     * Keeps the id in the arguments bundle, which survives re-creation of the fragment;
     * onCreateDialog reads it back under the same "id" key.
     */
    public static DiseaseDetail getInstance(String id){
        DiseaseDetail detail = new DiseaseDetail();
        Bundle args = new Bundle();
        args.putString("id",id);
        detail.setArguments(args);
        return detail;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        db = new DbHandler(getActivity());
        String id = getArguments().getString("id");
        disease = db.getDisease(id);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Light_NoTitleBar);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_disease,null);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        content = (LinearLayout) view.findViewById(R.id.content);
        causes = (RecyclerView) view.findViewById(R.id.causes);
        treatment = (RecyclerView) view.findViewById(R.id.treatment);
        prevention = (RecyclerView) view.findViewById(R.id.prevention);
        symptoms = (RecyclerView) view.findViewById(R.id.symptoms);

//        banner setup
        toolbar.setNavigationIcon(Utils.INSTANCE.icon(getActivity(), MaterialDesignIconic.Icon.gmi_arrow_back, 20, Color.WHITE));
        toolbar.setTitle(disease.getName());

        // The order here must match the order of the RecyclerViews among the children of content,
        // because the loop below assigns by position, not by view id.
        String[] data = {
                orNotAvailable(disease.getCause()),
                orNotAvailable(disease.getSymptoms()),
                orNotAvailable(disease.getTreatment()),
                orNotAvailable(disease.getPrevention())
        };

//        Fill each list section in layout order
        int i = 0;
        // Only RecyclerView children advance i, so other children such as headings are skipped.
        // The layout must hold no more than the four lists that data has entries for.
        for(int j = 0; j< content.getChildCount();j++){
            View child = content.getChildAt(j);
            if(child instanceof RecyclerView){
                RecyclerView recyclerView = (RecyclerView) child;
                recyclerView.setHasFixedSize(false);
                recyclerView.addItemDecoration(new MyDividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL,10));
                // Splitting on commas gives one row per item: "Fever, Cough" becomes "Fever" and "
                // Cough", and the space is trimmed when bound. "Not Available," becomes one entry,
                // because split drops trailing empty strings.
                if(data[i] != null)recyclerView.setAdapter(new Adapter(data[i].split(",")));
                i++;
            }
        }

//        builder
        builder.setView(view);
        final Dialog dialog = builder.create();
        // The listener captures the dialog created just above, so it can only be set after
        // create().
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }


    /**
     * Null or whitespace-only text becomes "Not Available,", so every section shows at least one
     * row; the trailing comma adds no row.
     */
    private String orNotAvailable(String data){
        return (data == null || data.trim().isEmpty()) ? "Not Available,": data;
    }


    /**
     * Each array element is one row inflated from row_text, whose root view must be a TextView for
     * the cast in onBindViewHolder.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.Holder>{
        String[] data =  new String[0];

        public Adapter(String[] data) {
            this.data = data;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(getLayoutInflater().inflate(R.layout.row_text,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            TextView textView = (TextView) holder.itemView;
            // Trims the spaces left after splitting text such as "a, b".
            textView.setText(data[position].trim());
        }

        @Override
        public int getItemCount() {
            return data.length;
        }

        class Holder extends RecyclerView.ViewHolder{
            public Holder(View itemView) {
                super(itemView);
            }

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog window only exists once onCreateDialog has run, so the animation is set here
        // rather than there.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnim;  //style id
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }
}
