/*
 * Shows dead-cow records in a list, reloading them through CowUtils on every resume and on
 * pull-to-refresh, and filtering the adapter's originalList for search. Edit and delete work on
 * the adapter's selection. Edit opens AddActivity for exactly one record. Delete asks for
 * confirmation, then removes each selected record from the database and from the adapter's cows
 * list, and logs a delete entry. The adapter is created in onViewCreated, so its safe calls do
 * nothing before that.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.cows

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Adapters.v2.DeathsAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.POJOs.Death
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.fragment_cows.view.*

class DeathsFragment : RecordsFragment() {
  private var adapter: DeathsAdapter? = null


  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_cows, container, false)
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    adapter = DeathsAdapter(activity!!) { }
    requireView().recycler.setHasFixedSize(true)
    requireView().recycler.adapter = adapter
    // Pull-to-refresh passes false for local, while onResume passes true.
    requireView().refresh.setOnRefreshListener{ loadData(false) }
  }

  override fun onResume() {
    super.onResume()
    loadData(true)
  }

  override fun loadData(
    local: Boolean,
    date1: String?,
    date2: String?
  ) {
    // The two callbacks turn the refresh spinner on and off, and the view safe call skips this
    // once the view is gone.
    CowUtils.loadCows(activity!!, ViewContext.DeadCows, {
      view?.refresh?.isRefreshing = true
    }, {
      view?.refresh?.isRefreshing = false
    }, local, {
      adapter?.addAll(it)
      }
    )
  }

  override fun performAction(action: ListAction) {
    when (action) {
      ListAction.Edit -> {
        // Zero or several selected records only show a toast, and the selection is cleared in both
        // cases.
        if (adapter?.selection?.size == 1) {
          val record = adapter?.selection?.get(0)
          val i = Intent(activity, AddActivity::class.java)
          i.putExtra("msg", "death")
          i.putExtra("name", record?.name)
          i.putExtra("date", record?.date)
          startActivity(i)
        } else {
          toast("Please select one record to edit")
        }

        adapter?.clearSelection()
      }
      ListAction.Delete -> {
        activity?.alert("Delete?", "Are you sure you want to delete these records?", "DELETE", {
          adapter?.selection?.forEach { record ->
            db.deleteDeath(record.name, record.date)
            // Matches on code rather than name and date, so every list entry that shares the
            // record's code is removed.
            adapter?.cows?.removeAll { it.code == record.code }
            db.addDelete(record.id, "death_records")
          }

          adapter?.clearSelection()
          // For Delete the base action runs only after confirmation, which is why the line below
          // skips Delete.
          super.performAction(action)
        })
      }
      else -> {
      }
    }
    if (action != ListAction.Delete) super.performAction(action)

  }

  override fun newRecord() {
    val i = Intent(activity, AddActivity::class.java)
    i.putExtra("msg", "death");
    startActivity(i)
  }

  override fun uploadRecords() {
    DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.DeadCows), {
      showProgress()
    }, {
      hideProgress()
    }, {})
  }

  override fun performSearch(query: String?) {
    if (query.isNullOrBlank()) {
      // A null or blank query restores the full original list.
      adapter?.addAll(adapter?.originalList ?: listOf())
    } else {
      val list = adapter?.originalList?.filter {
        // Case-insensitive substring match on either name or cause.
        it.name.contains(query.orEmpty(), true) || it.cause.contains(query.orEmpty(), true)
      } ?: listOf<Death>()

      adapter?.addAll(list)
    }
  }

  override fun onStart() {
    super.onStart()
  }
}
