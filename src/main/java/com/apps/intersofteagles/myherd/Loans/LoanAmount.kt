/*
 * Collects the loan type, amount and repayment period for one step of a loan form and hands them
 * to the host. Choosing a type reveals the amount section with a staggered scale animation. Typing
 * an amount restarts a 500 ms timer whose runnable reveals the period field, and it also swaps
 * which period list the period field offers. Pressing next adds the three values to the bundle
 * received as arguments and passes it on through onNext with position 3.
 */
package com.apps.intersofteagles.myherd.Loans

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.R
import com.google.android.material.textfield.TextInputLayout

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class LoanAmount : LoanFragment() {
    /**
     * Row 1 is offered when the entered amount is at least 100000 and row 0 otherwise; for example
     * 150000 picks row 1, and empty text, read as 0.0, picks row 0.
     */
    val periods = arrayOf(
        arrayOf("3 months","6 months","9 months","12 months","15 months","18 months","21 months","24 months"),
        arrayOf("3 months","6 months","9 months","12 months","15 months","18 months","21 months","24 months")
    )
    var info:Bundle = Bundle()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_loan_amount, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any keys already in the arguments stay in the bundle that is later sent onward.
        info = arguments ?: Bundle()
        requireView().findViewById<EditText>(R.id.type).setOptions(resources.getStringArray(R.array.loan_types)){
            val layout = requireView().findViewById<LinearLayout>(R.id.amountNode)
            layout.visibility = View.VISIBLE
            // Each child starts 300 ms after the previous one, so child 0 starts at once and child
            // 2 after 600 ms.
            layout.childCount.let { for(i in 0 until it){
                val node = layout.getChildAt(i)
                animate(node,300*i.toLong())
            } }
        }
        requireView().findViewById<EditText>(R.id.amount).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke cancels the pending reveal and schedules it again, so it runs
                // only after typing has paused for 500 ms.
                restart()
                if(requireView().findViewById<EditText>(R.id.amount).number >= 100000){
                    requireView().findViewById<EditText>(R.id.period).setOptions(periods[1])
                }
                else{
                    requireView().findViewById<EditText>(R.id.period).setOptions(periods[0])
                }
            }

        })

        requireView().findViewById<Button>(R.id.next).setOnClickListener {
            if(C.validated(requireView().findViewById<EditText>(R.id.amount)
                    ,requireView().findViewById<EditText>(R.id.type),requireView().findViewById<EditText>(R.id.period))){
                info.putString("loan_type",requireView().findViewById<EditText>(R.id.type).value)
                info.putString("amount",requireView().findViewById<EditText>(R.id.amount).value)
                info.putString("repayment",requireView().findViewById<EditText>(R.id.period).value)
                // Reached only when C.validated returns true for the three fields.
                listener?.onNext(info,3)
            }
        }
    }
    var myHandler = Handler()
    var myRunnable: Runnable = Runnable() {
        // reveals the period field once an amount has been entered
        if(!requireView().findViewById<EditText>(R.id.amount)?.text.toString().isBlank()){
            val layout = requireView().findViewById<TextInputLayout>(R.id.periodNode)
            // Animates only on the first reveal, so later runs after more typing don't replay it.
            if(layout.visibility == View.GONE){
                animate(layout,0)
            }
            layout.visibility = View.VISIBLE
        }
    }
    private val TIME_TO_WAIT: Long = 500

    fun start(){    myHandler.postDelayed(myRunnable, TIME_TO_WAIT)  }
    fun stop(){    myHandler.removeCallbacks(myRunnable)  }
    fun restart(){ myHandler.removeCallbacks(myRunnable); myHandler.postDelayed(myRunnable, TIME_TO_WAIT) }
    /**
     * Shrinks the view to 90% and, after del milliseconds, grows it back to full size over 300 ms,
     * with the overshoot briefly going past full size.
     */
    private fun animate(v:View,del:Long){
        v.scaleX = 0.9f
        v.scaleY = 0.9f
        v.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(del)
            .setDuration(300)
            .interpolator = OvershootInterpolator()
    }

}
