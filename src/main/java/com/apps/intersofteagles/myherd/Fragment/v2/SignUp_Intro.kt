/*
 * Shows an auto-advancing intro slider of nine feature titles and a button that moves the sign-up
 * flow on to sign-in. onViewCreated attaches IntroNodeAdapter to the ViewPager and links the page
 * indicator to it. It then starts a Timer whose task posts a page-advance Runnable to a
 * main-thread Handler, first after 2000 ms and then every 2000 ms. onDestroyView cancels and
 * clears the timer, so no new advances are scheduled once the view is gone.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Interfaces.SignUpProcess
import com.apps.intersofteagles.myherd.R
import com.rd.PageIndicatorView
import java.util.Timer
import java.util.TimerTask

class SignUp_Intro : BaseFragment() {

    var process: SignUpProcess? = null

    /**
     * A field rather than a local so that it can be cancelled both on re-creation and in
     * onDestroyView.
     */
    private var timer: Timer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_up__intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.process = this.activity as SignUpProcess

        val adapter = IntroNodeAdapter(
            listOf(
                "Dairy Records Management",
                "Dairy Loans",
                "Cow Insurance",
                "Vets & Experts",
                "Vendors & Suppliers",
                "Buy & Sell Cows",
                "Training & Farm Visits",
                "Chat Room",
                "SMS Alerts"
            )
        )

        requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.slider)
            .adapter = adapter

        val pageIndicator = requireView()
            .findViewById<PageIndicatorView>(R.id.pageIndicatorView)
        pageIndicator.setViewPager(requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.slider))

        // Advances the slider one page every two seconds, wrapping back to the first slide
        val handler = Handler()
        val update = Runnable {
            val viewPager = view?.findViewById<androidx.viewpager.widget.ViewPager>(R.id.slider)
            viewPager?.apply {
                var page = viewPager.currentItem + 1

                // This wraps past the last slide: with nine slides, from index 8 the next page is
                // 9, which equals the size, so it resets to 0.
                if (page == adapter.slides.size)
                    page = 0

                viewPager.setCurrentItem(page, true)
            }
        }

        // Any earlier timer is cancelled first, so a repeated onViewCreated never leaves two
        // timers advancing the pager.
        timer?.cancel()
        timer = Timer()
        // TimerTask runs on the Timer's own thread, so it only posts update to the Handler, which
        // was created in onViewCreated and runs it on the main thread.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                handler.post(update)
            }
        }, 2000, 2000)

        requireView().findViewById<Button>(R.id.proceed).setOnClickListener {
            // Hands the flow to the host, which swaps in a SignInFragment at LEVEL.One with the
            // title "Sign In".
            process?.switchTo(SignInFragment.newInstance(SignInFragment.LEVEL.One), "Sign In")
        }
    }

    override fun onDestroyView() {
        timer?.cancel()
        timer = null
        super.onDestroyView()
    }

    /**
     * An inner class, so it can reach the fragment's activity to build its LayoutInflater.
     */
    inner class IntroNodeAdapter(var slides: List<String>): androidx.viewpager.widget.PagerAdapter() {

        private val inflater: LayoutInflater = LayoutInflater.from(this@SignUp_Intro.activity)

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            return slides.size
        }

        /**
         * The inflated row itself serves as the page key. isViewFromObject matches by identity and
         * destroyItem casts the key back to View to remove it, so these three methods must keep
         * the same key.
         */
        override fun instantiateItem(view: ViewGroup, position: Int): Any {
            val layout = inflater.inflate(R.layout.row_intro_node, view, false)

            val txt = layout.findViewById<TextView>(R.id.txt)
            txt.text = slides[position]

            view.addView(layout)
            return layout
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

    }

}
