/*
 * Hosts the web app in a WebView for one of the saved user accounts. onCreate wires the views,
 * appends AppConst.USER_AGENT and DEV_VERSION to the user agent, selects the user given by the
 * "userNo" extra, and then lets startWebView pick the first page from the "action" extra. The
 * spinner switches accounts: it posts a logout, then restarts this activity with the new userNo
 * through reload. Page scripts call Android.postMessage with JSON naming a file, and the activity
 * hands that file to DownloadManager. The fields fullUrl, fileName and downloadID carry one
 * download across the permission callback and the completion broadcast, which closes the loading
 * dialog and reports the result.
 */
package com.renrotia.schitmail3i.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.renrotia.schitmail3i.R;
import com.renrotia.schitmail3i.manager.UserManager;
import com.renrotia.schitmail3i.model.User;
import com.renrotia.schitmail3i.util.AppConst;
import com.renrotia.schitmail3i.views.AlertDialogFragment;
import com.renrotia.schitmail3i.views.CustomWebChromeClient;
import com.renrotia.schitmail3i.views.CustomWebViewClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own refresh and click listener, so pull-to-refresh and every button, link
 * and web view click are routed to onRefresh and onClick below.
 */
public class WebViewActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener
        , View.OnClickListener {
    private WebView webView;
    private CustomWebViewClient viewClient;
    /**
     * Kept as a field because the permission and activity-result callbacks forward file-chooser
     * results to it.
     */
    private CustomWebChromeClient chromeClient;
    private ImageView loadingImg;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Panel that holds the account spinner, push, logout and add-user controls; refresh and the
     * push button hide it.
     */
    private FrameLayout userFrame_;

    private Button pushBtn_;
    private Button logoutBtn_;
    private Spinner changeUserSelect_;
    private Button changeBtn_;
    private TextView linkAddUser_;

    /**
     * Accounts from UserManager, kept in list order; they supply the spinner labels and are
     * searched by name in getSelectUserNo.
     */
    private List<User> userList_;

    /**
     * Number of the account in use. setUserSelect preselects it, and reload writes it back into
     * the restarting intent.
     */
    private int userNo_;
    private UserManager userManager_;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Animation am = AnimationUtils.loadAnimation(this, R.anim.animator_loading);
        loadingImg = findViewById(R.id.loadingImg);
        loadingImg.startAnimation(am);

        userFrame_      = findViewById(R.id.userFrame);
        changeUserSelect_ = findViewById(R.id.changeUserSelect);
        changeBtn_   = findViewById(R.id.changeBtn);
        changeBtn_.setOnClickListener(this);

        linkAddUser_ = findViewById(R.id.frameLinkAddUser);
        // Html.fromHtml turns the u tag into an underline span, so the text is drawn as an
        // underlined link.
        linkAddUser_.setText(Html.fromHtml("<u>" + getString(R.string.rink_add_user) + "</u>"));
        linkAddUser_.setOnClickListener(this);
        pushBtn_ = findViewById(R.id.pushBtn);
        pushBtn_.setOnClickListener(this);
        logoutBtn_  = findViewById(R.id.logoutBtn);
        logoutBtn_.setOnClickListener(this);

        webView = findViewById(R.id.webView);
        webView.setOnClickListener(this);

        chromeClient = new CustomWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        // The cache is cleared on every creation, including restarts from reload, so pages are
        // fetched again each time.
        webView.clearCache(true);
        // Page scripts reach WebAppInterface as window.Android; its postMessage is the only
        // download entry point.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        // リモートデバッグはデバッグビルドのみ
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        viewClient = new CustomWebViewClient(this);
        webView.setWebViewClient(viewClient);
        // The default agent string is kept and the app marker and version are appended, so every
        // request from this WebView carries them.
        String agent = webView.getSettings().getUserAgentString();
        agent += AppConst.USER_AGENT + AppConst.DEV_VERSION;
        webView.getSettings().setUserAgentString(agent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setOnClickListener(this);

        userManager_ = new UserManager(getApplicationContext());
        // Casting to Integer unboxes the value, so a missing "userNo" extra throws
        // NullPointerException here.
        userNo_ = (Integer) getIntent().getSerializableExtra("userNo");
        userManager_.setUserList();
        userList_ = userManager_.getUserList();
        userManager_.setUserList();
        // The user is selected before startWebView asks userManager_ for the login post data.
        userManager_.setUser(userNo_);

        setUserSelect();
        startWebView();
    }

    private void startWebView(){
        // The "action" extra holds the view id of the control that opened this screen. An id that
        // matches no case loads nothing.
        int action = (Integer) getIntent().getSerializableExtra("action");
        switch (action) {
            case R.id.loginBtn:
            case R.id.saveLoginBtn:
                // Sends the login fields as a POST body to the servlet URL; getBytes encodes them
                // with the platform default charset.
                String postData = userManager_.getLoginPostData();
                String postURL = AppConst.URL_APP + AppConst.URL_SERVLET;
                webView.postUrl(postURL, postData.getBytes());
                break;

            case R.id.forgetPass:
                webView.loadUrl(AppConst.URL_APP + AppConst.URL_FORGET_PASS);
                break;

            case R.id.forgetId:
                webView.loadUrl(AppConst.URL_APP + AppConst.URL_FORGET_ID);
                break;

            case R.id.forgetSchool:
                webView.loadUrl(AppConst.URL_APP + AppConst.URL_FORGET_SCHOOL);
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRefresh() {
        webView.reload();
        // Refresh also hides the account panel so it does not stay open over the reloaded page.
        if(userFrame_.getVisibility() == View.VISIBLE) {
            userFrame_.setVisibility(View.GONE);
        }

        // Stops the refresh spinner at once, right after the reload starts, rather than waiting
        // for the page to finish.
        if(swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. Only at its start does it return result code 1 and
        // close the activity, and the key is consumed either way.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(webView.canGoBack()){
                webView.goBack();
            } else {
                setResult(1, new Intent());
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Results arrive in onRequestPermissionsResult under the same requestCode. postMessage uses
     * REQUEST_CODE.
     */
    public void checkPermission(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // カメラやギャラリーから画像を選択
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chromeClient.openCameraGalleryChooser(this);
                } else {
                    // On denial the chooser client is handed null before the error toast is shown.
                    chromeClient.callOnReceiveValue(null);
                    Toast.makeText(this, "エラー", Toast.LENGTH_LONG).show();
                }
                break;

            // postMessage returned early to ask for this permission, so the saved fullUrl and
            // fileName are used now. The receiver is also registered here because that early
            // return skipped its own registration.
            case REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadAndSaveFile(fullUrl, fileName);
                    registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                } else {
                    Toast.makeText(this, "ストレージへのアクセスが拒否されました", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 選択した画像
        if (requestCode == 2) {
            // Other request codes only reach the log line below.
            chromeClient.cleanUpOnBackFromFileChooser(this, resultCode, data);
        }
        Log.d("", "requestCode:" + requestCode + ", resultCode:" + resultCode);
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            switch (view.getId()){
                // Logs out the current session, reads the chosen account into userNo_, and
                // restarts. reload reuses the original intent, so the same "action" extra drives
                // startWebView again, now for the new user.
                case R.id.changeBtn:
                    postLogOut();
                    getSelectUserNo();
                    reload();
                    break;

                case R.id.frameLinkAddUser:
                    // When getAddUserNo exceeds 10, the limit dialog is shown instead of
                    // UserAddActivity.
                    if(userManager_.getAddUserNo() > 10){
                        AlertDialogFragment addAccountFragment = new AlertDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", AppConst.LOGIN_OVER_ACCOUNT_MESSAGE);
                        addAccountFragment.setArguments(bundle);
                        addAccountFragment.show(getSupportFragmentManager()
                                ,AppConst.LOGIN_OVER_ACCOUNT_MESSAGE);
                    } else {
                        Intent intent2 = new Intent(this, UserAddActivity.class);
                        startActivity(intent2);
                    }
                    break;

                case R.id.pushBtn:
                    webView.loadUrl(AppConst.URL_APP + AppConst.URL_PUSH_EDIT);
                    userFrame_.setVisibility(View.GONE);
                    break;

                case R.id.logoutBtn:
                    // Posts the logout, then opens MainActivity with autoLogin false; this
                    // activity is not finished here.
                    postLogOut();
                    Intent intent =new Intent(this, MainActivity.class);
                    intent.putExtra("autoLogin", false);
                    startActivity(intent);
                    break;

            }
        }
    }

    private void postLogOut() {
        // The logout command id is posted to the same servlet URL used for login.
        String postData = "cid=" + AppConst.POST_LOGOUT_CID;
        String postURL = AppConst.URL_APP + AppConst.URL_SERVLET;
        webView.postUrl(postURL, postData.getBytes());
    }

    private void setUserSelect() {
        List<String> list = new ArrayList<String>();

        int i= 0;
        int selectId = 0;

        // Labels follow list order, and selectId records the index whose number equals userNo_.
        // For example, accounts numbered 3, 5 and 8 with userNo_ 5 give selectId 1. If none match,
        // the first entry stays selected.
        for (User user:userList_) {
            list.add(user.getAccountName());
            if (user.getNo() == userNo_){
                selectId = i;
            }
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(WebViewActivity.this, R.layout.sppiner_row, list);
        changeUserSelect_.setAdapter(adapter);
        changeUserSelect_.setSelection(selectId);
    }

    private void getSelectUserNo() {
        String name = (String) changeUserSelect_.getSelectedItem();
        // Matching is by account name, so with duplicate names the last match wins. If nothing
        // matches, userNo_ keeps its old value.
        for (User user:userList_) {
            if (user.getAccountName().equals(name)){
                userNo_ = user.getNo();
            }
        }
    }

    /**
     * Restarts this activity with its own intent, which now carries the new userNo_. The zero
     * transitions and FLAG_ACTIVITY_NO_ANIMATION suppress the closing and opening animations.
     */
    public void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("userNo", userNo_);
        finish();
        overridePendingTransition(0, 0);

        startActivity(intent);
    }

    private void downloadAndSaveFile(String fullUrl, String fileName) {
        // Rejects names that would land outside Downloads before anything is queued.
        if (!isInsideDownloadsDir(fileName)) {
            Toast.makeText(this, "エラー", Toast.LENGTH_LONG).show();
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fullUrl))
                .setTitle("File Download")
                .setDescription("Downloading")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The id is kept so the completion receiver can pick out this download among all
        // DownloadManager broadcasts. The loading dialog cannot be cancelled and is closed only by
        // that receiver.
        downloadID = downloadManager.enqueue(request);
        showLoadingDialog();
    }


    /**
     * Canonical paths resolve ".." segments, and the destination must start with the base path
     * plus a separator. With base /d/Download, "a.pdf" gives /d/Download/a.pdf and passes, while
     * "../a.pdf" gives /d/a.pdf and fails. A name that resolves to the base itself, or to a
     * sibling such as /d/Download2, also fails.
     */
    private boolean isInsideDownloadsDir(String fileName) {
        try {
            File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String basePath = base.getCanonicalPath();
            String destPath = new File(base, fileName).getCanonicalPath();
            return destPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void showLoadingDialog() {
        loadingDialog = new Dialog(this);
        // The dialog has no title and a transparent window, so only the custom loading layout
        // shows; users cannot dismiss it.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCancelable(false);

        loadingDialog.setContentView(R.layout.loading_dialog_layout);
        if(loadingDialog.getWindow() != null){
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 1000 keeps storage requests apart from request code 1, which the image chooser uses.
     */
    private final int REQUEST_CODE = 1000;
    /**
     * These hold the pending download between postMessage and the permission callback, and each
     * message overwrites them.
     */
    private String fullUrl = "" ;
    private String fileName = "" ;

    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void postMessage(String msg) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fullUrl = "" ;
                    Gson gson = new Gson();
                    // Gson fills Message by the JSON keys url and fileName; a missing key leaves
                    // that field null.
                    Message message = gson.fromJson(msg, Message.class);
                    fileName = message.getFileName();

                    String destinationFile = message.getUrl();
                    String search = "../";
                    // When the URL contains "../", everything after its first occurrence is
                    // appended to URL_APP. For example, "files/../docs/a.pdf" has the match at
                    // index 6, keeps "docs/a.pdf", and becomes URL_APP + "/docs/a.pdf".
                    int index = destinationFile.indexOf(search);
                    if (index != -1) {
                        String extractedText = destinationFile.substring(index + search.length());
                        fullUrl = AppConst.URL_APP + "/" + extractedText;
                    } else {
                        // 絶対URLはそのまま、相対URLはサイトの基準URLから解決する
                        fullUrl = URI.create(AppConst.URL_APP + "/").resolve(destinationFile).toString();
                    }
                    // Below API 33 both storage permissions must already be granted. Otherwise
                    // they are requested and this run ends, and onRequestPermissionsResult carries
                    // on. From API 33 on, the download starts without a check.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        if (ActivityCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                || ActivityCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                            };
                            checkPermission(permissions, REQUEST_CODE);
                            return;
                        } else {
                            downloadAndSaveFile(fullUrl, fileName);
                        }
                    } else {
                        downloadAndSaveFile(fullUrl, fileName);
                    }

                    // ダウンロード完了の通知を受け取るレシーバーを登録
                    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    // From API 33 registerReceiver takes an export flag. RECEIVER_EXPORTED lets
                    // the system's DownloadManager broadcast reach this receiver.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED);
                    } else {
                        registerReceiver(downloadReceiver, filter);
                    }
                }
            });
        }

        /**
         * A plain holder that Gson fills by field name from the page's JSON.
         */
        public class Message {
            private String url;
            private String fileName;

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getFileName() {
                return fileName;
            }

            public void setFileName(String fileName) {
                this.fileName = fileName;
            }
        }
    }

    private Dialog loadingDialog;
    /**
     * Id returned by enqueue. The receiver compares each broadcast against it, and -1 marks the
     * download as handled.
     */
    private long downloadID ;
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of -1 means a broadcast without an id never matches a real download.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadID == id) {
                // 受信登録はダウンロードごとに増えるので、完了の処理は一度だけにする
                downloadID = -1;
                dismissLoadingDialog();
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);

                // Reads the finished download's row by id. Statuses other than success or failure
                // show no alert.
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        showAlert("ファイルのダウンロードが成功しました。", "ダウンロードフォルダに保存されました。");
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        showAlert("ファイルのダウンロードに失敗しました。", "");
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
    };

    /**
     * Builds a plain dialog whose OK button has no listener, so pressing it just dismisses the
     * dialog.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
