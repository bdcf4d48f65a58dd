/*
 * Drives MainActivity, UserAddActivity and WebViewActivity under Robolectric through the Host
 * helpers and checks visible controls, stored preferences, dialogs, toasts and started intents.
 * Accounts are stored in the default SharedPreferences under AppConst.PREFERENCE_USER plus a slot
 * number, and PREFERENCE_DEFAULT_NO marks the one chosen at start. Logins started from the start
 * screen use request code 1003 and those from the add screen use 1004. The result code the web
 * screen sends back decides whether a screen shows a toast, logs in again, or saves noPush first
 * and then logs in again.
 */
package com.renrotia.schitmail3i;

import static com.renrotia.schitmail3i.Host.addAccount;
import static com.renrotia.schitmail3i.Host.fill;
import static com.renrotia.schitmail3i.Host.idle;
import static com.renrotia.schitmail3i.Host.latestAlert;
import static com.renrotia.schitmail3i.Host.launchMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrotia.schitmail3i.activity.MainActivity;
import com.renrotia.schitmail3i.activity.UserAddActivity;
import com.renrotia.schitmail3i.activity.WebViewActivity;
import com.renrotia.schitmail3i.util.AppConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start screen, adding and deleting accounts, and the web screen's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Same default preferences the screens write to, so the asserts read exactly what was saved;
     * the tests' own edits use commit() so they take effect at once.
     */
    private final SharedPreferences preferences_ =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Throws NullPointerException if the id is missing from the activity's current layout.
     */
    private static int visibility(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void newInstallShowsOnlyTheAddButton() {
        // Passing null leaves out the autoLogin extra, so the screen follows its own default.
        MainActivity main = launchMain(null);

        assertEquals(View.VISIBLE, visibility(main, R.id.addUserBtn));
        for (int id : new int[]{R.id.userSelectFrame, R.id.loginBtn, R.id.linkAddUser, R.id.linkDeleteUser,
                R.id.deleteUserText, R.id.deleteUserBtn, R.id.deleteCancelBtn}) {
            assertEquals(View.GONE, visibility(main, id));
        }
        // With no accounts nothing is started, not even the login page.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void savedAccountsListedWithTheDefaultSelectedAndLoggedInAtOnce() {
        // The two accounts fill slots 0 and 1 in order, and only the second has autoLogin checked,
        // so slot 1 becomes the default.
        addAccount("山田花子", "school-a", "hanako", false);
        addAccount("山田太郎", "school-a", "taro", true);

        MainActivity main = launchMain(null);

        Spinner spinner = main.findViewById(R.id.userSelect);
        assertEquals(2, spinner.getCount());
        // The selected item is the default account, not the first slot.
        assertEquals("山田太郎", spinner.getSelectedItem());
        for (int id : new int[]{R.id.loginBtn, R.id.linkAddUser, R.id.linkDeleteUser, R.id.linkHelp}) {
            assertEquals(View.VISIBLE, visibility(main, id));
        }
        assertEquals(View.GONE, visibility(main, R.id.addUserBtn));
        // help[0] needs at least one URL span within the first ten characters of the help link's
        // text.
        URLSpan[] help = ((Spanned) ((TextView) main.findViewById(R.id.linkHelp)).getText()).getSpans(0, 10, URLSpan.class);
        assertTrue(help[0].getURL().startsWith("https://"));

        // A default account makes the screen start the web screen at once: request code 1003,
        // loginBtn as action, and userNo 1 for Taro's slot.
        IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1003, login.requestCode);
        assertEquals(R.id.loginBtn, login.intent.getIntExtra("action", 0));
        assertEquals(1, login.intent.getIntExtra("userNo", -1));

        // autoLogin=false では自動ログインしない
        assertNull(shadowOf(launchMain(false)).getNextStartedActivity());
    }

    @Test
    public void addSavesToTheLowestFreeSlotAndOpensTheLoginPage() {
        addAccount("A", "school-a", "a", false);
        addAccount("B", "school-a", "b", false);
        // Removing slot 0 leaves a gap: B still sits in slot 1, so C has to land in slot 0 and not
        // in slot 2.
        preferences_.edit().remove(AppConst.PREFERENCE_USER + 0).commit();

        UserAddActivity form = addAccount("C", "school-c", "c", true);

        // This checks the stored JSON text itself, so the accountName key is part of what is
        // asserted.
        assertTrue(preferences_.getString(AppConst.PREFERENCE_USER + 0, "").contains("\"accountName\":\"C\""));
        // C had autoLogin checked, so its slot 0 becomes the default.
        assertEquals(0, preferences_.getInt(AppConst.PREFERENCE_DEFAULT_NO, -1));
        IntentForResult login = shadowOf(form).getNextStartedActivityForResult();
        // Saving from the add screen logs in at once, with 1004 and saveLoginBtn as action.
        assertEquals(1004, login.requestCode);
        assertEquals(R.id.saveLoginBtn, login.intent.getIntExtra("action", 0));
        assertEquals(0, login.intent.getIntExtra("userNo", -1));

        // チェックなしでは既定のアカウントは変わらない
        addAccount("D", "school-d", "d", false);
        assertEquals(0, preferences_.getInt(AppConst.PREFERENCE_DEFAULT_NO, -1));
    }

    @Test
    public void emptyFieldsAreNamedAndNothingIsSaved() {
        // Built directly rather than through addAccount, so that every field starts empty.
        UserAddActivity form = Robolectric.buildActivity(UserAddActivity.class).setup().get();
        form.findViewById(R.id.saveLoginBtn).performClick();
        // The message names each empty field in form order. In the next case only the ID and
        // password are empty, so only those two are named.
        assertEquals("氏名・学校URL・ログインID・パスワードを入力してください。", latestAlert());

        fill(form, "A", "school-a", "", "", false);
        form.findViewById(R.id.saveLoginBtn).performClick();
        assertEquals("ログインID・パスワードを入力してください。", latestAlert());

        fill(form, "", "school-a", "a", "p", false);
        form.findViewById(R.id.saveLoginBtn).performClick();
        assertEquals("氏名を入力してください。", latestAlert());

        // A save that is refused writes nothing, so the preferences stay completely empty.
        assertTrue(preferences_.getAll().isEmpty());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void duplicateNameOrLoginIsRefused() {
        // A runs first and becomes the reference for both duplicate checks below.
        addAccount("A", "school-a", "a", false);

        // The same name is refused even for another school.
        UserAddActivity form = addAccount("A", "school-b", "b", false);
        assertEquals(AppConst.NAME_DUPLICATION_MESSAGE, latestAlert());
        assertNull(shadowOf(form).getNextStartedActivity());

        // The same school and login ID are refused even under another name, and slot 1 stays
        // unused.
        form = addAccount("B", "school-a", "a", false);
        assertEquals(AppConst.LOGIN_DUPLICATION_MESSAGE, latestAlert());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(preferences_.contains(AppConst.PREFERENCE_USER + 1));

        // 同じIDでも学校が違えば登録できる
        addAccount("B", "school-b", "a", false);
        // The check is on the pair of school and login ID, so B with login a at school-b is
        // accepted into slot 1.
        assertTrue(preferences_.contains(AppConst.PREFERENCE_USER + 1));
    }

    @Test
    public void tenAccountsShowTheLimitMessage() {
        // Ten accounts fill slots 0 to 9; the eleventh add is refused from the start screen and
        // from the web screen alike.
        for (int i = 0; i < 10; i++) {
            addAccount("user" + i, "school", "id" + i, false);
        }
        MainActivity main = launchMain(false);

        main.findViewById(R.id.linkAddUser).performClick();

        assertEquals(AppConst.LOGIN_OVER_ACCOUNT_MESSAGE, latestAlert());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Web画面のアカウント欄からも追加できない
        WebViewActivity web = Host.login();
        // Clears the dialogs and intents that login() left behind, so latestAlert and the
        // started-activity check see only what the frame link does.
        ShadowAlertDialog.reset();
        Host.clearStarted();
        web.findViewById(R.id.frameLinkAddUser).performClick();
        assertEquals(AppConst.LOGIN_OVER_ACCOUNT_MESSAGE, latestAlert());
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void backToAccountSelectWithoutLogin() {
        UserAddActivity form = Robolectric.buildActivity(UserAddActivity.class).setup().get();
        // Going back to account selection starts MainActivity with autoLogin false, so the start
        // screen does not log straight back in.
        form.findViewById(R.id.selectUserLink).performClick();
        Intent back = shadowOf(form).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("autoLogin", true));
    }

    @Test
    public void deleteAnAccountAfterConfirming() {
        addAccount("A", "school-a", "a", false);
        addAccount("B", "school-a", "b", false);
        MainActivity main = launchMain(false);

        // Delete mode shows the spinner with the delete controls and hides login, add and the
        // delete link itself.
        main.findViewById(R.id.linkDeleteUser).performClick();
        for (int id : new int[]{R.id.userSelectFrame, R.id.deleteUserText, R.id.deleteUserBtn, R.id.deleteCancelBtn}) {
            assertEquals(View.VISIBLE, visibility(main, id));
        }
        for (int id : new int[]{R.id.loginBtn, R.id.linkAddUser, R.id.addUserBtn, R.id.linkDeleteUser}) {
            assertEquals(View.GONE, visibility(main, id));
        }

        // いいえ: 削除しない
        main.findViewById(R.id.deleteUserBtn).performClick();
        // The confirm dialog shows ACCOUNT_DELETE_MESSAGE; pressing its negative button must leave
        // slot 0 stored.
        assertEquals(AppConst.ACCOUNT_DELETE_MESSAGE, latestAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(preferences_.contains(AppConst.PREFERENCE_USER + 0));

        // はい: 選んだアカウントを削除し、自動ログインなしで再表示する
        ((Spinner) main.findViewById(R.id.userSelect)).setSelection(1);
        // Position 1 is B in slot 1, as the asserts below show slot 1 deleted and slot 0 kept.
        main.findViewById(R.id.deleteUserBtn).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(preferences_.contains(AppConst.PREFERENCE_USER + 0));
        assertFalse(preferences_.contains(AppConst.PREFERENCE_USER + 1));
        // After deleting, the screen finishes itself and starts MainActivity again with autoLogin
        // false to redraw the list.
        assertTrue(main.isFinishing());
        Intent reload = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
        assertFalse(reload.getBooleanExtra("autoLogin", true));
    }

    @Test
    public void cancelDeleteReturnsToNormalMode() {
        addAccount("A", "school-a", "a", false);
        MainActivity main = launchMain(null);

        main.findViewById(R.id.linkDeleteUser).performClick();
        // With one saved account, launchMain(null) already started the login page; clearing it
        // lets the next assert see only what cancel starts.
        Host.clearStarted();
        main.findViewById(R.id.deleteCancelBtn).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Cancel only switches the controls back; it starts nothing and deletes nothing.
        assertEquals(View.VISIBLE, visibility(main, R.id.loginBtn));
        assertEquals(View.VISIBLE, visibility(main, R.id.linkDeleteUser));
        assertEquals(View.GONE, visibility(main, R.id.deleteUserBtn));
        assertTrue(preferences_.contains(AppConst.PREFERENCE_USER + 0));
    }

    @Test
    public void answersFromTheWebScreenOnTheStartScreen() {
        addAccount("A", "school-a", "a", false);
        MainActivity main = launchMain(null);
        // The login intent is passed back so that receiveResult reaches the screen's result
        // handler under request code 1003.
        IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        Host.clearStarted();

        // 結果なしで閉じた画面（アカウント切り替え）ではログインし直さない
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // RESULT_FAILURE shows READ_ERROR_MESSAGE as a toast and starts nothing.
        shadowOf(main).receiveResult(login.intent, AppConst.RESULT_FAILURE, null);
        assertEquals(AppConst.READ_ERROR_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // RESULT_FUNCTION_ERROR logs in again with a new 1003 request.
        shadowOf(main).receiveResult(login.intent, AppConst.RESULT_FUNCTION_ERROR, null);
        assertEquals(1003, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // RESULT_CHANGE_NO_PUSH writes noPush true into slot 0 and then logs in again with 1003.
        shadowOf(main).receiveResult(login.intent, AppConst.RESULT_CHANGE_NO_PUSH, null);
        assertTrue(preferences_.getString(AppConst.PREFERENCE_USER + 0, "").contains("\"noPush\":true"));
        assertEquals(1003, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void answersFromTheWebScreenOnTheAddScreen() {
        UserAddActivity form = addAccount("A", "school-a", "a", false);
        IntentForResult login = shadowOf(form).getNextStartedActivityForResult();
        Host.clearStarted();

        shadowOf(form).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // Cancel and failure behave as on the start screen: cancel starts nothing, and failure
        // only shows the toast.
        shadowOf(form).receiveResult(login.intent, AppConst.RESULT_FAILURE, null);
        assertEquals(AppConst.READ_ERROR_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        // 保存し直して、同じ枠でログインし直す
        shadowOf(form).receiveResult(login.intent, AppConst.RESULT_FUNCTION_ERROR, null);
        IntentForResult again = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(1004, again.requestCode);
        assertEquals(0, again.intent.getIntExtra("userNo", -1));
        // Slot 1 staying empty proves the retry reuses the account's slot rather than adding a
        // second copy.
        assertFalse(preferences_.contains(AppConst.PREFERENCE_USER + 1));

        // noPush is written into slot 0, and the retry is again a save-and-login with saveLoginBtn
        // as action.
        shadowOf(form).receiveResult(login.intent, AppConst.RESULT_CHANGE_NO_PUSH, null);
        assertTrue(preferences_.getString(AppConst.PREFERENCE_USER + 0, "").contains("\"noPush\":true"));
        assertEquals(R.id.saveLoginBtn, shadowOf(form).getNextStartedActivityForResult().intent.getIntExtra("action", 0));
    }
}
