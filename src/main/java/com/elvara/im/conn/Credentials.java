/*
 * Holds one user's login data: uid, account, password, a numeric version, a login type and extra
 * info, read through getters and mostly changeable through setters.
 */
package com.elvara.im.conn;

import com.elvara.common.helper.ReleaseManager;

public class Credentials {
    private int uid;
    private String account;
    private String password;
    private long versionNumber;
    private int loginType;
    private String loginExtInfo;

    /**
     * The version string is turned into a long by ReleaseManager. account and loginType are not
     * set here and stay null and 0 until their setters run.
     */
    public Credentials(int uid, String pass, String versionNum, String extInfo) {
        this.uid = uid;
        password = pass;
        versionNumber = ReleaseManager.stringVersion2Long(versionNum);
        loginExtInfo = extInfo;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String pass) {
        password = pass;
    }

    public long getVersionNumber() {
        return versionNumber;
    }

    public String getLoginExtInfo() {
        return loginExtInfo;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginT) {
        loginType = loginT;
    }

    public void setAccount(String acc) {
        account = acc;
    }

    /**
     * The password is printed as a fixed mask, so it never appears in text built from this method.
     */
    @Override
    public String toString() {
        return "Credentials - Uid:" + uid + ", Account:" + account + ", Password:******, VersionNumber:" + versionNumber
                + ", LoginType:" + loginType + ", LoginExtInfo:" + loginExtInfo;
    }
}
