/*
 * Shows a web page in a WebView and replaces it with an update package fetched through
 * DownloadManager. onCreate loads the page that Utils.getFolderPath picks, registers a receiver
 * for the system's download-complete broadcast, and on a fresh start calls Utils.downloadFile to
 * check for an update. When the broadcast arrives, the receiver closes the shared
 * Utils.progressDialog. If the zip exists, it empties the versioned update folder, unpacks the zip
 * into it and recreates the activity, so onCreate loads the page again. The receiver is registered
 * in onCreate and unregistered in onDestroy, one registration per instance.
 */
package com.mirovel.biz5;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {
    // Applies the update that Utils.downloadFile asked DownloadManager for.
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finished or failed, the download no longer blocks the screen.
            if (Utils.progressDialog != null) {
                Utils.progressDialog.dismiss();
                Utils.progressDialog = null;
            }
            // This must be the download's destination; the tests expect the external files folder
            // plus "update.zip". A failed download leaves no file, so the receiver stops here and
            // the current page stays.
            File zip = new File(getExternalFilesDir(null), Utils.update_filename + ".zip");
            if (!zip.exists()) {
                return;
            }
            // The folder is keyed on the version code, so a build with a different code reads a
            // different folder; build 107 with folder "dist" gives files/107/dist.
            File dist = getExternalFilesDir(BuildConfig.VERSION_CODE + "/" + Utils.update_folder);
            // Emptying first removes files that the new package no longer contains, such as an old
            // script.
            Utils.deleteDirectory(dist);
            try {
                unzip(zip, dist);
            } catch (IOException e) {
                // The screen is not recreated, and the folder keeps whatever unzip wrote before
                // the error.
                e.printStackTrace();
                return;
            }
            // recreate hands onCreate a saved-state bundle, so the new instance loads the unpacked
            // page without starting another download.
            recreate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        ((FrameLayout) findViewById(R.id.cl)).addView(webView);
        webView.loadUrl(Utils.getFolderPath(this));
        AndroidBug5497Workaround.assistActivity(this);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Tiramisu the overload with an export flag is available; the broadcast comes from
        // the system download service, not from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        // Only a fresh start checks for updates; recreation after an update or a configuration
        // change passes a bundle and skips it.
        if (savedInstanceState == null) {
            Utils.downloadFile(this);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * Writes each entry under dir by its entry name, replacing files that already exist, and reads
     * in 8 KB chunks.
     */
    private static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Zips need not list their folders as entries, so each file's parent is created
                // before writing.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // in.read stops at the end of the current entry, so the next getNextEntry call
                    // moves on to the following one.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
