/*
 * Collects one staff member's details and stores them through DbHandler. onCreateView binds the
 * views, attaches a date picker to the date label and a text watcher to the name box, and wires
 * the add button. The button runs formValidated, then builds a Staff from the field text. A
 * successful add clears name, contact and id but leaves dept, salary and date filled for the next
 * entry.
 */
package com.apps.intersofteagles.myherd.Fragment;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Staff;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class Add_staff extends Fragment
{
	EditText name,contact,id,dept,salary;
	TextView date;
	
	Button add;
	
	FragmentManager manager;
	DatePickerDialog datePicker;
	
	
	Calendar cal;
	
	DbHandler db;
	
	/**
	 * The picker's month is zero-based, so one is added before display: day 7 with month index 11
	 * shows as 7/12/ followed by the year.
	 */
	DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener(){

		@Override
		public void onDateSet(DatePickerDialog view, int year, int month,
				int day) {
			
			date.setText(day+"/"+(month+1)+"/"+year);
			
		}
		
		
		
	};

	/**
	 * On each edit the name is uppercased and passed to getStaffByName. The result is not kept and
	 * any exception is swallowed. The name text color is then reset to the normal color.
	 */
	TextWatcher nameWatcher = new TextWatcher() 
    {
		
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
           
            String staffName = s.toString().toUpperCase();
            try
            {
            	db.getStaffByName(staffName);
            }
            catch (Exception e)
            {
            }
        	name.setTextColor(Add_staff.this.getResources().getColor(R.color.normal));
            
        }

		@Override
		public void afterTextChanged(Editable s){
			
			
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		
		
			
			
		}
       
    };

	public Add_staff() {
		// Required empty public constructor
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		db=new DbHandler(getActivity());
		manager=getActivity().getSupportFragmentManager();
		View v= inflater.inflate(R.layout.add_staff, container, false);
		 name=(EditText)v.findViewById(R.id.name);
		   name.addTextChangedListener(nameWatcher);
		   contact=(EditText)v.findViewById(R.id.contact);
		   date=(TextView)v.findViewById(R.id.date);
		   salary=(EditText)v.findViewById(R.id.salary);
		   id=(EditText)v.findViewById(R.id.id);
		   dept=(EditText)v.findViewById(R.id.dept);
		   date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// datePicker is assigned near the end of onCreateView; clicks only arrive after
				// the view is returned, so it is set by then.
				datePicker.show(manager, "Select datE");
				
			}
		});
		  
		   add=(Button)v.findViewById(R.id.add);
		   add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(formValidated())
				{
					// The name is trimmed and uppercased before saving; contact, id, dept and
					// salary are stored as typed and may be empty.
					Staff cow=new Staff(name.getText().toString().trim().toUpperCase(),
							  contact.getText().toString(), id.getText().toString(),
							  dept.getText().toString(), 
							  date.getText().toString(),
							  salary.getText().toString(),"unsent","none");
					db.addStaff(cow);
				
					Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
				
					name.setText("");
					contact.setText("");
					id.setText("");
				}
				else
				{
					Toast.makeText(getActivity(), 
							"Must provide name & date", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		   
		Calendar cal=Calendar.getInstance();
		datePicker=DatePickerDialog.newInstance(listener, 
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		   
		return v;
	}
	
	
	
	  /**
	   * Checks both rules without returning early, so each empty field gets its own error marker
	   * in one pass. Returns true only when name and date both have text.
	   */
	  public boolean formValidated()
	  {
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
		return validated;
	  }

}
