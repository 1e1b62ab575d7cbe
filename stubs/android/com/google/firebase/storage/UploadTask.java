// Stand-in for Firebase Storage's UploadTask: the bytes are already stored when it is made, so it has
// succeeded; listeners are called on the main thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class UploadTask {
    private final Task<TaskSnapshot> task;

    UploadTask(TaskSnapshot snapshot) {
        task = Tasks.forResult(snapshot);
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    public static class TaskSnapshot {
        private final String location;

        TaskSnapshot(String location) {
            this.location = location;
        }

        public Uri getUploadSessionUri() {
            return Uri.parse(location);
        }
    }
}
