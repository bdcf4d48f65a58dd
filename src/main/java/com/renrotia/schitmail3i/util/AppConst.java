/*
 * Holds the app's fixed strings and numbers: server addresses, login form field names, preference
 * keys, user-facing messages, and the codes that tell screens and their results apart.
 */
package com.renrotia.schitmail3i.util;

public final class AppConst {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private AppConst() {} // 生成禁止

    public static final String DEV_VERSION = "_ver1";

    /**
     * The paths below are joined onto this base; for example, URL_APP plus URL_LOGIN is the login
     * page that CustomWebViewClient watches for.
     */
    public static final String URL_APP = "https://mail.portal.example/mailapp";
    public static final String URL_SERVLET = "/sv/main";
    public static final String URL_LOGIN = "/u/login.jsp";
    public static final String URL_PUSH_EDIT = "/u/push-edit.jsp";
    public static final String URL_FORGET_SCHOOL = "/u/school-get.jsp";
    public static final String URL_FORGET_ID = "/u/id-send-for-app.jsp";
    public static final String URL_FORGET_PASS = "/u/pass-reissue-for-app.jsp";
    public static final String USER_AGENT = "SchitMailAppAndroid";

    /**
     * Field names of the login form body built by UserManager.getLoginPostData.
     */
    public static final String POST_LOGIN_ID = "login_id";
    public static final String POST_PASSWORD = "password";
    public static final String POST_TOKEN = "token";
    public static final String POST_NO_PUSH = "no_push";
    public static final String POST_SCHOOL_URL = "school_url";

    public static final String POST_LOGIN_CID = "SmbBbsLoginForApp";
    public static final String POST_LOGOUT_CID = "SmbBbsLogout";

    /**
     * UserManager appends a slot number to this key, so slot 3 is stored under "preference_user3".
     */
    public static final String PREFERENCE_USER = "preference_user";
    public static final String PREFERENCE_DEFAULT_NO = "preference_default_no";

    /**
     * Passed as the "id" argument of ConfirmDialogFragment, which deletes the account when it sees
     * this value.
     */
    public static final int ACCOUNT_DELETE_ID = 1001;
    public static final String ACCOUNT_DELETE_MESSAGE = "アカウントを削除します。よろしいですか。";
    public static final String LOGIN_EMPTY_MESSAGE = "を入力してください。";
    /**
     * The limit of ten matches the ten slots that UserManager scans.
     */
    public static final String LOGIN_OVER_ACCOUNT_MESSAGE = "アカウントの登録数は10件までです。";
    public static final String LOGIN_DUPLICATION_MESSAGE = "このアカウントはすでに登録されています。";
    public static final String NAME_DUPLICATION_MESSAGE = "この氏名はすでに登録されています。";
    public static final String READ_ERROR_MESSAGE = "エラー：ページを表示できません。";

    /**
     * Result codes set by CustomWebViewClient when it finishes its activity. None is 0, so a screen
     * ended without a result (RESULT_CANCELED) is not taken for one of them.
     */
    public static final int RESULT_FUNCTION_ERROR = 4;
    public static final int RESULT_LOGIN_ERROR = 1;
    public static final int RESULT_CHANGE_NO_PUSH = 2;
    public static final int RESULT_FAILURE = 3;

    public static final int REQUEST_CODE_WEB_VIEW_FOR_MAIN = 1003;
    public static final int REQUEST_CODE_WEB_VIEW_FOR_ADD = 1004;
    public static final int REQUEST_CODE_MAIN = 1001;
    public static final int REQUEST_CODE_EDIT_USER = 1002;
}
