package com.daldaria.beifen.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.util.UpdateChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version's APK, reporting the percent done to the bound listener as Integer
 * values and then "finish", and hands the file to the package installer.
 */
public class VersionService extends Service {

    private UpdateChecker.ProgressListener progressListener;
    /** Set when the service is stopped; the download then ends and nothing is installed. */
    private volatile boolean stopped;

    public class VersionBinder extends Binder {

        public void setProgressListener(UpdateChecker.ProgressListener listener) {
            progressListener = listener;
        }

        /**
         * Starts the download of the given URL on a worker thread.
         */
        public void setDownloadUrl(final String url) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(url);
                }
            }).start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new VersionBinder();
    }

    private void download(String url) {
        // Kept in Constants.imageDir, the folder the app's FileProvider shares with the installer.
        new File(Constants.imageDir).mkdirs();
        File apk = new File(Constants.imageDir, "update.apk");
        boolean done = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[16 * 1024];
                long loaded = 0;
                int lastPercent = -1;
                int len;
                while (!stopped && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    loaded += len;
                    // Only a changed percent is reported; with no length given nothing is.
                    int percent = total > 0 ? (int) (loaded * 100 / total) : lastPercent;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progressListener.onProgress(percent);
                    }
                }
            }
            done = !stopped;
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressListener.onProgress("finish");
        if (done) {
            install(apk);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private void install(File apk) {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
