/*
 * Records one day's feed consumption for a cow category. The category comes from the "cat"
 * argument or from the spinner. Choosing one fills in the cow count and builds one row per feeding
 * program, each tagged with its FProgram and pre-filled with its quantity. On Add, each row's
 * quantity is turned into a per-head quantity and a cost, then saved as an "unsent" Consumption
 * for the chosen date. Each item either updates the record found for that item and date or adds a
 * new one. The activity closes half a second after saving.
 */
package com.apps.intersofteagles.myherd.Fragment

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Loans.number
import com.apps.intersofteagles.myherd.POJOs.Consumption
import com.apps.intersofteagles.myherd.POJOs.FProgram
import com.apps.intersofteagles.myherd.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.util.ArrayList
import java.util.Calendar

class AddDailyFeeding : BaseFragment() {
    /**
     * Starts empty, then is replaced by the argument (possibly null) and by later spinner picks;
     * it is stored as-is in each Consumption.
     */
    var selectedCategory: String? = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_daily_feeding, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectedCategory = arguments?.getString("cat", null)
        view.findViewById<AppCompatTextView>(R.id.date).text = MDate().misc
        // The picker opens on today's date.
        val c: Calendar = Calendar.getInstance()

        // The picker's month is zero-based like Calendar.MONTH, so one is added. The resulting
        // day/month/year text is what the save step passes as the date, both for the lookup and
        // for the new record.
        val dpd = DatePickerDialog.newInstance(
            { dialog, year, monthOfYear, dayOfMonth ->
                requireView().findViewById<AppCompatTextView>(R.id.date).text =
                    "$dayOfMonth/${monthOfYear + 1}/$year"
            },
           c.get(Calendar.YEAR),
           c.get(Calendar.MONTH),
            c.get(Calendar.DAY_OF_MONTH)
        )


        requireView().findViewById<AppCompatTextView>(R.id.date).setOnClickListener {
            dpd.show(requireActivity().supportFragmentManager, "date")

        }
        val spinner = requireView().findViewById<Spinner>(R.id.spinner2)
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                        position: Int, id: Long
            ) {

                // The position indexes Add_cow.cats directly, so the spinner entries must be in
                // the same order as that list.
                selectedCategory = Add_cow.cats[position]
                onSelection()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        Log.e("SELECTED_CAT",selectedCategory?:"dsd" )
        // Linear search for the argument's category. If it is not found, the index stays null and
        // the spinner keeps its current selection.
        selectedCategory?.let {
            var index: Int? = null
            for (i in Add_cow.cats.indices) {
                val category = Add_cow.cats[i]
                if (category == it) {
                    index = i
                    break
                }
            }
            Log.e("INDEX",index.toString())
            index?.takeIf { i-> i>-1 }?.let {
                    it1 -> requireView().findViewById<Spinner>(R.id.spinner2)?.setSelection(it1)

            }
        }

        // Only when validation passes are any records written; otherwise nothing is saved and a
        // prompt is shown.
        requireView().findViewById<Button>(R.id.add).setOnClickListener {
            if (C.validated(
                    requireView().findViewById(R.id.no_of_cows),
                    requireView().findViewById(R.id.date)
                )
            ) {
                val list = ArrayList<FProgram>()
                // Only rows built by onSelection are saved. With no category chosen the list is
                // empty, nothing is written, and "Saved" is still shown.
                for (i in 0 until requireView().findViewById<LinearLayout>(R.id.list).childCount) {

                    val v = requireView().findViewById<LinearLayout>(R.id.list).getChildAt(i)
                    // The tag set in onSelection carries the program; a child without an FProgram
                    // tag would make this cast throw.
                    val program = v.tag as FProgram
                    val feed = db.getSingleStockById(program.item_id)
                    val numOfCows = requireView().findViewById<EditText>(R.id.no_of_cows).number
                    val quantity = v.findViewById<EditText>(R.id.qty).number
                    // This writes into the same FProgram objects held in programs, so their fields
                    // keep the entered values.
                    program.total_quantity = quantity.toString()
                    // For example, a quantity of 30 for 10 cows gives 3.0 per head. At a unit
                    // price of 50 the cost is 1500.0. An item missing from stock costs 0.0. A count
                    // of no cows counts as one cow.
                    program.quantity_per_head = (program.total_quantity.toDouble() / maxOf(numOfCows, 1.0)).toString()
                    // toInt truncates, so a typed count of 10.7 is stored as 10.
                    program.no_of_cows = numOfCows.toInt().toString()
                    program.cost = (program.total_quantity.toDouble() * (feed?.unitPrice?.toDouble() ?: 0.0)).toString()
                    list.add(program)
                }
                for ( p in list){
                    // A record found for this item and date is updated, and its previous
                    // total_quantity is passed along with the new one.
                    val con  = db.getConsump(p.item_id, requireView().findViewById<AppCompatTextView>(R.id.date).text.toString())
                   val consumption = Consumption(p.item_id, requireView().findViewById<AppCompatTextView>(R.id.date).text.toString(), p.total_quantity,selectedCategory,"unsent",null, p.no_of_cows,p.quantity_per_head,p.cost)
                    if(con != null){
                            db.updateConsumption(consumption,con.total_quantity)
                    }else{
                        db.addConsumption(consumption,false)
                    }

                }
                toast("Saved")
                // Finishing after 500 ms rather than at once gives the toast time to appear before
                // the screen closes.
                Handler().postDelayed({
                    activity?.finish()
                },500)
            } else {
                toast("Please fill in all the details")
            }
        }

    }

    /**
     * Holds the programs for the last selected category; the rows share these objects through
     * their tags.
     */
    var programs = listOf<FProgram>()
    private fun onSelection() {

       // The cow count is overwritten with the number of cows returned for the category, replacing
       // anything typed earlier.
       requireView().findViewById<AppCompatEditText>(R.id.no_of_cows).setText(
            db.getCows(
                selectedCategory
            ).size.toString()
        )
        programs = db.getFeedingPrograms(
            selectedCategory
        )
        val views = ArrayList<View>()
        for (program in programs) {
            // The list is passed as parent only for layout parameters; rows are attached later,
            // after the old ones are cleared.
            val v = layoutInflater.inflate(
                R.layout.row_fp_add_feeding,
                requireView().findViewById(R.id.list),
                false
            )
            val feed =  db.getSingleStockById(
                program.item_id
            )
            // The row label is the stock item's toString.
            v.findViewById<TextView>(R.id.item).text = feed.toString()

            v.findViewById<EditText>(R.id.qty).setText(program.total_quantity)
            v.tag = program

            views.add(v)
        }
        // Clearing first means that changing category replaces the rows instead of appending to
        // them.
        requireView().findViewById<LinearLayout>(R.id.list).removeAllViews()
        for (v in views)  requireView().findViewById<LinearLayout>(R.id.list).addView(v)
    }

}
