/*
 * Watches a WebView hosted by an activity and ends that activity with a result code when loading
 * fails, times out, hits an SSL error or reaches certain server pages. Navigation checks run in
 * shouldOverrideUrlLoading. A five-second timer started at construction and the failure flag from
 * onReceivedError are both settled in onPageFinished, which also hides the loading animation.
 */
package com.renrotia.schitmail3i.views;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.renrotia.schitmail3i.R;
import com.renrotia.schitmail3i.util.AppConst;

public class CustomWebViewClient extends WebViewClient {
    private AppCompatActivity activity_;

    /**
     * True until the first page finishes, and the timeout task acts only while it is still set.
     */
    private boolean isTimeout;

    private Handler handler;
    private Runnable timeoutTask;

    private boolean isFailure;

    public CustomWebViewClient(AppCompatActivity activity) {
        activity_ = activity;
        isTimeout = true;

        // タイムアウトしたときの処理
        handler = new Handler();
        timeoutTask = new Runnable() {
            @Override
            public void run() {

                if (!isTimeout) return;

                Intent intent = new Intent();
                activity_.setResult(AppConst.RESULT_FAILURE, intent);
                activity_.finish();
            }
        };
        // One check five seconds after construction, not one per page: if no page has finished by
        // then, the activity ends with RESULT_FAILURE.
        handler.postDelayed(timeoutTask, 5000);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        isTimeout = false;

        // エラーが発生したときの処理
        if (isFailure) {
            Intent intent = new Intent();
            activity_.setResult(AppConst.RESULT_FAILURE, intent);
            activity_.finish();
        }

        // アニメーション非表示
        RelativeLayout animFrame = activity_.findViewById(R.id.animFrame);
        animFrame.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        isFailure = true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){

        String currentUrl = view.getUrl();

        // ログアウトしたとき（再ログインするとき）
        String loginUrl = AppConst.URL_APP + AppConst.URL_LOGIN;
        // This is a substring match, so the login page is caught with any query string.
        if (url.contains(loginUrl)) {
            // 遷移先のパラメータから受信設定からログアウトしたかどうか判断する
            Intent intent = new Intent();
            // For example, ".../u/login.jsp?a=1" gives RESULT_FUNCTION_ERROR, and any other query
            // gives RESULT_LOGIN_ERROR.
            if (url.contains("a=1")) {
                activity_.setResult(AppConst.RESULT_FUNCTION_ERROR, intent);
            } else {
                activity_.setResult(AppConst.RESULT_LOGIN_ERROR, intent);
            }
            // No return follows, so the checks below still run on this URL.
            activity_.finish();
        }

        // 受信設定したとき
        String noPushUrl = "/u/main.jsp?p=noPush";
        if (url.contains(noPushUrl)) {
            Intent intent = new Intent();
            activity_.setResult(AppConst.RESULT_CHANGE_NO_PUSH, intent);
            activity_.finish();
        }

        // ユーザー切り替え画面の表示・非表示を切り替える
        String customActionUrl = "/u/change-user.jsp";
        if (url.contains(customActionUrl)) {

            FrameLayout userFrame = activity_.findViewById(R.id.userFrame);

            if (userFrame.getVisibility() == View.VISIBLE) {
                userFrame.setVisibility(View.GONE);
            } else {
                userFrame.setVisibility(View.VISIBLE);
            }

            // Returning true keeps the WebView on the current page, so the link only toggles the
            // user panel.
            return true;
        }

        // 詳細ページからアプリ外のページへ移動するときは外部で表示する
        String detailUrl = "bbs-detail.jsp";
        // Only links from a detail page that lead outside the app's base URL go to an outside app
        // through ACTION_VIEW.
        if (currentUrl.contains(detailUrl) && !url.contains(AppConst.URL_APP)) {

            // 別ページで表示
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);

            return true;
        }

        // PDFはビューア経由で表示する
        String pdfSource = "https://docs.google.com/viewer?embedded=true&url=";
        // ".pdf" is matched anywhere in the URL, not only at its end. The PDF's URL is encoded as
        // the viewer's url parameter, and true keeps the WebView from loading the PDF itself.
        if (url.contains(".pdf")) {
            view.loadUrl(pdfSource + Uri.encode(url));
            return true;
        }

        // Returning false lets the WebView load every other URL itself.
        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        // SSLエラーが発生した場合の処理
        Intent intent = new Intent();
        activity_.setResult(AppConst.RESULT_FAILURE, intent);
        activity_.finish();
    }
}
