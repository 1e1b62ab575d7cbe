/*
 * Gives the loan screens their shared setup and helpers. onViewCreated binds the host activity as
 * the Loaner listener and creates the database handler, the preferences and a non-cancelable
 * progress dialog. Subclasses must therefore call super.onViewCreated before they touch those
 * lateinit fields. The rest provides toasts, a static map loader that toggles a progress view, and
 * permission checks that either prompt or only report. The top-level EditText extensions turn a
 * field into a pick-from-list dialog and read its text as a string or as a number.
 */
package com.apps.intersofteagles.myherd.Loans

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.nostra13.universalimageloader.core.assist.FailReason

open class LoanFragment : Fragment() {
    lateinit var db: DbHandler
    open var listener: Loaner? = null
    lateinit var preferences: SharedPreferences
    var progressDialog: ProgressDialog? = null
    val PERMISSIONS_REQUEST = 909
    open var database: DatabaseReference = FirebaseDatabase.getInstance().reference
    open var imageLoader = ImageLoader.getInstance()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the host activity does not implement Loaner.
        listener = activity as Loaner
        // Skips initialization when the shared loader is already set up.
        if (!imageLoader.isInited) {
            C.initImageLoader(activity)
        }
        db = DbHandler(activity)
        preferences = C.prefs(activity)
        progressDialog = ProgressDialog(activity)
        progressDialog?.setCancelable(false)
        progressDialog?.setMessage("Please wait ...")
    }

    open fun showProgress(){
        // Exceptions from show or dismiss are ignored, and the call simply returns.
        try { progressDialog?.show() } catch (e : Exception){}
    }
    open fun hideProgress(){
        try { progressDialog?.dismiss() } catch (e : Exception){}
    }
    open fun toast(msg :String){ Toast.makeText(activity,msg, Toast.LENGTH_SHORT).show()  }
    open fun toastLong(msg :String){ Toast.makeText(activity,msg, Toast.LENGTH_LONG).show()  }

    open fun loadStaticMap(map_image:ImageView,place:LatLng?,progress:View?){
        // Without a location, neither the image nor the progress view is changed.
        if(place == null) return
        val imageUrl = C.staticImageURl(place)
        progress?.visibility =View.VISIBLE
        map_image.visibility = View.VISIBLE
        imageLoader?.loadImage(imageUrl, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri:String?, view:View?, loadedImage: Bitmap?) {
                super.onLoadingComplete(imageUri, view,
                    loadedImage)
                // A null bitmap leaves the previous image in place, but the progress view is still
                // hidden.
                loadedImage?.let {
                    map_image.setImageBitmap(loadedImage)
                }
                progress?.visibility =View.GONE
            }
            override fun onLoadingFailed(imageUri:String?, view:View?, failReason: FailReason?) {
                super.onLoadingFailed(imageUri, view, failReason)
                progress?.visibility =View.GONE
            }
        })
    }
    /**
     * Returns true only if every permission is already granted. Otherwise it asks for just the
     * missing ones with PERMISSIONS_REQUEST and returns false, and the answer arrives later
     * through the permission result callback. An empty argument list returns true.
     */
    fun checkforPerms(vararg perms:String):Boolean{
        val list = arrayListOf<String>()
        perms.forEach {
            if(!permission_granted(it)) list.add(it)
        }
        if(list.isNotEmpty()){
            ActivityCompat.requestPermissions(activity!!, list.toTypedArray(), PERMISSIONS_REQUEST)
        }
        return list.isEmpty()
    }
    fun permission_granted(perm:String):Boolean{
        // activity!! throws if the fragment is not attached.
        return ContextCompat.checkSelfPermission(activity!!, perm) == PackageManager.PERMISSION_GRANTED
    }


    /**
     * Does the same check as checkforPerms but never prompts.
     */
    fun checkforPermsWithoutAsk(vararg perms:String):Boolean{
        val list = arrayListOf<String>()
        perms.forEach {
            if(!permission_granted(it)) list.add(it)
        }
        return list.isEmpty()
    }
}
/**
 * Clicking opens a dialog titled with the field's hint. Picking item i writes options[i] into the
 * field and then calls onSelection with i. A later call replaces the earlier click listener, which
 * is how the period list gets swapped.
 */
fun EditText.setOptions(options:Array<String>,onSelection:((Int)->Unit)? = null){
    setOnClickListener {
        AlertDialog.Builder(context).setItems(options,DialogInterface.OnClickListener { di, i ->
            setText(options[i])
            onSelection?.invoke(i)
        }).setTitle(hint).create().show()
    }
}
val EditText.value : String get() = text.toString()
/**
 * Empty or non-numeric text reads as 0.0 instead of throwing.
 */
val EditText.number : Double get() = try { text.toString().toDouble() } catch (e: Exception) { 0.0 }
