/*
 * Shows one staff record, looked up by the "name" argument, in a dialog built from the
 * staff_detail layout. The salary is formatted by getNumber and shown only when
 * MainActivity.limited_user is false. The DialogAnim window animation is applied once the activity
 * is created.
 */
package com.apps.intersofteagles.myherd.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Staff;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;

public class StaffDetail extends DialogFragment {

    private TextView id, date, name, contact, dept, salary;
    private Staff staff;
    DbHandler db;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        db=new DbHandler(getActivity());
        staff = db.getStaffByName(getArguments().getString("name"));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.staff_detail, null);
        name = view.findViewById(R.id.name);
        contact = (TextView) view.findViewById(R.id.contact);
        id = (TextView) view.findViewById(R.id.id);
        dept = (TextView) view.findViewById(R.id.dept);
        salary = (TextView) view.findViewById(R.id.salary);
        date = (TextView) view.findViewById(R.id.date);
        name.setText(staff.getName());
        contact.setText(staff.getContact());
        id.setText(staff.getId());
        dept.setText(staff.getDept());
        // If the salary string does not parse as a number, the exception is caught and the salary
        // field keeps its layout text; limited users never get it filled.
        try {
            if(!MainActivity.limited_user)
                salary.setText(getNumber(Double.parseDouble(staff.getSalary())));
        }catch (Exception ex){}
        date.setText(DbHandler.displayDate(staff.getDate()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // Set here rather than in onCreateDialog because by now the dialog and its window already
        // exist.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }
    /**
     * With #,###.## in an English locale, 1234.567 becomes "1,234.57" and 3000.0 becomes "3,000",
     * since zero decimals are dropped.
     */
    public String getNumber(Double number) {
        return new DecimalFormat("#,###.##").format(number);
    }
}
