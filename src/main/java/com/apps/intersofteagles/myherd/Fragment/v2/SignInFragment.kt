/*
 * Runs a two-step sign-in driven by a LEVEL argument: level One asks only for the phone, and level
 * Two asks only for the password, with the phone carried over. Submit validates the visible field,
 * then signIn sends mobile and password as query parameters to the android_validate_user endpoint
 * through OkHttp. The reply's status_code picks the next screen through the host activity's
 * SignUpProcess: 404 opens sign-up, 400 at level One moves to level Two, and 100 stores the user
 * and loads the main data. UI work from the network callback is posted back to the UI thread.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.PasswordReset
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.Interfaces.SignUpProcess
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.fragment_sign_in.view.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class SignInFragment : BaseFragment() {

    var process : SignUpProcess? = null
    var level : LEVEL? = null;

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host activity must implement SignUpProcess, or this cast throws.
        process = activity as SignUpProcess
        view.phone.setValue(arguments?.getString("phone"))
        // A missing or non-LEVEL argument leaves level null, so no field is hidden and submit
        // skips validation.
        level = arguments?.getSerializable("level") as? LEVEL
        when(level) {
            LEVEL.One -> {
                view.welcome.text = "HEY, THERE"
                view.password.visibility = View.GONE
                view.forgot_password.visibility = View.GONE
            }
            LEVEL.Two -> {
                view.welcome.text = "WELCOME BACK"
                view.phone.visibility = View.GONE
                view.submit.text = "SIGN IN"
            }
            else -> {}
        }

        view.forgot_password.setOnClickListener {
            goTo(PasswordReset::class.java, map = mapOf("ret" to true))
        }

        view.submit.setOnClickListener {
            // Only the field shown at the current level is validated; with a null level, signIn
            // runs straight away.
            val proceed = when(level) {
                LEVEL.One -> C.validated(view.phone)
                LEVEL.Two -> C.validated(view.password)
                else -> true
            }
            if (proceed ) {
                signIn()
            }
        }
    }

    private fun signIn() {
        val client = OkHttpClient()
        val url = HttpUrl.parse("https://www." + MainActivity.URL + ".appspot.com/android_validate_user");
        val urlBuilder = url?.newBuilder();
        // Both fields are read at every level, so at level One the hidden password field's value
        // still goes into the query.
        urlBuilder?.addQueryParameter("mobile", requireView().phone.getValue());
        urlBuilder?.addQueryParameter("password", requireView().password.getValue());

        val request = Request.Builder()
            .url(urlBuilder!!.build())
            .addHeader("content-type", "application/json")
            .build()
        // Progress is shown before the call is queued, and each of the two callbacks hides it
        // again.
        showProgress()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Confirmation failure", e.message, e)
                hideProgress()
                activity?.runOnUiThread {
                    toast("Failed, Try again")
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                hideProgress()
                // The body is read on the OkHttp callback thread before the switch to the UI
                // thread, because string() does blocking I/O.
                val json = response.body()!!.string()
                Log.e("CONFIRMATION RESPONSE", json)
                val gson = Gson()
                activity?.runOnUiThread {
                    try {
                        val obj = gson.fromJson(json, JsonObject::class.java)
                        // Example: {"status_code":400} at level One replaces this screen with a
                        // level Two SignInFragment for the same phone, while at level Two it only
                        // toasts. Any other or missing code does nothing more. Parse or view
                        // errors in this block end in the generic error toast.
                        when(obj.get("status_code")?.asInt) {
                            404 -> {
                                process?.switchTo(SignUpFragment.newInstance(requireView().phone.getValue()))
                            }
                            400 -> {
                                if (level == LEVEL.One) {
                                    process?.switchTo(newInstance(LEVEL.Two, requireView().phone.getValue()))
                                } else {
                                    toast("Incorrect password")
                                }
                            }
                            100 -> {
                                // The user data is saved before the logged_in flag is set, and
                                // only then does the main data screen replace this one.
                                Utils.saveUserData(obj, preference, activity!!)
                                preference.edit().putBoolean("logged_in", true).apply()
                                process?.switchTo(InitMainDataFragment())
                            }
                        }
                    } catch (ex : Exception) {
                        toast("Error, please try again");
                    }
                }
            }
        })
    }


    enum class LEVEL {
        One, Two
    }

    companion object {

        /**
         * phone may be null, for example when starting at level One; onViewCreated then passes
         * null to the phone field.
         */
        fun newInstance(level: LEVEL, phone: String? = null) =
            SignInFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("level", level)
                    putString("phone", phone)
                }
            }
    }
}
