/*
 * Shows one forum discussion with its replies and lets the user post a text reply with an optional
 * photo. onCreate picks a layout from the "type" extra, fills the header from intent extras, then
 * attaches two Firebase listeners: a child listener on forum/<id> that feeds the reply adapter,
 * and a value listener on discussions/<id> that refreshes the header. Sending writes the reply
 * node first and uploads the image onto it afterwards, and failedKey carries a reply key across a
 * failed upload. onDestroy removes both listeners.
 */
package com.apps.intersofteagles.myherd.Activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.OvershootInterpolator

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat

import com.apps.intersofteagles.myherd.Adapters.DiscussionAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.Commoners.C.bytes
import com.apps.intersofteagles.myherd.Commoners.C.decodedBitmap
import com.apps.intersofteagles.myherd.Commoners.C.loadPhoto
import com.apps.intersofteagles.myherd.POJOs.Discussion
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.enums.PostType
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage

import kotlinx.android.synthetic.main.activity_discussion.*

class DiscussionActivity : BaseActivity() {
    lateinit var adapter: DiscussionAdapter
    lateinit var id: String
    var database = FirebaseDatabase.getInstance().reference
    // Holds the text of the reply being sent so the failure listener can restore it; it starts as
    // an empty string and becomes null once the write succeeds.
    var pendingReply: String? = ""
    lateinit var query: Query
    var deleteMenu: MenuItem? = null
    lateinit var query2: Query
    // Stays normal unless the intent carries PostType.article; it decides both the layout and
    // whether the action bar shows the author and time.
    private var type: PostType = PostType.normal
    // Stays null until singleListener delivers the discussion, and the send button refuses to post
    // while it is null.
    var discussion: Discussion? = null
    // Set only when an image upload fails. For example, a reply written under key K whose upload
    // fails leaves failedKey = K, so the next send rewrites node K and retries the upload instead
    // of creating a second reply.
    var failedKey: String? = null

    // Registered with addValueEventListener, so it runs on every change to discussions/<id>, not
    // just once; if the node disappears, the open screen shows a toast and closes.
    private val singleListener = object : ValueEventListener {
        override fun onDataChange(p0: DataSnapshot) {
            if (p0.exists()) {
                hideProgress()
                discussion = p0.getValue(Discussion::class.java)
                if (type == PostType.normal) {
                    supportActionBar?.title = discussion?.username
                    supportActionBar?.subtitle = MDate(discussion?.time ?: 0).smartestDate()
                }
                // Only the author sees the delete item. The same check runs in onCreateOptionsMenu
                // because either method may run first.
                deleteMenu?.isVisible = discussion?.uid == MainActivity.USER_ID
                topic.text = discussion?.topic
                content.text = discussion?.content
                progress.visibility = View.GONE
                // date, tldr, appbar and scroller are null-checked, so this block runs with either
                // layout.
                date?.text = MDate(discussion?.time).smartestDate()
                if (discussion?.vet != null) {
                    vet.text = "Expert: ${discussion?.vet}"
                    vetBox.visibility = View.VISIBLE
                }
                // A photo expands the app bar and turns back on the nested scrolling that onCreate
                // switched off.
                if (discussion?.photo_url != null) {
                    loadPhoto(id, photo, false, null)
                    appbar?.setExpanded(true)
                    photo.visibility = View.VISIBLE
                    if (scroller != null) ViewCompat.setNestedScrollingEnabled(scroller, true)
                }
                if (tldr != null && discussion?.tldr != null) {
                    tldr.text = discussion?.tldr
                    tldr.visibility = View.VISIBLE
                }
            } else {
                toast("Discussion closed")
                finish()
            }
        }

        override fun onCancelled(p0: DatabaseError) {
        }
    }

