/*
 * Gives the app's activities a shared base. onCreate loads the preferences, the database handle
 * and a progress dialog that the user cannot cancel; because these fields are lateinit, helpers
 * that use them fail if called before onCreate runs. While the activity is resumed, a broadcast
 * receiver keeps connected up to date and passes each change to onConnectionChanged. Subclasses
 * call helpers to navigate with extras, ask for runtime permissions, open the payment screen,
 * check the farmer's subscription with the server (saving the returned subscriptions to the
 * database) and pick or take a photo.
 */
package com.apps.intersofteagles.myherd.Commoners

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.PaymentActivity
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Subscription
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonParser

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

open class BaseActivity : AppCompatActivity() {
    /**
     * Only the receiver sets this, so it stays false until the first connectivity broadcast
     * arrives after onResume, even when the device is online.
     */
    var connected: Boolean = false
    /**
     * These request codes go to startActivityForResult for the gallery pick and the camera
     * capture. Other requests in this class use 200 for payment and 909 for permissions, and
     * subclasses can override these two values.
     */
    open val CHOOSE_PHOTO = 45
    open val TAKE_PHOTO = 46

    private val networkStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val cm = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo


            // The result is true only when there is an active network and it reports itself
            // connected. A null active network, as with no network at all, gives false.
            connected = if (activeNetwork != null) { // connected to the
                // internet
                if (activeNetwork.isConnected) {

                    true

                } else {

                    false

                }

            } else {

                false

            }

