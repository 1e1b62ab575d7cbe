/*
 * Lets the user write a forum topic (title, body, optional summary and image) and saves it to
 * Firebase Realtime Database under discussions/<key>. Pressing submit writes the Discussion node
 * first. Only after that write succeeds does the code subscribe to a messaging topic named after
 * the key, notify the backend when an expert id was passed in, and upload any attached image to
 * Firebase Storage. The activity finishes after the write, or after the upload when an image is
 * attached. The attachment reaches the shared bitmap field through onActivityResult, for either
 * CHOOSE_PHOTO or TAKE_PHOTO.
 */
package com.apps.intersofteagles.myherd.Activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.POJOs.Discussion
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.enums.PostType
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_post_topic.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class PostTopic : BaseActivity() {
    /**
     * Read from the "name" and "id" intent extras. When vet is null, the title shows "Public
     * Forum". When vet_id is null, no backend notification is sent.
     */
    var vet: String? = null
    var vet_id: String? = null
    /**
     * Created on the first submit and then reused, so a retry after a failed write targets the
     * same node instead of pushing a new one.
     */
    var key: String? = null
    var database: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * The current attachment, where null means no image. It is set in onActivityResult and cleared
     * from the remove dialog.
     */
    var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_topic)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener({ finish() })
        vet = intent.getStringExtra("name")
        supportActionBar?.title = vet ?: "Public Forum"
        vet_id = intent.getStringExtra("id")
        // Read once at creation. The author name falls back to middle_name when last_name is null,
        // so first "Ann", last null and middle "B" gives "Ann B".
        val model = Utils.getUser(settings)
        submit.setOnClickListener({
            // Whitespace-only input counts as blank. The summary field is not validated.
            if (topic.text!!.isBlank() || content.text!!.isBlank())
                toast("All fields are required")
            else {
                if (key == null)
                    key = database.child("discussions").push().key
                showProgress()
                database.child("discussions").child(key!!)
                        .setValue(Discussion(key!!, topic.text.toString().trim(), content.text.toString(), MainActivity.USER_ID,
                                "${model.first_name} ${model.last_name ?: model.middle_name}", vet_id, vet, null, System.currentTimeMillis()).apply {
                            // The summary is copied even when its field is hidden. The type is
                            // only overwritten when article is ticked.
                            this.tldr = this@PostTopic.tldr.text.toString()
                            if (article.isChecked)
                                this.type = PostType.article
                        })
                        .addOnSuccessListener {
                            // Subscribing to a topic named after the discussion key ties the
                            // author's notifications to this post.
                            FirebaseMessaging.getInstance().subscribeToTopic(key)
                            if (vet_id != null)
                                // Runs asynchronously and does not delay finish().
                                sendChatToBackEnd()
                            if (bitmap == null) {
                                hideProgress()
                                toast("Done!")
                                finish()
                            } else uploadImage()

                        }
                        .addOnFailureListener({ hideProgress();toast("Failed! Try again") })
            }
        })
        photo.setOnClickListener({ choosePhoto() })
        preview.setOnClickListener({
            AlertDialog.Builder(this)
                    .setMessage("Remove attachment?")
                    .setPositiveButton("REMOVE", { _, _ ->
                        bitmap = null
                        preview_pane.visibility = View.GONE
                        // Unticking article also hides the summary field through the listener on
                        // that checkbox.
                        article.isChecked = false
                    })
                    .setNegativeButton("CANCEL", { _, _ -> })
                    .create()
                    .show()

        })
        // The summary field is visible only while article is checked.
        article.setOnCheckedChangeListener({ _, isChecked -> tldr.visibility = if (isChecked) View.VISIBLE else View.GONE })
    }

    /**
     * Requires key and bitmap to be set, which holds because it is only called after the
     * discussion write succeeds with an attachment. It stores the bytes under images/<key> and
     * then records photo_url on the same node.
     */
    fun uploadImage() {
        val reference = FirebaseStorage.getInstance().reference.child("images")
        reference.child(key!!)
                .putBytes(C.bytes(bitmap))
                .addOnSuccessListener({
                    // The photo_url write is not awaited; the activity closes right away.
                    database.child("discussions").child(key!!).child("photo_url").setValue(it.uploadSessionUri?.toString())
                    hideProgress()
                    toast("Done!")
                    finish()
                })
                .addOnFailureListener({ hideProgress();toast("Failed to upload image") })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CHOOSE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // Shared by both gallery paths. Only admins see the article checkbox, and for them
                // it is pre-ticked when an image is chosen.
                val onPhoto: () -> Unit = {
                    showPreview()
                    if (C.isAdmin()) {
                        article.visibility = View.VISIBLE
                        article.isChecked = true
                    }
                }
                // Fallback: resolve the file path through the media content provider
                val oldMethod: () -> Unit = {
                    try {
                        val proj = arrayOf(MediaStore.Images.Media.DATA)
                        val cursor = contentResolver.query(data?.data!!, proj, null, null, null)!!
                        val path = try {
                            // Only the first row is read, using the column index of the DATA
                            // projection.
                            cursor.moveToFirst()
                            val column_index = cursor
                                    .getColumnIndex(proj[0])
                            cursor.getString(column_index)
                        } finally {
                            // Closing in finally releases the cursor even when reading the row
                            // throws.
                            cursor.close()
                        }
                        bitmap = C.decodedBitmap(path, 300, 300)
                        onPhoto()
                    } catch (e: Exception) {
                        toast("Unable to load image, try again")
                    }
                }
                // Used when the copied file is null or missing on disk, which switches to the
                // content-provider fallback.
                val onFile = {
                    file: File? ->
                    if (file == null || !file.exists())
                        oldMethod()
                    else {
                        bitmap = C.decodedBitmap(file.absolutePath, 300, 300)
                        onPhoto()
                    }
                }
                C.saveFileInStorage(data!!.data, this, onFile)
            }
        } else if (requestCode == TAKE_PHOTO)
            if (resultCode == Activity.RESULT_OK)
                if (mCurrentPhotoPath != null) {
                    bitmap = C.decodedBitmap(mCurrentPhotoPath, 300, 300)
                    showPreview()
                }
    }

    private fun showPreview() {
        preview.setImageBitmap(bitmap)
        // The pane starts 200 px left and slides to about zero with an overshoot, after a 200 ms
        // delay and over 500 ms.
        preview_pane.translationX = -200F
        preview_pane.visibility = View.VISIBLE
        preview_pane.animate()
                .translationX(1F)
                .setStartDelay(200)
                .setDuration(500)
                .setInterpolator(OvershootInterpolator())
    }

    /**
     * Posts JSON with expertID and farmerID. toString() on a null value would send the text
     * "null".
     */
    fun sendChatToBackEnd() {
        val client = OkHttpClient()
        val json = JSONObject()
                .put("expertID", vet_id.toString())
                .put("farmerID", MainActivity.USER_ID.toString())
                .toString()
        val body = RequestBody.create(MediaType.parse("application/json"), json)
        val request = Request.Builder()
                .url("http://www." + MainActivity.URL + ".appspot.com/sendChatNotificationToExpert")
                .post(body)
                .build()
        Log.e("BODY", C.bodyToString(request))
        client.newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // OkHttp callbacks run off the main thread, so UI work is posted back with
                        // runOnUiThread.
                        runOnUiThread {
                            hideProgress()
                            Toast.makeText(this@PostTopic, "Please try again ..", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response?) {
                        // Any completed response, including non-200 codes, only logs the outcome;
                        // no error is shown to the user.
                        hideProgress()
                        if (response?.code() == 200)
                            Log.e("BODY", "Request Sent")
                        else
                            Log.e("BODY", "Request Failed")
                        // Closing the response releases its connection back to the client.
                        response?.close()
                    }

                })
    }
}
