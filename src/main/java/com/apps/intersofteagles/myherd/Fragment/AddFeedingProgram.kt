/*
 * Builds a feeding program entry screen from a date picked in a dialog, a category from a spinner,
 * and any number of inflated rows that each pair a stock spinner with a quantity field. The
 * add_item button appends rows to the list container, and nothing is read from them until the add
 * button is pressed. On submit each row becomes an FProgram carrying the category, its cow count,
 * the per-head share and the total cost, all as strings with status "unsent". Only rows with a
 * positive quantity are stored.
 */
package com.apps.intersofteagles.myherd.Fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Loans.number
import com.apps.intersofteagles.myherd.POJOs.FProgram
import com.apps.intersofteagles.myherd.POJOs.Stock
import com.apps.intersofteagles.myherd.POJOs.WTarget
import com.apps.intersofteagles.myherd.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar

class AddFeedingProgram:BaseFragment() {
    internal var program: FProgram? = null
    internal var stock: Stock? = null
    private val target = WTarget()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val now = Calendar.getInstance()
        val dpd = DatePickerDialog.newInstance(DatePickerDialog.OnDateSetListener { datePickerDialog, year, monthOfYear, dayOfMonth ->
            val date = requireView().findViewById<View>(R.id.date) as AppCompatTextView
            // Calendar months count from zero, so month index 2 is shown as 3 in the
            // day/month/year text.
            date.text = dayOfMonth.toString() + "/" + (monthOfYear + 1) + "/" + year
        }, now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH])
        requireView().findViewById<AppCompatTextView>(R.id.date).setOnClickListener { dpd.show(requireActivity().supportFragmentManager, "date") }
        // This local list shadows the stock field, and the same list feeds every row spinner and
        // the empty message.
        val stock = db!!.stock

        val stringStock = ArrayList<String>()
        for (s in stock) {
            stringStock.add(s.toString())
        }
        showEmptyMessage(stock, "stock", "stock")
        requireView().findViewById<View>(R.id.add_item).setOnClickListener {
            // The row is inflated with the list as parent for its layout params but not attached,
            // so addView below attaches it exactly once.
            val child = layoutInflater.inflate(R.layout.row_fp_add, requireView().findViewById(R.id.list), false)
            // Each row gets its own adapter over the same Stock objects, which is what lets
            // selectedItem be cast to Stock at submit time.
            val adapter = ArrayAdapter(activity!!,
                    android.R.layout.simple_selectable_list_item, stock)
            (child.findViewById<View>(R.id.item) as Spinner).adapter = adapter
            requireView().findViewById<LinearLayout>(R.id.list).addView(child)
        }
        requireView().findViewById<View>(R.id.add).setOnClickListener {
            // Position 0 of the category spinner is not accepted; without a date and another
            // category only the toast below shows.
            if (C.validated(requireView().findViewById<AppCompatTextView>(R.id.date)) && requireView().findViewById<Spinner>(R.id.categories).selectedItemPosition > 0) {
                // The count is taken once per submit and shared by every row, and Add_cow.cats is
                // indexed by the same spinner position.
                val count = db!!.getCows(Add_cow.cats.get(requireView().findViewById<Spinner>(R.id.categories).selectedItemPosition)).size
                val programs: MutableList<FProgram?> = ArrayList()
                val list = requireView().findViewById<LinearLayout>(R.id.list)
                val children: MutableList<View> = ArrayList()
                // Rows are collected first, in the list's child order, top to bottom.
                for (i in 0 until list.childCount) {
                    children.add(requireView().findViewById<LinearLayout>(R.id.list).getChildAt(i))
                }
                for (view in children) {
                    val stock1 = (view.findViewById<View>(R.id.item) as Spinner).selectedItem as Stock
                    val qty = view.findViewById<EditText>(R.id.qty)
                    val quantity = qty.number
                    var id = stock1.id
                    if (id == null) id = "fddgfg"
                    Log.e("STOCK_ID", id)
                    // A missing unit price counts as zero
                    val totalSPD = (quantity * (stock1.unitPrice?.toDouble() ?: 0.0)).toString()
                    // With 4 cows, quantity 10 gives "2.5". A category with no cows counts as
                    // one cow, as the program list shows it.
                    val perGoat = (quantity.toDouble() / maxOf(count, 1)).toString()
                    // After the stock item id and category come the quantity, status "unsent", a
                    // null, the cow count, the per-head share, the total cost and the date text.
                    val fp = FProgram(stock1.item_id,
                            Add_cow.cats.get(requireView().findViewById<Spinner>(R.id.categories).selectedItemPosition), quantity.toString(), "unsent", null, count.toString(), perGoat, totalSPD, (requireView().findViewById<View>(R.id.date) as AppCompatTextView).text.toString())
                    programs.add(fp)
                }
                // Filtering happens after every FProgram is built, so a row left at 0 is built but
                // never stored.
                for (fp in programs.filter { it!!.total_quantity!!.toDouble() > 0 }) {
                    db!!.addProgram(fp)
                }
                // The toast shows even when every row was filtered out, and the rows stay in place
                // for another submit.
                Toast.makeText(activity!!, "Added", Toast.LENGTH_SHORT).show()
            } else
                Toast.makeText(activity!!, "Must provide category & date", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_fprogram, container, false)
    }
}
