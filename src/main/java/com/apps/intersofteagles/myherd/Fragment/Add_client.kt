/*
 * Provides a form to create or edit a client record with a name, contact, location, unit price and
 * a type of either "Client" or "Consumer". On view creation it looks up a client by the "name"
 * argument, and a hit fills the form and relabels the submit button "Edit". Submitting checks the
 * name and type, rejects a duplicate name only when creating, then saves a Client with a trimmed,
 * upper-cased name and status "unsent". An edit removes the old record before adding the new one,
 * then closes the activity.
 */
package com.apps.intersofteagles.myherd.Fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Client
import com.apps.intersofteagles.myherd.R
import java.util.Locale

class Add_client : Fragment() {
    lateinit var name: TextView
    lateinit var contact: TextView
    lateinit var location: TextView
    lateinit var unitprice: TextView
    lateinit var db: DbHandler
    lateinit var cat: Spinner
    /**
     * Non-null only in edit mode, and every later create-or-edit branch tests it.
     */
    private var mClient: Client? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.add_client_dialog, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        db = DbHandler(activity)
        // A missing argument falls back to a fixed name, so the lookup still runs and a null
        // result leaves the form in create mode.
        val c = arguments?.getString("name") ?: "zzzzzzzzzzzz"
        mClient = db.getClient(c)
        name = v.findViewById(R.id.name)
        contact = v.findViewById(R.id.contact)
        location = v.findViewById(R.id.location)
        unitprice = v.findViewById(R.id.unit_price)
        cat = v.findViewById(R.id.categories)
        val list: MutableList<String?> = ArrayList()
        list.add("Client")
        list.add("Consumer")
        val dataAdapter = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, list)
        // layout of the dropdown entries
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        cat.adapter = dataAdapter
        if (mClient != null) {
            name.text = mClient!!.getName()
            contact.text = mClient!!.contact
            location.text = mClient!!.location
            unitprice.text = mClient!!.unit_price
            // Any type other than "Client" selects index 1, matching the two-entry list above.
            cat.setSelection(if (mClient!!.type == "Client") 0 else 1)
            requireView().findViewById<Button>(R.id.submit).text = "Edit"
        }
        requireView().findViewById<View>(R.id.submit).setOnClickListener {
            // The adapter holds two entries, so the position is 0 or 1 and the name length decides
            // this branch.
            if (name.text.length > 0 && cat.selectedItemPosition != -1) {
                // The duplicate check runs only when creating, since in edit mode the name is
                // expected to exist; the name is trimmed before lookup.
                if (mClient == null) if (exists(name.text.toString().trim { it <= ' ' })) {
                    Toast.makeText(activity!!, name.text.toString().trim { it <= ' ' } + " Already exists", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The unit price is only checked as non-empty text and is stored without parsing.
                if (name.text.length > 0 && !TextUtils.isEmpty(unitprice.text.toString())) {
                    val client = Client(name.text.toString().trim { it <= ' ' }.uppercase(Locale.getDefault()), contact.text.toString(), location.text.toString(),
                            unitprice.text.toString(), cat.selectedItem.toString(), "unsent", "none")
                    if (mClient != null) {
                        // The new Client takes the old id, and the old record is removed by its
                        // name before addClient, so a renamed client does not leave its previous
                        // entry behind.
                        client.setId(mClient!!.getId())
                        db.deleteClient(mClient!!.getName())
                    }
                    db.addClient(client)
                    Toast.makeText(activity!!, name.text.toString().trim { it <= ' ' } + " saved", Toast.LENGTH_SHORT).show()
                    // Clearing the fields readies the form for the next client in create mode,
                    // while edit mode finishes the activity right after.
                    name.text = ""
                    contact.text = ""
                    location.text = ""
                    unitprice.text = ""
                    if (mClient != null) activity?.finish()
                } else {
                    Toast.makeText(activity!!, "Name and unit price are required", Toast.LENGTH_SHORT).show()
                }
            } else
                Toast.makeText(activity!!, "NOT ADDED\nMust have name and category!", Toast.LENGTH_SHORT).show()
        }
    }

    private fun exists(name: String): Boolean {
        return try {
            // Any exception from the lookup counts as not existing, so a failed query lets
            // creation go ahead.
            db.getClient(name) != null
        } catch (e: Exception) {
            false
        }
    }
}
