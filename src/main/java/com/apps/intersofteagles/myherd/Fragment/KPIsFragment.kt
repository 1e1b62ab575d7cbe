/*
 * Builds a scrollable page of herd statistics for the signed-in farmer from seven JSON endpoints
 * on the app's server. loadData shows a progress indicator, fetches every report on one background
 * thread through getResponse, then on the UI thread appends headings and rows in a fixed order to
 * the R.id.items container. Plain rows show one field of a report; list rows show how many array
 * entries pass a predicate and open a dialog of those entries when tapped. Everything is drawn
 * once per view creation, and no state is kept between calls apart from the views added.
 */
package com.apps.intersofteagles.myherd.Fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

class KPIsFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Only the empty frame is inflated here; every heading and row is added later by loadData
        // into this layout's R.id.items container.
        return inflater.inflate(R.layout.fragment_kpis, container, false)
    }

    /**
     * loadData must run after the view exists, because the add methods look up R.id.items through
     * requireView().
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    /**
     * Blocks on execute(), so it has to be called off the main thread. A reply with no body
     * becomes "{}" and parses to an empty object, so callers can tell a network failure (null)
     * from an empty answer (an object with no keys).
     */
    fun getResponse(client: OkHttpClient, url: String): JsonObject? {
        // A request that fails (no network, a timeout) gives null, as an unreadable reply does.
        return (try { client.newCall(
            Request.Builder().url(url).addHeader("content-type", "application/json")
                .build()
        ).execute().body()?.string() ?: "{}" } catch (e: IOException) { null })
                ?.let { response2 -> try { Gson().fromJson(response2,JsonObject::class.java)} catch (e: Exception){null}}
    }

    /**
     * Rows appear in exactly the order of the add calls below, since each call appends to the same
     * LinearLayout.
     */
    private fun loadData(){

        showProgress()

        // The seven requests run one after another on this single thread and share one client, so
        // the page waits for the slowest sum of all of them before anything is drawn.
        Thread {

            val client = OkHttpClient()

            // A null reply is replaced by an empty object, so every later lookup returns null and
            // its row shows an empty value instead of the page failing.
            val herdp = getResponse(client, "https://www.${MainActivity.URL}.appspot.com/android_kpi_herd_profile?farmerID=${MainActivity.USER_ID}")?: JsonObject()

            val milkp = getResponse(client, "https://www.${MainActivity.URL}.appspot.com/android_kpi_milk_production?farmerID=${MainActivity.USER_ID}")?: JsonObject()

            val healthp = getResponse(client, "https://www.${MainActivity.URL}.appspot.com/android_kpi_health?farmerID=${MainActivity.USER_ID}")?: JsonObject()

            val dewop = getResponse(client, "https://www.${MainActivity.URL}.appspot.com/android_kpi_deworming?farmerID=${MainActivity.USER_ID}")?: JsonObject()

            val vaccr = getResponse(client, "https://www.${MainActivity.URL}.appspot.com/android_kpi_vaccination?farmerID=${MainActivity.USER_ID}")?: JsonObject()

            val breedr = getResponse(client, "https://www.${MainActivity.URL}.appspot.com/android_kpi_breeding?farmerID=${MainActivity.USER_ID}")?: JsonObject()

            val mortr = getResponse(client, "https://www.${MainActivity.URL}.appspot.com/android_kpi_mortality?farmerID=${MainActivity.USER_ID}")?: JsonObject()


            // Views may only be touched on the UI thread. If the fragment has no activity when the
            // replies arrive, this whole block, including hideProgress, is skipped.
            activity?.runOnUiThread {

                // Any exception (a field that is not a primitive or an array, a missing key read
                // with asInt, or requireView after the view is gone) stops the remaining rows from
                // being added but is logged rather than thrown.
                try {

                    // The first heading passes true so it gets no top margin; every later heading
                    // gets the 16 dp gap.
                    addTitle("Herd Profile",true)

                    addElement("Total Herd",herdp["total_herd"]?.asString)
                    addElement("Females", herdp["females"]?.asString)
                    addElement("Bulls", herdp["bulls"]?.asString)
                    addElement("Milkers", herdp["milkers"]?.asString)
                    addElement("% Milkers (over total herd)", herdp["perc_milkers_in_herd"]?.asString)
                    addElement("Dry Cows", herdp["dry"]?.asString)
                    addElement("Lactating (Milkers + Dry)", herdp["lactating"]?.asString)
                    addElement("% Lactating (over herd)", herdp["perc_lactating_in_herd"]?.asString)
                    addElement("% Dry over lactating", herdp["perc_dry_in_lactating"]?.asString)
                    addElement("% Milkers over lactating", herdp["perc_milkers_in_lactating"]?.asString)

                    addTitle("Young Stock Distribution")

                    addElement("Calves (0-3 months)", herdp["calves"]?.asString)
                    addElement("Weaners (3-6 months)", herdp["weaners"]?.asString)
                    addElement("Yearlings (6-12 months)", herdp["yearlings"]?.asString)
                    addElement("Bulling Heifers (12-18 months)", herdp["bulling"]?.asString)
                    addElement("Open Heifers (>18 months)", herdp["no_of_open_heifers"]?.asString)
                    addElement("Incalf Heifers ", herdp["incalf_heifers"]?.asString)
                    addElement("Total female young stock", herdp["total_female_young_stock"]?.asString)
                    addElement("Young bulls (<12 months)", herdp["no_of_young_bulls"]?.asString)

                    addTitle("Herd Age Distribution")

                    // Each entry's value field is compared as an Int, so an entry
                    // {"name":"A","code":"C1","age":3} is counted only under "3 Years". The twelve
                    // predicates cover below 1, 1 to 10, and above 10.
                    addListElement("< 1 Year", herdp["herd_age_data"]?.asJsonArray,{it < 1})
                    addListElement("1 Year", herdp["herd_age_data"]?.asJsonArray, {it == 1})
                    addListElement("2 Years", herdp["herd_age_data"]?.asJsonArray, {it == 2})
                    addListElement("3 Years", herdp["herd_age_data"]?.asJsonArray, {it == 3})
                    addListElement("4 Years", herdp["herd_age_data"]?.asJsonArray, {it == 4})
                    addListElement("5 Years", herdp["herd_age_data"]?.asJsonArray, {it == 5})
                    addListElement("6 Years", herdp["herd_age_data"]?.asJsonArray, {it == 6})
                    addListElement("7 Years", herdp["herd_age_data"]?.asJsonArray, {it == 7})
                    addListElement("8 Years", herdp["herd_age_data"]?.asJsonArray, {it == 8})
                    addListElement("9 Years", herdp["herd_age_data"]?.asJsonArray, {it == 9})
                    addListElement("10 Years", herdp["herd_age_data"]?.asJsonArray, {it == 10})
                    addListElement("> 10 Years", herdp["herd_age_data"]?.asJsonArray, {it > 10})

                    addTitle("Lactation Statistics")

                    // Reads the same lactations_data array that the calving rows below split by
                    // count.
                    addElement("Highest Lactation achieved", getHighest(herdp["lactations_data"]?.asJsonArray, "lactations"))
                    // A predicate that is always true lists every entry, so the shown count equals
                    // the array size.
                    addListElement("Cows in early lactation", herdp["early_lactation_data"]?.asJsonArray, {true })
                    addListElement("Cows in mid lactation", herdp["mid_lactation_data"]?.asJsonArray, {true })
                    addListElement("Cows in late lactation", herdp["late_lactation_data"]?.asJsonArray, {true })
                    addListElement("Past late lactation", herdp["past_late_lactation_data"]?.asJsonArray, {true })
                    addListElement("1st Calving ", herdp["lactations_data"]?.asJsonArray, {it == 1 })
                    addListElement("2nd Calving ", herdp["lactations_data"]?.asJsonArray, {it == 2 })
                    addListElement("3rd Calving ", herdp["lactations_data"]?.asJsonArray, {it == 3 })
                    addListElement("4th Calving ", herdp["lactations_data"]?.asJsonArray, {it == 4 })
                    addListElement("5th Calving ", herdp["lactations_data"]?.asJsonArray, {it == 5 })
                    addListElement("6th Calving", herdp["lactations_data"]?.asJsonArray, {it == 6 })
                    addListElement("7th Calving", herdp["lactations_data"]?.asJsonArray, {it == 7 })
                    addListElement("8th Calving", herdp["lactations_data"]?.asJsonArray, {it == 8 })
                    addListElement("Over 8th Calving", herdp["lactations_data"]?.asJsonArray, {it > 8 })

                    addTitle("Milk Production Stats")

                    addElement("Highest Day ", milkp["highest_day"]?.asString)
                    addElement("Lowest Day", milkp["lowest_day"]?.asString)
                    addElement("Best Cow", milkp["best_cow"]?.asString)
                    addElement("Lowest Cow", milkp["poorest_cow"]?.asString)
                    addElement("Total Production / month (Last month)", milkp["last_month_production"]?.asString)

                    // An empty heading adds only the 16 dp top margin, which works as a spacer
                    // between the two groups of milk rows.
                    addTitle("")

                    addElement("Average DIM (Days in Milk)", milkp["average_dim"]?.asString)
                    addElement("Average Dry-off period (Days)", milkp["average_dry_off"]?.asString)

                    addTitle("Health Summary")

                    // Kotlin's String?.plus turns a missing value into the text "null", so with an
                    // empty health reply this row reads "null(null)" rather than staying blank.
                    addElement("Total Treatments (Current month)", healthp["monthly_treatments"]?.asString+ "("+healthp["monthly_treatment_cost"]?.asString+ ")")
                    addElement("Total Treatments (Current year)", healthp["annual_treatments"]?.asString+ "("+healthp["annual_treatment_cost"]?.asString+ ")")
                    addElement("Most Treated Cow", healthp["most_treated_cow"]?.asString)

                    addElement("Last Deworming", dewop["last_deworming"]?.asString)
                    addElement("Next Deworming", dewop["next_deworming"]?.asString)
                    addElement("Due for Deworming (within 7 days)", dewop["no_due_for_deworming"]?.asString)
                    addElement("Overdue Cows", dewop["no_of_overdue_deworming"]?.asString)

                    addElement("Last vaccination", vaccr["last_vaccination"]?.asString)
                    addElement("Next vaccination", vaccr["next_vaccination"]?.asString)
                    addElement("Due vaccinations", vaccr["no_due_for_vaccinations"]?.asString)
                    addElement("Overdue vaccinations", vaccr["no_of_overdue_vaccination"]?.asString)

                    addTitle("Breeding & Fertility Analysis")

                    addElement("Total inseminations ", breedr["total_inseminations"]?.asString)
                    addElement("Confirmed pregnant (PD+)", breedr["confirmed_pregnant"]?.asString)
                    addElement("Failed Inseminations  (PD-)", breedr["failed_Inseminations"]?.asString)
                    addElement("Conception rate (%)", breedr["conception_rate"]?.asString)
                    addElement("Inbreeding cases", breedr["inbreeding_cases"]?.asString)
                    addElement("Cows Preg. at 1st insemination", breedr["preg_at_1st_insem"]?.asString)
                    addElement("Cows Preg. at 2nd insemination", breedr["preg_at_2nd_insem"]?.asString)
                    addElement("Cows Preg. at 3rd insemination", breedr["preg_at_3rd_insem"]?.asString)
                    addElement("Cows Preg. past 3rd insemination", breedr["preg_past_3rd_insem"]?.asString)

                    addElement("Abortions & Still Birth", breedr["abortions"]?.asString)

                    addElement("Total Calvings", breedr["total_calvings"]?.asString)
                    addElement("Male Calvings", breedr["male_calvings"]?.asString)
                    addElement("Female Calvings", breedr["female_calvings"]?.asString)
                    addElement("Twin cases", breedr["twin_cases"]?.asString)

                    addElement("Longest Gestation Period", breedr["longest_gestation"]?.asString)
                    addElement("Shortest Gestation Period", breedr["shortest_gestation"]?.asString)
                    addElement("Last Calving", breedr["last_calving"]?.asString)
                    addElement("Next Due Calving", breedr["next_due_calving"]?.asString)

                    addElement("Shortest Calving Interval", breedr["shortest_calving_interval"]?.asString)
                    addElement("Longest Calving Interval", breedr["longest_calving_interval"]?.asString)
                    addElement("Open Days (<60 days)", breedr["open_days_below_60"]?.asString)
                    addElement("Open Days (60-90 days)", breedr["open_days_below_90"]?.asString)
                    addElement("Critical Open Days (Over 90 days)", breedr["critical_open_days"]?.asString)

                    addTitle("Heifer Breeding Stats")

                    addElement("No. of Inseminated Heifers", breedr["inseminated_heifers"]?.asString)
                    addElement("Heifers Confirmed Preg. (PD+)", breedr["heifers_confirmed_preg"]?.asString)
                    addElement("Heifers Confirmed Neg. (PD-)", breedr["heifers_confirmed_neg"]?.asString)
                    addElement("Conception Rate", breedr["heifers_conception_rate"]?.asString)

                    addTitle("Mortality")

                    addElement("Deaths", mortr["no_of_deaths"]?.asString)
                    addElement("Post-mortems", mortr["no_of_mortems"]?.asString)
                    addElement("Mortality (%)", mortr["mortality"]?.asString)
                    addElement("Calf Deaths", mortr["no_of_calf_deaths"]?.asString)
                    addElement("Young Deaths", mortr["no_of_young_deaths"]?.asString)
                    addElement("Mature Deaths", mortr["no_of_mature_deaths"]?.asString)


                }catch (e:Exception){Log.e("KPI ERROR", e.localizedMessage, e)}

                // Runs after the try/catch, so the indicator is hidden even when building the rows
                // fails partway.
                hideProgress()
            }

        }.start()

    }

    private fun getCountEqualTo(json: JsonArray, key: String, value: Int): String {

        return json.filter { it.asJsonObject[key].asInt == value }.size.toString()
    }

    private fun getCountLessThan(json: JsonArray, key: String, value: Int): String {

        return json.filter { it.asJsonObject[key].asInt < value }.size.toString()
    }

    private fun getCountGreaterThan(json: JsonArray, key: String, value: Int): String {

        return json.filter { it.asJsonObject[key].asInt > value }.size.toString()
    }

    /**
     * Picks the entry whose field is largest as an Int and returns that field as text. For
     * example, values 2, 5 and 3 give "5". A null or empty array gives "". An entry without the
     * key makes asInt fail, and loadData's try/catch handles that.
     */
    fun getHighest(json: JsonArray?, key: String): String{

        return json?.maxByOrNull { it.asJsonObject[key].asInt }?.asJsonObject?.get(key)?.asString?:""
    }

    /**
     * Each row is a fresh row_stat inflated with no parent, so layout_ attributes on that layout's
     * root are not applied when it is added to the container. A null mValue leaves the value text
     * empty. The click handler receives the row title and is attached only when one is passed.
     */
    private fun addElement(title:String, mValue: String?, onClick: ((title: String) -> Unit)? = null) {

        val statView = layoutInflater.inflate(R.layout.row_stat, null, false)!!

        statView.findViewById<TextView>(R.id.title)!!.text = title

        statView.findViewById<TextView>(R.id.value)!!.text = mValue

        requireView().findViewById<LinearLayout>(R.id.items).addView(statView)

        if (onClick != null) {

            statView.setOnClickListener { onClick.invoke(title) }
        }

    }

    /**
     * The row's value is the number of entries that passed the filter, not a sum of their values.
     * The same filtered list is captured for the tap handler, so the dialog always matches the
     * count shown.
     */
    private fun addListElement(title:String,obj: JsonArray?, predicate: ((value: Int) -> Boolean)?, prompt:String? = null){

        val statView = layoutInflater.inflate(R.layout.row_stat, null, false)!!

        statView.findViewById<TextView>(R.id.title)!!.text = title

        val list = listItems(obj,predicate,prompt)

        statView.findViewById<TextView>(R.id.value)!!.text = "${list.size}"

        requireView().findViewById<LinearLayout>(R.id.items).addView(statView)

        statView.setOnClickListener { showList(title, list) }

    }

    /**
     * Uses activity!!, so calling this while the fragment is detached throws.
     */
    fun addTitle(ttle:String,ignoreMargins:Boolean = false){

        val tView = TextView(activity!!).apply { text = ttle
            // setTextAppearance(int) exists only from API 23. Older devices keep the default
            // TextView style for headings.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                setTextAppearance(android.R.style.TextAppearance_Material_Title)
            }
        }

        // Each heading gets its own params, so the margin set for one heading does not carry over
        // to the next.
        val params  = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT)

        // 16 is passed through Utils.dpToPx with the activity, and the result is truncated to
        // whole pixels for the margin.
        if(!ignoreMargins) params.topMargin = Utils.dpToPx(16.0f, activity!!).toInt()

        requireView().findViewById<LinearLayout>(R.id.items).addView(tView,params)
    }

    /**
     * Turns each array entry into a pair of (name, "label: value"). The label is the prompt if one
     * is given, otherwise the value's own key. Entries the predicate rejects map to null and are
     * dropped by filterNotNull. A null predicate keeps every entry, and a null array gives an
     * empty list.
     */
    private fun listItems(obj: JsonArray?, predicate: ((value: Int) -> Boolean)?, prompt:String?): List<Pair<String,String>> {

        return (obj ?: JsonArray()).map { it.asJsonObject }.map { json ->

            // the value key is the first one that is neither the name nor the code
            val key = json.keySet().firstOrNull { it != "name" && it != "code" }

            // For example, {"name":"Daisy","code":"C1","age":3} with prompt null gives ("Daisy",
            // "age: 3") when the predicate accepts 3. The key choice relies on Gson keeping keys
            // in the order they were parsed.
            if (predicate != null) {
                if(predicate(json[key].asInt)){
                    Pair(
                        json["name"].asString,
                        "${prompt ?: key}: ${json[key].asString}"
                    )
                } else null

            } else Pair(
                json["name"].asString,
                "${prompt ?: key}: ${json[key].asString}"
            )

        }.filterNotNull()

    }

    /**
     * Builds a dialog with one row per pair: the name as the row title, with the second string
     * split back into label and value.
     */
    private fun showList(title:String, list: List<Pair<String,String>>){

        val view = layoutInflater.inflate(R.layout.dialog_list,null,false) as LinearLayout

        val listCont = view.findViewById<LinearLayout>(R.id.parent)

        view.findViewById<TextView>(R.id.title).text = title

        list.forEach { item ->

            val statView = layoutInflater.inflate(R.layout.row_stat, null, false)!!

            statView.findViewById<TextView>(R.id.title)!!.text = item.first

            // Taking the last piece after ": " means "age: 3" shows "3". If a value itself
            // contains ": ", only the text after its last occurrence is shown.
            statView.findViewById<TextView>(R.id.value)!!.text = item.second.split(": ").last()

            // Splits on ":" without the space, so "age: 3" gives the label "age".
            statView.findViewById<TextView>(R.id.prompt)!!.text = item.second.split(":").first()

            listCont.addView(statView)

        }

        // The dialog has no buttons. It closes the default AlertDialog way, by back press or a tap
        // outside, since cancelable is not changed.
        AlertDialog.Builder(activity!!)
            .setView(view)
            .create()
            .show()

    }

}
