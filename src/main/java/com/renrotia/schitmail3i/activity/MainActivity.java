/*
 * Shows the start screen for choosing a stored account and logging in with it. It loads the
 * accounts through UserManager, lists their names in a spinner and switches between three layouts
 * by changing which views are visible: an add-account layout when no account exists, a normal
 * login layout, and a delete layout. Logging in turns the spinner's name into a User, starts a
 * push-token fetch if that user has none, and opens WebViewActivity with the user number; the
 * result of that screen may start the login again. changeMode logs in automatically unless the
 * launching intent carries autoLogin=false, which reload and the cancel button set.
 */
package com.renrotia.schitmail3i.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.renrotia.schitmail3i.R;
import com.renrotia.schitmail3i.manager.UserManager;
import com.renrotia.schitmail3i.model.User;
import com.renrotia.schitmail3i.util.AppConst;
import com.renrotia.schitmail3i.util.AppUtil;
import com.renrotia.schitmail3i.views.AlertDialogFragment;
import com.renrotia.schitmail3i.views.ConfirmDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView linkAddUser_, linkHelp_, linkDeleteUser_, deleteUserText_;
    private Button loginButton_;
    private Button addUserBtn_;
    private Button deleteUserBtn_;
    private Button deleteCancelBtn_;
    private Spinner userSelect_;
    private FrameLayout userSelectFrame_;
    /**
     * Set only by getSelectUser, and read by the login, token, delete and result paths.
     */
    private User  selectUser_;

    /**
     * Loaded once in onCreate; reload restarts the activity, which runs onCreate again and so
     * reads the stored accounts afresh.
     */
    private List<User> userList_;

    private UserManager userManager_;
    /**
     * Tags the permission request so that onRequestPermissionsResult can recognise its answer.
     */
    private final int REQUEST_CODE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1秒待機する
        try {
            // Runs on the main thread, so the screen does not respond for that second; an
            // interrupt just ends the wait early.
            Thread.sleep(1000);
        } catch (InterruptedException e) {}

        // 通常テーマを設定する
        setTheme(R.style.AppTheme);

        // setContentView comes after setTheme, so the layout is inflated with AppTheme.
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        userSelectFrame_ = findViewById(R.id.userSelectFrame);
        userSelect_ = findViewById(R.id.userSelect);
        loginButton_= findViewById(R.id.loginBtn);
        loginButton_.setOnClickListener(this);
        addUserBtn_ = findViewById(R.id.addUserBtn);
        addUserBtn_.setOnClickListener(this);

        linkAddUser_ = findViewById(R.id.linkAddUser);
        // Underlined text only looks like a link; the click itself is handled in onClick.
        linkAddUser_.setText(Html.fromHtml("<u>" + getString(R.string.rink_add_user) + "</u>"));
        linkAddUser_.setOnClickListener(this);
        linkHelp_ = findViewById(R.id.linkHelp);
        linkHelp_.setText(Html.fromHtml("<a href=\"https://mail-help.example/support/mail\">" + getString(R.string.rink_q_a) + "</a>"));
        // This label holds a real anchor, so LinkMovementMethod makes it tappable and it needs no
        // click listener.
        linkHelp_.setMovementMethod(LinkMovementMethod.getInstance());
        linkDeleteUser_ = findViewById(R.id.linkDeleteUser);
        linkDeleteUser_.setText(Html.fromHtml("<u>" + getString(R.string.rink_delete_user) + "</u>"));
        linkDeleteUser_.setOnClickListener(this);

        deleteUserText_ = findViewById(R.id.deleteUserText);
        deleteUserBtn_ = findViewById(R.id.deleteUserBtn);
        deleteUserBtn_.setOnClickListener(this);
        deleteCancelBtn_ = findViewById(R.id.deleteCancelBtn);
        deleteCancelBtn_.setOnClickListener(this);

        // Stored accounts are loaded before they are read; both activities call setUserList and
        // then getUserList in that order.
        userManager_ = new UserManager(getApplicationContext());
        userManager_.setUserList();
        userList_ = userManager_.getUserList();

        // 表示モードを切り替える
        changeMode();

        // Android 13以上の場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 通知とメディアの権限が無い場合
            if (ActivityCompat.checkSelfPermission(this
                    , Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(this
                    , Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested together even if only one is missing; the answer
                // arrives in onRequestPermissionsResult under REQUEST_CODE.
                checkPermission(new String[]{
                        android.Manifest.permission.POST_NOTIFICATIONS
                        , Manifest.permission.READ_MEDIA_IMAGES
                }, REQUEST_CODE
                );
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            switch (view.getId()) {
                // getSelectUser runs first because checkToken and the intent extras both read
                // selectUser_.
                case R.id.loginBtn:
                    // ログインボタン押下
                    getSelectUser();
                    // トークンの確認
                    checkToken();

                    // Webviewにログイン情報を渡す
                    Intent intent_loginbtn = new Intent(this, WebViewActivity.class);
                    // checkToken only starts an asynchronous fetch, so this intent is sent before
                    // any new token is stored; the web screen gets the login button id as its
                    // action and the chosen user's number.
                    intent_loginbtn.putExtra("action", view.getId());
                    intent_loginbtn.putExtra("userNo", selectUser_.getNo());
                    // The outcome comes back to onActivityResult under
                    // REQUEST_CODE_WEB_VIEW_FOR_MAIN.
                    startActivityForResult(intent_loginbtn, AppConst.REQUEST_CODE_WEB_VIEW_FOR_MAIN);

                    break;
                case R.id.addUserBtn:
                case R.id.linkAddUser:
                    // Any number above 10 counts as over the limit: 11 shows the over-limit
                    // dialog, while 10 still opens the add screen.
                    int add_user_no = userManager_.getAddUserNo();
                    // 人数オーバーの場合
                    if (add_user_no > 10) {
                        // メッセージダイアログを表示
                        AlertDialogFragment dialog = new AlertDialogFragment();
                        Bundle args = new Bundle();
                        String msg = AppConst.LOGIN_OVER_ACCOUNT_MESSAGE;
                        args.putString("message", msg);
                        dialog.setArguments(args);
                        // The message string also serves as the fragment tag.
                        dialog.show(getSupportFragmentManager(), msg);
                    }else {
                        // ユーザ追加画面へ
                        Intent intent_add = new Intent(this, UserAddActivity.class);
                        startActivityForResult(intent_add, AppConst.REQUEST_CODE_EDIT_USER);
                    }
                    break;
                case R.id.linkDeleteUser:
                    // Delete mode keeps the spinner visible for choosing the account, hides the
                    // login and add controls, and shows the delete text and buttons.
                    userSelectFrame_.setVisibility(View.VISIBLE);
                    loginButton_.setVisibility(View.GONE);
                    linkAddUser_.setVisibility(View.GONE);
                    addUserBtn_.setVisibility(View.GONE);
                    linkDeleteUser_.setVisibility(View.GONE);
                    deleteUserText_.setVisibility(View.VISIBLE);
                    deleteUserBtn_.setVisibility(View.VISIBLE);
                    deleteCancelBtn_.setVisibility(View.VISIBLE);
                    break;
                case R.id.deleteUserBtn:
                    // 念の為呼ぶ（スピナー選択してるのでほぼいらない）
                    getSelectUser();

                    // 確認ダイアログを表示
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    Bundle args = new Bundle();
                    String msg = AppConst.ACCOUNT_DELETE_MESSAGE;
                    args.putString("message", msg);
                    // The id marks this confirmation as an account deletion; deleteUser, which is
                    // public and not called in this class, removes the account by selectUser_'s
                    // number.
                    args.putInt("id", AppConst.ACCOUNT_DELETE_ID);    // 識別ID
                    dialog.setArguments(args);
                    dialog.show(getSupportFragmentManager(), AppConst.LOGIN_OVER_ACCOUNT_MESSAGE);
                    break;
                case R.id.deleteCancelBtn:
                    // changeMode restores normal mode; autoLogin=false keeps it from logging in.
                    getIntent().putExtra("autoLogin", false);
                    // The intent now holds false, so every later changeMode call in this activity
                    // instance also skips auto-login.
                    changeMode();
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Result 4 repeats the login, 3 shows an error, and 2 marks the user as no-push, saves it
        // and logs in again. Any other code is ignored, including RESULT_CANCELED (0), which a
        // web screen ended without a result returns.
        if (requestCode == AppConst.REQUEST_CODE_WEB_VIEW_FOR_MAIN) {
            if (resultCode == AppConst.RESULT_FUNCTION_ERROR) {
                // Replaying the login click reads the spinner again and opens a new web screen.
                onClick(loginButton_);
            }else if (resultCode == AppConst.RESULT_FAILURE) {
                // エラー：ページを表示できませんでした。
                Toast.makeText(this, AppConst.READ_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
            }else if (resultCode == AppConst.RESULT_CHANGE_NO_PUSH) {
                // nopushの場合は、一旦ログインしてください。
                selectUser_.setNoPush(true);
                // The flag is saved before the retry, and the retry's checkToken keeps it unless
                // the user has no token; in that case a newly fetched token clears it again.
                userManager_.editUser(selectUser_);
                userManager_.setUser(selectUser_.getNo());
                onClick(loginButton_);
            }

        }
    }

    /**
     * FCMのTokenを確認する
     */
    private void checkToken() {
        // The callback reads the field selectUser_ when the fetch completes, so it updates
        // whichever user is selected at that moment.
        if (AppUtil.isEmpty(selectUser_.getToken())) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // If the fetch fails the user keeps no token, and the next login
                            // starts another fetch.
                            if (!task.isSuccessful()) {
                                return;
                            }
                            // デバイストークン取得
                            String token = task.getResult().getToken();
                            // ユーザに登録
                            selectUser_.setToken(token);
                            // プッシュ通知無効を解除
                            selectUser_.setNoPush(false);
                            // DBへ登録する
                            userManager_.editUser(selectUser_);
                        }
                    });
        }
    }

    // 選択されたユーザー情報を取得する
    private void getSelectUser() {
        // getSelectedItem is null when the spinner is empty; no name equals null, so selectUser_
        // then keeps its earlier value.
        String accountName = (String) userSelect_.getSelectedItem();

        // The loop does not stop at a match, so if names repeat the last matching user wins.
        for (User user : userList_) {
            if (user.getAccountName().equals(accountName)) {
                selectUser_ = user;
            }
        }
    }

    /**
     * ユーザ削除
     */
    public void deleteUser() {

        userManager_.deleteUser(selectUser_.getNo());
    }

    /**
     * ユーザ選択スピナー表示
     */
    private void setUserSelect() {

        // Names are added in list order, so spinner position i matches userList_ index i.
        List<String> userNameList = new ArrayList<>();
        int defaultUserPosition = 0;
        int i = 0;
        for (User user : userList_) {
            userNameList.add(user.getAccountName());
            int userNo = user.getNo();
            // If no user matches, position 0 is kept. With users numbered 1, 2 and 3 and default
            // 2, the spinner opens on position 1.
            if (userNo == userManager_.getDefaultUserNo()) {
                defaultUserPosition = i;
            }
            i++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.sppiner_row, userNameList);

        userSelect_.setAdapter(adapter);

        userSelect_.setSelection(defaultUserPosition);
    }

    /**
     * モード切替
     */
    public void changeMode() {

        // A null or empty list shows the add-account layout; in the normal layout, adding goes
        // through the link instead of the button.
        if (userList_ != null && userList_.size() > 0) {

            userSelectFrame_.setVisibility(View.VISIBLE);
            loginButton_.setVisibility(View.VISIBLE);
            linkAddUser_.setVisibility(View.VISIBLE);
            addUserBtn_.setVisibility(View.GONE);
            linkDeleteUser_.setVisibility(View.VISIBLE);
            deleteUserText_.setVisibility(View.GONE);
            deleteUserBtn_.setVisibility(View.GONE);
            deleteCancelBtn_.setVisibility(View.GONE);
            // The spinner is filled and given a selection before getSelectUser reads that
            // selection.
            setUserSelect();
            getSelectUser();
            // アプリ初回起動時に自動ログイン
           if (getIntent().getSerializableExtra("autoLogin") == null
                   || (boolean) getIntent().getSerializableExtra("autoLogin")) {
               // In onCreate this auto-login runs before the permission request further down.
               onClick(loginButton_);
           }
        } else {
            userSelectFrame_.setVisibility(View.GONE);
            loginButton_.setVisibility(View.GONE);
            linkAddUser_.setVisibility(View.GONE);
            addUserBtn_.setVisibility(View.VISIBLE);
            linkDeleteUser_.setVisibility(View.GONE);
            deleteUserText_.setVisibility(View.GONE);
            deleteUserBtn_.setVisibility(View.GONE);
            deleteCancelBtn_.setVisibility(View.GONE);
        }

    }

    /**
     *     checkPermission() パーミッションの確認
     *
     * @param permissions 許諾されていないパーミッションリスト
     * @param requestCode リクエストコード
     */
    public void checkPermission(String[] permissions, int requestCode) {
        // The answer comes back to onRequestPermissionsResult with the same code.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     *     onRequestPermissionsResult() パーミッションダイアログのフィードバック
     *
     * @param requestCode リクエストコード
     *                    <p>ActivityCompat.requestPermissions の第3引数に渡した値が返されるので、それで呼出し元を判別します。
     * @param permissions パーミッション
     * @param grantResults パーミッション許諾状態
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        // The grant results are not acted on.
        if( requestCode == REQUEST_CODE ) {

            // permissions and grantResults are parallel arrays that share the index i.
            for( int i = 0; i < permissions.length; ++i ) {
                if( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
                    // 許諾された

                } else if( grantResults[i] == PackageManager.PERMISSION_DENIED ) {
                    // 許諾されなかった

                }
            }
        }
    }

    /**
     * アクティビティのリロードを行う（intentの入れ直しを行う）
     */
    public void reload() {
        // Reusing the current intent keeps its other extras, and autoLogin=false makes the
        // restarted screen show the list without logging in.
        final Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("autoLogin", false);
        // A new instance runs onCreate again, including the one-second wait, and reloads the
        // accounts into the spinner; the zero transitions around finish and start suppress the
        // animation.
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }
}
