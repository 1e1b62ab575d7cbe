/*
 * Shows one cow's record in a collapsing header with a tabbed pager, and lets the user sell the
 * cow, record its death, open its gallery or replace its photo. onCreate looks the cow up from the
 * "code" intent extra and stores it in the lateinit field that every listener and later callback
 * reads, so nothing else may run before it. A new photo goes from the picker result through
 * onActivityResult, which resolves a file path and decodes it into the shared bitmap field.
 * uploadPhoto then sends that bitmap to Firebase Storage under the farmer-cow id and closes the
 * screen. onResume reloads the photo under the same id.
 */
package com.apps.intersofteagles.myherd.Activity.v2.cows

import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.Gallery
import com.apps.intersofteagles.myherd.Activity.SellCow
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.Fragment.v2.breeding.BreedingFragment
import com.apps.intersofteagles.myherd.Fragment.v2.breeding.CalvingFragment
import com.apps.intersofteagles.myherd.Fragment.v2.cows.CowDetailsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.cows.CowStats
import com.apps.intersofteagles.myherd.Fragment.v2.health.DewormFragment
import com.apps.intersofteagles.myherd.Fragment.v2.health.TreatmentsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.health.VaccinationFragment
import com.apps.intersofteagles.myherd.POJOs.Cow
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.google.firebase.storage.FirebaseStorage
import com.mikhaellopez.circularimageview.CircularImageView
import java.io.File

