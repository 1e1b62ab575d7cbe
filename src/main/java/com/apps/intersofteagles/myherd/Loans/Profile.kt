/*
 * Collects a loan applicant's personal profile in a form fragment and hands it to the next step.
 * On view creation it asks the fused location client for the last known position, gives the
 * marital and education fields their choices, and builds a date-of-birth picker that refuses
 * anyone under 18. Next validates the required fields, copies every field plus coordinates into a
 * Bundle, saves that Bundle to preferences on a worker thread and passes it to the listener.
 * Fields are pre-filled from the same preference keys, so the keys written on Next and those read
 * in loadLocalProfile must stay in step.
 */
package com.apps.intersofteagles.myherd.Loans

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatEditText
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.POJOs.User
import com.apps.intersofteagles.myherd.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.android.synthetic.main.fragment_profile.*
import java.util.Calendar

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class Profile : LoanFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_profile, container, false)

    var myLocation: LatLng? = null
    /**
     * Fallback coordinates: loadLocalProfile uses the longitude when a latitude is stored without
     * a longitude.
     */
    val nairobi = LatLng(-1.2834, 36.8219)
    /**
     * Request code that onActivityResult matches before reading a place result.
     */
    var PLACE_PICKER_REQUEST = 1

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    var user: User? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = activity!!
        Places.initialize(context, "YOUR_PLACES_API_KEY")
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
        // The callback is asynchronous and location may be null with no cached fix, so
        // lastLocation can still be null when Next is pressed.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                lastLocation = location
            }


        view.findViewById<AppCompatEditText>(R.id.marital).apply {
            setOptions(arrayOf("Single", "Married", "Widowed"))
        }

        view.findViewById<AppCompatEditText>(R.id.education).apply {
            setOptions(arrayOf("None", "Primary", "Secondary", "Tertiary"))
        }

        view.findViewById<AppCompatEditText>(R.id.dob)
            .setOnClickListener {
                // dpd is assigned further down in this method, before any click can arrive, so the
                // safe call only matters if that assignment is removed.
                dpd?.show(requireActivity().supportFragmentManager, "Select date")
            }


        val now = Calendar.getInstance()
        // The picker opens on today's date; month indexes here are zero-based, as in Calendar.
        dpd = DatePickerDialog.newInstance(datelistener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(
            Calendar.DAY_OF_MONTH))

        view.findViewById<Button>(R.id.next).setOnClickListener {
            // Only these seven fields are passed to the check; code, residence, dependents,
            // religion, dob, education and marital can be empty and are still saved.
            if (C.validated(
                    first_name,
                    middle_name,
                    last_name,
                    id_number,
                    mobile,
                    town,
                    po_box
                )
            ) {
                val results: android.os.Bundle = android.os.Bundle()

                // These bundle keys double as preference keys, and loadLocalProfile reads them
                // back by the same names.
                results.putString("first_name", first_name.value)
                results.putString("middle_name", middle_name.value)
                results.putString("last_name", last_name.value)

                results.putString("id_no", id_number.value)
                results.putString("mobile", mobile.value)
                results.putString("po_box", po_box.value)
                results.putString("box_code", code.value)
                results.putString("town", town.value)
                results.putString("residence", residence.value)
                results.putString("dependents", dependents.value)

                results.putString("religion", religion.value)
                results.putString("dob", dob.value)
                results.putString("education", education.value)
                results.putString("marital_status", marital.value)
                // Without a location fix both coordinates are stored as "0.0", which
                // loadLocalProfile later turns into LatLng(0.0, 0.0).
                results.putString("lat", lastLocation?.latitude?.toString() ?: "0.0")
                results.putString("lon", lastLocation?.longitude?.toString() ?: "0.0")

                // Persist the entered profile off the main thread
                Thread(Runnable {
                    for (key in results.keySet()) {
                        // Each key is committed on its own, and the listener below is called
                        // without waiting for these writes to finish.
                        preferences!!.edit().putString(key, results.getString(key)).commit()
                    }
                }).start()
                // The second argument tells the listener which step follows, here 2.
                listener?.onNext(results, 2)
            } else {
                toast("Please fill in all the details")
            }
        }
        Log.e("TEST", preferences!!.getString("fname", "sa"))
        // Runs after the listeners are set, so saved values overwrite the empty form each time the
        // view is created.
        loadLocalProfile()
    }

    var dpd: DatePickerDialog? = null
    val datelistener =
        object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(
                view: DatePickerDialog?,
                year: Int,
                monthOfYear: Int,
                dayOfMonth: Int
            ) {
                // Calendar months start at 0, so 5 January 2000 arrives as monthOfYear 0 and is
                // shown as "5/1/2000", with no zero padding.
                val month: Int = monthOfYear + 1
                // Accepted from the eighteenth birthday on: a birth on 31 December 2008 is
                // refused until 31 December 2026.
                if (!Calendar.getInstance().apply { set(year + 18, monthOfYear, dayOfMonth) }.after(Calendar.getInstance())) {
                    dob.setText("${dayOfMonth}/${month}/${year}")
                } else {
                    toast("You must be above 18 years old")
                }
            }
        }

    /**
     * Each field takes its own key first and, for some fields, a second key (fname, sname, county,
     * location) when the first is absent. Mobile falls back to an empty string; the rest fall back
     * to null.
     */
    private fun loadLocalProfile() {
        first_name.setText(
            preferences?.getString(
                "first_name",
                preferences?.getString("fname", null)
            )
        )
        middle_name.setText(
            preferences?.getString(
                "middle_name",
                preferences?.getString("sname", null)
            )
        )
        last_name.setText(
            preferences?.getString(
                "last_name",
                null
            )
        )
        mobile.setText(
            preferences?.getString(
                "mobile", ""
            )
        )
        town.setText(
            preferences?.getString(
                "town",
                preferences?.getString("county", null)
            )
        )
        residence.setText(
            preferences?.getString(
                "residence",
                preferences?.getString("location", null)
            )
        )
        id_number.setText(
            preferences?.getString(
                "id_no", null
            )
        )
        po_box.setText(
            preferences?.getString(
                "po_box",
                null
            )
        )
        code.setText(
            preferences?.getString(
                "box_code",
                null
            )
        )
        dependents.setText(
            preferences?.getString(
                "dependents",
                null
            )
        )
        religion.setText(
            preferences?.getString(
                "religion",
                null
            )
        )
        dob.setText(
            preferences?.getString(
                "dob",
                null
            )
        )
        education.setText(
            preferences?.getString(
                "education",
                null
            )
        )
        marital.setText(
            preferences?.getString(
                "marital_status",
                null
            )
        )


        if (preferences?.getString("lat", null) != null) {
            val lat = preferences!!.getString(
                "lat",
                nairobi.latitude.toString()
            )?.toDouble()!!
            val lon = preferences!!.getString(
                "lon",
                nairobi.longitude.toString()
            )?.toDouble()!!
            myLocation = LatLng(lat, lon)
        }

    }

    /**
     * Written by the location callback and read only when Next builds the bundle.
     */
    var lastLocation: Location? = null;



    /**
     * Handles the place autocomplete result: on success it writes the chosen address into the
     * location field and replaces myLocation with the place's coordinates.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                val place: Place = Autocomplete.getPlaceFromIntent(data)
                requireView().findViewById<AppCompatEditText>(R.id.location)
                    .setText(place.address)
                myLocation = place.latLng
            }
        }
    }
}
