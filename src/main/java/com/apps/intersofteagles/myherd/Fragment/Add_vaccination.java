/*
 * Records a vaccination with a first and a second date, for one cow or for several cows picked
 * together, and can also edit a record found from the arguments. The cow picker opens in multiple
 * mode. onActivityResult fills cow from a single code, or fills selection from an array of codes
 * and takes the first match as cow. The date picker uses cow's category to derive the second date
 * from the first. The add button calls save once for cow, or once for each selected cow; after a
 * multi-cow save the host activity is finished.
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
import android.widget.TextView;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Activity.CowPicker;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Vaccination;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Add_vaccination extends BaseFragment {
	

	TextView name, vaccine, date,date2, cost; 
	

	
	/**
	 * Tells the shared date picker which label to fill: 1 for date, 2 for date2. It is set by the
	 * click that opens the picker.
	 */
	private int index=1;
	/**
	 * Cows from a multiple pick; when empty, the single cow in cow is saved instead.
	 */
	List<Cow> selection=new ArrayList<>();
	
    DbHandler db;
    private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private String mParam1;
	private String mParam2;
	/**
	 * The vaccination being edited, loaded in onCreateView; null means add mode. save clears it
	 * after its first use.
	 */
	Vaccination vaccination;
    FragmentManager manager;
    DatePickerDialog dpd;
    Cow cow;
    
	

	DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePickerDialog view, int year,
				int month, int day) {
			month=month+1;
			// When the first date is picked, date2 is derived from it: an MDate built from the
			// picked text gets add(30) for category CALF and add(90) otherwise, then is formatted
			// with getMisc. This overwrites any earlier date2, and a later pick with index 2 can
			// replace it.
			if(index==1){
				date.setText(day+"/"+month+"/"+year);
				if(cow!=null)
				{
				
					MDate md1=new MDate(day+"/"+month+"/"+year);
					
					if("CALF".equals(cow.getCategory()))
					{
						date2.setText(md1.add(30).getMisc());
					}
					else
					{
						date2.setText(md1.add(90).getMisc());
					}
					
				}
			}
			else{
				date2.setText(day+"/"+month+"/"+year);
			}
			
		}
	};
	/**
	 * The two params are stored under the ARG keys and copied into mParam1 and mParam2 by
	 * onCreate.
	 */
	public static Add_vaccination newInstance(String param1, String param2) {
		Add_vaccination fragment = new Add_vaccination();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public Add_vaccination() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		db=new DbHandler(getActivity());
		Bundle b=getArguments();
        // An arguments bundle is required; its "name" and "date" keys select the vaccination to
        // edit.
        vaccination=db.getVaccination(b.getString("name"),b.getString("date"));
		manager=getActivity().getSupportFragmentManager();
		View rootView= inflater.inflate(R.layout.add_vaccination, container, false);
		 name=(TextView)rootView.findViewById(R.id.name);
		 vaccine=(TextView)rootView.findViewById(R.id.vaccine);
		  date2=(TextView)rootView.findViewById(R.id.date2);
		 date=(TextView)rootView.findViewById(R.id.date);
		 date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A cow must be chosen first, because picking the first date reads the cow's
				// category to derive date2.
				if(cow==null)
				{
					toast("Select cow first", Toast.LENGTH_SHORT);
				}
				else
				{
					index=1;
					dpd.show(manager, "Select date");
				}
				
			}
		});
		 date2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(cow==null)
					{
						toast("Select cow first", Toast.LENGTH_SHORT);
					}
					else
					{
						index=2;
						dpd.show(manager,"Select date");
					}
					
				}
			});
		  
		 cost=(TextView)rootView.findViewById(R.id.cost);
		
		    final List<Cow> cows= db.getCows();
		    List<String> names=new ArrayList<>();
		    for(Cow c:cows)
		    {
		    	names.add(c.getName());
		    }
		    showEmptyMessage(db.getCows(), "cow", "cow");
		    
		  Button add=(Button)rootView.findViewById(R.id.add);
		  add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(formValidated() )
				{
	               if(selection.isEmpty())
	               {
	
	            	   save(cow);
	               }
	               else
	               {
	            	   // Every selected cow is saved with the same vaccine, cost and dates taken
	            	   // from the form.
	            	   for(Cow cow:selection)
	            	   {
	            		   save(cow);
	            	   }
	               }

					name.setText("");
					vaccine.setText("");
					cow=null;
					cost.setText("");
					Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
					if(!selection.isEmpty())
					{
						getActivity().finish();
					}
				}
				else
				{
					Toast.makeText(getActivity(), "Must provide a date and name", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		  if(vaccination!=null)
          {
			  // In edit mode the cow is looked up by name, so the date clicks are allowed and
			  // date2 can be derived from its category.
			  cow=db.getCowByName(vaccination.getName());
			  name.setText(vaccination.getName());
			  cost.setText(vaccination.getCost());
			  vaccine.setText(vaccination.getVaccine());
			  date.setText(new MDate(vaccination.getDate()).getMisc());
			  date2.setText(new MDate(vaccination.getDate2()).getMisc());
			  add.setText("EDIT");
          }
		   Calendar cal=Calendar.getInstance();
		   dpd=DatePickerDialog.newInstance(listener, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
		
			name.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The "multiple" extra lets the picker return several cows at once, as a
					// "codes" array.
					Intent intent=new Intent(getActivity(),CowPicker.class).putExtra("multiple", true);
					
					startActivityForResult(intent, 99);
				}
			});
		  return rootView;
	}
	
	
	
	
	/**
	 * Builds the record for the given cow from the current form text. In edit mode the first call
	 * deletes the old record by name and date and reuses its id; vaccination is then nulled. With
	 * three selected cows, only the first gets the old id and the other two pass "none".
	 */
	private void save(Cow cow) 
	{
       Vaccination vacc=new Vaccination(cow.getName(),
              cost.getText().toString(), 
              vaccine.getText().toString(), 
              date.getText().toString(),
              date2.getText().toString(),"unsent",(vaccination==null?"none":vaccination.getId()));
       if(vaccination!=null)
       {
    	   db.deleteVacc(vaccination.getName(),vaccination.getDate());
       }
      db.addVaccination(vacc);
      vaccination=null;
		
	}




	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==99)
		{
			if(resultCode==Activity.RESULT_OK)
			{
				String code=data.getStringExtra("code");
				// A single "code" takes priority over the "codes" array. "names" holds the display
				// text shown for a multiple pick.
				String [] codes=data.getStringArrayExtra("codes");
				String [] hoes=data.getStringArrayExtra("cows");
				String names=data.getStringExtra("names");
				if(code!=null){
					// Clears any earlier multiple pick, so the add button saves only this one cow.
					selection.clear();
					cow=db.getCowByCode(code);
					if(cow!=null)
					{
						
						if(cow.getStatus().equals(C.unsent))
						{
							C.showMessage(cow.toString(), HerdActivity.class, getActivity());
							cow=null;
							name.setText("");
						}
						else 
						{
							name.setText(cow.getName());
						}
					}
				}
				else if(codes!=null)
				{
					selection.clear();
					name.setText(names);
					for(String code1:codes)
					{
						// Codes with no matching cow are skipped. If any match, the first becomes
						// cow, which allows the date clicks and supplies the category for date2.
						Cow c=db.getCowByCode(code1);
						if(c!=null)
						{
							selection.add(c);
						}
					}
					 if(!selection.isEmpty())
						{
						  cow=selection.get(0);
						}
				}
			}
		}
	}
	/**
	 * Requires name, date and date2, and checks all three without returning early so each empty
	 * one is marked.
	 */
	public boolean formValidated() {
		boolean validated=true;
		if(TextUtils.isEmpty(name.getText().toString()))
		{
			name.setError("Required");
			validated= false;
		}
		if(TextUtils.isEmpty(date.getText().toString()))
		{
			date.setError("Required**");
			validated= false;
		}
		if(TextUtils.isEmpty(date2.getText().toString()))
		{
			date2.setError("Required**");
			validated= false;
		}
		return validated;
	}
}
