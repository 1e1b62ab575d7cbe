/*
 * Shows one calving record in a read-only alert dialog. On creation it opens a DbHandler, loads
 * the record for the "code" argument, inflates calf_detail and fills each TextView from that
 * record. It also looks up the mother cow by the record's cow id. A window animation is set once
 * the activity exists.
 */
package com.apps.intersofteagles.myherd.Dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Calved
import com.apps.intersofteagles.myherd.R

class CalvedDetail : DialogFragment() {
    var calved : Calved? = null
    lateinit var db: DbHandler
    lateinit var calf_name : TextView
    lateinit var calf_code : TextView
    lateinit var weight : TextView
    lateinit var cow : TextView
    lateinit var sex : TextView
    lateinit var date : TextView
    lateinit var color : TextView
    lateinit var breed : TextView
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        db = DbHandler(activity)
        // The `!!` throws if the fragment has no arguments. If no record is found, calved is null
        // and every later safe call passes null to setText.
        calved  = db.getOneCalved(arguments!!.getString("code"))


        val builder = AlertDialog.Builder(activity!!)

        val inflater = activity!!.layoutInflater;

        val view = inflater.inflate(R.layout.calf_detail, null)
        calf_name = view.findViewById(R.id.calf_name) as TextView
        calf_code = view.findViewById(R.id.calf_code) as TextView
        weight = view.findViewById(R.id.weight) as TextView
        cow =view.findViewById(R.id.cow) as TextView
        sex =view.findViewById(R.id.sex) as TextView
        date =view.findViewById(R.id.date) as TextView
        color = view.findViewById(R.id.color) as TextView
        breed = view.findViewById(R.id.breed)
        // A string template renders null as text, so a missing record or name shows "calf: null".
        calf_name.setText("calf: ${calved?.calf_name?.toUpperCase()}")
        weight.setText(calved?.weight)
        calf_code.setText(calved?.calf_code)
        // Show the mother's name, falling back to the stored cow id when no cow is found
        val mcow = db.getCowById(calved?.cow)
        // The `!!` turns a null cow into an exception. The catch takes any Exception, not only
        // that one.
        try {
            cow.setText(mcow!!.name)
        } catch (e: Exception) {
            cow.setText(calved?.cow)
        }
        sex.setText(calved?.sex)
        date.setText(DbHandler.onlineDate(calved?.date))
        color.setText(calved?.color)
        breed.setText(calved?.breed)
        builder.setView(view)

        return builder.create()
    }
    override fun onActivityCreated(savedInstanceState: Bundle?){
        super.onActivityCreated(savedInstanceState)
        // This runs after onCreateDialog, so the dialog and its window exist when the animation
        // style is applied.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnim
    }

    override fun getTheme(): Int {
        return super.getTheme()
    }
}
