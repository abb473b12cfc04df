package com.share.baselibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: toasts, one preferences file, the action bar, a progress dialog and the
 * small checks that the screens share.
 */
public class BaseAppCompactActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;

    public void nbToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private SharedPreferences nbPref() {
        return getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    public void nbUpdatePref(String key, String value) {
        nbPref().edit().putString(key, value).apply();
    }

    public String nbGetPref(String key, String defValue) {
        return nbPref().getString(key, defValue);
    }

    /**
     * Sets the title and shows the Up arrow, which closes the screen.
     */
    public void nbSetUpActionBar(String title) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void nbSetUpActionBarHome(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static boolean nbIsValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean nbIsNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void nbHideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void nbStartDialog(Context context, String message, boolean cancelable) {
        nbCloseDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    /**
     * Harmless when no dialog is open.
     */
    public void nbCloseDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Returns a copy in which null values are "".
     */
    public Map<String, String> nbCheckParams(Map<String, String> params) {
        Map<String, String> checked = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            checked.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return checked;
    }

    public void deBug(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    /**
     * True when the field holds non-blank text.
     */
    public boolean nbIsValidString(EditText editText) {
        return editText.getText().toString().trim().length() != 0;
    }

    public void nbAlertBox(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }
}
