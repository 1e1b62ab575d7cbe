/*
 * Lists one cow, loaded from the local database by the code passed in the intent, for sale on the
 * Firebase market. initData summarises the cow's milk totals and latest treatment and builds the
 * CowSell record. sell copies in the typed price and reason, writes the record under market/cows,
 * and only then uploads the chosen photo. A photo picked from the gallery is decoded into the
 * bitmap field for sell and uploadPic to read. key, settled on the first sell, names both the
 * market record and the image files.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.CowSell;
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.apps.intersofteagles.myherd.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

public class SellCow extends AppCompatActivity {
    Cow cow;
    ImageView image;
    Bitmap bitmap;
    EditText cost, reason;
    /**
     * The month, from 1 to 12, whose milk totals are shown; initData may step it back by one
     * month.
     */
    private int curMonth = 1;
    DbHandler db;
    CowSell cowSell = new CowSell();
    private boolean photo_uploaded = false;
    SharedPreferences preferences;
    DatabaseReference database;
    StorageReference storage;
    ProgressDialog pdiag;
    /**
     * The market key for this listing. It is kept across calls, so a retry after a failure writes
     * to the same record and image paths.
     */
    private String key = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_cow);
        db = new DbHandler(this);
        // initUI and initData both dereference cow, so the intent must carry a code that exists in
        // the local database.
        cow = db.getCowByCode(getIntent().getStringExtra("code"));
        // Calendar months are zero-based, so one is added to make January 1.
        curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        preferences = C.prefs(this);
        initUI();
        initData();
    }

    public void initUI() {
        database = FirebaseDatabase.getInstance().getReference();
        storage = FirebaseStorage.getInstance().getReference();
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Sell cow");
        pdiag = new ProgressDialog(this);
        pdiag.setCancelable(false);
        pdiag.setMessage("Please wait...");
        image = findViewById(R.id.image);
        cost = findViewById(R.id.cost);
        reason = findViewById(R.id.reason);
        ((TextView) findViewById(R.id.name)).setText(cow.getName());
        ((TextView) findViewById(R.id.breed)).setText(cow.getBreed());
        ((TextView) findViewById(R.id.lactation)).setText(cow.getLactations());
        ((TextView) findViewById(R.id.color)).setText(cow.getColor());
        ((TextView) findViewById(R.id.dob)).setText(cow.getDob());
        ((Button) findViewById(R.id.sell)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sell();
            }
        });
        ((Button) findViewById(R.id.add_photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent picker = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(
                        Intent.createChooser(picker, "Choose a photo"), 0);

            }
        });
    }

    public void initData() {
        List<Object> production = db.getIndiMilkproduction(cow.getCowcode(), "total", curMonth);
        // With fewer than two entries for the current month, the previous month is used instead,
        // wrapping from January (1) to December (12). That fallback result is kept even if it is
        // also short.
        if (production.isEmpty() || production.size() < 2) {
            curMonth = curMonth == 1 ? 12 : curMonth - 1;
            production = db.getIndiMilkproduction(cow.getCowcode(), "total", curMonth);
        }
        // Accumulates the month's total, which is shown as com_month, and then divides it by the
        // entry count for the average. For example, entries 10 and 14 show an average of 12 Lts
        // and a total of 24 Lts.
        double average = 0;
        for (Object r : production) {
            average += Double.parseDouble(r.toString());
        }
        ((TextView) findViewById(R.id.average)).setText(getNumber(average / (production.size())) + " Lts");
        ((TextView) findViewById(R.id.com_month)).setText(getNumber(average) + " Lts");
        List<Treatment> treatments = db.getIndiTreatments(cow.getName());
        ((TextView) findViewById(R.id.treatment)).setText(treatments.isEmpty() ? "No recent treatments" : treatments.get(0).toString());
        // Prefers the user_name preference, then falls back to username, then to an empty string.
        String username = preferences.getString("user_name", preferences.getString("username", ""));
        String userCounty = preferences.getString("county", "");
        // Cost and reason are captured here when the screen opens, but sell sets them again from
        // the fields' current text, so what the user types later is what gets saved.
        cowSell = new CowSell(cow.getId(), MainActivity.USER_ID, cow.getName(), username, userCounty,
                cow.getBreed(), cow.getLactations(), cow.getColor(), cow.getCategory(), cow.getDob(), cost.getText().toString(), reason.getText().toString(), production,
                treatments, System.currentTimeMillis());
    }

    /**
     * Formats with at most two decimal places, so 3.0 becomes "3" and 12.5 stays "12.5". The NaN
     * text from an empty month is replaced by "0".
     */
    public String getNumber(Double amount) {
        DecimalFormat df = new DecimalFormat("#.##");
        String formatted = df.format(amount);
        return formatted.toLowerCase().equals("nan") ? "0" : formatted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Request code 0 matches the picker started from the add_photo button.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Uri selectedImage = imageReturnedIntent.getData();

                // Resolves the picked content URI to a file path through the DATA column.
                // picturePath is null when the provider supplies no path, which the first branch
                // below handles.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);

                cursor.close();

                if (picturePath == null)
                    Toast.makeText(this, "Could not load that image", Toast.LENGTH_SHORT).show();
                else if (new File(picturePath).length() > 10000000)
                    Toast.makeText(this, "That image is too large", Toast.LENGTH_SHORT).show();
                else {
                    // The decoded bitmap is also what sell later uploads; if none is chosen, sell
                    // saves the record without a photo.
                    bitmap = C.decodedBitmap(picturePath, 500, 500);
                    image.setImageBitmap(bitmap);
                }
            }
        }
    }

    public void sell() {
        showDialog();
        // The cow's own id is the preferred key, and a push key is generated only when the cow has
        // none. As a result, listing the same cow again writes over the same market entry.
        if (key == null) key = cow.getId();
        if (key == null || "".equals(key) || key.isEmpty())
            key = database.child("market").child("cows").push().getKey();
        cowSell.setId(key);
        cowSell.setCost(cost.getText().toString());
        cowSell.setReason(reason.getText().toString());
        // The photo upload starts only after the record is saved; with no photo chosen, the
        // activity finishes here.
        database.child("market").child("cows").child(key).setValue(cowSell).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (bitmap == null) {
                    pdiag.dismiss();
                    Toast.makeText(SellCow.this, "Done", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                uploadPic();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                pdiag.dismiss();
                Toast.makeText(SellCow.this, "Failed, try again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uploads the full image to images/key. On success it starts a second upload to thumbs/key and
     * finishes the activity without waiting for that upload's result.
     */
    public void uploadPic() {
        storage.child("images").child(key).putBytes(C.bytes(bitmap)).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(SellCow.this, "Failed, try again", Toast.LENGTH_SHORT).show();
                pdiag.dismiss();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                //upload small
                storage.child("thumbs").child(key).putBytes(C.smallBitmap(C.bytes(bitmap), 20, 20));
                Toast.makeText(SellCow.this, "Done", Toast.LENGTH_SHORT).show();
                pdiag.dismiss();
                finish();
            }
        });
    }

    /**
     * Shows the shared dialog only if it is not already showing; both the success and failure
     * paths dismiss it.
     */
    public void showDialog() {
        if (!pdiag.isShowing()) {
            pdiag.show();
        }
    }
}
