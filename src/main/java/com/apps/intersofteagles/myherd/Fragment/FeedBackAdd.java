/*
 * Lets the signed-in user write either a feedback entry or, when the "chat" argument is true, a
 * chat message with a topic, optionally with one picked image. Pressing the button checks the
 * input, then uploadPic either uploads the image to Firebase Storage first or goes straight to
 * postFeedBack or postChat, which write the record under the "feedback" or "chat" node. A chat
 * message is then passed to tagAll, which writes a tag for each user collected from the live
 * "users" listener and then finishes the host activity. loadUser reads the current user's profile
 * once, and sending is refused until it arrives.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.POJOs.Feedback;
import com.apps.intersofteagles.myherd.POJOs.Message;
import com.apps.intersofteagles.myherd.POJOs.Tag;
import com.apps.intersofteagles.myherd.POJOs.User;
import com.apps.intersofteagles.myherd.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedBackAdd extends Fragment {

    EditText feedback;
    Button add;
    DatabaseReference database;
    StorageReference storage;
    View loader;
    /**
     * Profile of the current user, filled by loadUser; while it is null the send button only shows
     * the connection toast.
     */
    User user;
    ChildEventListener userlistener;
    /**
     * Chooses chat mode; read from the optional "chat" argument and left false when the fragment
     * has no arguments.
     */
    boolean chat = false;
    Spinner topic;
    /**
     * Every user delivered by the child listener on "users"; tagAll uses this list as the
     * recipients of a chat tag.
     */
    List<User> users=new ArrayList<>();
    TextView add_image;
    ImageView image;
    /**
     * Scaled image picked in onActivityResult, or null when no image is attached; uploadPic
     * branches on it and resets it after a successful upload.
     */
    Bitmap bitmap;
    ProgressDialog progressDialog;


    /**
     * Spinner entries; position 0 is only a hint, so both the button handler and postChat treat
     * index 0 as no topic chosen.
     */
    public String[] topics = {"Select a topic", // the hint
            "Management",
            "Feeding",
            "Breeding",
            "Cow Health",
            "Dairy Equipment",
            "Milk Distribution",
            "Cow purchases",
            "General"
    };

    public FeedBackAdd(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_back_add, container, false);
        storage=FirebaseStorage.getInstance().getReference();
        // getArguments returns null when the fragment was created without a bundle; the catch
        // keeps chat false in that case.
        try {
            chat=getArguments().getBoolean("chat",false);
        }catch (Exception e){}

        database= FirebaseDatabase.getInstance().getReference();
        loader=rootView.findViewById(R.id.loader);
        // Registering a click listener makes the loading overlay clickable, so taps on it are
        // consumed instead of reaching the form underneath until it is hidden.
        loader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loader.setEnabled(true);
            }
        });

        feedback=(EditText)rootView.findViewById(R.id.feedback);
        add=(Button)rootView.findViewById(R.id.add);
        add_image=(TextView)rootView.findViewById(R.id.add_image);
        image=(ImageView)rootView.findViewById(R.id.image);
        // One non-cancellable dialog shared by the upload and both post paths; their success and
        // failure callbacks dismiss it.
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Sending...");
        topic=(Spinner)rootView.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, topics );
        topic.setAdapter(adapter);
        // Chat mode shows the topic spinner and relabels the form; in feedback mode the spinner
        // keeps the visibility set in the layout.
        if(chat){
            topic.setVisibility(View.VISIBLE);
            feedback.setHint("Your message");
            add.setText("SEND MESSAGE");
        }

        // Tapping the preview detaches the image: the bitmap is dropped, so the next send goes
        // without one.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                image.setVisibility(View.GONE);
                bitmap=null;
                add_image.setText("Add Image");
                Toast.makeText(getActivity(), "Image removed", Toast.LENGTH_SHORT).show();
            }
        });
        add_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 is the value onActivityResult checks for when the picked image
                // comes back.
                Intent pickPhoto=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto , 0);

            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Sending needs the loaded profile, non-empty text and, in chat mode, a topic
                    // other than the hint at index 0; only then is uploadPic started.
                    if(user != null) {

                        if (TextUtils.isEmpty(feedback.getText().toString())) {
                            feedback.setError("Required");
                        } else {
                            if(!chat) {
                                uploadPic();
                            }else{
                                if(topic.getSelectedItemPosition()==0){
                                    Toast.makeText(getActivity(),"Select a topic",Toast.LENGTH_SHORT).show();
                                }else{
                                    uploadPic();
                                }

                            }
                        }
                    }else{
                        Toast.makeText(getActivity(),"Low connection, please try again",Toast.LENGTH_SHORT).show();
                    }
            }
        });

        loadUser();
        // Firebase calls onChildAdded once for each existing user and again for each one added
        // later, so the list grows while the view lives; snapshots that fail to convert to User
        // are skipped.
        userlistener=new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    User u = dataSnapshot.getValue(User.class);
                    users.add(u);
                }catch (Exception e){

                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        database.child("users").addChildEventListener(userlistener);
        return rootView;
    }

    /**
     * Writes a Feedback record under feedback/<key> with status "Unreplied" and the current time.
     * url and key are null when no image was attached, and then a fresh push key is generated. On
     * success the text box is cleared and the dialog closed; on failure the database error message
     * is shown.
     */
    public void postFeedBack(String url,String key){
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
        if(key==null){
            key=database.child("feedback").push().getKey();
        }

        Feedback feedback=new Feedback(key,
                MainActivity.USER_ID,
                MainActivity.USER_ID,
                user.getUsername(),
                this.feedback.getText().toString(),
                "Unreplied",
                new MDate(System.currentTimeMillis()+"").getMisc(),
                url
        );
        database.child("feedback").child(key)
                .setValue(feedback)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        FeedBackAdd.this.feedback.setText("");
                        progressDialog.dismiss();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Writes a Message under chat/<key> that carries the selected topic name, then hands it to
     * tagAll. With an image, key is the one already used for the storage upload; otherwise a new
     * push key is made.
     */
    public void postChat(String url,String key){
        if(topic.getSelectedItemPosition()==0){
            // show error
            Toast.makeText(getActivity(),"Select a topic first",Toast.LENGTH_LONG).show();
            return;
        }

            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        if(key==null){
            key=database.child("chat").push().getKey();
        }
        final Message message=new Message(user.getUsername(),
                key,
                MainActivity.USER_ID,
                System.currentTimeMillis()+"",
                feedback.getText().toString(),
                url,
                topic.getSelectedItem().toString()
        );
        database.child("chat").child(key)
                .setValue(message)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // If tagAll throws before its own callbacks run, the send is still
                        // finished here: text cleared, dialog closed and the activity ended.
                        try {
                            tagAll(message);
                        }catch (Exception e){
                            FeedBackAdd.this.feedback.setText("");
                            progressDialog.dismiss();
                            getActivity().finish();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                });
    }
    /**
     * Builds one multi-path update, so all recipients' tags are written in a single updateChildren
     * call. For users u1 and u2 and message id k, the map holds tags/u1/k and tags/u2/k, both
     * pointing to the same Tag. A uid listed twice maps to the same path and is written once. With
     * no users collected yet, tagging is skipped and the screen just closes.
     */
    public void tagAll(Message message){
        if(users.isEmpty()){
            feedback.setText("");
            progressDialog.dismiss();
            getActivity().finish();
            return;
        }
        Map<String,Object> map=new HashMap<>();
        Tag tag=new Tag(
                message.getMessage_id(),
                "chat",
                message.getMessage_id(),
                message.getName(),
                message.getText(),
                message.getUid()
        );
        // tag the message for every known user
        for(User us: users){
            map.put("tags/"+us.getUid()+"/"+message.getMessage_id(),tag);
        }
        database.updateChildren(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        feedback.setText("");
                        progressDialog.dismiss();
                        getActivity().finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Reserves one push key under the active node and uses it both as the storage name
     * images/<key> and as the record key, so the image and its record share an id. After the
     * upload the bitmap is cached under that key and cleared, and the upload session URI string is
     * stored as the record's url.
     */
    public void uploadPic(){


        if(bitmap!=null){
            progressDialog.show();
            final String key=database.child(chat ? "chat":"feedback").push().getKey();
            storage.child("images")
                    .child(key)
                    .putBytes(C.bytes(bitmap))
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            image.setVisibility(View.GONE);
                            C.cache(bitmap,key);
                            bitmap=null;
                            if(chat){
                                postChat(taskSnapshot.getUploadSessionUri().toString(),key);
                            }else {
                                postFeedBack(taskSnapshot.getUploadSessionUri().toString(),key);
                            }

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(),"Failed, Try again",Toast.LENGTH_SHORT).show();
                        }
                    });
        }else{
            if(chat){
                postChat(null,null);
            }else{
                postFeedBack(null,null);
            }


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looks up the picked item's file path through the MediaStore DATA column; a null path
        // stops with a toast. Files over 10,000,000 bytes are rejected, so an 8 MB photo passes,
        // while a 12 MB one only shows the size toast and leaves any earlier image in place.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePath = { MediaStore.Images.Media.DATA };
            Cursor c = getActivity().getContentResolver().query(selectedImage,filePath, null, null, null);
            c.moveToFirst();
            int columnIndex = c.getColumnIndex(filePath[0]);
            String picturePath = c.getString(columnIndex);
            c.close();
            if(picturePath == null){
                Toast.makeText(getActivity(), "Could not load that image", Toast.LENGTH_SHORT).show();
                return;
            }
            long size_image = new File(picturePath).length();
            if(size_image > 10000000){
                //bigger than 10 MB
                Toast.makeText(getActivity(), "That image is too large", Toast.LENGTH_SHORT).show();
            }else{
                bitmap = C.decodedBitmap(picturePath,500,500);
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
                add_image.setText("Change Image");
            }


        }
    }

    /**
     * Reads users/<USER_ID> once. Only when the node exists is the profile stored and the loader
     * faded to transparent over 500 ms, then set to GONE. A missing node or a cancelled read
     * leaves user null, so sends keep showing the connection toast.
     */
    public void loadUser(){
        if(user==null){
            database.child("users")
                    .child(MainActivity.USER_ID)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()){
                                user=dataSnapshot.getValue(User.class);
                                if(loader.getVisibility()==View.VISIBLE){
                                    loader.animate()
                                            .alpha(0f)
                                            .setDuration(500l)
                                            .setListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animator) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animator) {
                                                    loader.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animator) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animator) {

                                                }
                                            });
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
    }

    /**
     * Detaching the users listener stops further additions to the users list once the view is
     * gone; the list itself stays on the fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        database.child("users").removeEventListener(userlistener);
    }
}
