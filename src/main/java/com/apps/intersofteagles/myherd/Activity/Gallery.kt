/*
 * Shows one image named by the "id" extra and lets the user replace it with a photo picked from
 * the device, storing the result in Firebase Storage. onCreate reads the title, path, id and edit
 * extras, shows the bitmap from C.get when there is one, and otherwise downloads the bytes from
 * storage. Choosing a menu item other than save opens a picker with request code 0.
 * onActivityResult turns the chosen item into a file path and passes it to onPicked, which checks
 * the size, decodes and shows the image, then calls uploadImage. The bitmap field holds the image
 * on screen and is shared by every one of these steps.
 */
package com.apps.intersofteagles.myherd.Activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.transition.Fade
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.TouchImageView
import com.apps.intersofteagles.myherd.R
import com.google.firebase.storage.FirebaseStorage
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp
import com.nostra13.universalimageloader.core.ImageLoader
import java.io.File
import android.graphics.Bitmap

class Gallery : BaseActivity()
{
    lateinit var progressBar: ProgressBar
    lateinit var imageView: TouchImageView
    lateinit var loader: ImageLoader
    var bitmap: Bitmap?=null
    private  var title: String? = null
    private var path: String? = null
    private var id: String? = null
    private var edit: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Window features must be requested before any content is set, so this block comes before
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            window.allowEnterTransitionOverlap = true

            window.enterTransition = Fade()
            window.exitTransition = Fade()
            window.reenterTransition = Fade()

            window.sharedElementEnterTransition = C.move(1)
            window.sharedElementExitTransition = C.move(1)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        loader = ImageLoader.getInstance()
        // The shared ImageLoader is set up only the first time, so repeat openings reuse it.
        if(!loader.isInited) C.initImageLoader(this)
        title = intent.getStringExtra("title")
        path = intent.getStringExtra("path")
        id = intent.getStringExtra("id")
        edit = intent.getBooleanExtra("edit", false)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.title= title

        imageView = findViewById(R.id.image)
        progressBar = findViewById(R.id.progressBar)

        // A new instance always starts with a null bitmap, so C.get is tried before any network
        // request.
        if(bitmap==null) bitmap = C.get(id)
        if(bitmap!=null) imageView.setImageBitmap(bitmap)


            // Only when C.get gave nothing is the image fetched, from the same folder uploadImage
            // writes to.
            if (bitmap == null)
            {
                progressBar.visibility = View.VISIBLE
                val storage = FirebaseStorage.getInstance()
                val images = storage!!.reference.child(if(id == MainActivity.USER_ID) "users" else "images")

                // The download is capped at 5 * 1024 * 1024 = 5,242,880 bytes, and larger files
                // fail into the placeholder branch. id!! throws if the "id" extra was missing.
                images!!.child(id!!).getBytes(5L * 1024 * 1024).addOnSuccessListener{
                    progressBar.visibility = View.GONE
                    bitmap = C.imageFromBytes(it, 500, 500)
                    // The downloaded image is handed to C.cache under the same id that C.get is
                    // called with above.
                    C.cache(bitmap, id)
                    imageView.setImageBitmap(bitmap)
                }.addOnFailureListener {
                    imageView.setImageResource(R.drawable.placeholder)
                    progressBar.visibility = View.GONE
                }
            }
    }
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 matches the chooser started in onOptionsItemSelected, and a cancelled
        // pick is ignored.
        if (requestCode==0&&resultCode == Activity.RESULT_OK) {

            val selectedImage = data!!.data //selected image uri
            val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA)
            val cursor = contentResolver.query(selectedImage!!, filePathColumn, null, null, null)
            // columnIndex is -1 when there is no cursor or no DATA column, which sends the flow to
            // the copy branch below.
            val columnIndex = cursor?.getColumnIndex(filePathColumn[0]) ?: -1
            val cursorPath = if (cursor != null && columnIndex >= 0 && cursor.moveToFirst()) cursor.getString(columnIndex) else null
            cursor?.close()
            // A provider that gives no file path has the image copied into storage first.
            if (cursorPath != null) onPicked(cursorPath)
            else C.saveFileInStorage(selectedImage, this) { if (it != null) onPicked(it.absolutePath) }
        }
    }
    private fun onPicked(picturePath: String)
    {
            val file = File(picturePath)
            // The limit is 10,000,000 bytes, checked on the file before decoding, so a 12 MB photo
            // only shows the toast.
            if(file.length() > 10000000) Toast.makeText(this, "That image is too large", Toast.LENGTH_SHORT).show()
            else
            {
                bitmap = C.decodedBitmap(picturePath, 500, 500)
                // The image is saved locally and shown before the upload, so it stays on screen
                // even if the upload fails.
                C.saveTemp(this, bitmap, id)
                imageView.setImageBitmap(bitmap)
                uploadImage()
            }
    }
    private  fun uploadImage()
    {
        showProgress()
        val storage = FirebaseStorage.getInstance()
        // The user's own id goes under "users" and every other id under "images". onCreate reads
        // from the same place.
        val images = storage!!.reference.child(if(id == MainActivity.USER_ID) "users" else "images")

        // C.cache runs only after a successful upload, and a failure just shows a toast and hides
        // the progress.
        images!!.child(id!!).putBytes(C.bytes(bitmap)).addOnSuccessListener{
            toast("Done!", Toast.LENGTH_SHORT)
            C.cache(bitmap, id)
            hideProgress()
        }.addOnFailureListener {
            toast("Failed to update photo!", Toast.LENGTH_SHORT)
            hideProgress()
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.menu_gallery, menu)
        menu.findItem(R.id.save).icon = IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_floppy).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        }
        // Save is offered only when no "path" extra came in, and edit only when the "edit" extra
        // is true.
        menu.findItem(R.id.save).isVisible = path==null
        menu.findItem(R.id.edit).isVisible = edit
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if(item.itemId == R.id.save)
        {
            // With no image loaded, save does nothing but still reports the item as handled.
            if(bitmap==null) return true
            C.saveTemp(this, bitmap, id)
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
            return true
        }

        // Every item other than save reaches this point and opens the photo picker, whose result
        // arrives in onActivityResult with code 0.
        val chooser = Intent.createChooser(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Choose a photo")
        startActivityForResult(chooser, 0)

        return super.onOptionsItemSelected(item);
    }
}
