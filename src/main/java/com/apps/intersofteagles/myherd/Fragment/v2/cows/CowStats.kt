/*
 * Shows one cow's milk statistics: a line chart of plotted milk values, plus the total and per-day
 * averages overall and for the AM, noon and PM milkings. After the view is inflated, onViewCreated
 * loads the cow from the "cowcode" argument and fetches unfiltered data. Tapping the date label
 * opens a range picker, whose chosen dates relabel it and refetch. fetchData and renderData find
 * every widget through requireView(), so they must only run once the view exists.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.cows

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.DayFormater
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.POJOs.Cow
import com.apps.intersofteagles.myherd.POJOs.Value
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.DateRangePicker
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

class CowStats : BaseFragment() {
    private var cow: Cow? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cow_stats, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the argument is missing or matches no cow, cow stays null and both queries get a null
        // cow code.
        cow = db.getCowByCode(arguments?.getString("cowcode"))
        requireView().findViewById<TextView>(R.id.date_select).text = "All Stats (Click to select date)"
        fetchData()

        requireView().findViewById<TextView>(R.id.date_select).setOnClickListener {
            val df = DateRangePicker.newInstance({ date, to ->
                val sdate = MDate(date)
                val sto = MDate(to)
                // The label is set before fetchData runs, because renderData copies this text into
                // the chart legend.
                requireView().findViewById<TextView>(R.id.date_select).text = sdate.getMonthDay() + "  -  " + sto.getMonthDay()
                fetchData(sdate.getDBdate(), sto.getDBdate())
            })

            df.show(childFragmentManager, "dates")
        }
    }

    /**
     * The null defaults are used for the first load, before any range is picked.
     */
    fun fetchData(date: String? = null, to: String? = null) {
        val data = db.getPlotableMilk(20, false, date, true, to, cow?.cowcode)
        // The plotted series is reversed, so the last value returned becomes chart index 0.
        renderData(data.reversed())
        val mrecs = db.getMilkrecords(cow?.cowcode, date, to)

        var total = 0.0
        for (rec in mrecs) {
            total += rec.total
        }

        // Averages divide by distinct dates, not records. For example, 6 records over 3 dates
        // totalling 30 give an average of 10.00. With no records, numdays is 0, 0.0/0 gives NaN,
        // and round shows that as "0.0".
        val mrecsByDate = mrecs.groupBy { it.date }
        val numdays = mrecsByDate.size

        // The total is shown unrounded, unlike the averages below.
        requireView().findViewById<TextView>(R.id.total).text = "$total Lts"

        requireView().findViewById<TextView>(R.id.average).text =
            round((total / numdays)) + " Lts"

        requireView().findViewById<TextView>(R.id.am).text =
            round(mrecs.sumByDouble { it -> it.getAM() } / numdays) + " Lts"
        requireView().findViewById<TextView>(R.id.noon).text =
            round(mrecs.sumByDouble { it -> it.noon } / numdays) + " Lts"
        requireView().findViewById<TextView>(R.id.pm).text =
            round(mrecs.sumByDouble { it -> it.getPM() } / numdays) + " Lts"
    }

    /**
     * Formats with two decimals in the default locale. A NaN result, or any exception thrown while
     * formatting, yields "0.0".
     */
    private fun round(value: Double): String {
        var num = "0.0"
        try {
            num = String.format("%.2f", value)
            if ("NaN".equals(num, true)) {
                num = "0.0"
            }
        } catch (ex: Exception) {
        }

        return num
    }

    private fun renderData(series: List<Value>) {
        val entries = ArrayList<Entry>()
        val labels = ArrayList<String>()

        // The x value is the list position, and labels are kept in the same order so DayFormater
        // can map each x to its label.
        for (i in 0 until series.size) {
            labels.add(series[i].label)
            entries.add(Entry(i.toFloat(), series[i].value))
        }

        val dataSet =
            LineDataSet(entries, "Milk (" + requireView().findViewById<TextView>(R.id.date_select).text + ")")
        dataSet.setDrawFilled(true)

        dataSet.setFillColor(resources.getColor(R.color.chart1))
        dataSet.setColor(resources.getColor(R.color.chart1))


        dataSet.isHighlightEnabled = false

        dataSet.setDrawValues(true)

        // When "curve_home" is unset, it defaults to true, which draws a smoothed curve.
        if (preference.getBoolean("curve_home", true)) {
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER)
        } else {
            dataSet.setMode(LineDataSet.Mode.LINEAR)
        }
        val data = LineData(dataSet)

        val xAxis = requireView().findViewById<LineChart>(R.id.chart).getXAxis()
        xAxis.setValueFormatter(DayFormater(labels))

        requireView().findViewById<LineChart>(R.id.chart).clear()
        requireView().findViewById<LineChart>(R.id.chart).setDescription("Milk (Lts)")

        // For an empty series no data is assigned, so the just-cleared chart stays blank.
        if (!series.isEmpty()) {
            requireView().findViewById<LineChart>(R.id.chart).data = data
        }

        requireView().findViewById<LineChart>(R.id.chart).invalidate()
        requireView().findViewById<LineChart>(R.id.chart).animateY(1000)
    }


}
