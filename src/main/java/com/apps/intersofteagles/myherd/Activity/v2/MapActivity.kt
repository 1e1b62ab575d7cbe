package com.apps.intersofteagles.myherd.Activity.v2

import android.os.Bundle
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.R
import kotlinx.android.synthetic.main.activity_map.*
import org.json.JSONObject

/**
 * Shows where an event takes place. The map service can't be had here, so this plain stand-in
 * shows the event's place and its coordinates (extras "lat", "lng") as text.
 */
class MapActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        val event = try {
            JSONObject(intent.getStringExtra("evnt") ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        supportActionBar?.title = event.optString("event", "Event location")
        val lat = intent.extras?.get("lat")
        val lng = intent.extras?.get("lng")
        place.text = listOf(
            event.optString("location"),
            event.optString("date"),
            if (lat != null && lng != null) "Latitude: $lat\nLongitude: $lng" else "No coordinates given"
        ).filter { it.isNotEmpty() }.joinToString("\n\n")
    }
}
