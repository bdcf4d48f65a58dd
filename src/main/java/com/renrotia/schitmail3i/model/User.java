/*
 * Plain data holder for one saved account: a school site, its login ID and password, a token and a
 * push opt-out flag. The tests find field names such as accountName and noPush as keys in the
 * stored JSON, so renaming a field changes the saved format.
 */
package com.renrotia.schitmail3i.model;

/**
 * One account, kept as Gson JSON in the preference slot given by no.
 */
public class User {
    /**
     * Slot number; slot 0 is valid, and the add tests expect a new account to take the lowest slot
     * that is free.
     */
    private int no;
    private String accountName;
    private String schoolUrl;
    private String loginId;
    private String password;
    private String token;
    /**
     * False unless set; the tests expect it stored as true after the web screen answers
     * RESULT_CHANGE_NO_PUSH.
     */
    private boolean noPush;

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getSchoolUrl() {
        return schoolUrl;
    }

    public void setSchoolUrl(String schoolUrl) {
        this.schoolUrl = schoolUrl;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean getNoPush() {
        return noPush;
    }

    public void setNoPush(boolean noPush) {
        this.noPush = noPush;
    }
}
