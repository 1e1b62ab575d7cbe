/*
 * Draws a pie chart of the expenses returned by DbHandler.getExpenses_plotable using the
 * MPAndroidChart library. onCreateView builds the chart and sets its center text and description,
 * and refreshChart rebuilds only the data from the database. refreshChart uses the chart and
 * database handler set in onCreateView, so the view must be created first.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Expense;
import com.apps.intersofteagles.myherd.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

public class Expense_chart extends Fragment{
    public PieChart chart;
    DbHandler db;
    public Expense_chart(){

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expenses_chart, container, false);
        chart = (PieChart)view.findViewById(R.id.piechart);
        db = new DbHandler(getActivity());
        List<Expense> expense_list = db.getExpenses_plotable();
        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for(Expense item : expense_list){
            // Each slice takes its value from the expense cost through Float.valueOf, and its data
            // tag from the item's position found by indexOf.
            entries.add(new PieEntry(Float.valueOf(item.getCost()),expense_list.indexOf(item)));
            labels.add(item.getItem());
        }
        // COLORFUL_COLORS is a short fixed palette, so with more slices than colors the colors
        // repeat.
        PieDataSet set = new PieDataSet(entries, "Expenses");
        set.setColors(ColorTemplate.COLORFUL_COLORS);
        PieData data = new PieData(set);
        chart.setData(data);
        // Center-text settings apply to the hole in the middle of the pie.
        chart.setCenterTextRadiusPercent(10);
        chart.setCenterText("Expenses");
        chart.setDrawCenterText(true);
        chart.setCenterTextSize(30);
        chart.setDescription("Expenses chart");
        // Animates the slices along the Y axis over 3000 ms when the chart first appears.
        chart.animateY(3000);
        return view;
    }


    /**
     * Rebuilds the data the same way as onCreateView but keeps the existing center text and
     * description, and animates along the X axis instead.
     */
    public void refreshChart(){
        List<Expense> expense_list = db.getExpenses_plotable();
        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for(Expense item : expense_list){
            entries.add(new PieEntry(Float.valueOf(item.getCost()),expense_list.indexOf(item)));
            labels.add(item.getItem());
        }
        PieDataSet set = new PieDataSet(entries, "Expenses");
        set.setColors(ColorTemplate.COLORFUL_COLORS);
        PieData data = new PieData(set);
        chart.setData(data);
        chart.animateX(3000);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }
}
