/*
 * Plots one of three monthly series (milk production, milk sales or expenses) on a line chart for
 * the current month. The chartType spinner's position picks the series. A selection change and
 * every onResume call loadData, which queries the database with the month and limit and passes the
 * list with a title to renderData. renderData places each Value at its list index, keeps the
 * labels for the x axis, styles the data set and redraws the chart.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.core.content.ContextCompat

import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.DayFormater
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Value
import com.apps.intersofteagles.myherd.R
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import kotlinx.android.synthetic.main.fragment_home_charts.view.*

import java.util.Calendar

class HomeCharts : BaseFragment() {

    /**
     * Set once in onViewCreated to a 1-based month, 1 to 12, used both for the queries and to
     * index the month name.
     */
    private var selectedMonth: Int = 0
    /**
     * Maximum number of points requested from each query.
     */
    var limit = 15

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_charts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Calendar.MONTH counts from 0, so in March it gives 2 and this stores 3.
        selectedMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        requireView().chartType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                loadData(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}

        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current series on every resume, so data changed elsewhere shows on return;
        // the listener set in onViewCreated covers later spinner changes.
        loadData(requireView().chartType.selectedItemPosition)
    }

    private fun loadData(index: Int){
        val plotable: List<Value> =
            when (index) {
                // Only the milk series is reversed after loading; the other two are plotted in the
                // order the database returns them.
                0 -> db.getPlotableMilk(limit, true, DbHandler.month(selectedMonth), true, null,null).reversed()
                1 -> db.getMilk_sales_plot("sold", limit, DbHandler.month(selectedMonth))
                2 -> db.getExpensesPlotable(DbHandler.month(selectedMonth), limit)
                else -> arrayListOf<Value>()
            }

        // Uses the same index mapping as the query above, so an unknown position yields an empty
        // plot titled Nothing.
        val title =
            when (index) {
                0 -> "Milk production"
                1 -> "Milk sales"
                2 -> "Expenses"
                else -> "Nothing"
            }
        renderData(plotable, title)
    }

    private fun renderData(values: List<Value>, title: String) {
        val listValue = ArrayList<Entry>()
        val listLabels = ArrayList<String>()

        // Labels and entries are filled in step so each point's x value is its label's index;
        // values labelled Mon and Tue with 5 and 7 become points (0,5) and (1,7) with labels [Mon,
        // Tue].
        values.indices.forEach { idx ->
            listLabels.add(values[idx].label)

            listValue.add(Entry(idx.toFloat(),values[idx].value))
        }

        // selectedMonth is 1-based, so it is shifted down by one to index the month names; March,
        // stored as 3, reads months[2].
        val dataSet = LineDataSet(listValue, "$title (${Constants.months[selectedMonth - 1]})")
        dataSet.setDrawFilled(true)
        // Resolve the colour resource; the setters expect a colour value, not a resource id
        val chartColor = ContextCompat.getColor(requireContext(), R.color.chart1)
        dataSet.fillColor = chartColor
        dataSet.color = chartColor
        dataSet.isHighlightEnabled = false
        dataSet.setDrawValues(true)
        // The curve_home preference defaults to true, giving smoothed curves unless it is switched
        // off.
        dataSet.mode = if (preference.getBoolean("curve_home", true)) LineDataSet.Mode.CUBIC_BEZIER else LineDataSet.Mode.LINEAR

        val lineData = LineData(dataSet)

        val xAxis = requireView().chart.xAxis
        // DayFormater gets the label list so each x index is shown as its label.
        xAxis.valueFormatter = DayFormater(listLabels)
        requireView().chart.clear()
        requireView().chart.setDescription(title)
        // With no values the chart is left cleared without data instead of being given an empty
        // data set.
        if (!values.isNullOrEmpty()) {
            requireView().chart.data = lineData
        }
        requireView().chart.invalidate()
        // Redraws, then animates the y values over 1000 milliseconds.
        requireView().chart.animateY(1000)
    }


}
