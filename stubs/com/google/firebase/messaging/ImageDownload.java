// Stand-in for Firebase Cloud Messaging's internal image fetch (com.google.firebase.messaging.ImageDownload):
// downloads a notification image (at most 1 MiB) on the given executor and decodes it.
package com.google.firebase.messaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class ImageDownload implements Closeable {
    private static final int MAX_BYTES = 1024 * 1024;
    private final URL url;
    private final Task<Bitmap> task = new Task<>();
    private volatile Future<?> future;

    private ImageDownload(URL url) {
        this.url = url;
    }

    public static ImageDownload create(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) return null;
        try {
            return new ImageDownload(new URL(imageUrl));
        } catch (MalformedURLException e) {
            Log.w("FirebaseMessaging", "Not downloading image, bad URL: " + imageUrl);
            return null;
        }
    }

    public void start(ExecutorService executor) {
        future = executor.submit(() -> {
            try {
                task.setResult(download());
            } catch (Exception e) {
                task.setException(e);
            }
        });
    }

    public Task<Bitmap> getTask() {
        return task;
    }

    @Override
    public void close() {
        Future<?> running = future;
        if (running != null) running.cancel(true);
    }

    private Bitmap download() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = url.openConnection().getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
                if (bytes.size() > MAX_BYTES) throw new IOException("Image exceeds max size of " + MAX_BYTES);
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        if (bitmap == null) throw new IOException("Failed to decode image: " + url);
        return bitmap;
    }
}
