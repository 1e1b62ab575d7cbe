/*
 * Lets the user offer a cow from the local database for sale on a shared Firebase market.
 * onCreateDialog loads the cow by the "code" argument and wires the buttons; the attach button
 * opens an image picker, and onActivityResult decodes the chosen image into bitmap. postItem reads
 * the user's profile at users/<MainActivity.USER_ID> and requires a phone number. It then combines
 * the cow and the user into a CowUser post under a new push key in market/posts and, when a photo
 * was chosen, uploads a thumbnail and a larger image named after that key. The dialog closes when
 * the write succeeds without a photo, or when the larger upload ends either way.
 */
package com.apps.intersofteagles.myherd.Dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.apps.intersofteagles.myherd.Activity.SignIn;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.CowUser;
import com.apps.intersofteagles.myherd.POJOs.User;
import com.apps.intersofteagles.myherd.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.HashMap;
import java.util.Map;

public  class MarketDialog extends DialogFragment {
    Cow cow;
    View attach;
    TextView title,text;
    Button cancel,sell;
    DbHandler db;
    StorageReference storage;
    ImageView image;
    DatabaseReference database;
    Bitmap bitmap;
    private final int SELECT_IMAGE_INTENT = 4;
    ProgressBar progressBar;
    RelativeLayout pic;
    FirebaseUser user;
    Dialog dialog;


    public MarketDialog(){

    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.db = new DbHandler(getActivity());
        // The arguments must contain "code"; the cow's name is read just below.
        cow = db.getCowByCode(getArguments().getString("code"));
        storage = FirebaseStorage.getInstance().getReferenceFromUrl(SignIn.REFERENCE);
        database = FirebaseDatabase.getInstance().getReference();
        user = FirebaseAuth.getInstance().getCurrentUser();
//        init
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.market_dialog,null,false);
        title = (TextView)view.findViewById(R.id.sell_title);
        text = (TextView)view.findViewById(R.id.note);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        attach = view.findViewById(R.id.attach);
        pic = (RelativeLayout)view.findViewById(R.id.pic);
        image = (ImageView)view.findViewById(R.id.image);
        sell = (Button)view.findViewById(R.id.sell);
        cancel = (Button)view.findViewById(R.id.cancel);
        title.setText("Sell "+cow.getName()+"?");
        text.setText("NOTE: All records for "+cow.getName()+" will not be deleted, they will just be shared with other farmers. Your contact details will also be made available");
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture area is shown before the picker returns. If the user backs out,
                // bitmap stays null, and postItem takes the path without a photo.
                attach.setVisibility(View.GONE);
                pic.setVisibility(View.VISIBLE);
                Intent photo = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Started from the fragment, so the result comes to this fragment's
                // onActivityResult with SELECT_IMAGE_INTENT as the request code.
                startActivityForResult(Intent.createChooser(photo, "Choose image"),SELECT_IMAGE_INTENT);

            }
        });
        sell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cow!=null){
                    postItem();
                }else{
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });

//        Setup dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialog = builder.setView(view)
                .create();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public void postItem(){
        // Each failure path below hides the progress bar and shows the picture area again, so the
        // user can retry.
        progressBar.setVisibility(View.VISIBLE);
        pic.setVisibility(View.GONE);
        // Reads the profile once; no listener stays attached afterwards.
        database.child("users").child(com.apps.intersofteagles.myherd.Activity.MainActivity.USER_ID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User me = dataSnapshot.getValue(User.class);
                if(me != null){
                    // Without a phone number nothing is written, and the spinner is replaced by a
                    // message.
                    if(me.getPhone() == null){

                        progressBar.setVisibility(View.GONE);
                        pic.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), "Please add a phone number to enable a buyer to contact you", Toast.LENGTH_LONG).show();
                        return;
                    }
                    CowUser cowUser = CowUser.fromCow_User(cow, me);
                    // push() makes a unique key without writing anything. The same key is stored
                    // in the post by setPost_id and names both image files.
                    String id = database.child("market").child("posts")
                            .push().getKey();
                    cowUser.setPost_id(id);

                    Map<String,Object> post = cowUser.toMap();
                    Map<String,Object> map = new HashMap<>();

                    // updateChildren with this path key writes the post to market/posts/<id> and
                    // replaces any data already there.
                    map.put("/market/posts/"+id,post);
                    database.updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // With no photo, a successful database write closes the dialog. With a photo,
                            // the upload result closes it instead.
                            if(bitmap == null){
                                if(task.isSuccessful()){
                                    dialog.dismiss();
                                }else{
                                    progressBar.setVisibility(View.GONE);
                                    pic.setVisibility(View.VISIBLE);
                                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

//                    thumb
                    if(bitmap != null){
                        // The uploads start at once, alongside the database write. Nothing
                        // observes the thumbnail's result; only the larger image decides when the
                        // dialog closes.
                        storage.child("market").child("images").child(id+"-thumb.jpg")
                                .putBytes(C.smallBitmap(C.bytes(bitmap),50,50));
//                        full
                        UploadTask task = storage.child("market").child("images").child(id+".jpg")
                                .putBytes(C.smallBitmap(C.bytes(bitmap),300,300));
                        // Success and failure both close the dialog; neither reports anything to
                        // the user.
                        task.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                dialog.dismiss();
                            }
                        });
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                dialog.dismiss();
                            }
                        });
                    }
                }else{
                    progressBar.setVisibility(View.GONE);
                    pic.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "Could not find your profile", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read restores the view without a message.
                progressBar.setVisibility(View.GONE);
                pic.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == SELECT_IMAGE_INTENT){
            if(resultCode == getActivity().RESULT_OK){
                Uri selectedImageUri = data.getData();
                // Resolves the picked content URI to a file path through the DATA column. If there
                // is no such column or row, the path stays null, a toast is shown and any earlier
                // bitmap is kept.
                String[] projection = { MediaStore.MediaColumns.DATA };
                Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null,
                        null);
                String selectedImagePath = null;
                if(cursor != null){
                    int index = cursor.getColumnIndex(projection[0]);
                    if(cursor.moveToFirst() && index >= 0){
                        selectedImagePath = cursor.getString(index);
                    }
                    cursor.close();
                }
                if(selectedImagePath == null){
                    Toast.makeText(getActivity(), "Could not load the image", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A non-null bitmap switches postItem to the photo path, where it is encoded with
                // C.bytes for both uploads.
                bitmap = C.decodedBitmap(selectedImagePath,300,300);
                image.setImageBitmap(bitmap);
            }
        }
    }
}
