@file:JvmName("UtilsKt")

package com.apps.intersofteagles.myherd.Commoners

import android.content.Context
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import java.text.DecimalFormat

/**
 * Because T is reified, the cast is checked and throws ClassCastException on a type mismatch.
 */
inline fun <reified T> JSONObject.getValue(s: String) = get(s) as T
inline fun <reified T> getJValue(obj: JSONObject, s: String) = obj.get(s) as T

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

fun Double.toMoney(): String {
    // 1234567.89 formats as "1,234,567.9 KES", and 1234.0 as "1,234 KES".
    return "${DecimalFormat("#,###.#").format(this)} KES"
}

fun String.toMoney(): String {
    try {
        val d = toDouble()
        return "${DecimalFormat("#,###.#").format(d)} KES"
    } catch (e: java.lang.Exception) {
        // Text that is not a number is returned unchanged.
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

fun String.asNumber():Double{
    // "1,234.5" gives 1234.5. Any other non-numeric text throws NumberFormatException.
    return this.replace(Regex(","),"").toDouble()
}