    // Mirrors the replies under forum/<id> into the adapter; additions, changes and removals each
    // map to one adapter call.
    private val childEventListener = object : ChildEventListener {
        override fun onCancelled(p0: DatabaseError) {
        }

        override fun onChildMoved(p0: DataSnapshot, p1: String?) {
        }

        override fun onChildChanged(p0: DataSnapshot, p1: String?) {
            if (p0.exists())
                adapter?.changeMsg(p0.getValue(Discussion::class.java))
        }

        override fun onChildAdded(p0: DataSnapshot, p1: String?) {
            if (p0.exists()) {
                val memo = p0.getValue(Discussion::class.java)
                adapter.addReply(memo)
                // Once one of the current user's own replies appears, the input hint changes.
                if (memo?.uid == MainActivity.USER_ID) reply.hint = "Leave a reply"
                // Scrolls to the last index of adapter.discussions after the add; because the
                // query is ordered by time, the newest reply arrives last.
                recycler.smoothScrollToPosition(adapter.discussions.size - 1)
            }
        }

        override fun onChildRemoved(p0: DataSnapshot) {
            adapter?.removeMsg(p0.getValue(Discussion::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (intent.getSerializableExtra("type") as? PostType)?.let {
            if (it == PostType.article) {
                type = it
                setContentView(R.layout.activity_discussion2)
            } else setContentView(R.layout.activity_discussion)
        } ?: setContentView(R.layout.activity_discussion)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener { finish() }
        if (type == PostType.normal) {
            supportActionBar?.title = intent.getStringExtra("username")
            supportActionBar?.subtitle = intent.getStringExtra("time")
        } else {
            supportActionBar?.title = ""
        }

        id = intent.getStringExtra("id")
        topic.text = intent.getStringExtra("topic")
        content.text = intent.getStringExtra("content")

        val user = Utils.getUser(settings)
        // The first callback opens the gallery for a reply that has a photo. The second returns
        // false for other users' replies and, for the user's own reply, shows a delete dialog and
        // returns true.
        adapter = DiscussionAdapter(this, {
            if (it.photo_url != null)
                startActivity(Intent(this, Gallery::class.java).putExtra("title", it.username).putExtra("id", it.id))
        }, pair@{ msg, position ->
            if (msg.uid != MainActivity.USER_ID) return@pair false
            AlertDialog.Builder(this)
                    .setItems(arrayOf("Delete Post"), { _: DialogInterface, i: Int ->
                        database.child("forum").child(id).child(msg.id).removeValue()
                        adapter.remove(position)
                    }).create().show()
            return@pair true
        })
        adapter.isReply = true
        recycler.setHasFixedSize(false)
        recycler.adapter = adapter
        // Ordering by "time" makes onChildAdded deliver existing replies oldest first.
        query = database.child("forum").child(id).orderByChild("time")
        query.addChildEventListener(childEventListener)


        // Tapping the preview asks for confirmation; clearing bitmap means the next successful
        // send skips the upload.
        preview.setOnClickListener {
            AlertDialog.Builder(this)
                    .setMessage("Remove attachment?")
                    .setPositiveButton("REMOVE") { _: DialogInterface, i: Int ->
                        bitmap = null
                        preview_pane.visibility = View.GONE
                    }
                    .setNegativeButton("CANCEL") { dialogInterface: DialogInterface, i: Int -> }
                    .create().show()
        }
        btn_photo.setOnClickListener {
            choosePhoto()
        }
        send.setOnClickListener {
            // Needs non-blank text and a loaded discussion, because the reply copies the
            // discussion's uid and username.
            if (reply.text!!.isNotBlank() && discussion != null) {
                // The text is kept in pendingReply so the failure listener can put it back after
                // the field was cleared.
                pendingReply = reply.text.toString()
                reply.text?.clear()
                //Reuse the key of a failed upload or generate a unique one
                val key = failedKey ?: database.child("forum").child(id).push().key
                //Store the reply under the key, the image is attached to it afterwards
                database.child("forum").child(id).child(key!!)
                        .setValue(Discussion(key,
                                topic.text.toString(), pendingReply, MainActivity.USER_ID, "${user.first_name} ${user.last_name
                                ?: user.middle_name}", discussion?.uid, discussion?.username, null, System.currentTimeMillis()))
                        .addOnSuccessListener {
                            // The image upload starts only after the text reply exists, so
                            // photo_url is always attached to a node that is already written.
                            pendingReply = null

                            if (bitmap != null)
                                uploadImage(key)
                            else
                                failedKey = null
                        }.addOnFailureListener {
                            // On failure the text comes back into the field, while failedKey and
                            // bitmap stay as they were for the retry.
                            reply.setText(pendingReply)
                            toast("Failed! Try again")
                        }
            } else toast("Please write something first")
        }

        photo.setOnClickListener {
            startActivity(Intent(this, Gallery::class.java).putExtra("title", discussion?.topic).putExtra("id", discussion?.id))
        }

        //Setup Details
        if (intent.getStringExtra("content") == null) {
            // With no "content" extra there is nothing to show yet, so the progress indicator
            // stays until singleListener hides it.
            showProgress()
        }
        // The views entry is keyed by the user's id, so repeat visits overwrite one entry instead
        // of adding more. Subscribing to the topic named by the discussion id follows.
        query2 = database.child("discussions").child(id)
        query2.addValueEventListener(singleListener)

        //Set user as viewed
        database.child("discussions").child(id).child("views").child(MainActivity.USER_ID).setValue(MainActivity.USER_ID)

        //Subscribe to topic
        FirebaseMessaging.getInstance().subscribeToTopic(id)

        // The header starts collapsed with nested scrolling off; singleListener reverses both only
        // if the discussion has a photo.
        appbar?.setExpanded(false)
        if (scroller != null) ViewCompat.setNestedScrollingEnabled(scroller, false)
    }

    // Uploads the bitmap's bytes to images/<key> and, on success, writes the upload's session URI
    // into the reply's photo_url.
    fun uploadImage(key: String) {
        progressBar.visibility = View.VISIBLE
        FirebaseStorage.getInstance().reference.child("images").child(key).putBytes(bytes(bitmap))
                .addOnSuccessListener {
                    database.child("forum").child(id).child(key).child("photo_url").setValue(it.uploadSessionUri?.toString())
                    failedKey = null
                    bitmap = null
                    preview_pane.visibility = View.GONE
                    progressBar.visibility = View.INVISIBLE
                }
                .addOnFailureListener {
                    // The bitmap and the preview are kept, so pressing send again reuses this key
                    // and retries the same image.
                    failedKey = key
                    progressBar.visibility = View.INVISIBLE
                    toast("Failed to upload image")
                }
    }

    // query and query2 are assigned in onCreate, so both listeners are always registered by this
    // point and are detached here.
    override fun onDestroy() {
        super.onDestroy()
        query.removeEventListener(childEventListener)
        query2.removeEventListener(singleListener)
    }

    // The pending attachment from either the gallery or the camera; while it is non-null, a
    // successful send triggers uploadImage.
    var bitmap: Bitmap? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CHOOSE_PHOTO is the gallery pick. The file path is read from the MediaStore DATA column,
        // and a null uri, a null cursor or a missing column all end in the toast below.
        if (requestCode == CHOOSE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    var file_path: String = ""
                    var uri = data?.data
                    var projection = arrayOf(MediaStore.Images.Media.DATA)
                    var cursor = contentResolver.query(uri!!, projection, null, null, null)!!
                    try {
                        cursor.moveToFirst()
                        var columnIndex = cursor.getColumnIndex(projection[0])
                        file_path = cursor.getString(columnIndex)
                    } finally {
                        cursor.close()
                    }
                    bitmap = decodedBitmap(file_path, 300, 300)
                    showPreview()
                } catch (e: Exception) {
                    toast("Unable to load image, try again")
                }
            }
        } else if (requestCode == TAKE_PHOTO) {
            // A camera result decodes the file at mCurrentPhotoPath; if that path is null, nothing
            // happens and no toast is shown.
            if (resultCode == Activity.RESULT_OK) {
                if (mCurrentPhotoPath != null) {
                    bitmap = decodedBitmap(mCurrentPhotoPath, 300, 300)
                    showPreview()
                }
            }
        }
    }

    // Places the pane 200 pixels to the left, then after a 200 ms delay slides it to x = 1 over
    // 500 ms with an overshoot.
    private fun showPreview() {
        preview.setImageBitmap(bitmap)
        preview_pane.translationX = -200f
        preview_pane.visibility = View.VISIBLE
        preview_pane.animate().translationX(1f).setStartDelay(200).setDuration(500)
                .setInterpolator(OvershootInterpolator())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)
        deleteMenu = menu?.findItem(R.id.delete)
        deleteMenu?.isVisible = discussion?.uid == MainActivity.USER_ID
        return true
    }

    // Any selected item opens the delete dialog; confirming it removes the whole discussions/<id>
    // node and closes the screen.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        AlertDialog.Builder(this)
                .setItems(arrayOf("Delete Post"), { dialogInterface: DialogInterface, i: Int ->
                    database.child("discussions").child(id).removeValue()
                    toast("Deleted")
                    finish()
                }).create().show()
        return true
    }
}
