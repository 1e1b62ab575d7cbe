/*
 * Shows one advert passed in through the fragment arguments, picking the wide or standard layout
 * from the advert's layout type and filling in its title, description, subtitle, image and logo.
 * newInstance stores the advert in the arguments, and onCreateView reads it back before inflating,
 * so the advert is set before onViewCreated and initData use it. Tapping anywhere on the view
 * opens the advert's link in a browser and writes an impression record. The dismiss button sets
 * the "ad_viewed" preference and notifies the host activity when it implements AdListener.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.Models.v2.Advert
import com.apps.intersofteagles.myherd.R

class AdsFragment : BaseFragment() {

    /**
     * Taken from the host activity in onViewCreated; stays null when the activity does not
     * implement AdListener, and then dismissing only stores the preference.
     */
    var adListener: AdListener? = null
    /**
     * Null when the arguments hold no Advert under "ad"; the standard layout is then used and the
     * title and description are set to null.
     */
    var advert: Advert? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // Must happen before inflation, because the layout choice on the next line depends on it;
        // the safe cast turns a missing or differently typed value into null.
        this.advert = arguments?.getSerializable("ad") as? Advert

        // Only WIDE picks the wide layout; LONG, any other type and a null advert all use
        // fragment_ads.
        return inflater.inflate(if (advert?.layout == Advert.Layout.WIDE) R.layout.fragment_ads_wide else R.layout.fragment_ads, container, false)
    }

    companion object {
        /**
         * Putting the advert in the arguments lets it survive fragment recreation, where a field
         * set directly would be lost.
         */
        fun newInstance(advert: Advert): AdsFragment {
            val fragment = AdsFragment()
            val args = Bundle()
            args.putSerializable("ad", advert)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adListener = activity as? AdListener

        if (advert != null) {
            val meta = advert!!.meta
            // The title colour changes only when meta has a "titleColor" entry, and
            // Color.parseColor reads it as a colour string such as "#RRGGBB".
            if (meta != null && meta.containsKey("titleColor")) {
                requireView().findViewById<AppCompatTextView>(R.id.title).setTextColor(Color.parseColor(meta["titleColor"]))
            }
        }
        view.setOnClickListener {
            advert?.apply {
                if (link != null) {
                    val url = if (this.link!!.startsWith("http")) this.link else "https://${this.link}"
                    val browse = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
                    startActivity(browse)

                    // Record the impression under the advert's client
                    database.child("impressions")
                        .child(advert?.client ?: "aaaa")
                        .child("${System.currentTimeMillis()}").setValue(MainActivity.USER_ID ?: "dfs")
                }
            }

        }

        // initData goes through requireView, so it can only run once the view exists, as it does
        // here.
        initData()

        requireView().findViewById<Button>(R.id.dismiss).setOnClickListener {
            preference.edit().putBoolean("ad_viewed",true).apply()

            adListener?.onDismiss()
        }
    }

    /**
     * Binds the advert's fields to the inflated views. The image, logo and subtitle are set only
     * when present, so absent ones keep what the layout defines.
     */
    fun initData() {

        requireView().findViewById<AppCompatTextView>(R.id.title).text = advert?.title
        requireView().findViewById<AppCompatTextView>(R.id.desc).text = advert?.desc
        advert?.imageUrl?.also { url ->
            C.loadImageFromUrl(url, requireView().findViewById(R.id.image))
        }
        advert?.logoUrl?.also { url ->
            C.loadImageFromUrl(url, requireView().findViewById(R.id.logo))
        }
        advert?.subtitle?.also { text->
            requireView().findViewById<AppCompatTextView>(R.id.subtitle).text = text
        }

        // With no logo, the logo view is removed. In the LONG layout, the title and subtitle start
        // margins are also set to 0, so the text starts at the edge rather than leaving room for
        // the logo.
        if (advert?.logoUrl == null) {
            requireView().findViewById<ImageView>(R.id.logo).visibility = View.GONE
            if (advert?.layout == Advert.Layout.LONG){
                val lp = requireView().findViewById<AppCompatTextView>(R.id.title).layoutParams as ConstraintLayout.LayoutParams
                lp.marginStart = Utils.dpToPx(0f, activity!!).toInt()
                // Assigning the params back makes the view pick up the changed margin.
                requireView().findViewById<AppCompatTextView>(R.id.title).layoutParams = lp


                val sp = requireView().findViewById<AppCompatTextView>(R.id.subtitle).layoutParams as ConstraintLayout.LayoutParams
                sp.marginStart = Utils.dpToPx(0f, activity!!).toInt()
                requireView().findViewById<AppCompatTextView>(R.id.subtitle).layoutParams = sp
            }
        }
    }


    interface AdListener {
        fun onDismiss()
    }
}