            // The hook is called on every broadcast, even when the value has not changed.
            onConnectionChanged(connected)
        }
    }
    lateinit var settings: SharedPreferences
    lateinit var progressDialog: ProgressDialog
    lateinit var dbHandler: DbHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = C.prefs(this)

        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Please wait ...")
        progressDialog.setCancelable(false)

        dbHandler = C.getDb(this)
    }

    open fun showProgress() {

        // Posting to the UI thread lets OkHttp callbacks on background threads call this. Any
        // exception from show, such as one thrown once the activity window is gone, is logged
        // instead of crashing.
        runOnUiThread {
            try {
                progressDialog.show()

            } catch (e: Exception) {
                Log.e("ELLOR", e.localizedMessage)
            }
        }


    }

    open fun hideProgress() {

        runOnUiThread {
            try {
                progressDialog.dismiss()

            } catch (e: Exception) {
                Log.e("ELLOR", e.localizedMessage)
            }
        }


    }


    open fun toast(msg: String, length: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this,msg,length).show()
    }

    open fun onConnectionChanged(connectedNet: Boolean) {

    }

    /**
     * Opens PaymentActivity with request code 200, so the subclass's onActivityResult receives the
     * outcome. The nullable Boolean flags are cast to Serializable so they use that putExtra
     * overload, and a null stays null.
     */
    fun makePayment(ref: String, amount: String, title: String,editable: Boolean,item_id: String? = null, defaultPhone: String,  editable_phone: Boolean? = true,editable_target: Boolean? = true) {

        startActivityForResult(Intent(this,PaymentActivity::class.java)
                .putExtra("ref",ref)
                .putExtra("amount",amount)
                .putExtra("title",title).putExtra("item_id",item_id).putExtra("editable",editable)
                .putExtra("phone",defaultPhone)
                .putExtra("phone_changeable",editable_phone as Serializable?)
                .putExtra("target_changeable",editable_target as Serializable?),200)

    }

    /**
     * Fetches the subscription status for MainActivity.USER_ID. The progress dialog is shown for
     * the whole request, and every callback runs on the UI thread after the dialog is hidden.
     */
    fun checkSubscription(onComplete: (total: Double) -> Unit, onIncomplete: (bill: Double) -> Unit, onFailure: ((bill: Double) -> Unit)? = null, onConnectionFailure: (() -> Unit)? = null) {
        val client = OkHttpClient()
        val request = Request.Builder()
                .url("https://${MainActivity.URL}.appspot.com/android_check_farmer_subscriptions?farmerID=${MainActivity.USER_ID}")
                .addHeader("content-type", "application/json")
                .build()

        showProgress()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Confirmation failure", e.message, e)
                runOnUiThread {
                    hideProgress()
                    onConnectionFailure?.invoke()
                    // Because of the Elvis operator, the toast appears only when no
                    // connection-failure callback was given.
                    onConnectionFailure ?: toast("Failed, Try again")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the OkHttp thread, before switching threads. string()
                // consumes the body, so it can be read only once.
                val res = response.body()!!.string()
                runOnUiThread {
                    hideProgress()

                    try {
                        Log.e("CONFIRMATION RESPONSE", res)


                        val freserver = JsonParser().parse(res)
                        val data = freserver.asJsonObject
                        // If any of these fields is missing or has the wrong type, an exception is
                        // thrown and handled by the catch below, which shows the generic failure
                        // toast.
                        val success = data.get("success").asInt
                        val payments = data.get("payments_data").asJsonArray
                        val pStatus = data.get("payment_status").asString
                        // The amounts are parsed as Float and only widened to Double later, so
                        // they keep Float precision.
                        val bill = data.get("bill").asFloat
                        val paid = data.get("amount_paid").asFloat

                        val gson = Gson()

                        if (success == 1) {

                            // Each subscription is saved before the status is checked, so the
                            // records are stored whichever callback follows.
                            val subs = payments.map { gson.fromJson(it, Subscription::class.java) }
                            subs.forEach { sub ->
                                Log.e("SUB", sub.toString())
                                dbHandler.addSubscription(sub)
                            }


                            // For example, with bill 1000 and paid 400, an "Incomplete" status
                            // calls onIncomplete(600.0). Any status other than these two saves the
                            // subscriptions but calls no callback.
                            when (pStatus) {
                                "Complete" -> {
                                    onComplete(bill.toDouble())
                                }
                                "Incomplete" -> {
                                    onIncomplete((bill - paid).toDouble())
                                }
                            }


                        }else{
                            // When success is not 1, onFailure gets the unpaid balance. If it is
                            // null, the user sees nothing.
                            onFailure?.invoke(bill.toDouble() - paid.toDouble())
                        }


                    } catch (e: Exception) {

                        toast("Failed, Try again")
                    }
                }
            }

        })
    }

    val PERMISSIONS_REQUEST = 909
    /**
     * Returns true only when every permission is already granted, and an empty list also gives
     * true. Otherwise it asks for just the missing ones and returns false, and the answer arrives
     * in onRequestPermissionsResult.
     */
    fun checkforPerms(vararg perms:String):Boolean{
        val permsToRequest = ArrayList<String>()

        for (perm in perms){
            if(!permission_granted(perm)){
                permsToRequest.add(perm)
            }
        }

        if(permsToRequest.isNotEmpty()){
            ActivityCompat.requestPermissions(this,
                    permsToRequest.toTypedArray(),
                    PERMISSIONS_REQUEST)
        }
        return permsToRequest.isEmpty()
    }

    /**
     * Makes the same check without showing any request.
     */
    fun checkforPermsWithoutAsk(vararg perms:String):Boolean{
        val permsToRequest = ArrayList<String>()

        for (perm in perms){
            if(!permission_granted(perm)){
                permsToRequest.add(perm)
            }
        }

        return permsToRequest.isEmpty()
    }

    fun permission_granted(perm: String):Boolean{
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            PERMISSIONS_REQUEST ->{
                // Only the first result is checked. A denial, or an empty result from a cancelled
                // request, closes the activity.
                if(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    finish()
                    Toast.makeText(this,"Permissions are required", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {}
        }
    }

    /**
     * Extras are copied only for the six listed types. A value of any other type, such as a List,
     * is dropped without notice.
     */
    open fun goTo(cls: Class<*>, animate: Boolean = true, map: Map<String,Any>?=null) {
        val intent = Intent(this,cls)

        map?.entries?.forEach {
            when(val value = it.value){
                is String -> intent.putExtra(it.key,value)
                is Double -> intent.putExtra(it.key,value)
                is Int -> intent.putExtra(it.key,value)
                is Long -> intent.putExtra(it.key,value)
                is Float -> intent.putExtra(it.key,value)
                is Boolean -> intent.putExtra(it.key,value)
                else -> {}
            }
        }
        startActivity(intent)

        if(animate) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            // Listening only between onResume and onPause limits broadcasts to when the activity
            // is in the foreground. Exceptions from registering or unregistering twice are
            // ignored.
            registerReceiver(networkStateReceiver, IntentFilter(
                    "android.net.conn.CONNECTIVITY_CHANGE"))
        } catch (e: Exception) {

        }

    }

    override fun onPause() {
        super.onPause()

        try {
            unregisterReceiver(networkStateReceiver)
        } catch (e: Exception) {

        }

    }

    fun choosePhoto() {
        // If the module cannot be used, the method returns without showing anything.
        if(!Utils.canAccessModule("UPLOAD PHOTOS",this)){
            return
        }

        val view = layoutInflater.inflate(R.layout.dialog_take_photo, null)
        val dialog = AlertDialog.Builder(this)
                .setView(view)
                .create()

        view.findViewById<View>(R.id.gallery).setOnClickListener {

            val galleryIntent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

            startActivityForResult(Intent.createChooser(galleryIntent, "Choose a photo"), CHOOSE_PHOTO)

            dialog.dismiss()
        }

        view.findViewById<View>(R.id.camera).setOnClickListener {
            dispatchTakePictureIntent()
            dialog.dismiss()
        }

        dialog.show()
    }


    var mCurrentPhotoPath: String? =null

    private fun dispatchTakePictureIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no camera app can handle the intent, or the image file cannot be created, nothing
        // happens and no result arrives.
        if (intent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
            }

            if (photoFile != null) {
                // The authority is the package name plus ".provider", which must match a declared
                // FileProvider or getUriForFile throws. The granted read permission lets the
                // camera app use the URI.
                val photoURI = FileProvider.getUriForFile(this, "${applicationContext.packageName}.provider", photoFile)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                startActivityForResult(intent, TAKE_PHOTO)
            }
        }
    }

    private fun createImageFile(): File {
        // The timestamp only goes down to seconds, but createTempFile adds its own digits, so two
        // captures in the same second still get different names.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                "JPEG_" + timeStamp + "_", /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        // The path is saved before the camera writes to the file, and each new capture replaces
        // it, so it always names the latest file requested.
        mCurrentPhotoPath = image.absolutePath
        return image
    }
}
