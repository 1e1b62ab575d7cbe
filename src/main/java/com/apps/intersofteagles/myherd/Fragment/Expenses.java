/*
 * Builds a spending summary for the period from Accounts.today to Accounts.endMonth, split into
 * health, breeding, feeding, salaries and others. loadData resets five running sums, and each
 * getAndSet method queries DbHandler, adds parsed costs into its own sum and writes a "Ksh" total
 * to its view. getAndSetPercents then divides each sum by their combined total, and
 * loadOtherExpenses lists one row per expense category. The sums are shared fields, so the
 * percentages are right only when they are computed after all five totals. Costs arrive as
 * strings; getCalculable strips commas before parsing, and entries that fail to parse are skipped.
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
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Abortion;
import com.apps.intersofteagles.myherd.POJOs.Advance;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.Consumption;
import com.apps.intersofteagles.myherd.POJOs.Deworm;
import com.apps.intersofteagles.myherd.POJOs.Expense;
import com.apps.intersofteagles.myherd.POJOs.Fuel;
import com.apps.intersofteagles.myherd.POJOs.PMRecords;
import com.apps.intersofteagles.myherd.POJOs.Staff;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.apps.intersofteagles.myherd.POJOs.Vaccination;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

public class Expenses extends Fragment {

    /**
     * Used by format() for percentages, with at most two decimals and no grouping, so 33.333
     * becomes "33.33".
     */
    DecimalFormat format = new DecimalFormat("#.##");
    TextView health, breeding, others, feeding, salaries, health_p, breeding_p, others_p, feeding_p, salaries_p;
    DbHandler db;
    /**
     * Filled by the getAndSet methods and read by getAndSetPercents; loadData zeroes them first so
     * that a second load does not add onto the first.
     */
    private double healthSum = 0, breedingSum = 0, othersSum = 0, salariesSum = 0, feedingSum = 0;

    LinearLayout other_list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        db = new DbHandler(getActivity());
        View view = inflater.inflate(R.layout.fragment_expenses, container, false);
        others = view.findViewById(R.id.others);
        breeding = view.findViewById(R.id.breeding);
        feeding = view.findViewById(R.id.feeding);
        health = view.findViewById(R.id.health);
        salaries = view.findViewById(R.id.salaries);
        others_p = view.findViewById(R.id.others_percent);
        breeding_p = view.findViewById(R.id.breeding_percent);
        feeding_p = view.findViewById(R.id.feeding_percent);
        health_p = view.findViewById(R.id.health_percent);
        other_list = view.findViewById(R.id.other_list);
        salaries_p = view.findViewById(R.id.salaries_percent);

        // All views are bound above because every step inside loadData writes to them.
        loadData();

        return view;
    }

    /**
     * Public so the summary can be reloaded. An exception that escapes one step is logged and
     * stops every later step, so those views keep their earlier text.
     */
    public void loadData() {
        try {
            healthSum = 0;
            breedingSum = 0;
            othersSum = 0;
            salariesSum = 0;
            feedingSum = 0;
            getAndSetBreeding();
            getAndSetFeeding();
            getAndSetHealth();
            getAndSetOthers();
            getAndSetSalaries();
            // Needs all five sums, so it must stay after the five getAndSet calls.
            getAndSetPercents();
            loadOtherExpenses();
        } catch (Exception e) {
            Log.e("ELLOR::", e.getMessage());
        }
    }

    private void loadOtherExpenses() {
        // Cleared first so that reloading does not append a second copy of every row.
        other_list.removeAllViews();

        List<Expense> expenses = db.getExpenseCategoriesPerMonth(String.valueOf(Accounts.today), Accounts.endMonth);
        for (int i = 0; i < expenses.size(); i++) {
            Expense e = expenses.get(i);

            TextView cat = new TextView(getActivity());
            cat.setText(e.getCategory());

            TextView cost = new TextView(getActivity());
            // Commas are stripped before parsing. A null or non-numeric cost leaves this row's
            // cost empty and the loop continues.
            try {
                cost.setText(String.format("%s Ksh", getNumber(getCalculable(e.getCost()))));
            } catch (Exception ignored) {
            }

            LinearLayout main = new LinearLayout(getActivity());
            main.setPadding(20,10,20,10);
            // A zero width with weight 1 lets the category label take the spare width, which
            // pushes the cost to the right edge.
            LinearLayout.LayoutParams c = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            c.weight = 1;

            main.addView(cat, c);
            main.addView(cost);

            other_list.addView(main);
        }
    }

    public void getAndSetOthers() {
        // "Others" combines general expense records with fuel, abortion and PMRecords costs for
        // the same period.
        List<Expense> otherList = db.getExpenses(String.valueOf(Accounts.today), Accounts.endMonth, 111);
        for (Expense other : otherList) {
            try {
                othersSum += getCalculable(other.getCost());
            } catch (Exception ignored) {
            }
        }

        List<Fuel> fuels = db.getFuels(Accounts.today, Accounts.endMonth);
        for (Fuel other : fuels) {
            try {
                othersSum += getCalculable(other.getCost());
            } catch (Exception ignored) {
            }
        }
        List<Abortion> abortions = db.getAbortions(Accounts.today, Accounts.endMonth);
        for (Abortion other : abortions) {
            try {
                othersSum += getCalculable(other.getCost());
            } catch (Exception ignored) {
            }
        }
        List<PMRecords> pMRecords = db.getPMRecords(Accounts.today, Accounts.endMonth);
        for (PMRecords other : pMRecords) {
            try {
                othersSum += getCalculable(other.getCost());
            } catch (Exception ignored) {
            }
        }
        // getNumber groups thousands, so a sum of 12345.5 shows as "12,345.5 Ksh".
        others.setText(getNumber(othersSum) + " Ksh");
    }

    public void getAndSetBreeding() {

        List<Breeding> breedings = db.getBreedings(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Breeding breeding : breedings) {
            try {
                breedingSum += getCalculable(breeding.getCost());
            } catch (Exception ignored) {
            }
        }
        breeding.setText(getNumber(breedingSum) + " Ksh");
    }

    public void getAndSetFeeding() {
        // Feeding cost is priced per consumption row as the stock's unit price times the quantity
        // used, so a price of "1,200" and a quantity of "3" add 3600.
        List<Consumption> consumptionSingles = db.getConsumption(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Consumption consumption : consumptionSingles) {
            try {
                Log.e("CONSUMPTION >>> ", consumption.getName());
                // The stock is looked up by the consumption's name. A failed lookup or parse is
                // logged with its stack trace, and only that row is skipped.
                Stock stock = db.getSingleStockById(consumption.getName());
                feedingSum += getCalculable(stock.getUnitPrice()) * getCalculable(consumption.getTotal_quantity());
            } catch (Exception e) {
                Log.e("CONSUMPTION", e.getMessage(), e);
            }
        }
        feeding.setText(getNumber(feedingSum) + " Ksh");
    }

    public void getAndSetHealth() {
        List<Treatment> treatments = db.getTreatments(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Treatment t : treatments) {
            try {
                // Appending "" turns the cost into a String before it is parsed.
                healthSum += getCalculable(t.getCost() + "");
            } catch (Exception ignored) {
            }
        }
        List<Deworm> dws = db.getDeworms(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Deworm t : dws) {
            try {
                healthSum += getCalculable(t.getCost());
            } catch (Exception ignored) {
            }
        }
        List<Vaccination> vacs = db.getVaccinations(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Vaccination t : vacs) {
            try {
                healthSum += getCalculable(t.getCost());
            } catch (Exception ignored) {
            }
        }
        health.setText(getNumber(healthSum) + " Ksh");
    }

    public void getAndSetSalaries() {
        // Monthly salaries are only counted near the end of the month
        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 27) {
            List<Staff> staffs = db.getStaff();
            for (Staff uu : staffs) {
                try {
                    salariesSum += getCalculable(uu.getSalary());
                } catch (Exception ignored) {
                }
            }
        }
        List<Advance> advances = db.getAdvances(Accounts.today, Accounts.endMonth);
        for (Advance ad : advances) {
            try {
                // Commas are stripped, so an amount like "2,000" is counted.
                salariesSum += getCalculable(ad.getAmount());
            } catch (Exception ignored) {
            }
        }
        salaries.setText(getNumber(salariesSum) + " Ksh");
    }

    public void getAndSetPercents() {
        // A total of 0 makes every division 0/0, which is NaN, and format() shows that as "0".
        // With health at 300 out of 1200, the text is "25%".
        double total = healthSum + othersSum + feedingSum + salariesSum + breedingSum;
        health_p.setText(format((healthSum / total) * 100) + "%");
        others_p.setText(format((othersSum / total) * 100) + "%");
        feeding_p.setText(format((feedingSum / total) * 100) + "%");
        salaries_p.setText(format((salariesSum / total) * 100) + "%");
        breeding_p.setText(format((breedingSum / total) * 100) + "%");
    }

    /**
     * Returns "0" when the formatted text reads "nan" in any letter case, so an empty period does
     * not show a NaN symbol.
     */
    public String format(double a) {
        String b = format.format(a);
        if (b.toLowerCase().equals("nan")) {
            return "0";
        }
        return b;
    }

    /**
     * Groups thousands and keeps up to two decimals, with the same "nan" to "0" mapping as
     * format().
     */
    public String getNumber(Double number) {
        String num = new DecimalFormat("#,###.##").format(number);
        if (num.toLowerCase().equals("nan")) {
            return "0";
        } else {
            return num;
        }
    }

    /**
     * Removes every comma, so "1,250.50" parses as 1250.5. Non-numeric text throws
     * NumberFormatException, and the summing loops in this class catch it and skip the entry.
     */
    public Double getCalculable(String val) {
        return Double.parseDouble(val.replaceAll(",", ""));
    }
}