class CowDetails : BaseActivity() {
    /**
     * Built on first use inside onCreate; tabs appear in the order the fragments are added below.
     */
    private val pagerAdapter by lazy { PagerAdapter(supportFragmentManager, this) }

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var cow: Cow
    /**
     * Written by upload in onActivityResult and read by uploadPhoto for both the uploaded bytes
     * and the local cache, so it must be set before uploadPhoto runs.
     */
    var bitmap: Bitmap? = null
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.activity_cow_details)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // The collapsing layout's own title is turned off, so the offset listener below alone
        // decides what title shows.
        collapsingToolbar.isTitleEnabled = false
        val db = C.getDb(this)
        cow = db.getCowByCode(intent.getStringExtra("code"))
        findViewById<AppCompatTextView>(R.id.cowcode).text = cow.cowcode
        findViewById<AppCompatTextView>(R.id.name).text = cow.name

        // The first two tabs receive the cow's code string.
        val details = CowDetailsFragment()
        details.arguments = Utils.args("cowcode", cow.cowcode)

        pagerAdapter.addFrag(details, "Details")

        val stats = CowStats()
        stats.arguments = Utils.args("cowcode", cow.cowcode)
        pagerAdapter.addFrag(stats, "Statistics")

        // The remaining five tabs receive cow.id under the same "cowcode" key, not the code
        // string.
        val treatment = TreatmentsFragment()
        treatment.arguments = Utils.args("cowcode", cow.id)
        pagerAdapter.addFrag(treatment, ViewContext.Treatment.toString())

        val breeding = BreedingFragment()
        breeding.arguments = Utils.args("cowcode", cow.id)
        pagerAdapter.addFrag(breeding, ViewContext.Breeding.toString())

        val calving = CalvingFragment()
        calving.arguments = Utils.args("cowcode", cow.id)
        pagerAdapter.addFrag(calving, "Maternity")

        val vaccination = VaccinationFragment()
        vaccination.arguments = Utils.args("cowcode", cow.id)
        pagerAdapter.addFrag(vaccination, ViewContext.Vaccination.toString())

        val deworm = DewormFragment()
        deworm.arguments = Utils.args("cowcode", cow.id)
        pagerAdapter.addFrag(deworm, ViewContext.Deworm.toString())
        findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter
        findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(findViewById(R.id.viewpager))
        // The title appears only when the bar is fully collapsed. With totalScrollRange 300, an
        // offset of -300 gives 300 - 300 = 0 and shows the name. An offset of -120 gives -180 and
        // clears the title.
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appbar, offset ->
            if (Math.abs(offset) - appbar.totalScrollRange == 0) {
                findViewById<Toolbar>(R.id.toolbar).title = cow.name
            } else {
                findViewById<Toolbar>(R.id.toolbar).title = ""
            }
        })

        findViewById<AppCompatTextView>(R.id.sell_cow).setOnClickListener(View.OnClickListener {
            // SellCow reads the code under "code", while the death screen below reads it under
            // "cowcode" together with msg "death".
            val intent = Intent(baseContext, SellCow::class.java).putExtra("code", cow.cowcode)
            startActivity(intent)
        })


        findViewById<AppCompatTextView>(R.id.kill_cow).setOnClickListener(View.OnClickListener {
            val intent = Intent(baseContext, AddActivity::class.java).putExtra("cowcode", cow.cowcode)
                    .putExtra("msg", "death")
            startActivity(intent)
        })


        findViewById<ImageButton>(R.id.change_pic).setOnClickListener(View.OnClickListener {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // Request code 0 is the only one onActivityResult acts on.
            startActivityForResult(Intent.createChooser(intent, "Choose a photo"), 0)
        })
        findViewById<CircularImageView>(R.id.photo).setOnClickListener(View.OnClickListener {
            startActivity(Intent(this, Gallery::class.java).putExtra("title", cow.name).putExtra("edit", true)
                    .putExtra("path", "src.absolutePath").putExtra("id", C.getFarmerCowId(cow.id)).putExtra("edit", true))
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the header photo reloads after the gallery or
        // another screen closes.
        C.loadPhoto(C.getFarmerCowId(cow.id), findViewById(R.id.photo), false, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            val selected = data!!.data

            // A null path does nothing. A path whose decode at the 500 by 500 arguments yields
            // null shows a toast instead of uploading.
            fun upload(path: String?) {
                if (path != null) {
                    bitmap = C.decodedBitmap(path, 500, 500)
                    if (bitmap != null) {
                        Log.e("PATH", path)
                        findViewById<CircularImageView>(R.id.photo).setImageBitmap(bitmap)
                        uploadPhoto()
                    } else toast("Error converting image")

                }
            }

            // Resolves the picked image's file path through the media store
            fun uploadFromMediaStorePath() {

                // Reads the file path from the DATA column. If the query returns no cursor, path
                // stays null and upload does nothing.
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                val cursor: Cursor? = contentResolver.query(selected!!, filePathColumn, null, null, null)
                cursor?.moveToFirst()
                val columnIndex: Int? = cursor?.getColumnIndex(filePathColumn[0])
                val path: String? = cursor?.getString(columnIndex ?: 0)
                cursor?.close()
                // Files over 10,000,000 bytes are rejected, so a 12 MB image only shows the toast.
                // A missing file has length 0 and passes on to upload.
                if (path != null && File(path).length() > 10000000) {
                    Toast.makeText(this, "That image is too large", Toast.LENGTH_SHORT).show()
                } else {
                    upload(path)
                }
            }
            // Falls back to the media store path when the copied file does not exist
            C.saveFileInStorage(selected, this) {
                if (it?.exists() == true) {
                    upload(it.absolutePath)
                } else {
                    uploadFromMediaStorePath()
                }
            }
        }
    }

    /**
     * Stores the image at images/<farmer-cow id>, the same id onResume and the gallery load from.
     */
    fun uploadPhoto() {
        showProgress()
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference.child("images")
        storageRef.child(C.getFarmerCowId(cow.id)).putBytes(C.bytes(bitmap))
                .addOnSuccessListener {
                    // Caching under the same id lets the next photo load reuse the new image
                    // before the activity finishes.
                    C.cache(bitmap, C.getFarmerCowId(cow.id))
                    hideProgress()
                    Toast.makeText(this, "Photo saved", Toast.LENGTH_SHORT).show()
                    finish()
                }
                .addOnFailureListener {
                    // On failure the screen stays open with the unsaved preview still shown.
                    hideProgress()
                    toast("Failed to upload image")
                }
    }


}
