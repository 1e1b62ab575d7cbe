/*
 * Shows one pricing plan that arrives as a JSON string argument. newInstance stores the string
 * under "plan". onViewCreated parses it with Gson into a Pricing, picks the icon from the package
 * name, adds one row per module to the modules list and formats the price with toMoney.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.apps.intersofteagles.myherd.Commoners.toMoney
import com.apps.intersofteagles.myherd.Models.v2.Pricing
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson

class PricingFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pricing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
         arguments?.getString("plan").let {
             val pricing = Gson().fromJson<Pricing>(it, Pricing::class.java)
             // Only BASIC, SILVER and GOLD change the icon; any other package value leaves the
             // image that the layout defines.
             when (pricing.package_) {
                 "BASIC" -> requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_basic)
                 "SILVER" -> requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_silver)
                 "GOLD" -> requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_gold)
             }

             // Loaded once and shared by every row whose module has no access.
             val clear = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_clear_black_16dp)

             // Each row is inflated against the modules container with attachToRoot false, so it
             // gets that parent's layout params, and is then added explicitly; rows with access
             // get no drawable set here.
             pricing.modules?.forEach {
                 (layoutInflater.inflate(R.layout.row_module, requireView().findViewById(R.id.modules), false) as TextView).apply {
                     text = it.desc
                     if (!it.has_access) {
                         setCompoundDrawablesWithIntrinsicBounds(clear, null, null, null)
                     }
                     requireView().findViewById<LinearLayout>(R.id.modules).addView(this)
                 }
             }

             requireView().findViewById<AppCompatTextView>(R.id.pricing).text = toMoney(pricing.pricing)
         }

    }

    companion object {

        /**
         * plan should be Pricing JSON, because onViewCreated reads it back with Gson under the
         * same "plan" key.
         */
        fun newInstance(plan: String) =
            PricingFragment().apply {
                arguments = Bundle().apply {
                    putString("plan", plan)
                }
            }
    }
}
