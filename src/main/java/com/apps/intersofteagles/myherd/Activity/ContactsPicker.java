/*
 * Lets the user pick phone contacts and sends each chosen one an invitation by SMS. onCreate
 * builds the list screen and, once both the contacts and SMS permissions are held (already, or
 * after the request callback), starts a background thread. That thread reads every contact, keeps
 * only mobile and work-mobile numbers, sorts them by name and hands them to the adapter on the UI
 * thread. Selecting a menu item sends the fixed message to each contact the adapter reports as
 * selected, or closes the screen if none is.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.v2.DashBoard;
import com.apps.intersofteagles.myherd.Adapters.ContactsAdapter;
import com.apps.intersofteagles.myherd.POJOs.Contact;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsPicker extends AppCompatActivity {

    /**
     * Holds both the loaded list and the user's selection; onOptionsItemSelected reads the
     * selection back from it.
     */
    ContactsAdapter adapter;
    /**
     * Stays visible until the background load delivers contacts, and is hidden only on the UI
     * thread.
     */
    View progress;
    RecyclerView recycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_picker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Choose contacts");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        progress = findViewById(R.id.progress);

        // Created before loading starts so that the worker thread can later pass it the list
        // through setContacts.
        adapter = new ContactsAdapter(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);

        // Both permissions are needed: contacts to build the list, SMS to send later. If either is
        // missing, both are requested together and the answer arrives in
        // onRequestPermissionsResult under request code 55.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
            launchMultiplePhonePicker();
        else
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS}, 55);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Rechecks the actual permission state instead of reading grantResults, so granting only
        // one of the two counts as refusal and the screen closes.
        if(requestCode == 55)
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
                launchMultiplePhonePicker();
            else{
                Toast.makeText(this, "Permissions are required", Toast.LENGTH_SHORT).show();
                finish();
            }
    }

    private void launchMultiplePhonePicker(){
        Toast.makeText(this, "Loading contacts", Toast.LENGTH_SHORT).show();
        // The contact queries run on a new thread so the cursor walk does not block the main
        // thread; results and errors return through runOnUiThread.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        final List<Contact> contacts = new ArrayList<>();

                        ContentResolver cr = getContentResolver();
                        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                                null, null, null, null);

                        // One row per contact; a null cursor simply ends the loop.
                        while (cur != null && cur.moveToNext()) {
                            String id = cur.getString(
                                    cur.getColumnIndex(ContactsContract.Contacts._ID));
                            String hasphone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            String name = cur.getString(cur.getColumnIndex(
                                    ContactsContract.Contacts.DISPLAY_NAME));

                            // HAS_PHONE_NUMBER is read as text, so both "1" and "true" are
                            // accepted; contacts without a number skip the second query.
                            if ("1".equals(hasphone) || Boolean.parseBoolean(hasphone)) {
                                // Fetches this contact's phone rows by CONTACT_ID; a contact with
                                // two mobile numbers yields two entries with the same name.
                                Cursor phones = getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ id }, null);
                                while (phones.moveToNext()) {
                                    String number = phones.getString(phones.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    int type = phones.getInt(phones.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.TYPE));
                                    // Home, landline work and other number types are dropped, so
                                    // the list only holds these two kinds.
                                    boolean mobile = (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                                            || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                                    if(mobile)
                                        contacts.add(new Contact(name, number));
                                }

                                phones.close();
                            }
                        }

                        cur.close();
                        
                        // String.compareTo is case-sensitive, so "Zed" sorts before "amy".
                        Collections.sort(contacts, new Comparator<Contact>() {
                            @Override
                            public int compare(Contact o, Contact t1) {
                                return o.getName().compareTo(t1.getName());
                            }
                        });

                        // The adapter and progress view are touched only on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setContacts(contacts);
                                progress.setVisibility(View.GONE);
                            }
                        });
                    }catch (Exception d){
                        // Toasts must be shown from the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ContactsPicker.this, "Failed, try again", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        }catch (Exception e){
            // Only covers creating and starting the thread, not errors inside it.
            finish();
            Toast.makeText(this, "Failed, try again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pick, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The selection is read on every menu click, whatever the item id.
        List<Contact> toSend = adapter.getSelection();

        // With nothing chosen the screen closes without sending.
        if(toSend.isEmpty()){
            finish();
        }else{
            String message = "Hello, try Smartcow dairy app for best management of your dairy business. \n\nClick: https://invite.example/app";

            Toast.makeText(this, "Sending invite", Toast.LENGTH_LONG).show();
            try{
                // One sendTextMessage per contact; an exception ends the loop, so contacts after
                // the failing one get nothing while earlier messages stay sent.
                for(Contact contact : toSend) {
                    // The arguments are identical on each pass, so every message gets the same
                    // PendingIntent. It opens DashBoard when a message's sent status fires.
                    PendingIntent pi = PendingIntent.getActivity(this, 0,
                            new Intent(this, DashBoard.class), 0);
                    // A null service-centre address uses the default one, and with no delivery
                    // intent only the sent status is reported.
                    SmsManager.getDefault().sendTextMessage(contact.getPhone(), null, message, pi,  null);
                }
            }catch (Exception e){
                Toast.makeText(this, "Failed to send all", Toast.LENGTH_SHORT).show();
            }
        }

        // After sending, the screen stays open.
        return super.onOptionsItemSelected(item);
    }
}
