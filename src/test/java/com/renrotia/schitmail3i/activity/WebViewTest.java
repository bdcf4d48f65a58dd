/*
 * Checks the WebView screen under Robolectric, with Host.PostingWebView installed as the WebView
 * shadow so the login and logout POSTs can be read back from postedUrl and postedData. Most tests
 * log in with Host.login and then call the screen's WebViewClient directly, in place of real page
 * events. The outcome is read from the finishing state, the result code, the started intents and
 * the last loaded URL. The account panel test follows a switch from one account to another by
 * starting a second activity from the intent the first one launched.
 */
package com.renrotia.schitmail3i.activity;

import static com.renrotia.schitmail3i.Host.addAccount;
import static com.renrotia.schitmail3i.Host.login;
import static com.renrotia.schitmail3i.Host.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import com.renrotia.schitmail3i.Host;
import com.renrotia.schitmail3i.R;
import com.renrotia.schitmail3i.manager.UserManager;
import com.renrotia.schitmail3i.util.AppConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

/**
 * Logging in to the mail site, the page rules and the account panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PostingWebView.class)
public class WebViewTest {
    private static Host.PostingWebView posted(WebViewActivity web) {
        // Shadow.extract returns the custom shadow, which exposes what the last POST sent.
        return Shadow.extract(webView(web));
    }

    private static WebViewClient client(WebViewActivity web) {
        // The client the activity installed on its WebView; the tests call its callbacks by hand.
        return shadowOf(webView(web)).getWebViewClient();
    }

    @Test
    public void logInPostsTheFormToTheMailSite() {
        addAccount("A", "school-a", "a", false);
        WebViewActivity web = login();

        UserManager userManager = new UserManager(RuntimeEnvironment.getApplication());
        // Selecting slot 0 lets getLoginPostData build the same body the screen should have
        // posted.
        userManager.setUser(0);
        assertEquals(AppConst.URL_APP + AppConst.URL_SERVLET, posted(web).postedUrl);
        assertEquals(userManager.getLoginPostData(), posted(web).postedData);
        // Only the tail of the user agent is checked, because the WebView supplies the part before
        // it.
        assertTrue(webView(web).getSettings().getUserAgentString().endsWith(AppConst.USER_AGENT + AppConst.DEV_VERSION));

        assertEquals(View.VISIBLE, web.findViewById(R.id.animFrame).getVisibility());
        // The loading animation stays visible until the first page finishes, and then it is
        // hidden.
        client(web).onPageFinished(webView(web), AppConst.URL_APP + "/u/main.jsp");
        assertEquals(View.GONE, web.findViewById(R.id.animFrame).getVisibility());
        assertFalse(web.isFinishing());
    }

    @Test
    public void forgottenLinksLoadTheirPages() {
        UserAddActivity form = Robolectric.buildActivity(UserAddActivity.class).setup().get();
        // The add-account form has three links, and each must start a WebViewActivity that loads
        // its matching page under URL_APP.
        int[] links = {R.id.forgetSchool, R.id.forgetId, R.id.forgetPass};
        String[] pages = {AppConst.URL_FORGET_SCHOOL, AppConst.URL_FORGET_ID, AppConst.URL_FORGET_PASS};
        for (int i = 0; i < links.length; i++) {
            form.findViewById(links[i]).performClick();
            Intent intent = shadowOf(form).getNextStartedActivity();
            // Building the activity from the intent the click produced checks the intent's extras,
            // not just its target.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(AppConst.URL_APP + pages[i], shadowOf(webView(web)).getLastLoadedUrl());
        }
    }

    @Test
    public void failuresEndTheScreen() {
        addAccount("A", "school-a", "a", false);

        // 5秒以内にページが表示されない
        WebViewActivity web = login();
        // Idling the main looper for five seconds fires the load timeout, which ends the screen
        // with RESULT_FAILURE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(web.isFinishing());
        assertEquals(AppConst.RESULT_FAILURE, shadowOf(web).getResultCode());

        // 表示されたページはタイマーを止める
        web = login();
        // A finished page cancels the timeout, so the same five seconds pass without the screen
        // finishing.
        client(web).onPageFinished(webView(web), AppConst.URL_APP + "/u/main.jsp");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(web.isFinishing());

        web = login();
        client(web).onReceivedError(webView(web), -2, "host", AppConst.URL_APP);
        // The onPageFinished that follows an error does not count as a good load, and the screen
        // still ends with RESULT_FAILURE.
        client(web).onPageFinished(webView(web), AppConst.URL_APP);
        assertEquals(AppConst.RESULT_FAILURE, shadowOf(web).getResultCode());
        assertTrue(web.isFinishing());

        web = login();
        // Any SSL error ends the screen with RESULT_FAILURE; a null handler and null error pass
        // here, so this path uses neither.
        client(web).onReceivedSslError(webView(web), null, null);
        assertEquals(AppConst.RESULT_FAILURE, shadowOf(web).getResultCode());
        assertTrue(web.isFinishing());
    }

    @Test
    public void pagesThatEndTheScreen() {
        addAccount("A", "school-a", "a", false);
        String[] urls = {
                AppConst.URL_APP + AppConst.URL_LOGIN + "?a=1",
                AppConst.URL_APP + AppConst.URL_LOGIN,
                AppConst.URL_APP + "/u/main.jsp?p=noPush"};
        // Paired by index with urls: the login page with a query gives RESULT_FUNCTION_ERROR, the
        // bare login page RESULT_LOGIN_ERROR, and main.jsp with p=noPush RESULT_CHANGE_NO_PUSH.
        int[] results = {AppConst.RESULT_FUNCTION_ERROR, AppConst.RESULT_LOGIN_ERROR, AppConst.RESULT_CHANGE_NO_PUSH};
        for (int i = 0; i < urls.length; i++) {
            WebViewActivity web = login();
            // A current page is loaded first, so the override is judged as navigation away from
            // main.jsp.
            webView(web).loadUrl(AppConst.URL_APP + "/u/main.jsp");
            client(web).shouldOverrideUrlLoading(webView(web), urls[i]);
            assertTrue(web.isFinishing());
            assertEquals(results[i], shadowOf(web).getResultCode());
        }
    }

    @Test
    public void linksThatStayOrLeave() {
        addAccount("A", "school-a", "a", false);
        WebViewActivity web = login();
        WebView view = webView(web);
        View userFrame = web.findViewById(R.id.userFrame);

        // change-user.jsp はアカウント欄を開閉するだけ
        view.loadUrl(AppConst.URL_APP + "/u/main.jsp");
        // The request is consumed and nothing loads; each call flips the panel, so two calls in a
        // row leave it hidden again.
        assertTrue(client(web).shouldOverrideUrlLoading(view, AppConst.URL_APP + "/u/change-user.jsp"));
        assertEquals(View.VISIBLE, userFrame.getVisibility());
        assertTrue(client(web).shouldOverrideUrlLoading(view, AppConst.URL_APP + "/u/change-user.jsp"));
        assertEquals(View.GONE, userFrame.getVisibility());

        // 詳細ページからのサイト外リンクは別アプリで開く
        Host.clearStarted();
        // Clearing earlier started intents lets the null check below see only what these links
        // start.
        view.loadUrl(AppConst.URL_APP + "/u/bbs-detail.jsp?id=1");
        // A link inside the site returns false, so the WebView loads it itself and no other app is
        // started.
        assertFalse(client(web).shouldOverrideUrlLoading(view, AppConst.URL_APP + "/u/bbs-list.jsp"));
        assertNull(shadowOf(web).getNextStartedActivity());
        // From a detail page, a link off the site is consumed and handed to another app with
        // ACTION_VIEW.
        assertTrue(client(web).shouldOverrideUrlLoading(view, "https://www.example.org/event"));
        Intent outside = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/event", outside.getDataString());

        // PDFはビューア経由
        assertTrue(client(web).shouldOverrideUrlLoading(view, AppConst.URL_APP + "/a.pdf?a=1&b=2"));
        // A PDF link is consumed, and the WebView loads an embedded viewer whose url parameter is
        // the whole PDF URL percent-encoded with its query, so a&b become a%3D1%26b%3D2.
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https%3A%2F%2Fmail.portal.example%2Fmailapp%2Fa.pdf%3Fa%3D1%26b%3D2",
                shadowOf(view).getLastLoadedUrl());
        assertFalse(web.isFinishing());
    }

    @Test
    public void accountPanel() {
        addAccount("A", "school-a", "a", true);
        addAccount("B", "school-b", "b", false);
        // Two accounts fill the spinner, and the logged-in one, A, is selected first.
        WebViewActivity web = login();

        // アカウント切り替え: ログアウトしてから選んだアカウントで開き直す
        Spinner spinner = web.findViewById(R.id.changeUserSelect);
        assertEquals("A", spinner.getSelectedItem());
        spinner.setSelection(1);
        web.findViewById(R.id.changeBtn).performClick();
        // Switching first posts the logout form, then finishes this screen and starts a new one
        // for the chosen slot.
        assertEquals("cid=" + AppConst.POST_LOGOUT_CID, posted(web).postedData);
        assertTrue(web.isFinishing());
        Intent reload = shadowOf(web).getNextStartedActivity();
        // Spinner position 1 becomes the userNo extra, and the new screen logs in with B's login
        // id.
        assertEquals(1, reload.getIntExtra("userNo", -1));
        WebViewActivity switched = Robolectric.buildActivity(WebViewActivity.class, reload).setup().get();
        assertTrue(posted(switched).postedData.contains("login_id=b&"));

        switched.findViewById(R.id.frameLinkAddUser).performClick();
        assertEquals(UserAddActivity.class.getName(), shadowOf(switched).getNextStartedActivity().getComponent().getClassName());

        View userFrame = switched.findViewById(R.id.userFrame);
        // The panel is made visible by hand, so the test can see the push button hide it again.
        userFrame.setVisibility(View.VISIBLE);
        switched.findViewById(R.id.pushBtn).performClick();
        // The push button loads the push settings page in the same WebView.
        assertEquals(AppConst.URL_APP + AppConst.URL_PUSH_EDIT, shadowOf(webView(switched)).getLastLoadedUrl());
        assertEquals(View.GONE, userFrame.getVisibility());

        // 引っ張って更新
        userFrame.setVisibility(View.VISIBLE);
        // Pull to refresh reloads the page exactly once and also closes the panel.
        switched.onRefresh();
        assertEquals(1, shadowOf(webView(switched)).getReloadInvocations());
        assertEquals(View.GONE, userFrame.getVisibility());

        switched.findViewById(R.id.logoutBtn).performClick();
        // Logout posts the logout form to the servlet and then starts MainActivity with autoLogin
        // set to false.
        assertEquals(AppConst.URL_APP + AppConst.URL_SERVLET, posted(switched).postedUrl);
        assertEquals("cid=" + AppConst.POST_LOGOUT_CID, posted(switched).postedData);
        Intent main = shadowOf(switched).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra("autoLogin", true));
    }

    @Test
    public void backGoesBackInThePageOrEndsTheScreen() {
        addAccount("A", "school-a", "a", false);
        WebViewActivity web = login();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        shadowOf(webView(web)).setCanGoBack(true);
        // While the page has history, back goes back inside the WebView and the screen stays open.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView(web)).getGoBackInvocations());
        assertFalse(web.isFinishing());

        shadowOf(webView(web)).setCanGoBack(false);
        // With no history left, back finishes the screen with result code 1.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
        assertEquals(1, shadowOf(web).getResultCode());
    }
}
