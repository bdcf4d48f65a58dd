/*
 * Stores up to ten user accounts as Gson JSON in the default SharedPreferences, one per numbered
 * slot under PREFERENCE_USER plus the slot number, and keeps the account in use in memory. A slot
 * counts as empty when its key is missing or its stored user has an empty account name. setUser
 * picks the current user from a slot, and getLoginPostData turns that user into a login form body.
 * editUser, deleteUser and setDefaultUserNo write back with synchronous commits.
 */
package com.renrotia.schitmail3i.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.renrotia.schitmail3i.model.User;
import com.renrotia.schitmail3i.util.AppConst;
import com.renrotia.schitmail3i.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class UserManager {
    /**
     * Starts as a blank User from the constructor and changes only when setUser finds a filled
     * slot.
     */
    private User user_;
    private int defaultUserNo_;
    /**
     * Null until setUserList runs.
     */
    private List<User> userList_;
    private SharedPreferences preferences;

    public UserManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        user_ = new User();
    }

    public void setUserList() {
        List<User> userList = new ArrayList<>();

        User user;
        Gson gson = new Gson();
        // Only slots 0 to 9 are read, and Gson returns null for a missing key, which is skipped
        // like an empty account name. Empty slots are dropped, so list positions need not match
        // slot numbers: filled slots 0 and 3 give a list of two.
        for (int i = 0; i < 10; i++) {
            String userJson = preferences.getString(
                    AppConst.PREFERENCE_USER + i,
                    null
            );
            user = gson.fromJson(userJson, User.class);
            if (user == null || AppUtil.isEmpty(user.getAccountName())) {
                continue;
            }

            userList.add(user);
        }

        userList_ = userList;
    }

    public List<User> getUserList() {
        return userList_;
    }

    public void setUser(int userNo) {
        String userJson = preferences.getString(
                AppConst.PREFERENCE_USER + userNo,
                null
        );

        Gson gson = new Gson();
        User user = gson.fromJson(userJson, User.class);
        if (user == null || AppUtil.isEmpty(user.getAccountName())) {
            // An empty slot leaves the previously selected user in place.
            return;
        }

        user_ = user;
    }

    public User getUser() {
        return user_;
    }

    public int getAddUserNo() {
        for (int i = 0; i < 10; i++) {
            String userJson = preferences.getString(
                    AppConst.PREFERENCE_USER + i,
                    null
            );

            Gson gson = new Gson();
            User user = gson.fromJson(userJson, User.class);
            if (user == null || AppUtil.isEmpty(user.getAccountName())) {
                // Returns the lowest empty slot, e.g. 2 when slots 0 and 1 are filled.
                return i;
            }
        }

        // Reached only when all ten slots are filled.
        return 11;
    }

    public void editUser(User user) {
        Gson gson = new Gson();

        SharedPreferences.Editor editor = preferences.edit();
        // The slot comes from the user's own number, so saving to an occupied slot replaces what
        // was there.
        editor.putString(AppConst.PREFERENCE_USER + user.getNo(), gson.toJson(user));
        editor.commit();
    }

    public void deleteUser(int userNo) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(AppConst.PREFERENCE_USER + userNo);
        editor.commit();
    }

    /**
     * Builds a form body from the current user, e.g.
     * "cid=SmbBbsLoginForApp&school_url=...&login_id=...&password=...&token=&no_push=...". The values
     * are URL-encoded. A null or empty token is sent as an empty value.
     */
    public String getLoginPostData() {
        StringBuilder result = new StringBuilder("cid=");
        result.append(AppConst.POST_LOGIN_CID);
        result.append("&").append(AppConst.POST_SCHOOL_URL).append("=");
        result.append(Uri.encode(user_.getSchoolUrl()));
        result.append("&").append(AppConst.POST_LOGIN_ID).append("=");
        result.append(Uri.encode(user_.getLoginId()));
        result.append("&").append(AppConst.POST_PASSWORD).append("=");
        result.append(Uri.encode(user_.getPassword()));
        result.append("&").append(AppConst.POST_TOKEN).append("=");
        result.append(AppUtil.isEmpty(user_.getToken()) ? "" : Uri.encode(user_.getToken()));
        result.append("&").append(AppConst.POST_NO_PUSH).append("=");
        result.append(user_.getNoPush());

        return result.toString();
    }

    public int getDefaultUserNo() {
        // Reads the stored value, 0 if none was saved, and refreshes the cached field on each
        // call.
        defaultUserNo_ = preferences.getInt(AppConst.PREFERENCE_DEFAULT_NO, 0);
        return defaultUserNo_;
    }

    public void setDefaultUserNo(int userNo) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AppConst.PREFERENCE_DEFAULT_NO, userNo);
        editor.commit();

        defaultUserNo_ = userNo;
    }
}
