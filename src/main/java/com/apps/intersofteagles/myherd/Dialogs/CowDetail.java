/*
 * Shows one cow's record and its photo in a dialog. onCreateDialog loads the cow from DbHandler by
 * the "code" argument, fills the cow_detail views and shows any stored photo for that code.
 * Tapping the photo opens Gallery when the photo file exists; otherwise it starts a picker whose
 * result comes back to onActivityResult under request code 0. That handler checks the picked file,
 * stores it through C.saveTemp keyed by the cow code and shows it in place. The cow field, set in
 * onCreateDialog, is used by both the click handler and the result handler.
 */
package com.apps.intersofteagles.myherd.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.apps.intersofteagles.myherd.Activity.Gallery;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.R;

import java.io.File;

public class CowDetail extends DialogFragment {

    Cow cow;
    ImageView image, faded;
    TextView name, breed, weight, dob, group, sire, dam, color, cowcode, lactation, category, source, grand_sire, grand_dam, target, ksb;
    DbHandler db;
    CowListener listener;
    ImageButton close;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the click handlers
        db = new DbHandler(getActivity());

        // The "code" argument must be set and must match a cow, since the setText calls below use
        // the result without a null check.
        cow = db.getCowByCode(getArguments().getString("code"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View inflate = getActivity().getLayoutInflater().inflate(R.layout.cow_detail, null);

        image = (ImageView) inflate.findViewById(R.id.image);
        faded = (ImageView) inflate.findViewById(R.id.faded);
        breed = (TextView) inflate.findViewById(R.id.cow_breed);
        dob = (TextView) inflate.findViewById(R.id.dob);
        weight = (TextView) inflate.findViewById(R.id.birthweight);
        category = (TextView) inflate.findViewById(R.id.category);


        dam = (TextView) inflate.findViewById(R.id.dam);
        name = (TextView) inflate.findViewById(R.id.cow_name);
        lactation = (TextView) inflate.findViewById(R.id.lactation);
        cowcode = (TextView) inflate.findViewById(R.id.codmum);
        sire = (TextView) inflate.findViewById(R.id.sire);
        color = (TextView) inflate.findViewById(R.id.color);
        group = (TextView) inflate.findViewById(R.id.group);
        close = (ImageButton) inflate.findViewById(R.id.close);
        // The close button is made invisible here, though its listener below dismisses the dialog.
        close.setVisibility(View.INVISIBLE);

        source = (TextView) inflate.findViewById(R.id.source);
        grand_dam = (TextView) inflate.findViewById(R.id.grand_dam);
        grand_sire = (TextView) inflate.findViewById(R.id.grand_sire);
        target = (TextView) inflate.findViewById(R.id.milk_target);
        ksb = (TextView) inflate.findViewById(R.id.ksb);


        breed.setText(cow.getBreed());
        weight.setText(cow.getBw());
        dob.setText(cow.getDob());
        category.setText(cow.getCategory());

        name.setText(cow.getName());
        dam.setText(cow.getDam());
        lactation.setText(cow.getLactations());
        cowcode.setText(cow.getCowcode());
        sire.setText(cow.getSire());
        group.setText(cow.getGroup());
        color.setText(cow.getColor());
        source.setText(cow.getSource());
        grand_sire.setText(cow.getGrand_sire());
        grand_dam.setText(cow.getGrand_dam());
        target.setText(cow.getTarget());
        ksb.setText(cow.getKsb());

        builder.setView(inflate);
        Dialog dialog = builder.create();
        // The file object is fixed when the dialog is built, and both the initial display and the
        // click handler test it.
        final File file = C.getTempImage(cow.getCowcode());

        // When a stored photo exists, it is passed to C.decodedBitmap with 300 by 300 and the
        // faded view is made visible. Otherwise the layout's default image stays.
        if (file.exists()) {
            image.setImageBitmap(C.decodedBitmap(file.getAbsolutePath(), 300, 300));
            faded.setVisibility(View.VISIBLE);
        }


        // exists() is tested again on every click rather than reusing the result from build time.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check if image file already exists
                if (file.exists()) {

                    // Gallery receives the cow name as title, the code as id, the file path and
                    // edit=true.
                    startActivity(new Intent(getActivity(), Gallery.class)
                            .putExtra("title", cow.getName())
                            .putExtra("path", file.getAbsolutePath())
                            .putExtra("id", cow.getCowcode())
                            .putExtra("edit", true));

                } else {
                    //no file
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Calling the fragment's own startActivityForResult routes the result to this
                    // fragment's onActivityResult with request code 0.
                    startActivityForResult(Intent.createChooser(pickPhoto, "Choose a photo"), 0);
                }

            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned once and never changed, so the anonymous listener can capture
                // it.
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only request code 0, the photo pick, is handled, and a result other than RESULT_OK does
        // nothing.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = imageReturnedIntent.getData();

                    // The DATA column holds a file path; if the provider returns no path, a toast
                    // reports it below instead of the file being opened.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    // A null cursor or an empty result ends the handling silently. The cursor is
                    // closed on every path where it was returned.
                    if (cursor == null) {
                        break;
                    }
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    if (picturePath == null) {
                        Toast.makeText(getActivity(), "Could not open that image", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    //check file size
                    File file = new File(picturePath);
                    long length = file.length();

                    // Files over 10,000,000 bytes are refused. A missing file reports length 0 and
                    // passes this check.
                    if (length > 10000000) {
                        Toast.makeText(getActivity(), "That image is too large", Toast.LENGTH_SHORT).show();
                    } else {

                        // The path is passed to C.decodedBitmap with 500 by 500. The bitmap is
                        // then stored with C.saveTemp under the cow code and shown right away,
                        // without reloading from disk.
                        Bitmap bitmap = C.decodedBitmap(picturePath, 500, 500);


                        Log.e("PATH", picturePath);

                        C.saveTemp(getActivity(), bitmap, cow.getCowcode());
                        image.setImageBitmap(bitmap);
                        Toast.makeText(getActivity(), "Photo saved", Toast.LENGTH_SHORT).show();


                    }
                }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams attr = getDialog().getWindow().getAttributes();
        // Needs the dialog and its window to exist, which holds once onCreateDialog has returned a
        // dialog.
        attr.windowAnimations = R.style.DialogAnim;
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }

    /**
     * Callback that takes the code of the cow whose image is edited.
     */
    public interface CowListener {
        void onEditImage(String code);
    }
}
