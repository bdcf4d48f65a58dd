package com.renrotia.schitmail3i;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.renrotia.schitmail3i.activity.MainActivity;
import com.renrotia.schitmail3i.activity.UserAddActivity;
import com.renrotia.schitmail3i.activity.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: what the user types and taps, and what the device hands back.
 */
public final class Host {
    private Host() {}

    /**
     * Robolectric's WebView with the form posts recorded.
     */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        public String postedUrl;
        public String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }

    /**
     * Forgets what was started so far, so that the next check sees only what follows.
     */
    public static void clearStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until done is true, for work that ends on another thread.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void fill(Activity form, String name, String url, String id, String pass, boolean autoLogin) {
        ((EditText) form.findViewById(R.id.accountName)).setText(name);
        ((EditText) form.findViewById(R.id.schoolUrl)).setText(url);
        ((EditText) form.findViewById(R.id.loginId)).setText(id);
        ((EditText) form.findViewById(R.id.password)).setText(pass);
        ((CheckBox) form.findViewById(R.id.autoLogin)).setChecked(autoLogin);
    }

    /**
     * Enters an account through the add screen's form and saves it.
     */
    public static UserAddActivity addAccount(String name, String url, String id, boolean autoLogin) {
        UserAddActivity form = Robolectric.buildActivity(UserAddActivity.class).setup().get();
        fill(form, name, url, id, "pass-" + id, autoLogin);
        clearStarted();
        form.findViewById(R.id.saveLoginBtn).performClick();
        idle();
        return form;
    }

    public static MainActivity launchMain(Boolean autoLogin) {
        // 通知とメディアの権限は許可済みの端末とする
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES);
        clearStarted();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (autoLogin != null) {
            intent.putExtra("autoLogin", autoLogin);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Logs in from the start screen and opens the web screen it asked for.
     */
    public static WebViewActivity login() {
        Intent next = shadowOf(launchMain(null)).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    public static String latestAlert() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
