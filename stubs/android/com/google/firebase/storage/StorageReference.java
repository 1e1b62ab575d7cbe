// Stand-in for Firebase Storage's StorageReference: a path in the in-memory store of FirebaseStorage.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Unlike Firebase Storage, both transfers finish at once against memory, and a missing object
 * fails with a plain Exception where the library gives a StorageException.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String bucket;
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (p.length() > 0) p.append('/');
            p.append(part);
        }
        return new StorageReference(storage, bucket, p.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        synchronized (storage) {
            storage.objects.put(bucket + "/" + path, bytes.clone());
        }
        return new UploadTask(new UploadTask.TaskSnapshot("gs://" + bucket + "/" + path));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> result = new TaskCompletionSource<>();
        byte[] bytes;
        synchronized (storage) {
            bytes = storage.objects.get(bucket + "/" + path);
        }
        if (bytes == null) result.setException(new Exception("Object does not exist at location " + path));
        else if (bytes.length > maxDownloadSizeBytes) result.setException(new Exception("Object is larger than " + maxDownloadSizeBytes + " bytes"));
        else result.setResult(bytes.clone());
        return result.getTask();
    }
}
