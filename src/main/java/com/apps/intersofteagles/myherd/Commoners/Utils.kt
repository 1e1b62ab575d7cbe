/*
 * Top-level helpers and the Utils singleton serve the herd app's Android screens. The extensions
 * cast JSON values, loop over JSONArray objects, format numbers as KES or litres, and show a
 * confirm dialog. Utils stores a server user response in SharedPreferences and the database, reads
 * the user back, and builds payment references. It also checks this month's subscription payment
 * and gates modules behind an upgrade dialog. saveUserData calls savePackagesData with commit
 * turned off, so both sets of values are written by one commit.
 */
@file:JvmName("UtilsKt")

package com.apps.intersofteagles.myherd.Commoners

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.v2.PricingActivity
import com.apps.intersofteagles.myherd.Activity.v2.SplashActivity
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Models.v2.Pricing
import com.apps.intersofteagles.myherd.Models.v2.UserModel
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import java.text.DecimalFormat

/**
 * The reified cast throws ClassCastException when the stored type differs from T, and
 * JSONObject.get throws JSONException for a missing key.
 */
inline fun <reified T> JSONObject.getValue(s: String) = get(s) as T
inline fun <reified T> getJValue(obj: JSONObject, s: String) = obj.get(s) as T

/**
 * The negative CANCEL button only closes the dialog.
 */
fun Context.alert(title: String, message: String, positiveText: String, positiveAction: () -> Unit) {
    AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ -> positiveAction() }
            .setNegativeButton("CANCEL", { _, _ -> })
            .show()
}

fun JSONArray.forEach(action: (JSONObject) -> Unit) {
    for (i in 0 until length())
        action(getJSONObject(i))
}

/**
 * The pattern groups thousands and keeps at most one decimal, so 1234.56 becomes "1,234.6 KES";
 * the separators follow the default locale.
 */
fun Double.toMoney(): String {
    return "${DecimalFormat("#,###.#").format(this)} KES"
}

fun String.toMoney(): String {
    // Text that does not parse as a number, such as "N/A", is returned unchanged and gets no unit.
    try {
        val d = toDouble()
        return "${DecimalFormat("#,###.#").format(d)} KES"
    } catch (e: java.lang.Exception) {
        return this
    }
}

fun String.toLitres(): String {
    try {
        val d = toDouble()
        return "${DecimalFormat("#,###.#").format(d)} Lts"
    } catch (e: java.lang.Exception) {
        return this
    }
}

fun Double.toLitres(): String {
    return "${DecimalFormat("#,###.#").format(this)} Lts"
}

/**
 * Strips grouping commas so formatted numbers parse back, e.g. "1,234.5" gives 1234.5; a unit
 * suffix such as " KES" still throws NumberFormatException.
 */
fun String.asNumber():Double{
    return this.replace(Regex(","),"").toDouble()
}

object Utils {
    /**
     * Defaults to a 20dp white icon.
     */
    fun icon(context: Context, icon: IIcon, sizeDp: Int = 20, color: Int = Color.WHITE): IconicsDrawable {
        return IconicsDrawable(
                context, icon).apply {
            this.sizeDp = sizeDp
            colorInt = color
        }
    }

    fun saveUserData(data: JsonObject, preference: SharedPreferences, context: Context) {
        val packageDataKey = "packages_data"
        val userDataKey = "user_data"
        // Package data is read from the top level before userData is narrowed, and a missing key
        // makes asJsonObject fail on null.
        var packages_data = data[packageDataKey].asJsonObject

        var userData = data
        if (userData.has(userDataKey)) {
            // When the user is wrapped in a "user_data" array, only the first element is used.
            userData = userData[userDataKey].asJsonArray[0].asJsonObject
        }

        // Keeps the package object out of the stored user JSON; when nothing was unwrapped, this
        // changes the caller's object.
        userData.remove(packageDataKey)

        val editor = preference.edit()
        for (key in userData.keySet()) {

            val value = userData[key]
            // Only primitive values become string preferences, and nested objects or arrays are
            // skipped.
            if (value.isJsonPrimitive) {
                editor.putString(key, value.asString)
            }
        }
        savePackagesData(packages_data, context, editor, comit = false)

        val trial = userData["category"]
        // Requires a "category" field, and "trial" is true only for the exact value "TRIAL".
        editor.putBoolean("trial", trial.asString == "TRIAL")
        editor.putString(userDataKey, userData.toString())
        // commit() writes synchronously, so updateTrial sees all the values saved above.
        editor.putBoolean("newWorld", true).commit()
        SplashActivity.updateTrial(preference)
    }

