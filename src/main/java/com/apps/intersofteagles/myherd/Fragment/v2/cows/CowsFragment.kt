/*
 * Lists the active cows in a recycler with swipe-to-refresh and opens a cow's details when it is
 * tapped. It also maps the record screen's actions (delete, edit, new record, upload and search)
 * onto the RecordsFragment hooks. onViewCreated builds the adapter and wires the views, then
 * onResume calls loadData, which fills the adapter. Search reads the adapter's originalList, and
 * delete prunes both originalList and cows.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.cows

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.v2.cows.CowDetails
import com.apps.intersofteagles.myherd.Adapters.v2.HerdAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import kotlinx.android.synthetic.main.fragment_cows.*

class CowsFragment : RecordsFragment()
{
    // Stays null until onViewCreated, so the other members reach the adapter through safe calls.
    private var adapter: HerdAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // A tapped row opens CowDetails with that cow's cowcode under "code". The lambda's second
        // argument is ignored.
        adapter = HerdAdapter(requireActivity()) { cow, _ ->
            goTo(CowDetails::class.java, map = mapOf("code" to cow.cowcode))
        }
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter
        refresh.setOnRefreshListener { loadData(false) }
    }

    override fun onResume()
    {
        super.onResume()
        loadData(true)
    }


    override fun loadData(local: Boolean, date1: String?, date2: String?)
    {
        // onResume and HerdActivity's reload after its upload pass local = true; a swipe refresh
        // passes false. The safe calls on refresh let a late callback do nothing once the view
        // is gone.
        CowUtils.loadCows(requireActivity(), ViewContext.ActiveCows, showProgress = { refresh?.isRefreshing = true },
            hideProgress = { refresh?.isRefreshing = false }, onLoad = { adapter?.addAll(it) }, local = local)
    }

    override fun performAction(action: ListAction)
    {
        when(action)
        {
            ListAction.Delete -> {
                // Nothing is deleted until the user confirms, so the Delete case calls super
                // inside this callback instead of at the end of performAction.
                activity?.alert("Delete?", "Are you sure you want to delete these records?", "DELETE"){
                    adapter?.selection?.forEach {
                        db.deleteCow(it.cowcode)
                        // The in-memory lists are pruned together with the database so the deleted
                        // cows vanish without a reload.
                        adapter?.cows?.removeAll { l -> l.cowcode == it.cowcode }
                        adapter?.originalList?.removeAll { l -> l.cowcode == it.cowcode }
                        db.addDelete(it.id, "cow_records")
                    }
                    adapter?.clearSelection()
                    super.performAction(action)
                }
            }
            ListAction.Edit -> {
                // Edit needs exactly one selected cow. With none or several selected, a toast asks
                // for one, and the selection is cleared in both cases.
                if (adapter?.selection?.size == 1)
                {
                    val cow = adapter?.selection?.get(0)
                    val intent = Intent(activity, AddActivity::class.java)
                    // Unlike newRecord, which sends "Cow" with no name, this path sends "cow" and
                    // puts the cowcode under "name".
                    intent.putExtra("msg", "cow")
                    intent.putExtra("name", cow?.cowcode)
                    startActivity(intent)
                }
                else{
                    toast("Please select one record to edit")
                }
                adapter?.clearSelection()
            }
            else -> {}
        }
        // Delete is left out here because its super call happens only after confirmation. Edit and
        // all other actions reach super straight away.
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun onStart()
    {
        super.onStart()

    }

    override fun newRecord()
    {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "Cow")
        startActivity(intent)
    }

    override fun uploadRecords()
    {
        // Only the ActiveCows context is uploaded, using the base fragment's progress display.
        // onLoad is empty, so the list is not reloaded afterwards.
        DataUtils.uploadUnsent(requireActivity(), arrayOf(ViewContext.ActiveCows), showProgress = { showProgress() },
            hideProgress = { hideProgress() }, onLoad = { })
    }

    override fun performSearch(query: String?)
    {
        if (adapter == null) return
        // A null or blank query refills the adapter from originalList. Otherwise it keeps the rows
        // whose name or cowcode contains the query, ignoring case, so "ab" matches cowcode "AB12".
        if (query.isNullOrBlank()) adapter!!.addAll(adapter!!.originalList)
        else
        {
            adapter!!.addAll(adapter!!.originalList.filter { it.name.contains(query, true) || it.cowcode.contains(query, true)})
        }
    }
}
