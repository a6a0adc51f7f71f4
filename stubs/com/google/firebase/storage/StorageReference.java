// Stand-in for Firebase Storage (not served here): an object path, kept as the file
// <filesDir>/storage/<path>; its download URL is that file's file:// Uri.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** A child; the name may itself be a slash path. */
    public StorageReference child(String name) {
        return new StorageReference(Arrays.stream((path + "/" + name).split("/"))
                .filter(s -> !s.isEmpty()).collect(Collectors.joining("/")));
    }

    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> done = new TaskCompletionSource<>();
        try {
            File file = file();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            done.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            done.setException(e);
        }
        return new UploadTask(done.getTask());
    }

    /** Fails when nothing was uploaded at this path. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> done = new TaskCompletionSource<>();
        File file = file();
        if (file.isFile()) done.setResult(Uri.fromFile(file));
        else done.setException(new FileNotFoundException("Object does not exist at location: " + path));
        return done.getTask();
    }

    private File file() {
        return new File(new File(ActivityThread.currentApplication().getFilesDir(), "storage"), path);
    }
}
