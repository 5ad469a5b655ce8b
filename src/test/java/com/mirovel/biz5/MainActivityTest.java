/*
 * Robolectric tests of MainActivity against a MockWebServer rule. Before each test the update URL
 * points at the server, and any request with no queued response gets a 404. So tests that enqueue
 * a 200 model an available update and the rest model none. The tests cover which page loads, the
 * keyboard workaround, both outcomes of the check, and the receiver's success and failure paths.
 * Helpers wait for the progress dialog and read the WebView's last loaded URL.
 */
package com.mirovel.biz5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void pointUpdateCheckAtServer() {
        // Unanswered checks get a 404.
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        Utils.update_url = server.url("/").toString();
    }

    @Test
    public void showsBundledPage() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no unpacked index.html, the page comes from the app's bundled assets.
        assertEquals("file:///android_asset/index.html", loadedUrl(activity));
    }

    @Test
    public void showsUnpackedUpdateOnceItExists() throws Exception {
        // getExternalFilesDir creates the folder, so the file can be written directly.
        File index = new File(distFolder(), "index.html");
        Files.write(index.toPath(), "<p>update</p>".getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///" + index, loadedUrl(activity));
    }

    @Test
    public void keyboardWorkaroundResizesContentOnlyWhenVisibleHeightChanges() {
        // With no permanent menu key, the expected content height leaves out the navigation bar.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int navigationBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        // After setup, the child's height is the root height minus the navigation bar height.
        assertEquals(child.getRootView().getHeight() - navigationBar, child.getLayoutParams().height);

        // A global layout with an unchanged visible height must leave a height set by hand
        // untouched.
        child.getLayoutParams().height = 123;
        child.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(123, child.getLayoutParams().height);
    }

    @Test
    public void updateCheckAnswered200EnqueuesDownloadAndShowsDialog() throws Exception {
        // A 200 answer to the check means an update is available.
        server.enqueue(new MockResponse().setResponseCode(200));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = awaitDialog();

        assertTrue(dialog.isShowing());
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The destination is the same file the receiver later looks for.
        assertEquals(Uri.parse(Utils.update_url + "update.zip"), request.getUri());
        assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(null), "update.zip")), request.getDestination());
    }

    @Test
    public void updateCheckAnsweredOtherwiseDoesNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check is a request for /update.zip; takeRequest waits up to 5 s for it.
        assertEquals("/update.zip", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // Gives a posted answer time to arrive and run before asserting that nothing happened.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void completedDownloadReplacesUpdateAndRecreatesScreen() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = awaitDialog();
        // A file that the new package lacks; it must be gone after the update.
        File stale = new File(distFolder(), "stale.js");
        assertTrue(stale.createNewFile());
        // Writes the package where the receiver looks, in place of a real download.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
                new File(controller.get().getExternalFilesDir(null), "update.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<p>update</p>".getBytes(StandardCharsets.UTF_8));
        }

        // Sent without a download id; the receiver works from the file on disk alone.
        controller.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();

        File index = new File(distFolder(), "index.html");
        assertEquals("<p>update</p>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        assertFalse(stale.exists());
        // Recreation reloads the page, now from the unpacked update.
        assertEquals("file:///" + index, loadedUrl(controller.get()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedDownloadClosesDialogAndKeepsPage() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = awaitDialog();

        // No zip was written, so the receiver only closes the dialog and returns.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("file:///android_asset/index.html", loadedUrl(activity));
    }

    private static File distFolder() {
        // Matches the folder MainActivity unpacks to for version code 107 and update folder
        // "dist".
        return RuntimeEnvironment.getApplication().getExternalFilesDir("107/dist");
    }

    // The check's answer arrives on OkHttp's thread and is posted to the paused main looper.
    private static Dialog awaitDialog() throws InterruptedException {
        // Waits up to 250 × 20 ms = 5 s; returns null if no dialog appeared.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String loadedUrl(Activity activity) {
        WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.cl)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
