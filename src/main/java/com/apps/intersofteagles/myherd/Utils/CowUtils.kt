/*
 * Loads the herd list for one view, giving the local database rows first and then, when they are
 * absent or a refresh is wanted, fetching from the server through LoadCows, which also reuses the
 * shared parser and records URL held here.
 */
package com.apps.intersofteagles.myherd.Utils

import android.content.Context
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Interfaces.GenericPojo
import com.apps.intersofteagles.myherd.enums.ViewContext

object CowUtils {
    internal var jParser: JSONParser =
        JSONParser()
    /**
     * The server host is built from MainActivity.URL, so this string is fixed when the object is
     * first used.
     */
    internal val url_cow_records = "http://www." + MainActivity.URL + ".appspot.com/android_cow_records"

    fun <T : GenericPojo> loadCows(
        context: Context,
        viewContext: ViewContext,
        showProgress: () -> Unit,
        hideProgress: () -> Unit,
        local: Boolean? = true,
        onLoad: (List<T>) -> Unit
    ) {

        val db = DbHandler(context)
        val data = mutableListOf<T>()
        // The cast is unchecked, so T must match the row type the chosen view context returns.
        data.addAll(
            (when (viewContext) {
                ViewContext.ActiveCows -> db.cows
                ViewContext.DeadCows -> db.deaths
                else -> db.getCowsSold("ALL", null)
            }) as MutableList<T>
        )
        // With local rows present and local false, onLoad runs twice: once here and once more when
        // the download finishes with data.
        if (data.isNotEmpty()) {
            onLoad(data)
            if (local == true)
                return
        }

        LoadCows(showProgress, viewContext, db, hideProgress, onLoad).execute()
    }


}
