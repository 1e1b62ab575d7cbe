/*
 * Computes income, expenses and their difference for the range Accounts.today to Accounts.endMonth
 * from DbHandler records, and shows all three. loadData zeroes every running sum, runs the expense
 * collectors (breeding, feeding, health, other costs, salaries) and then the income collectors
 * (cow sales, milk sales, other income), each adding parsed costs into its own field. The totals
 * are computed after the try block, so when a collector throws they are still shown from whatever
 * had been summed. Costs are parsed by getCalculable, which drops commas, and formatted by
 * getNumber.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Activity.Accounts;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Abortion;
import com.apps.intersofteagles.myherd.POJOs.Advance;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.Consumption;
import com.apps.intersofteagles.myherd.POJOs.Cow_sale;
import com.apps.intersofteagles.myherd.POJOs.Deworm;
import com.apps.intersofteagles.myherd.POJOs.Expense;
import com.apps.intersofteagles.myherd.POJOs.Fuel;
import com.apps.intersofteagles.myherd.POJOs.Milk_sale;
import com.apps.intersofteagles.myherd.POJOs.OtherIncome;
import com.apps.intersofteagles.myherd.POJOs.PMRecords;
import com.apps.intersofteagles.myherd.POJOs.Staff;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.apps.intersofteagles.myherd.POJOs.Vaccination;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

public class Profit extends Fragment {

    DbHandler db;

    TextView income, expenses, profit;

    /**
     * Running sums filled by the collectors; they keep their values between loads, so loadData
     * resets them first to avoid counting the same records twice on a reload.
     */
    private double income_ = 0.0, expenses_ = 0.0, profit_ = 0.0, healthExpenses = 0.0, breedingExpenses = 0.0, otherExpenses = 0.0, salaries = 0.0, feedingExpenses = 0.0, cows = 0.0, milk = 0.0, other = 0.0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Calendar.getInstance();

        db = new DbHandler(getActivity());

        View v = inflater.inflate(R.layout.fragment_profit, container, false);

        income = (TextView) v.findViewById(R.id.income);
        expenses = (TextView) v.findViewById(R.id.expenses);
        profit = (TextView) v.findViewById(R.id.profit);

        // A limited user gets no figures, and the views keep the layout's text.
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
            healthExpenses = 0.0;
            breedingExpenses = 0.0;
            otherExpenses = 0.0;
            salaries = 0.0;
            feedingExpenses = 0.0;
            income_ = 0.0;
            expenses_ = 0.0;
            profit_ = 0.0;
            getAndSetBreeding();
            getAndSetFeeding();
            getAndSetHealth();
            getAndSetOthers();
            getAndSetSalaries();
            getAndSetCowSales();
            getAndSetMilksales();
            getAndSetOtherIncomes();
        }catch (Exception e){
            Log.e("ELLOR::", e.getMessage());
        }
        this.income_ = this.milk + this.cows + this.other;
        this.expenses_ = this.healthExpenses + this.feedingExpenses + this.otherExpenses  + this.breedingExpenses + this.salaries;
        income.setText(getNumber(Double.valueOf(this.income_)) + " Ksh");
        expenses.setText(getNumber(Double.valueOf(this.expenses_)) + " Ksh");
        // Example: income of 50,000 and expenses of 62,500.5 show a profit of -12,500.5 Ksh.
        profit.setText(getNumber(Double.valueOf(this.income_ - this.expenses_)) + " Ksh");

    }

    /**
     * Adds four kinds of cost into otherExpenses: general expenses, fuel, abortions and postmortem
     * records; a record whose cost fails to parse is skipped.
     */
    public void getAndSetOthers(){
        List<Expense> expenses = db.getExpenses(String.valueOf(Accounts.today), Accounts.endMonth, 111);
        for (Expense expense : expenses) {
            try {
                this.otherExpenses += getCalculable(expense.getCost());
            } catch (Exception ex) {
            }
        }

        List<Fuel> fuels = db.getFuels(Accounts.today, Accounts.endMonth);
        for (Fuel fuel : fuels) {
            try {
                this.otherExpenses += getCalculable(fuel.getCost());
            } catch (Exception ex) {
            }
        }

        List<Abortion> abortions = db.getAbortions(Accounts.today, Accounts.endMonth);
        for (Abortion abortion : abortions) {
            try {
                this.otherExpenses += getCalculable(abortion.getCost());
            } catch (Exception ex) {
            }
        }

        List<PMRecords> records = db.getPMRecords(Accounts.today, Accounts.endMonth);
        for (PMRecords report : records) {
            try {
                this.otherExpenses += getCalculable(report.getCost());
            } catch (Exception ex) {
            }
        }
    }

    public void getAndSetBreeding(){
        // Each breeding record's cost adds to breedingExpenses; a record that fails to parse adds
        // nothing.
        List<Breeding> breedings = db.getBreedings(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Breeding breeding : breedings) {
            try {
                this.breedingExpenses += getCalculable(breeding.getCost());
            } catch (Exception ex) {
            }
        }
    }

    public void getAndSetFeeding(){
        List<Consumption> consumptions = db.getConsumption(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Consumption consumption : consumptions) {
            try {
                // The consumption's name is used as the stock id, and the cost is unit price times
                // total quantity, e.g. 45 × 20 = 900. A missing stock or an unparseable number
                // throws, and that consumption is left out.
                Stock stock = db.getSingleStockById(consumption.getName());
                this.feedingExpenses += getCalculable(stock.getUnitPrice()) *getCalculable(consumption.getTotal_quantity());
            } catch (Exception ex) {
            }
        }
    }

    public void getAndSetHealth(){
        List<Treatment> treatments = db.getTreatments(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Treatment treatment : treatments) {
            try {
                // Appending an empty string turns the cost into text whatever its type; a null
                // becomes "null", which fails to parse and is skipped.
                this.healthExpenses += getCalculable(treatment.getCost() + "");
            } catch (Exception ex) {
            }
        }

        List<Deworm> deworms = db.getDeworms(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Deworm deworm : deworms) {
            try {
                this.healthExpenses += getCalculable(deworm.getCost());
            } catch (Exception ex) {
            }
        }

        List<Vaccination> vax = db.getVaccinations(String.valueOf(Accounts.today), Accounts.endMonth);
        for (Vaccination vaccination : vax) {
            try {
                this.healthExpenses += getCalculable(vaccination.getCost());
            } catch (Exception ex) {
            }
        }
    }

    public void getAndSetSalaries(){

        // Fixed staff salaries count only from the 28th of the month on, going by the device's
        // current date rather than the query range; before then only advances are included.
        if(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 27){

            List<Staff> staff = db.getStaff();
            for (Staff star : staff) {
                try {
                    this.salaries += getCalculable(star.getSalary());
                } catch (Exception ex) {
                }
            }
        }

        List<Advance> advances = db.getAdvances(Accounts.today, Accounts.endMonth);
        for (Advance advance : advances) {
            try {
                // Advances are parsed with Double.valueOf and no comma stripping, so "2,000"
                // throws and is skipped. Example on the 28th: salaries of 15,000 and 12,000 plus a
                // 2000 advance give 29,000.
                this.salaries += Double.valueOf(advance.getAmount());
            } catch (Exception ex) {
            }
        }

    }

    public void getAndSetOtherIncomes(){
        List<OtherIncome> incomes = db.getOtherIncoms(Accounts.today, Accounts.endMonth);
        for (OtherIncome income : incomes) {
            try {
                this.other += getCalculable(income.getCost());
            } catch (Exception ex) {
            }
        }
    }

    public void getAndSetCowSales(){
        List<Cow_sale> cows_sales = db.getCowsSold(Accounts.today, Accounts.endMonth);
        for (Cow_sale sale : cows_sales) {
            try {
                this.cows += getCalculable(sale.getCost());
            } catch (Exception ex) {
            }
        }
    }

    public void getAndSetMilksales(){
        List<Milk_sale> milk_sales = db.getMilk_sales(String.valueOf(Accounts.today), Accounts.endMonth, 111, true);
        for (Milk_sale sale : milk_sales) {
            try {
                this.milk += getCalculable(sale.getCost());
            } catch (Exception ex) {
            }
        }
    }

    public String getNumber(Double cost) {
        // Groups thousands and keeps up to two decimals, e.g. 1250.5 shows as 1,250.5.
        DecimalFormat formatter = new DecimalFormat("#,###.##");
        return formatter.format(cost);
    }

    public Double getCalculable(String cost) {
        // Removes commas before parsing, so "1,200" gives 1200; null or non-numeric input throws,
        // and the caller's catch skips that record.
        return Double.parseDouble(cost.replaceAll(",", ""));
    }
}
