/*
 * Collects a new account's name, school URL, login ID and password, and rejects empty fields or
 * clashes with stored accounts. It saves the account under the number from getAddUserNo and then
 * opens WebViewActivity for that number. The push token is fetched asynchronously in onCreate and
 * only copied into the account on save, so the account gets whatever token_ holds at that moment.
 * The three help links open the same web screen, each with its own view id as the action. A web
 * result can retry the save, show an error, or mark the account as no-push and open the web screen
 * again.
 */
package com.renrotia.schitmail3i.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

import java.util.List;

public class UserAddActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText accountNameEdit_;
    private EditText schoolUrlEdit_;
    private EditText loginIdEdit_;
    private EditText passwordEdit_;
    private TextView selectUser_;
    private TextView forgetSchool_;
    private TextView forgetId_;
    private TextView forgetPass_;

    private CheckBox autoLoginCheck_;
    private Button saveLoginButton_;

    /**
     * Null until the fetch in checkToken succeeds.
     */
    private String token_;
    private String accountName_;
    private String schoolUrl_;
    private String loginId_;
    private String password_;
    /**
     * Filled from the checkbox just before editUser reads it.
     */
    private Boolean isAutoLogin_;

    private UserManager userManager_;
    private List<User> userList_;

    /**
     * Created on the first save and reused, so a retry updates this same object instead of making
     * a second one.
     */
    private User user_;
    private int saveUserNo_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_add);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        accountNameEdit_ = findViewById(R.id.accountName);
        schoolUrlEdit_ = findViewById(R.id.schoolUrl);
        loginIdEdit_ = findViewById(R.id.loginId);
        passwordEdit_ = findViewById(R.id.password);

        autoLoginCheck_ = findViewById(R.id.autoLogin);
        saveLoginButton_ = findViewById(R.id.saveLoginBtn);
        saveLoginButton_.setOnClickListener(this);

        selectUser_ = findViewById(R.id.selectUserLink);
        selectUser_.setText(Html.fromHtml("<u>" + getString(R.string.rink_select_user) + "</u>"));
        selectUser_.setOnClickListener(this);

        forgetSchool_ = findViewById(R.id.forgetSchool);
        forgetSchool_.setText(Html.fromHtml("<u>" + getString(R.string.rink_school) + "</u>"));
        forgetSchool_.setOnClickListener(this);

        forgetId_ = findViewById(R.id.forgetId);
        forgetId_.setText(Html.fromHtml("<u>" + getString(R.string.rink_id) + "</u>"));
        forgetId_.setOnClickListener(this);

        forgetPass_ = findViewById(R.id.forgetPass);
        forgetPass_.setText(Html.fromHtml("<u>" + getString(R.string.rink_pass) + "</u>"));
        forgetPass_.setOnClickListener(this);

        userManager_ = new UserManager(getApplicationContext());
        userManager_.setUserList();
        userList_  = userManager_.getUserList();
        // Read once here, so every save from this screen, and every web screen it opens, uses this
        // number.
        saveUserNo_ = userManager_.getAddUserNo();
        // Tokenを確認する
        checkToken();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            switch (view.getId()) {
                // ログイン情報を保存
                case R.id.saveLoginBtn:

                    // 変数取得
                    accountName_ = accountNameEdit_.getText().toString();
                    schoolUrl_ = schoolUrlEdit_.getText().toString();
                    loginId_ = loginIdEdit_.getText().toString();
                    password_ = passwordEdit_.getText().toString();
                    isAutoLogin_ = autoLoginCheck_.isChecked();

                    // Each check shows its own dialog and returns true, so a failed check ends the
                    // click without saving.
                    if (isEmpty()) {
                        return;
                    }

                    // The clash check runs only once every field is known to be filled in.
                    if (isDuplication()) {
                        return;
                    }

                    // No break follows, so after saving, control falls into the help-link cases
                    // and opens the web screen with saveLoginBtn as the action.
                    editUser();

                    // ここまで来たら正常
                case R.id.forgetSchool:
                case R.id.forgetId:
                case R.id.forgetPass:

                    Intent intent = new Intent(this, WebViewActivity.class);
                    // Saving and each help link reach the web screen with a different action
                    // value.
                    intent.putExtra("action", view.getId());
                    intent.putExtra("userNo", saveUserNo_);
                    startActivityForResult(intent, AppConst.REQUEST_CODE_WEB_VIEW_FOR_ADD);

                    break;

                // ユーザー選択ページに戻る
                case R.id.selectUserLink:
                    // ログイン画面へ
                    Intent intent_select = new Intent(this, MainActivity.class);
                    // autoLogin=false stops MainActivity from logging straight in; a new
                    // MainActivity is started rather than this one being finished.
                    intent_select.putExtra("autoLogin", false);
                    startActivityForResult(intent_select, AppConst.REQUEST_CODE_MAIN);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == AppConst.REQUEST_CODE_WEB_VIEW_FOR_ADD) {

            // Replaying the save reads the fields and runs the checks again. userList_ was loaded
            // in onCreate, so the name just saved is not in it and the clash check passes again.
            if (resultCode == AppConst.RESULT_FUNCTION_ERROR) {
                onClick(saveLoginButton_);
            }else if (resultCode == AppConst.RESULT_FAILURE) {
                // エラー：ページを表示できませんでした。
                Toast.makeText(this, AppConst.READ_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
            }else if (resultCode == AppConst.RESULT_CHANGE_NO_PUSH) {
                // nopushの場合は、一旦ログインしてください。
                user_.setNoPush(true);
                // The no-push flag goes onto the account held from the last save, and the web
                // screen is opened again with the save action and that account's number.
                userManager_.editUser(user_);
                Intent intent_nopush = new Intent(this, WebViewActivity.class);
                intent_nopush.putExtra("action", R.id.saveLoginBtn);
                intent_nopush.putExtra("userNo", user_.getNo());
                startActivityForResult(intent_nopush, AppConst.REQUEST_CODE_WEB_VIEW_FOR_ADD);
            }

        }
    }

    /**
     * FCMのTokenを確認する
     */
    private void checkToken() {

        // Started once in onCreate; the result reaches token_ later, when the task completes.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure token_ keeps its current value, null if no fetch has
                        // succeeded yet.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // デバイストークン取得
                        token_ = task.getResult().getToken();
                    }
                });
    }

    /**
     * ユーザー情報を登録する
     */
    private void editUser() {
        if (user_ == null) {
            // Later saves overwrite the fields of this same object.
            user_ = new User();
        }
        user_.setNo(saveUserNo_);
        user_.setAccountName(accountName_);
        user_.setSchoolUrl(schoolUrl_);
        user_.setLoginId(loginId_);
        user_.setPassword(password_);
        // Only a ticked box changes the default account; an unticked box leaves the current
        // default as it is.
        if (isAutoLogin_) {
            userManager_.setDefaultUserNo(saveUserNo_);
        }
        // May still be null if the fetch has not finished yet.
        user_.setToken(token_);
        // A newly saved account starts with push enabled.
        user_.setNoPush(false);

        userManager_.editUser(user_);
    }

    /**
     * 未入力チェック
     */
    private Boolean isEmpty() {

        // The message collects the names of the missing fields and then adds a request to fill
        // them in, joined by "・". With only the login ID and password empty it reads "<login
        // ID>・<password>を入力してください。".
        String msg = "";
        // The order of these checks sets the order of the names in the message.
        if (AppUtil.isEmpty(accountName_)) {
            msg += getString(R.string.account_name);
        }

        if (AppUtil.isEmpty(schoolUrl_)) {
            msg += msg == "" ? "" : "・";
            msg += getString(R.string.school_url);
        }

        if (AppUtil.isEmpty(loginId_)) {
            msg += msg == "" ? "" : "・";
            msg += getString(R.string.login_id);
        }

        if (AppUtil.isEmpty(password_)) {
            msg += msg == "" ? "": "・";
            msg += getString(R.string.password);
        }

        if (!AppUtil.isEmpty(msg)) {
            
            msg +=  AppConst.LOGIN_EMPTY_MESSAGE;
            
            // メッセージダイアログを表示
            AlertDialogFragment dialog = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", msg);
            dialog.setArguments(args);
            // Shown with an empty tag, as are both clash dialogs below.
            dialog.show(getSupportFragmentManager(), "");

            return true;
        }

        return false;

    }

    /**
     * 登録済みチェック
     */
    private Boolean isDuplication() {

        String msg = "";

        // Accounts are checked in list order and the first clash decides the message; for each
        // account a name match is tested before a login match.
        for (User user : userList_) {
            if (accountName_.equals(user.getAccountName())) {
                msg = AppConst.NAME_DUPLICATION_MESSAGE;

                // メッセージダイアログを表示
                AlertDialogFragment dialog = new AlertDialogFragment();
                Bundle args = new Bundle();
                args.putString("message", msg);
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "");

                return true;
            } else if (loginId_.equals(user.getLoginId()) && schoolUrl_.equals(user.getSchoolUrl())) {
                msg = AppConst.LOGIN_DUPLICATION_MESSAGE;

                // メッセージダイアログを表示
                AlertDialogFragment dialog = new AlertDialogFragment();
                Bundle args = new Bundle();
                args.putString("message", msg);
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "");

                return true;
            }
        }
        // Reached only when no stored account clashes, which includes an empty list.
        return false;

    }

}
