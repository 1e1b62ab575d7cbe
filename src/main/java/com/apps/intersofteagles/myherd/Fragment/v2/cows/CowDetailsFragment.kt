/*
 * Shows one cow's record read-only: onCreateView inflates the details layout, then onViewCreated
 * looks the cow up through DbHandler by the "cowcode" fragment argument and copies its fields into
 * KeyValueViews. The lookup and binding run again each time the view is created, so the screen
 * reflects the database at that moment.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.cows

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.toLitres
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Cow
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.KeyValueView

class CowDetailsFragment : Fragment() {

    /**
     * Assigned only in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cow: Cow

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cow_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val db: DbHandler = C.getDb(activity)
        // If the argument is missing, the safe call passes a null code to getCowByCode.
        cow = db.getCowByCode(arguments?.getString("cowcode"))

        // Find views
        // Target (convert to litres)
        requireView().findViewById<KeyValueView>(R.id.target)
            .setValue(cow.target.toLitres())

        // The remaining fields are shown as stored, each bound to the view with the matching id in
        // the inflated layout.
        requireView().findViewById<KeyValueView>(R.id.breed).setValue(cow.breed)
        requireView().findViewById<KeyValueView>(R.id.dob).setValue(cow.dob)
        requireView().findViewById<KeyValueView>(R.id.category).setValue(cow.category)
        requireView().findViewById<KeyValueView>(R.id.bw).setValue(cow.bw)
        requireView().findViewById<KeyValueView>(R.id.sire).setValue(cow.sire)
        requireView().findViewById<KeyValueView>(R.id.grand_sire).setValue(cow.grand_sire)
        requireView().findViewById<KeyValueView>(R.id.dam).setValue(cow.dam)
        requireView().findViewById<KeyValueView>(R.id.grand_dam).setValue(cow.grand_dam)
        requireView().findViewById<KeyValueView>(R.id.source).setValue(cow.source)
        requireView().findViewById<KeyValueView>(R.id.lactations).setValue(cow.lactations)
        requireView().findViewById<KeyValueView>(R.id.group).setValue(cow.group)
        requireView().findViewById<KeyValueView>(R.id.color).setValue(cow.color)
        requireView().findViewById<KeyValueView>(R.id.ksb).setValue(cow.ksb)
    }
}
