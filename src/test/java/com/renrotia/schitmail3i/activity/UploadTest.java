/*
 * Drives the WebView's file chooser on a logged-in screen and checks how the activity answers the
 * page. Without the camera permission, a tap first asks for it with request code 1. Once the
 * permission is granted, the activity opens a chooser with request code 2 that wraps a gallery
 * picker and a camera capture. The picked or captured Uri, or null, goes back through the page's
 * callback. The tests feed permission and activity results to the activity by hand. answers_ keeps
 * every array the callback receives, so its size shows how many times the page was answered.
 */
package com.renrotia.schitmail3i.activity;

import static com.renrotia.schitmail3i.Host.addAccount;
import static com.renrotia.schitmail3i.Host.login;
import static com.renrotia.schitmail3i.Host.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's file input, answered from the camera or the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Every value delivered to the page's callback, in order; a null entry is a "no file" answer.
     */
    private final List<Uri[]> answers_ = new ArrayList<>();
    /**
     * The callback handed to onShowFileChooser; it only appends to answers_, so the tests can
     * count answers and read them back.
     */
    private final ValueCallback<Uri[]> page_ = answers_::add;
    private WebViewActivity web_;

    @Before
    public void logIn() {
        addAccount("A", "school-a", "a", false);
        web_ = login();
    }

    /**
     * What the WebView does when the page's file input is tapped.
     */
    private void tapFileInput() {
        // The params argument is null, so these tests cover only the chooser the activity builds
        // on its own.
        shadowOf(webView(web_)).getWebChromeClient().onShowFileChooser(webView(web_), page_, null);
    }

    private void grantCamera() {
        // Granting before the tap lets the activity open the chooser at once with no permission
        // request, which the later tests rely on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void pictureFromTheGalleryAfterThePermission() {
        tapFileInput();
        // Without the camera permission, the tap only requests it with code 1 and opens nothing
        // yet.
        assertEquals(1, shadowOf(web_).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(web_).getLastRequestedPermission().requestedPermissions);

        grantCamera();
        // Robolectric does not deliver the permission answer itself, so the test grants it and
        // then replays the result with the same code 1.
        web_.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult chooser = shadowOf(web_).getNextStartedActivityForResult();
        // The chooser's main intent is an image picker for the gallery, and its first initial
        // intent is the camera capture.
        assertEquals(2, chooser.requestCode);
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Result data that carries a Uri means the gallery was used, so that Uri goes back as a
        // one-element array.
        shadowOf(web_).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers_.size());
        assertArrayEquals(new Uri[]{picked}, answers_.get(0));
    }

    @Test
    public void photoFromTheCamera() {
        grantCamera();
        tapFileInput();
        IntentForResult chooser = shadowOf(web_).getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The camera intent already carries the output Uri the photo will be written to, before
        // the chooser starts.
        Uri saved = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(saved);

        // A successful result with null data is read as a camera shot, so the earlier output Uri
        // becomes the answer.
        shadowOf(web_).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{saved}, answers_.get(0));
    }

    @Test
    public void cancelledOrRefusedGivesNoFileOnce() {
        grantCamera();
        tapFileInput();
        IntentForResult chooser = shadowOf(web_).getNextStartedActivityForResult();
        // Cancelling answers the page with null rather than leaving it waiting.
        shadowOf(web_).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers_.size());
        assertEquals(null, answers_.get(0));

        // 返答は一度だけ
        web_.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        // A late result with the same code 2 does not reach the page a second time.
        assertEquals(1, answers_.size());

        // 権限を拒否した場合もファイルなしで返す
        tapFileInput();
        // A denied camera permission answers with null at once and shows the error toast instead
        // of opening the chooser.
        web_.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(2, answers_.size());
        assertEquals(null, answers_.get(1));
        assertEquals("エラー", ShadowToast.getTextOfLatestToast());
    }
}