    fun savePackagesData(packagesData: JsonObject, context: Context, preference: SharedPreferences.Editor, comit: Boolean = true) {
        val handler = DbHandler(context)
        // Each module in the parsed pricing is added through DbHandler before the package name,
        // price and raw JSON are stored.
        val pricing = Gson().fromJson(packagesData, Pricing::class.java)
        pricing.modules?.let { it.forEach { m -> handler.addModule(m) } }

        preference.putString("selected_package", pricing.package_)
        preference.putFloat("pricing", pricing.pricing.toFloat())
        preference.putString("packages_data", packagesData.toString())
        if (comit) preference.commit()
    }

    fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private var user: UserModel? = null
    fun getUser(settings: SharedPreferences, reset: Boolean = false): UserModel {
        if (reset) {
            user = null
        }
        // Without a cached user, parses the "user_data" JSON string written by saveUserData.
        return if (user != null) user!! else Gson().fromJson<UserModel>(settings.getString("user_data", ""), UserModel::class.java)
    }

    fun getAccountRef(mdate: MDate, settings: SharedPreferences): String {
        val code=settings.getString("code",null)
        // Produces "code-payFormat"; when no "code" is stored, String.format prints "null" in its
        // place.
        val ref=String.format("%s-%s",code,mdate.payFormat)
        Log.e("REF",ref)
        return ref

    }

    /**
     * Scales by display density, e.g. 16dp at density 2.0 gives 32px.
     */
    fun dpToPx(dp: Float, context: Context): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.resources.displayMetrics)
    }

    fun dpToPx(dp: Int, context: Context): Float = dpToPx(dp.toFloat(), context)

    fun checkPayment(dbHandler: DbHandler, settings: SharedPreferences): Boolean {
        val cal = Calendar.getInstance()
        // Calendar months are zero-based, hence the +1, so March is passed as "3".
        val payments = dbHandler.getSubscriptionPaid("" + (cal.get(Calendar.MONTH) + 1), "" + cal.get(Calendar.YEAR))
        val pricing = settings.getFloat("pricing", 0f)
        // Returns false only when this month's payments are below pricing, the user is not on
        // trial and CUSTOM is off. For example, pricing 500, paid 300, trial false and CUSTOM
        // false gives false. A missing "trial" key counts as trial.
        return !(payments < pricing && !settings.getBoolean("trial", true) && !MainActivity.CUSTOM)
    }

    fun showUpgradePrompt(package_: String, context: Context) {

        val view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_upgrade, null, false)
        val dialog = AlertDialog.Builder(context)
                .setView(view)
                .create()

        // SILVER and GOLD get their own styling, and any other name gets the basic look.
        view.setBackgroundResource(
                when (package_) {
                    "SILVER" -> R.color.bg_silver
                    "GOLD" -> R.color.bg_gold
                    else -> R.color.bg_basic
                }
        )

        view
                .findViewById<ImageView>(R.id.icon).setImageResource(
                        when (package_) {
                            "SILVER" -> R.drawable.ic_silver
                            "GOLD" -> R.drawable.ic_gold
                            else -> R.drawable.ic_basic
                        })

        view.findViewById<TextView>(R.id.planName).text = package_

        view.findViewById<Button>(R.id.upgrade)
                .setOnClickListener {
                    // The dialog is dismissed before PricingActivity opens with the package name
                    // as an extra.
                    dialog.dismiss()
                    context.startActivity(Intent(context, PricingActivity::class.java).putExtra("package", package_))
                }
        dialog.show()
    }

    fun canAccessModule(moduleName: String?, context: Context): Boolean {

        // A null module name grants access, and a denied module shows the SILVER upgrade prompt.
        val has = if (moduleName == null) true else
            C.getDb(context)
                    .getModule(moduleName)
                    .has_access
        if (!has)
            showUpgradePrompt("SILVER", context)
        return has
    }

    fun args(vararg args: String): Bundle {
        return Bundle().apply {
            // Arguments are read as key/value pairs, so args("a","1","b","2") stores a=1 and b=2;
            // an odd count throws on the last key.
            for(i in 0 until args.size step 2)
               { putString(args[i], args[i+1])}

        }
    }
}
