/*
 * Totals income from cow sales, milk sales and other income that DbHandler returns for the range
 * Accounts.today to Accounts.endMonth. It shows each sum, each sum's share of the combined total,
 * and a list of grouped other-income items. Unless MainActivity.limited_user is set, onCreateView
 * calls loadData, which zeroes the three running sums, fills them one source at a time and
 * computes the percentages last because they need all three. Costs are parsed by getCalculable and
 * displayed through getNumber.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Activity.Accounts;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow_sale;
import com.apps.intersofteagles.myherd.POJOs.Milk_sale;
import com.apps.intersofteagles.myherd.POJOs.OtherIncome;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.util.List;

public class Income extends Fragment {

    DbHandler db;

    TextView cowsales, milksales, cowsales_p, milksales_p, others, others_p;

    LinearLayout other_list;

    DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * Running sums read by getAndSetPercents; they keep their values between loads, so loadData
     * zeroes them before each pass.
     */
    private double cows = 0.0, milk = 0.0, other = 0.0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        db = new DbHandler(getActivity());

        View v = inflater.inflate(R.layout.fragment_income, container, false);

        cowsales = (TextView) v.findViewById(R.id.cowsales);
        milksales = (TextView) v.findViewById(R.id.milksales);
        others = (TextView) v.findViewById(R.id.others);
        cowsales_p = (TextView) v.findViewById(R.id.cowsales_percent);
        milksales_p = (TextView) v.findViewById(R.id.milksales_percent);
        others_p = (TextView) v.findViewById(R.id.others_percent);
        other_list = (LinearLayout) v.findViewById(R.id.other_list);

        if(!MainActivity.limited_user) {
            loadData();
        }

        return v;
    }

    public void loadData(){
        try {
            cows = 0.0;
            milk = 0.0;
            other = 0.0;
            getAndSetCowSales();
            getAndSetMilksales();
            getAndSetOthers();
            getAndSetOtherIncome();
            getAndSetPercents();
        }catch (Exception e){
            Log.e("ELLOR:::", e.getMessage());
        }
    }

    /**
     * Shows one row per grouped income item in other_list, in place of the rows of the previous load.
     */
    public void getAndSetOtherIncome(){
        // Clearing first keeps a reload from adding a second copy of every row.
        other_list.removeAllViews();
        List<OtherIncome> incomes = db.getOtherIncomsGrouped(String.valueOf(Accounts.today), Accounts.endMonth);
        for (int s = 0; s < incomes.size(); s++) {

            OtherIncome expense = incomes.get(s);

            TextView name = new TextView(getActivity());

            name.setText(expense.getItem());

            TextView cost = new TextView(getActivity());
            // This cost is parsed without removing commas and outside any per-item catch, so an
            // unparseable value throws out of the method.
            cost.setText(String.format("%s Ksh", getNumber(Double.valueOf(expense.getCost()))));

            LinearLayout item = new LinearLayout(getActivity());

            item.setPadding(20, 10, 20,10);

            // Zero width with weight 1 makes the name fill whatever space the cost leaves over,
            // since the cost keeps its natural width.
            LinearLayout.LayoutParams nL = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            nL.weight = 1;

            item.addView(name, nL);
            item.addView(cost);

            other_list.addView(item);


        }
    }

    public void getAndSetCowSales(){
        List<Cow_sale> cows_sales = db.getCowsSold(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Cow_sale sale : cows_sales) {
            try {
                // A null or non-numeric cost throws here, and only that sale is left out of the
                // sum.
                this.cows += getCalculable(sale.getCost());
            } catch (Exception ex) {
            }
        }

        cowsales.setText(getNumber(Double.valueOf(this.cows)) + " Ksh");
    }

    public void getAndSetMilksales(){
        List<Milk_sale> milk_sales = db.getMilk_sales(String.valueOf(Accounts.today), Accounts.endMonth, 111, true);
        for (Milk_sale sale : milk_sales) {
            try {
                this.milk += getCalculable(sale.getCost());
            } catch (Exception ex) {
            }
        }
        milksales.setText(getNumber(Double.valueOf(this.milk)) + " Ksh");
    }

    public void getAndSetPercents(){
        // Example: cows 3000, milk 1000 and other 0 give a total of 4000 and shares of 75%, 25%
        // and 0%.
        double total = milk + cows + other;

        cowsales_p.setText(decimalFormat.format((cows /total)*100)+"%");
        milksales_p.setText(decimalFormat.format((milk /total)*100)+"%");
        others_p.setText(decimalFormat.format((other /total)*100)+"%");

        // With no income the total is 0 and each ratio is 0/0, which is NaN; text containing NaN
        // is replaced by 0.0%.
        if(cowsales_p.getText().toString().contains("NaN")){
            cowsales_p.setText("0.0%");
        }

        if(milksales_p.getText().toString().contains("NaN")){
            milksales_p.setText("0.0%");
        }

        if(others_p.getText().toString().contains("NaN")){
            others_p.setText("0.0%");
        }

    }

    public void getAndSetOthers(){
        List<OtherIncome> incomes = db.getOtherIncoms(Accounts.today, Accounts.endMonth);
        for (OtherIncome income : incomes) {
            try {
                this.other += getCalculable(income.getCost());
            } catch (Exception ex) {
            }
        }
        others.setText(getNumber(Double.valueOf(this.other)) + " Ksh");
    }

    public String getNumber(Double cost) {
        // Example: 1234567.891 is shown as 1,234,567.89 and 1250.0 as 1,250.
        DecimalFormat formatter = new DecimalFormat("#,###.##");
        return formatter.format(cost);
    }

    public Double getCalculable(String cost) {
        // Commas are stripped before parsing, so "1,250.50" gives 1250.5; null or non-numeric
        // input throws for the caller to catch.
        return Double.parseDouble(cost.replaceAll(",", ""));
    }
}
