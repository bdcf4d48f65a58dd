/*
 * Logs in through Host before each test, then plays the page's side by calling WebViewActivity's
 * Android JavaScript interface with JSON that holds url and fileName. It checks the request queued
 * in DownloadManager and the loading dialog. complete() marks a queued request as finished, sends
 * the broadcast the app waits for, and returns the titles of the alerts that follow. Robolectric's
 * download manager numbers requests from 0 in the order they are queued, which is why the first
 * loop uses i as the id.
 */
package com.renrotia.schitmail3i.activity;

import static com.renrotia.schitmail3i.Host.addAccount;
import static com.renrotia.schitmail3i.Host.idle;
import static com.renrotia.schitmail3i.Host.login;
import static com.renrotia.schitmail3i.Host.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A file the page asks for is downloaded into Downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private WebViewActivity web_;
    private ShadowDownloadManager downloads_;

    @Before
    public void logIn() {
        addAccount("A", "school-a", "a", false);
        web_ = login();
        // Robolectric's shadow records each enqueued request so the tests can read it back and set
        // its status.
        downloads_ = shadowOf((DownloadManager) web_.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * What the page's script does: Android.postMessage(json).
     */
    private void postMessage(String json) {
        ((WebViewActivity.WebAppInterface) shadowOf(webView(web_)).getJavascriptInterface("Android")).postMessage(json);
        // Runs the work the interface posts to the main thread, so the request and the dialog
        // exist before the asserts.
        idle();
    }

    /**
     * The system finishes download id with status and sends its broadcast; returns the alert titles
     * shown after it.
     */
    private List<String> complete(long id, int status) {
        // The count is taken first so that only dialogs raised by this completion are returned.
        int shown = ShadowDialog.getShownDialogs().size();
        // The status set here is what the app finds when it looks up this id after the broadcast.
        shadowOf(downloads_.getRequest(id)).setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            // The title is read from appcompat's alertTitle view, so the alerts must be appcompat
            // dialogs for this lookup to find it.
            titles.add(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void twoFilesOneAfterTheOther() {
        String[] names = {"a.pdf", "b.xlsx"};
        for (int i = 0; i < names.length; i++) {
            long id = i;
            // The relative ../files/ URL is resolved against the loaded page's address, giving the
            // files path asserted below.
            postMessage("{\"url\":\"../files/" + names[i] + "\",\"fileName\":\"" + names[i] + "\"}");

            assertEquals(id + 1, downloads_.getRequestCount());
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads_.getRequest(id));
            assertEquals("https://mail.portal.example/mailapp/files/" + names[i], request.getUri().toString());
            // Environment.DIRECTORY_DOWNLOADS is "Download", so for a.pdf the destination ends in
            // Download/a.pdf.
            assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/" + names[i]));
            // The latest dialog is the loading dialog opened when the request was queued, and it
            // must close on completion.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());

            assertEquals(List.of("ファイルのダウンロードが成功しました。"), complete(id, DownloadManager.STATUS_SUCCESSFUL));
            assertFalse(loading.isShowing());
        }

        // An absolute URL is used as given; this third request gets id 2, and a failed status
        // brings up the failure title.
        postMessage("{\"url\":\"https://mail.portal.example/mailapp/files/c.pdf\",\"fileName\":\"c.pdf\"}");
        assertEquals(List.of("ファイルのダウンロードに失敗しました。"), complete(2, DownloadManager.STATUS_FAILED));
    }

    @Test
    public void aNameLeavingDownloadsIsRefused() {
        // fileName "../x" would leave the Downloads folder, so the app shows an error toast and
        // queues no request.
        postMessage("{\"url\":\"../files/x\",\"fileName\":\"../x\"}");

        assertEquals("エラー", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads_.getRequestCount());
    }
}
