/*
 * Builds a monthly farm dashboard with best client and cow, total milk and sales, expenses, income
 * and profit, plus a circular gauge comparing today with yesterday or this month with last month
 * for milk or sales. onViewCreated fixes the month bounds through setFirstDate, wires both radio
 * groups to one handler, then starts loadData. loadData queries on a background thread, lets
 * loadExpenses and loadIncome accumulate into shared fields, and posts the results to the main
 * thread before calling refreshChart. refreshChart picks a comparison from the two groups, and
 * setValue animates the gauge to the computed share.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.asNumber
import com.apps.intersofteagles.myherd.Commoners.toMoney
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.R
import kotlinx.android.synthetic.main.fragment_stats.*
import java.text.SimpleDateFormat
import java.util.Calendar

class StatsFragment : BaseFragment() {
    /**
     * today holds the first day and endMonth the last day of the selected month as yyyy-MM-dd;
     * together they bound every expense and income query.
     */
    var today = ""
    var endMonth = ""
    /**
     * One-based month number passed to DbHandler.month.
     */
    var curMonth = 0
    /**
     * income and expenses are accumulated by loadIncome and loadExpenses on the worker thread and
     * read afterwards in the main-thread block.
     */
    var income = 0.0
    var expenses = 0.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_stats, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Calendar.MONTH is zero-based, so March gives 2 and curMonth becomes 3.
        curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        // -1 keeps the current month, and the bounds must be set before loadData reads them.
        setFirstDate(-1)
        // Both groups share one handler, so changing either one recolors its buttons and redraws
        // the gauge.
        vs.setOnCheckedChangeListener { radioGroup, i ->
            radios(view, radioGroup, i)
        }
        chart_type.setOnCheckedChangeListener { radioGroup, i ->
            radios(view, radioGroup, i)
        }
        loadData()
    }

    private fun radios(view: View, group: RadioGroup, checkedId: Int) {
        // The checked button turns white and every other child turns gray; each child is cast to
        // AppCompatRadioButton.
        view.findViewById<AppCompatRadioButton>(checkedId).setTextColor(ContextCompat.getColor(activity!!, android.R.color.white))
        refreshChart()
        for (i in 0 until group.childCount) {
            val radio = group.getChildAt(i) as AppCompatRadioButton
            if (radio.id != checkedId) {
                radio.setTextColor(ContextCompat.getColor(activity!!, android.R.color.darker_gray))
            }
        }
    }

    fun refreshChart() {
        // The gauge drops to 0 first, so the animation always starts from empty.
        growth_chart.setProgress(0)
        if (vs.checkedRadioButtonId == R.id.day_vs_day)
            // The second group chooses milk when milk_growth is checked and sales otherwise; the
            // loaders query the database on the calling thread.
            loadTodayVsYesterday(chart_type.checkedRadioButtonId == R.id.milk_growth)
        else
            loadMonthVsMonth(chart_type.checkedRadioButtonId == R.id.milk_growth)
    }

    private fun loadData() {
        Thread(Runnable {
            // The totals must be reset here because loadExpenses and loadIncome only add to them,
            // so a repeated load would otherwise double them.
            income = 0.0
            expenses = 0.0
            val bestClient = db.getBestClient(DbHandler.month(curMonth), "m", false)
            val bestProducer = db.getBestProducer(DbHandler.month(curMonth), "m", false)
            // Sums the value field of every returned point.
            val totalMilk = db.getPlotableMilk(50, true, DbHandler.month(curMonth), false, null, null).sumByDouble { it.value.toDouble() }
            val totalSales = db.getMilk_sales_plot("sold", 50, DbHandler.month(curMonth)).sumByDouble { it.value.toDouble() }
            loadExpenses()
            loadIncome()
            // Views are touched only on the main thread, and the update is skipped when the
            // fragment has no activity or no view.
            activity?.runOnUiThread {
                // Skips the update when the fragment's view has gone while the thread was running.
                if (view == null) return@runOnUiThread
                best_client.setValue("${bestClient.label} (${bestClient.value} KES)")
                best_cow.setValue("${bestProducer.label} (${bestProducer.value} Ltrs)")
                total_milk.setValue("$totalMilk Ltrs")
                total_sales.setValue("$totalSales KES")
                total_expenses.text = expenses.toMoney()
                total_income.text = income.toMoney()
                // Profit can be negative, and toMoney receives it unchanged.
                total_profit.text = (income - expenses).toMoney()
                refreshChart()
            }
        }).start()
    }

    /**
     * Sums today's total, moves the calendar back one day, sums again, then shows the larger
     * side's share of the combined total.
     */
    private fun loadTodayVsYesterday(milk: Boolean) {
        val calendar = Calendar.getInstance()
        var todays = 0.0
        var yesterday = 0.0
        if (milk) {
            todays = db.getPlotableMilk(-1, false, "${calendar.timeInMillis}", false, null, null).sumByDouble { it.value.toDouble() }
        } else {
            todays = db.getMilk_sales_plot("sold", -1, "${calendar.timeInMillis}").sumByDouble { it.value.toDouble() }
        }
        // On day 1 of the year this sets DAY_OF_YEAR to 0, and the default lenient Calendar rolls
        // back to the last day of the previous year.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1)
        if (milk) {
            yesterday = db.getPlotableMilk(-1, false, "${calendar.timeInMillis}", false, null, null).sumByDouble { it.value.toDouble() }
        } else
            yesterday = db.getMilk_sales_plot("sold", -1, "${calendar.timeInMillis}").sumByDouble { it.value.toDouble() }
        // Example: today 30 and yesterday 10 give a total of 40, a share of 75, and the label
        // Increase; reversed, they give -75 and then Decrease 75. Equal values show 50 as
        // Increase.
        val total = todays + yesterday
        // Negative share means the earlier period outweighs the current one
        var calculated = if (yesterday > todays) {
            -((yesterday / total) * 100)
        } else {
            (todays / total) * 100
        }
        // If both values are zero the share is NaN, which fails this test and lands in Decrease;
        // NaN.toInt() gives 0.
        if (calculated >= 0) {
            growth_chart.setBottomText("Increase")
            growth_chart.setFinishedStrokeColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
            growth_chart.setTextColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        } else {
            growth_chart.setBottomText("Decrease")
            growth_chart.setFinishedStrokeColor(ContextCompat.getColor(activity!!, R.color.red))
            growth_chart.setTextColor(ContextCompat.getColor(activity!!, R.color.red))
            calculated *= -1
        }
        // toInt truncates, so a share of 75.9 is shown as 75.
        setValue(calculated.toInt())
    }

    /**
     * Same share logic as loadTodayVsYesterday, comparing curMonth with curMonth - 1 through
     * DbHandler.month.
     */
    private fun loadMonthVsMonth(milk: Boolean) {
        val calendar = Calendar.getInstance()
        var thisMonth = 0.0
        var lastMonth = 0.0
        if (milk) {
            thisMonth = db.getPlotableMilk(50, true, DbHandler.month(curMonth), false, null, null).sumByDouble { it.value.toDouble() }
        } else {
            thisMonth = db.getMilk_sales_plot("sold", 50, DbHandler.month(curMonth)).sumByDouble { it.value.toDouble() }
        }
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1)
        if (milk) {
            lastMonth = db.getPlotableMilk(50, true, DbHandler.month(curMonth - 1), false, null, null).sumByDouble { it.value.toDouble() }
        } else
            lastMonth = db.getMilk_sales_plot("sold", 50, DbHandler.month(curMonth - 1)).sumByDouble { it.value.toDouble() }
        val total = thisMonth + lastMonth
        // Negative share means the previous month outweighs the current one
        var calculated = if (lastMonth > thisMonth) {
            -((lastMonth / total) * 100)
        } else {
            (thisMonth / total) * 100
        }
        if (calculated >= 0) {
            growth_chart.setBottomText("Increase")
            growth_chart.setFinishedStrokeColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
            growth_chart.setTextColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        } else {
            growth_chart.setBottomText("Decrease")
            growth_chart.setFinishedStrokeColor(ContextCompat.getColor(activity!!, R.color.red))
            growth_chart.setTextColor(ContextCompat.getColor(activity!!, R.color.red))
            calculated *= -1
        }
        setValue(calculated.toInt())
    }

    /**
     * Adds every cost category recorded between today and endMonth. Each record has its own try,
     * so an unparseable amount skips only that record.
     */
    fun loadExpenses() {
        for (breeding in db.getBreedings(today, endMonth))
            try {
                expenses += asNumber(breeding.cost)
            } catch (ignored: Exception) {
            }
        for (consumption in db.getConsumption(today, endMonth))
            try {
                // A missing stock makes the !! on the next line throw, and that consumption record
                // is skipped.
                val stock = db.getSingleStockById(consumption.name)
                val unitPrice = stock!!.unitPrice
                // Example: a unit price of 50 and a quantity of 4 add 200.
                expenses += asNumber(unitPrice) * asNumber(consumption.total_quantity)
            } catch (ignored: Exception) {
            }
        for (treatment in db.getTreatments(today, endMonth))
            try {
                expenses += treatment.cost
            } catch (ignored: Exception) {
            }
        for (deworm in db.getDeworms(today, endMonth))
            try {
                expenses += asNumber(deworm.cost)
            } catch (ignored: Exception) {
            }
        for (vaccination in db.getVaccinations(today, endMonth))
            try {
                expenses += asNumber(vaccination.cost)
            } catch (ignored: Exception) {
            }
        // Salaries are only counted near the end of the month
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // From the 28th onward, every staff salary is added in full, without the date range.
        if (day > 27) {
            for (staff in db.staff)
                try {
                    expenses += asNumber(staff.salary)
                } catch (ignored: Exception) {
                }
        }
        for (advance in db.getAdvances(today, endMonth))
            try {
                expenses += asNumber(advance.amount)
            } catch (ignored: Exception) {
            }
        for (exp in db.getExpenses(today, endMonth, 111))
            try {
                expenses += asNumber(exp.cost)
            } catch (ignored: Exception) {
            }
        for (fuel in db.getFuels(today, endMonth))
            try {
                expenses += asNumber(fuel.cost)
            } catch (ignored: Exception) {
            }
        for (abortion in db.getAbortions(today, endMonth))
            try {
                expenses += asNumber(abortion.cost)
            } catch (ignored: Exception) {
            }
        for (pmRecords in db.getPMRecords(today, endMonth))
            try {
                expenses += asNumber(pmRecords.cost)
            } catch (ignored: Exception) {
            }
    }

    /**
     * Income is cow sales, milk sales and other incomes in the same date range, with each record
     * skipped on its own if its amount fails to parse.
     */
    fun loadIncome() {
        for (cowSale in db.getCowsSold(today, endMonth))
            try {
                income += asNumber(cowSale.cost)
            } catch (ignored: Exception) {
            }
        for (milkSale in db.getMilk_sales(today, endMonth, 111, true))
            try {
                income += asNumber(milkSale.cost)
            } catch (ignored: Exception) {
            }
        for (otherIncomes in db.getOtherIncoms(today, endMonth))
            try {
                income += asNumber(otherIncomes.cost)
            } catch (ignored: Exception) {
            }
    }

    /**
     * month is zero-based like Calendar.MONTH; -1 leaves the current month unchanged.
     */
    private fun setFirstDate(month: Int) {
        val cal = Calendar.getInstance()
        if (month != -1)
            cal[Calendar.MONTH] = month
        cal[Calendar.DAY_OF_MONTH] = 1
        var date = cal.time
        var dateFormat = SimpleDateFormat("yyyy-MM-dd")
        today = dateFormat.format(date)
        // The last day follows the month length, so April ends on 30 and February in a leap year
        // on 29.
        val lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        cal.set(Calendar.DAY_OF_MONTH, lastDay)
        date = cal.time
        dateFormat = SimpleDateFormat("yyyy-MM-dd")
        endMonth = dateFormat.format(date)
        // Writes to a view, so this must run on the main thread.
        current_month.text = MDate(date).month
    }

    fun setValue(to: Int) {
        // ObjectAnimator drives the chart's setProgress by the property name progress, going from
        // 0 up to the target over 2000 ms with deceleration.
        val anim = ObjectAnimator.ofInt(growth_chart, "progress", 0, to)
        anim.duration = 2000
        anim.interpolator = DecelerateInterpolator()
        anim.start()
    }

}
