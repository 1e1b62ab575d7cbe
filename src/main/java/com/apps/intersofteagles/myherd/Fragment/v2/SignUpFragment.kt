/*
 * Collects a farmer's registration details, sends them as query parameters of a sign-up request,
 * and on success stores the returned user locally and in the database before opening the
 * dashboard. onViewCreated takes the host activity as SignUpProcess, prefills the phone from the
 * "phone" argument set by newInstance, loads the county choices and wires the submit button.
 * Submit passes through two checks before signUp is called. signUp shows progress and enqueues the
 * call asynchronously. Its callbacks run off the main thread, so every toast, write and navigation
 * step is posted with runOnUiThread, and a success code of 1 or 2 leads to the dashboard.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.v2.DashBoard
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.Interfaces.SignUpProcess
import com.apps.intersofteagles.myherd.Models.v2.UserModel
import com.apps.intersofteagles.myherd.POJOs.Farm
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.InputView
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class SignUpFragment : BaseFragment() {

    var process: SignUpProcess? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the host activity does not implement SignUpProcess, so this fragment
        // can only live in such an activity.
        process = activity as SignUpProcess
        // arguments?.getString yields null when the fragment was built without newInstance, which
        // puts the "phone" argument in place.
        requireView().findViewById<InputView>(R.id.phone).setValue(
                arguments?.getString("phone"))

        // The newline-joined literal is split back into 47 county names; dropLastWhile only strips
        // trailing empty entries, and this literal ends without a newline so it has none.
        requireView().findViewById<InputView>(R.id.county)
            .setChoices(("Baringo County\n" +
                    "Bomet County\n" +
                    "Bungoma County\n" +
                    "Busia County\n" +
                    "Elgeyo Marakwet County\n" +
                    "Embu County\n" +
                    "Garissa County\n" +
                    "Homa Bay County\n" +
                    "Isiolo County\n" +
                    "Kajiado County\n" +
                    "Kakamega County\n" +
                    "Kericho County\n" +
                    "Kiambu County\n" +
                    "Kilifi County\n" +
                    "Kirinyaga County\n" +
                    "Kisii County\n" +
                    "Kisumu County\n" +
                    "Kitui County\n" +
                    "Kwale County\n" +
                    "Laikipia County\n" +
                    "Lamu County\n" +
                    "Machakos County\n" +
                    "Makueni County\n" +
                    "Mandera County\n" +
                    "Meru County\n" +
                    "Migori County\n" +
                    "Marsabit County\n" +
                    "Mombasa County\n" +
                    "Muranga County\n" +
                    "Nairobi County\n" +
                    "Nakuru County\n" +
                    "Nandi County\n" +
                    "Narok County\n" +
                    "Nyamira County\n" +
                    "Nyandarua County\n" +
                    "Nyeri County\n" +
                    "Samburu County\n" +
                    "Siaya County\n" +
                    "Taita Taveta County\n" +
                    "Tana River County\n" +
                    "Tharaka Nithi County\n" +
                    "Trans Nzoia County\n" +
                    "Turkana County\n" +
                    "Uasin Gishu County\n" +
                    "Vihiga County\n" +
                    "Wajir County\n" +
                    "West Pokot County").split("\\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray())

        requireView().findViewById<Button>(R.id.submit).setOnClickListener {
            // All seven inputs are passed to C.validated, and nothing further happens unless it
            // returns true.
            if (C.validated(
                    requireView().findViewById(R.id.name),
                    requireView().findViewById(R.id.farm),
                    requireView().findViewById(R.id.phone),
                    requireView().findViewById(R.id.county),
                    requireView().findViewById(R.id.location),
                    requireView().findViewById(R.id.email),
                    requireView().findViewById(R.id.password)
                )
            ) {
                // The email format is checked separately here; on a bad format the field shows
                // "Invalid Email" and no request is sent.
                if (Utils.isValidEmail(requireView().findViewById<InputView>(R.id.email).getValue())) {
                    signUp()
                } else {
                    requireView().findViewById<InputView>(R.id.email).setError("Invalid Email")
                }
            }
        }
    }

    /**
     * The request uses the builder's default method, GET, so every form value travels in the URL
     * query string.
     */
    private fun signUp() {
        val client = OkHttpClient()
        // HttpUrl.parse returns null for an unparseable URL; each ?. call below is then skipped
        // and the !! in the request builder throws.
        val httpBuider = HttpUrl
            .parse("https://www." + MainActivity.URL + ".appspot.com/admin/signup_farmer")?.newBuilder()
        httpBuider?.addQueryParameter("mobile", requireView().findViewById<InputView>(R.id.phone).getValue())
        httpBuider?.addQueryParameter("password", requireView().findViewById<InputView>(R.id.password).getValue())
        // The same name input feeds both parts: getWord(0) becomes first_name and getWord(1)
        // becomes second_name.
        httpBuider?.addQueryParameter("first_name", requireView().findViewById<InputView>(R.id.name).getWord(0))
        httpBuider?.addQueryParameter("second_name", requireView().findViewById<InputView>(R.id.name).getWord(1))
        httpBuider?.addQueryParameter("email", requireView().findViewById<InputView>(R.id.email).getValue())
        httpBuider?.addQueryParameter("county", requireView().findViewById<InputView>(R.id.county).getValue())
        httpBuider?.addQueryParameter("location", requireView().findViewById<InputView>(R.id.location).getValue())
        httpBuider?.addQueryParameter("farm", requireView().findViewById<InputView>(R.id.farm).getValue())
        httpBuider?.addQueryParameter("category", "PERMANENT")
        val request = Request.Builder()
            .url(httpBuider!!.build())
            .addHeader("content-type", "application/json")
            .build()

        // Progress is shown before the call is enqueued, and each of the two callbacks hides it as
        // its first step.
        showProgress()
        // enqueue returns at once and runs the call on OkHttp's dispatcher thread; activity?.
        // skips the UI work if the fragment has been detached by the time a reply arrives.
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
                // The body can be read only once, so it is kept in res for both logging and
                // parsing.
                val res = response.body()!!.string()
                Log.e("CONFIRMATION RESPONSE", res)
                val gson = Gson()
                // Malformed JSON is caught and turned into null, and Gson also returns null for an
                // empty body, so both cases end in the failure toast.
                val jsonObject = try {
                    gson.fromJson(res, JsonObject::class.java)
                } catch (e: Exception) {
                    null
                }
                if (jsonObject == null) {
                    activity?.runOnUiThread {
                        toast("Failed to create account")
                    }
                    return
                }
                activity?.runOnUiThread {
                    // A missing "success" key gives null and falls to the failure branch. For
                    // example, 1 or 2 both count as success, while 0 shows "Failed to create
                    // account".
                    when (jsonObject["success"]?.asInt) {
                        1, 2 -> {
                            // The current time, formatted by MDate.getDBdate, is saved under the
                            // "date_receivced" preference key.
                            preference!!
                                .edit()
                                .putString("date_receivced", MDate(System.currentTimeMillis().toString()).getDBdate())
                                .apply()
                            // The same JSON is mapped onto UserModel, and its farmerID keys both
                            // the "users" and "farms" nodes, so the two records share one id.
                            val currentUser = gson.fromJson(jsonObject, UserModel::class.java)
                            database!!
                                .child("users").child(currentUser.farmerID.toString()).setValue(
                                    currentUser
                                )
                            // Fields the response does not supply are passed as null into Farm.
                            database!!.child("farms")
                                .child(currentUser.farmerID.toString())
                                .setValue(
                                    Farm(
                                        currentUser.farm_name,
                                        currentUser.farmerID.toString(),
                                        currentUser.user_name,
                                        currentUser.mobile,
                                        null,
                                        currentUser.location,
                                        currentUser.email,
                                        null,
                                        null,
                                        null
                                    )
                                )
                            // The raw JSON goes to Utils.saveUserData, and only after that is the
                            // "logged_in" flag set to true.
                            Utils.saveUserData(jsonObject, preference!!, activity!!)
                            preference!!
                                .edit().putBoolean("logged_in", true).apply()
                            // The host activity is finished after starting the dashboard, so back
                            // navigation does not return to sign-up.
                            goTo(DashBoard::class.java)
                            activity?.finish()
                        }
                        else -> {
                            toast("Failed to create account")
                        }
                    }
                }
            }

        })

    }

    companion object {
        /**
         * Puts the phone under the "phone" key that onViewCreated reads to prefill the phone
         * input.
         */
        fun newInstance(phone: String): SignUpFragment {
            val fragment = SignUpFragment()
            val bundle = Bundle()
            bundle.putString("phone", phone)
            fragment.arguments = bundle
            return fragment
        }
    }
}
