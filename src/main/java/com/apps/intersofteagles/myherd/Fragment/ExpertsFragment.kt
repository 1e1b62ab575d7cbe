/*
 * Shows a searchable list of vets read from the "vets" node of the database and can reorder that
 * list by distance from the device. onViewCreated wires the adapter, the search box, the location
 * button and pull-to-refresh, then starts the load and builds the location callback. The child
 * listener feeds vets into the adapter one at a time. Search filters the adapter's original list.
 * The first location fix stops updates and sorts the adapter's populator by distance.
 * mRequestingLocationUpdates and prompting carry state across pauses and the settings screen, so
 * onResume can restart updates.
 */
package com.apps.intersofteagles.myherd.Fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.intersofteagles.myherd.Adapters.VetsAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.POJOs.Vet
import com.apps.intersofteagles.myherd.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ExpertsFragment : BaseFragment() {
    /**
     * These are milliseconds, milliseconds and meters. createLocationRequest turns them into the
     * request's interval, fastest interval and smallest displacement.
     */
    private val UPDATE_INTERVAL = 30000 // 30 seconds
    private val FATEST_INTERVAL = 10000 // 10 seconds
    private val DISPLACEMENT = 100 // 100 meters
    /**
     * togglePeriodicLocationUpdates flips this flag, and onResume restarts updates while it is
     * true. stopLocationUpdates clears it only once a location is known.
     */
    private var mRequestingLocationUpdates: Boolean = false
    /**
     * Stays null until createLocationRequest runs, and startLocationUpdates passes it on as it is.
     */
    private var mLocationRequest: LocationRequest? = null

    /**
     * Kept so that loadMessages and onDestroyView can detach childEventListener from the query it
     * was attached to.
     */
    internal var query: Query? = null
    /**
     * Set by the location callback. getDistance reads it with !!, so sorting may only happen after
     * a fix.
     */
    var lastKnownLocation: Location? = null
    var mLocationCallback: LocationCallback? = null
    var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Set when the user is sent to the location settings screen, so that onResume, on return,
     * starts updates if GPS is now on. onResume then clears it.
     */
    var prompting = false
    val INITIAL_ZOOM: Float = 10.0f
    val nairobi: LatLng = LatLng(-1.2834, 36.8219)

    var adapter: VetsAdapter? = null

    /**
     * Firebase calls onChildAdded once for each child already under the query and then for each
     * child added later, so this is the only path by which vets reach the adapter.
     */
    private val childEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
            if (dataSnapshot.exists()) {
                val event = dataSnapshot.getValue<Vet>(Vet::class.java)
                // The vet's id comes from the snapshot key rather than from its stored fields.
                event?.id = dataSnapshot.key
                adapter?.addEvent(event!!)
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {

        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {

        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {

        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_experts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is created here. Any callback that arrives before this point finds adapter
        // null, and its adapter?. calls do nothing.
        adapter = VetsAdapter(activity!!, fragmentManager!!)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)

        requireView().findViewById<AppCompatEditText>(R.id.search).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The filter runs over every vet loaded (the adapter's original list) on every
                // keystroke, so a shorter query brings back vets a longer one hid, and the view
                // scrolls back to the top.
                val filteredList = filter(adapter?.original!!, s.toString())
                s!!
                adapter?.animateTo(filteredList)
                requireView().findViewById<RecyclerView>(R.id.recycler).scrollToPosition(0)
            }
        })

        requireView().findViewById<ImageButton>(R.id.location).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                // When the GPS provider is off, a dialog offers the settings screen, and only
                // ENABLE arms onResume through prompting. Otherwise location work starts at once.
                val manager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder(activity!!).setMessage("Please enable location to continue")
                        .setTitle("Location")
                        .setPositiveButton("ENABLE", object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {
                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                prompting = true
                            }
                        })
                        .setNegativeButton("CANCEL", object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {

                            }
                        })
                        .create().show()
                } else {
                    toast("Please wait ...")
                    // Because the call toggles, a second press before any fix arrives turns
                    // updates off again (false→true, then true→false). After a fix the flag is
                    // already false, so the next press starts afresh.
                    initLocationLogic()
                }
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The pull gesture only hides the spinner. It does not reload the vets.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
            }
        })

        // Needs the view to exist, because loadMessages calls requireView.
        loadMessages()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
        // The first result hides progress, stores the location and removes updates, so each start
        // of updates yields at most one fix.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                hideProgress()
                lastKnownLocation = locationResult?.lastLocation
                stopLocationUpdates()
                Log.e("LAST", lastKnownLocation?.latitude.toString()+" "+lastKnownLocation?.longitude.toString())
                // When no vets have loaded yet, the fix is only stored.
                if(adapter != null && adapter!!.populator.isNotEmpty()){
                    sortVets(adapter?.populator!!)
                }
            }
        }
    }

    /**
     * Matches each name case-insensitively as a substring. For example, "ANN" matches "Joanne". An
     * empty query keeps every vet, because every string contains "". Each vet must have a name,
     * and equal entries are kept once, in their input order.
     */
    private fun filter(models: List<Vet>, query: String): List<Vet> {
        val lowerCaseQuery = query.toLowerCase()

        val filteredModelList = ArrayList<Vet>()
        for (model in models) {
            val text = model.name!!.toLowerCase()
            if (text.contains(lowerCaseQuery) && !filteredModelList.contains(model)) {
                filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    /**
     * The spinner shows first and the adapter is cleared. The old query loses its child listener
     * before the field is replaced, so a reload does not attach the listener twice. The
     * single-value listener only ends the loading state or reports emptiness, and the child
     * listener delivers the vets.
     */
    private fun loadMessages() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
        adapter?.clear()
        query?.removeEventListener(childEventListener)

        query = database.child("vets").orderByChild("name")

        query?.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The view may be gone by the time the callback arrives. Returning early stops
                // requireView from throwing IllegalStateException.
                if (view == null) return
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false

                // Shown when the "vets" node holds no data at all.
                if (!dataSnapshot.exists()) {
                    Toast.makeText(
                        activity,
                        "You have not posted anything",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                if (view == null) return
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
                Toast.makeText(activity, databaseError.message, Toast.LENGTH_SHORT).show()
            }
        })
        query?.addChildEventListener(childEventListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the listener so that no vets are pushed into the adapter after the view is
        // gone.
        query?.removeEventListener(childEventListener)
    }

    override fun onResume() {
        super.onResume()

        // Runs only if updates were wanted or the user was sent to settings. If GPS is still off,
        // the progress is hidden; otherwise updates restart. prompting is cleared in either case.
        if (mRequestingLocationUpdates || prompting) {
            val manager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                hideProgress()
            } else
                startLocationUpdates()
            prompting = false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Starts location work whenever results are non-empty, whatever they grant. A missing
        // permission then surfaces as the SecurityException caught in startLocationUpdates.
        if (grantResults.isNotEmpty()) {
            initLocationLogic()
        }
    }

    private fun sortVets(vets: List<Vet>) {
        // Each vet is copied with its distance filled in, then the copies, ordered nearest
        // first, take the place of the shown list.
        val vetsDistances: List<Vet> = vets.map {
            // For example, vets at 2.5 and 0.8 come out in the order 0.8, then 2.5.
            it.copy(
                distance = getDistance(it.latitude?.toDouble(), it.longitude?.toDouble())
            )
        }.sortedBy { it.distance }
        vetsDistances.forEach {
            Log.e("DISTANCE", it.name+": "+it.distance)
        }
        adapter?.animateTo(vetsDistances)
    }

    /**
     * distanceTo yields meters as a Float, and dividing by 1000 gives kilometers, so 1500 m
     * returns 1.5. Both lastKnownLocation and the coordinates must be non-null.
     */
    private fun getDistance(latitude: Double?, longitude: Double?): Double {
        // The provider string is only a label on a Location built by hand.
        val locationA = Location("Hardware")
        locationA.latitude = lastKnownLocation!!.latitude
        locationA.longitude = lastKnownLocation!!.longitude

        val locationB = Location("Hardware")
        locationB.latitude = latitude!!
        locationB.longitude = longitude!!
        val distanceInKm = locationA.distanceTo(locationB)
        return (distanceInKm / 1000).toDouble()
    }

    private fun startLocationUpdates() {
        try {
            // With a null Looper, the client calls back on the calling thread's looper.
            fusedLocationClient!!.requestLocationUpdates(
                mLocationRequest, mLocationCallback,
                null /* Looper */
            )
        } catch (ex: SecurityException) {
            Toast.makeText(activity, "PERMISSION DENIED", Toast.LENGTH_LONG).show()
        }
    }

    private fun stopLocationUpdates() {
        // The flag stays true only while no location has been obtained. If the fragment pauses
        // before a fix, onResume restarts updates; after a fix it does not.
        mRequestingLocationUpdates = mRequestingLocationUpdates && lastKnownLocation == null
        fusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }

    private fun togglePeriodicLocationUpdates() {
        if (!mRequestingLocationUpdates) {
            // Turning on location updates
            mRequestingLocationUpdates = true
            startLocationUpdates()
        } else {
            // Turning off location updates
            mRequestingLocationUpdates = false
            stopLocationUpdates()
        }
    }

    private fun createLocationRequest() {
        Log.e("GPS DEBUG", "Creating a location request")
        // A new request is built on each call: high accuracy, every 30 s, no faster than 10 s, and
        // only after moving 100 m.
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = UPDATE_INTERVAL.toLong()
        mLocationRequest!!.fastestInterval = FATEST_INTERVAL.toLong()
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.smallestDisplacement = DISPLACEMENT.toFloat()
        Log.e("GPS DEBUG", "Done creating a location request")
    }

    /**
     * The request must exist before the toggle may start updates, which is why these two calls run
     * in this order.
     */
    fun initLocationLogic() {
        createLocationRequest()
        togglePeriodicLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        // Stops updates while the fragment is paused. Whether onResume resumes them depends on
        // whether a fix had arrived.
        stopLocationUpdates()
    }
}
