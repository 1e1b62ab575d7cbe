/*
 * Shows the saved cart, lets the user pick a vendor and a payment mode, and posts each cart item
 * to a remote endpoint. onCreate loads cart rows from DbHandler into the adapter's orders list and
 * mirrors them as Catalog rows for display. Checkout needs a non-empty cart and a vendor id, which
 * arrives from CompanyPicker through onActivityResult with request code 909. upload posts the
 * items on a background thread, counts the successes and hands the outcome to handler2. handler2
 * clears the cart only if every item succeeded, then dismisses the progress dialog.
 */
package com.apps.intersofteagles.myherd.Activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.apps.intersofteagles.myherd.Adapters.SearchAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Catalog
import com.apps.intersofteagles.myherd.R

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_orders.*

import org.apache.http.NameValuePair
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils

class OrdersActivity : BaseActivity() {

    lateinit var db: DbHandler

    lateinit var adapter: SearchAdapter

    /**
     * Stays null until a picker result sets it, and checkout refuses to upload while it is null.
     * clearCart sets it back to null.
     */
    var vendor_id: String? = null

    /**
     * A new dialog is built on each upload call, and handler2 dismisses it when the upload thread
     * reports back.
     */
    lateinit var ringProgressDialog: ProgressDialog


    // Clears the cart once every item was uploaded, then hides the progress dialog
    internal var handler2: Handler = object : Handler() {
        // This Handler is created while the activity is constructed on the main thread, so
        // clearCart and the dismiss run on the UI thread even though the message comes from the
        // upload thread.
        override fun handleMessage(msg: Message) {

            // The flag is true only when the success count equals the number of orders. For
            // example, with 3 items and 2 successful posts the flag is false, so the cart is kept
            // for another try.
            if (msg.data.getBoolean("clear"))
                clearCart()


            try {
                ringProgressDialog.dismiss()
            } catch (e: NullPointerException) {
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)
        setSupportActionBar(toolbar)
        db = DbHandler(this)

        settings = C.prefs(this)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar?.setNavigationOnClickListener { finish() }
        supportActionBar?.title ="Orders"

        adapter = SearchAdapter(this, object : SearchAdapter.SearchListener {


            override fun onClick(item: Catalog?) {

            }

            override fun emptyCheck(state: Boolean) {

            }
        })

        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        vendor_name.setOnClickListener {
            startActivityForResult(Intent(this, CompanyPicker::class.java),909)
        }

        // The orders list holds the raw cart rows that get uploaded, while addAll fills the list
        // that is displayed.
        adapter.orders.addAll(db.getCartItems())

        // Each cart row becomes a Catalog. item_id fills both the first and the fourth argument,
        // and the unit price is passed as a string.
        adapter.addAll(adapter.orders.map {
            Catalog(it.item_id,it.organization_id,it.vendor,it.item_id,
                    it.item_name,it.order_no,null,it.unit_price.toString(),it.category) }.toMutableList())


        // The empty placeholder is hidden only when the cart has rows, and clearCart shows it
        // again.
        if (!adapter.orders.isEmpty())
            empty.visibility = View.GONE


        checkout.setOnClickListener {
            if (adapter.orders.isEmpty()) {
            } else {
                if (vendor_id != null) {
                    upload()
                } else   toast("Please select a vendor")
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks and null data are ignored, so any earlier vendor choice stays in place.
        if (requestCode == 909&&resultCode==Activity.RESULT_OK&&data!=null) {
            vendor_id = data.getStringExtra("id")
            vendor_name.text = data.getStringExtra("name")

        }

    }

    fun upload() {
        ringProgressDialog = ProgressDialog(this@OrdersActivity)
        ringProgressDialog.setCancelable(true)
        ringProgressDialog.setMessage("Please wait")
        ringProgressDialog.show()

        // Any selection other than cash, including no selection at all, is sent as "Credit".
        val payment_mode = if(radios.checkedRadioButtonId==R.id.cash) "Cash" else "Credit"

        Thread(Runnable {
            var i = 0
            // copy gives each order the chosen payment mode without changing the entries held in
            // adapter.orders.
            for(item in adapter.orders.map { it.copy(payment_mode = payment_mode) }){
                // A new client is made for each item, and the finally block shuts down its
                // connection manager.
                val httpClient = DefaultHttpClient()
                val httpPost = HttpPost("https://www."+ MainActivity.URL + ".appspot.com/chainProductSalesData")
                Log.e("ITEM", item.toString())
                try {
                    Log.e("UPLOADING::", item.item_name)
                    // Add your data
                    val nameValuePairs = ArrayList<NameValuePair>()
                    nameValuePairs.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                    nameValuePairs.add(BasicNameValuePair("item_id",item.item_id))
                    nameValuePairs.add(BasicNameValuePair("date",MDate(item.date).getMisc()))
                    nameValuePairs.add(BasicNameValuePair("quantity",item.quantity.toString()))
                    nameValuePairs.add(BasicNameValuePair("unit_price",item.unit_price.toString()))
                    nameValuePairs.add(BasicNameValuePair("total_cost",item.total_cost().toString()))
                    nameValuePairs.add(BasicNameValuePair("payment_mode",item.payment_mode))
                    nameValuePairs.add(BasicNameValuePair("order_no",item.order_no))
                    nameValuePairs.add(BasicNameValuePair("outlet_id",vendor_id))

                    C.print(nameValuePairs)
                    httpPost.entity = UrlEncodedFormEntity(nameValuePairs)
                    val response = httpClient.execute(httpPost)

                    // Only status 200 increments the counter. Other statuses and exceptions are
                    // logged, and the loop goes on to the next item.
                    if (response.statusLine.statusCode == 200) {
                        val resultAsString = EntityUtils.toString(response.entity)

                        Log.e("RESULT AS STRING", resultAsString)
                        ++i
                    } else {
                        Log.e("WHY NO UPLOAD", response.statusLine?.reasonPhrase)


                    }


                } catch (e: Exception) {
                    Log.e("CART_UPLOAdERR::", e.message ?: e.toString())

                } finally {
                    httpClient.connectionManager.shutdown()
                }


            }
            val msg = Message()
            // Compares the count with the order list size read on this background thread after the
            // loop ends.
            msg.data.putBoolean("clear" , i==adapter.orders.size)
            Log.e("COUNTER::", "" + Integer.toString(i))
            handler2.sendMessage(msg)
        }).start()


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_orders, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.clear) {
            clearCart()
            return true
        }
        return super.onOptionsItemSelected(item)

    }

       /**
        * Called both after a fully successful upload and from the clear menu item. It wipes the
        * cart table, both adapter lists, the vendor choice and the stored order_no preference.
        */
       private fun clearCart(){
           db.clear("cart")
           adapter.orders.clear()
           adapter.results.clear()
           vendor_id = null
           vendor_name.text = ""
           adapter.notifyDataSetChanged()
           empty.visibility = View.VISIBLE
           settings.edit().remove("order_no").commit()

       }

}
