/*
 * Runs MainActivity end to end under Robolectric. A MockWebServer on loopback answers /update.zip
 * with a zip built from stubs/update and answers 404 to anything else. Utils.update_url is pointed
 * at the server before the activity is built, because onCreate starts the check. The test then
 * waits for the enqueued download, performs it itself with OkHttp, writes the file to the
 * request's destination and sends the completion broadcast. It prints the page and dialog state
 * after each step.
 */
package com.mirovel.biz5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The README's start command (mvn -q test -Dtest=AppStart; a plain mvn test leaves it out): starts
 * the app under Robolectric against a stand-in update server on 127.0.0.1, which serves stubs/update/
 * zipped as update.zip, plays the part of DownloadManager that Robolectric leaves out, and prints
 * each step.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The zip is built once; each response gets a clone because writing an okio Buffer
        // consumes it, so repeated requests still receive the full body.
        Buffer zip = zip(new File("stubs/update"));
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                System.out.println("update server: " + request.getRequestLine());
                return "/update.zip".equals(request.getPath())
                        ? new MockResponse().setBody(zip.clone()) : new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system pick a free port; server.url reports the actual one.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Ends in "/" because the download URL is this value followed by "update.zip".
        Utils.update_url = server.url("/").toString();

        // setup drives the activity through create, start and resume, so the update check is
        // already running.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        print(controller.get(), "started");
        ShadowDownloadManager downloads = shadowOf(controller.get().getSystemService(DownloadManager.class));
        // Polls for up to 250 × 20 ms = 5 s; the check's answer is posted to the paused main
        // looper and only runs when idle is called. If no request appears, getRequest(0) below
        // fails.
        for (int i = 0; i < 250 && downloads.getRequestCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        print(controller.get(), "update check: download of " + request.getUri() + " to " + request.getDestination());

        // Robolectric's DownloadManager downloads nothing: fetch the request into its destination.
        byte[] body = new OkHttpClient().newCall(new Request.Builder().url(request.getUri().toString()).build())
                .execute().body().bytes();
        // The destination is a file URI, and getPath turns it into the path on disk.
        Files.write(new File(request.getDestination().getPath()).toPath(), body);
        System.out.println("downloaded " + body.length + " bytes");
        // The download id matches the real broadcast's shape; the receiver does not read it.
        controller.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        // Running the looper delivers the broadcast, so the receiver unpacks the zip and recreates
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        print(controller.get(), "update applied");
        server.shutdown();
    }

    /**
     * The WebView is the child that onCreate added to R.id.cl, and the dialog is the latest one
     * that Robolectric recorded.
     */
    private static void print(Activity activity, String step) {
        WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.cl)).getChildAt(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(step + ": " + activity.getTitle() + " shows " + shadowOf(webView).getLastLoadedUrl()
                + "; dialog showing: " + (dialog != null && dialog.isShowing()));
    }

    private static Buffer zip(File folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Expects stubs/update to exist and hold only files; entries get bare file names, so
            // they unpack straight into the update folder.
            for (File file : folder.listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        // Wrapped in a Buffer so each response can take a clone.
        return new Buffer().write(bytes.toByteArray());
    }
}
