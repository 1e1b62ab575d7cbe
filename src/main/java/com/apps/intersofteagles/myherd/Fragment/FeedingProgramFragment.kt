/*
 * Shows the feeding program for one cow category, picked from a spinner. A spinner selection
 * stores the category and calls onCategorySelected. That method rebuilds the screen from db: it
 * fills in the cow count and start date, then adds one row per program item with its stock name,
 * quantities and cost. It sums those costs into the total field. The buttons open AddActivity with
 * "feeding" plus the current category, or with "program".
 */
package com.apps.intersofteagles.myherd.Fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.enums.ListAction

class FeedingProgramFragment:RecordsFragment() {
    val TAG:String = javaClass.simpleName
    /**
     * Stays empty until the spinner first reports a selection. It is read by the feed-today button
     * and by every db query in onCategorySelected.
     */
    private var selectedCategory: String = ""


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feeding_program, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val categories = requireView()?.findViewById(R.id.spinner) as Spinner
        categories.onItemSelectedListener = object :AdapterView.OnItemSelectedListener{
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // The spinner position indexes Add_cow.cats, so the spinner entries must line up
                // with that array.
                selectedCategory = Add_cow.cats[ this@FeedingProgramFragment.requireView().findViewById<Spinner>(R.id.spinner).selectedItemPosition]
                onCategorySelected()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        requireView()?.findViewById<Button>(R.id.feed_today)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                startActivity(Intent(this@FeedingProgramFragment.requireActivity(), AddActivity::class.java
                ).putExtra("msg", "feeding")
                    .putExtra("name", selectedCategory)
                )
            }
        })

        requireView()?.findViewById<Button>(R.id.new_program)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                startActivity(Intent(this@FeedingProgramFragment.requireActivity(), AddActivity::class.java
                ).putExtra("msg", "program"))
            }
        })
    }


    private fun onCategorySelected(){
        // Old rows are removed first, so switching categories replaces the list instead of
        // stacking rows from an earlier selection.
        requireView()?.findViewById<LinearLayout>(R.id.recycler)?.removeAllViews()

        requireView()?.findViewById<AppCompatTextView>(R.id.no_of_cows)!!.setText(db.getCows(selectedCategory).size.toString())
        // With no program for the category, get(0) throws and the date is cleared.
        try {
            requireView()?.findViewById<AppCompatTextView>(R.id.date)!!.setText(
                db.getFeedingPrograms(selectedCategory).get(0).getStarted()
            )
        }catch (e:IndexOutOfBoundsException){
            requireView()?.findViewById<AppCompatTextView>(R.id.date)!!.setText("")
        }

        Log.e(TAG, selectedCategory)
        Log.e(TAG, db.getFeedingPrograms(selectedCategory).toString()+" - "+ db.getFeedingPrograms(selectedCategory).size)
        var sum = 0.0
        // Cost per item is unit price times total quantity, e.g. 50 x 4 = 200 added to sum. A
        // stock with no unit price counts as 0.0. An exception in one item, such as a non-numeric
        // quantity, is logged and skips only that item's row. A cost already added to sum stays
        // there.
        for (s in db.getFeedingPrograms(selectedCategory)){
            try {
                val stock = db?.getSingleStockById(s.getItem_id() )
                val unitPrice = stock?.getUnitPrice()
                val price_per_unit = if (unitPrice!= null){ unitPrice.toDouble()} else { 0.0 }
                val total_price = price_per_unit * s.getTotal_quantity()!!.toDouble()
                sum += total_price

                // A cow count of zero or less becomes "1", so the per-cow quantity shows the total
                // quantity rather than Infinity or NaN from dividing doubles by zero.
                if (s.getNo_of_cows()!!.toDouble() <= 0){
                    s.setNo_of_cows("1")
                }
                val view = layoutInflater.inflate(R.layout.row_fp_items, requireView().findViewById<LinearLayout>(R.id.recycler), false)
                view.findViewById<TextView>(R.id.item).setText(stock?.getName())
                view.findViewById<TextView>(R.id.totat_qty).setText(s.getTotal_quantity())
                // Per-cow quantity is total quantity over cow count, e.g. 12 / 3 gives 4.0.
                view.findViewById<TextView>(R.id.qty).setText((s.getTotal_quantity()!!.toDouble() / s.getNo_of_cows()!!.toDouble()).toString())
                view.findViewById<TextView>(R.id.cost).setText(total_price.toString())
                Log.e(TAG, "Addomg view")
                requireView().findViewById<LinearLayout>(R.id.recycler).addView(view)
            }catch (e: Exception){
                Log.e(TAG, e.localizedMessage, e )
            }
        }
        requireView().findViewById<LinearLayout>(R.id.recycler).invalidate()

        // The total is the sum from every item that got past the cost step, even if building its
        // row failed afterwards.
        requireView()?.findViewById<AppCompatEditText>(R.id.total_cost)?.setText(sum.toString())
    }

    /**
     * This RecordsFragment hook and the three that follow have empty bodies, so new record,
     * upload, list actions and search do nothing on this screen.
     */
    override fun newRecord() {

    }

    override fun uploadRecords() {
    }

    override fun performAction(action: ListAction) {

    }

    override fun performSearch(query: String?) {

    }

}
