/*
 * Abstract base for record list screens. Subclasses must supply search, upload and new-record
 * handling. retrieveData asks for a date range and passes it to loadData with local set to false.
 * The default loadData does nothing, so subclasses override it to fetch data. After a load,
 * onLoaded shows or hides the empty view.
 */
package com.apps.intersofteagles.myherd.Commoners

import android.view.View
import android.widget.LinearLayout

import com.apps.intersofteagles.myherd.Views.DateRangePicker
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.R

abstract class RecordsFragment : BaseFragment() {

    abstract fun performSearch(query: String?)
    abstract fun uploadRecords()
    abstract fun newRecord()
    open fun loadData(local: Boolean = true, date1 : String? = null,date2: String? = null){}
    /**
     * By default only Delete is handled, and only while an activity is attached. Every other
     * action is ignored unless a subclass overrides this.
     */
    open fun performAction(action : ListAction){
        if (action == ListAction.Delete && activity != null){
            BackThreads.deleteThread(activity!!,null)
        }
    }
    open fun retrieveData(){
        DateRangePicker.newInstance { d1, d2 ->
            loadData(false, d1, d2)
        }.show(activity!!.supportFragmentManager,"das")
    }

    /** Tells the user that a download stopped partway; nothing shows once the view is gone. */
    fun downloadIncomplete(records: String){
        if (view != null) toast("Some $records could not be loaded. The list may be incomplete.")
    }

    fun onLoaded(list : List<Any>){
        // The view must exist here. The safe call covers layouts without empty_view. An empty list
        // shows that view, and any other list hides it.
        view!!.findViewById<LinearLayout>(R.id.empty_view)?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }
}
