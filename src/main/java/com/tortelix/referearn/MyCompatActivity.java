/*
 * Base activity for the app's screens. It brings in the CONSTANT names and adds a logout routine
 * that sets the login flag to FALSE, blanks every stored profile key and restarts at the login
 * screen.
 */
package com.tortelix.referearn;

import android.content.Intent;

import com.tortelix.referearn.login.LoginActiviy;
import com.share.baselibrary.BaseAppCompactActivity;

public class MyCompatActivity extends BaseAppCompactActivity implements CONSTANT {

    public void startAppFromIntial() {
        nbToast("LOGOUT");
        nbUpdatePref(PREF_LOGIN, FALSE);
        nbUpdatePref(PREF_USER_TOKEN, "");
        nbUpdatePref(PREF_USER_NAME, "");
        nbUpdatePref(PREF_USER_MOBILE, "");
        nbUpdatePref(PREF_USER_EMAIL, "");
        nbUpdatePref(PREF_USER_COMPANY, "");

        finish();
        Intent intent = new Intent(MyCompatActivity.this, LoginActiviy.class);
        // CLEAR_TASK with NEW_TASK drops every activity in the task, so pressing back cannot reach
        // a screen of the logged-out user.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
