/*
 * Creates a treatment record for a cow, or edits an existing one found by the name and date in the
 * fragment arguments. When a record is found, the fields are prefilled and the button reads EDIT.
 * The cow and the disease are chosen in picker activities, whose results come back through
 * onActivityResult under request codes 99 and 100. On add, any record being edited is deleted by
 * its name and date, and a new Treatment is stored with the summed cost and both part costs.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
import androidx.fragment.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Activity.CowPicker;
import com.apps.intersofteagles.myherd.Activity.DiseasePicker;
import com.apps.intersofteagles.myherd.Activity.HealthActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Disease;
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//Add treatment for the cow.
public class Add_treatment  extends BaseFragment{

		EditText disease;
		TextView date,diagnosis,treatment, vet,drug_cost,vet_cost;
		TextView name;
		private static final String ARG_PARAM1 = "param1";
		private static final String ARG_PARAM2 = "param2";

		DbHandler db;
		FragmentManager manager;
		DatePickerDialog dpd;
        /**
         * The treatment being edited; null means the form adds a new record. It is cleared after
         * every save, so later adds are plain inserts.
         */
        Treatment mTreat;
		Cow cow;
		/**
		 * The disease picked in DiseasePicker or loaded from the edited record. Its name and row
		 * id go into the saved treatment, and both are passed as null when none is chosen.
		 */
		Disease diziz;
		
		DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePickerDialog view, int year,
					int month, int day) {
				// Converts the picker's zero-based month for display, e.g. month index 0 shows as
				// 1.
				month=month+1;
				date.setText(day+"/"+month+"/"+year);
				
			}
		};


		public Add_treatment() 
		{
			// Required empty public constructor
		}



		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			db=new DbHandler(getActivity());
			// An arguments bundle is required; its "name" and "date" keys identify the treatment
			// to edit, and a null result leaves the form in add mode.
			Bundle b=getArguments();
	        mTreat=db.getTreatment(b.getString("name"),b.getString("date"));
			manager=getActivity().getSupportFragmentManager();
			View rootView= inflater.inflate(R.layout.add_treatment, container, false);
			 name=(TextView)rootView.findViewById(R.id.name);
			 disease=(EditText)rootView.findViewById(R.id.disease);
			 diagnosis=(TextView)rootView.findViewById(R.id.diagnosis);
			 treatment=(TextView)rootView.findViewById(R.id.treatment);
			 vet=(TextView)rootView.findViewById(R.id.vet);
			 date= (TextView)rootView.findViewById(R.id.date);
			 date.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// dpd is assigned later in onCreateView; clicks only arrive after the view is
					// returned, so it is set by then.
					dpd.show(manager, "Select date");
					
				}
			});
			 drug_cost=(TextView)rootView.findViewById(R.id.drug_cost);
			 vet_cost=(TextView)rootView.findViewById(R.id.vet_cost);
			 
			 
			 final List<Cow> cows = db.getCows();
			 ArrayList<String> nes=new ArrayList<String>();
			 for(Cow c:cows){
				 nes.add(c.getName());
			 }
			 showEmptyMessage(db.getCows(), "cow", "cow");
			 disease.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getActivity(), DiseasePicker.class);
					// The chosen disease comes back under request code 100 as an "id" extra.
					startActivityForResult(intent,100);
					
				}
				 
			 });
			
			  Button add=(Button)rootView.findViewById(R.id.add);
			  add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(formValidated() )
					{
						
						// Both cost fields must hold text that Double.parseDouble accepts, since
						// formValidated only checks that they are non-empty. The combined cost is
						// their sum: drug 150 and vet 50 give 200.0, and each part is also passed
						// on its own as the last two arguments.
						Treatment treat=new Treatment(name.getText().toString(),
								vet.getText().toString(),
                                (Double.parseDouble(drug_cost.getText().toString()) + Double.parseDouble(vet_cost.getText().toString())),
						        treatment.getText().toString(),
                                diagnosis.getText().toString(),
                                date.getText().toString(),
                                "unsent",
                                (mTreat==null?"none":mTreat.getId()),
                                (diziz==null?null:diziz.getName()),
                               (diziz==null?null:diziz.getRow_id()),
                                Double.parseDouble(drug_cost.getText().toString()),
                                Double.parseDouble(vet_cost.getText().toString()));
						// In edit mode the old row is removed before the insert, so the edit
						// replaces the record instead of adding a second one. The new record
						// carries the old id rather than "none".
						if(mTreat!=null){
							db.deleteTreat(mTreat.getName(),mTreat.getDate());
						}
						db.addTreatment(treat);
						// After this, the next add is a plain insert. The date, disease text and
						// diziz are not cleared, so they carry over to the next entry.
						mTreat=null;
						
						name.setText("");
						vet.setText("");
						drug_cost.setText("");
						vet_cost.setText("");
						treatment.setText("");
						cow=null;
						diagnosis.setText("");
					}
					else
					{
						Toast.makeText(getActivity(), "All fields are required", Toast.LENGTH_LONG).show();
					}
					
				}
			});
			  // Edit mode: the costs are shown by joining the numbers onto an empty string, and
			  // the stored date is reformatted through MDate.getMisc.
			  if(mTreat!=null){
				  name.setText(mTreat.getName());
				  drug_cost.setText(mTreat.getDrug_cost()+"");
				  vet_cost.setText(mTreat.getVet_cost()+"");
				  date.setText(new MDate(mTreat.getDate()).getMisc());
				  treatment.setText(mTreat.getTreatment());
				  diagnosis.setText(mTreat.getDiagnosis());
				  vet.setText(mTreat.getVet());
				  disease.setText(mTreat.getDisease());
                  // Reloads the disease by its stored id, so that re-saving without using the
                  // picker keeps the disease name and row id.
                  diziz=db.getDisease(mTreat.getDisease_id());
				  add.setText("EDIT");
			  }
			  Calendar cal=Calendar.getInstance();
			  dpd=DatePickerDialog.newInstance(listener, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
				name.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(getActivity(),CowPicker.class);
						startActivityForResult(intent, 99);
					}
				});
			  return rootView;
		}


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Code 99 is the cow picker, which returns a "code" extra. A cow whose status equals
            // C.unsent is passed to C.showMessage with HerdActivity and rejected, which clears the
            // name. Any other cow's name fills the field.
            if(requestCode==99)
            {
                if(resultCode==Activity.RESULT_OK)
                {
                    String code=data.getStringExtra("code");
                    if(code!=null){
                        cow=db.getCowByCode(code);
                        if(cow!=null)
                        {
                            if(cow.getStatus().equals(C.unsent))
                            {
                                C.showMessage(cow.toString(), HerdActivity.class, getActivity());
                                cow=null;
                                name.setText("");
                            }
                            else {
                                name.setText(cow.getName());
                            }
                        }
                    }
                }
            }
            else if(requestCode==100){
                if(resultCode==Activity.RESULT_OK){
                    String id=data.getStringExtra("id");
                    if(id!=null){
                        diziz=db.getDisease(id);
                        // A disease with status "unsent" is handled the same way, using
                        // HealthActivity, and the disease text is cleared.
                        if("unsent".equals(diziz.getStatus())){
                            C.showMessage(diziz.getName(), HealthActivity.class, getActivity());
                            diziz=null;
                            disease.setText("");
                        }
                        else{
                            disease.setText(diziz.getName());
                        }

                    }
                }

            }
            else if(requestCode==101)
            {
                // For code 101 only the "name" extra is used; it is written into the vet field.
                if(resultCode== Activity.RESULT_OK)
                {
                    String id=data.getStringExtra("id");
                    String name=data.getStringExtra("name");
                    vet.setText(name);
                }
            }
        }

        /**
         * Checks all six required fields without returning early, so each empty one gets an error
         * marker. The vet and disease fields are not required.
         */
        public boolean formValidated()
		  {
			  boolean valid=true;
			  
			  if(TextUtils.isEmpty(name.getText().toString()))
				{
					name.setError("Required");
					valid=false;
				}
				if(TextUtils.isEmpty(date.getText().toString()))
				{
					date.setError("Required**");
					valid=false;
				}
				
				if(TextUtils.isEmpty(diagnosis.getText().toString()))
				{
					diagnosis.setError("Required");
					valid=false;
				}
				if(TextUtils.isEmpty(treatment.getText().toString()))
				{
					treatment.setError("Required**");
					valid=false;
				}
				if(TextUtils.isEmpty(drug_cost.getText().toString()))
				{
					drug_cost.setError("Required**");
					valid=false;
				}
				if(TextUtils.isEmpty(vet_cost.getText().toString()))
				{
					vet_cost.setError("Required**");
					valid=false;
				}
				
				return valid;
		  }

		

}
