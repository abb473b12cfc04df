/*
 * Signs a user in by email and password and stores the returned session. The login button checks
 * the fields in order, checks the network and calls callLoginAPI. The same call runs when the
 * sign-up screen returns result code 402 with MAIL and PWD extras. The request carries device
 * details and an id read from the ah_firebase_re preferences, and the screen closes if that id is
 * missing. On success the token and profile go into preferences and MainActivity replaces this
 * screen; a "logout" message clears the session instead.
 */
package com.tortelix.referearn.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.tortelix.referearn.MyCompatActivity;
import com.tortelix.referearn.R;
import com.tortelix.referearn.main.MainActivity;
import com.tortelix.referearn.volleyRequest.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActiviy extends MyCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nbSetUpActionBarHome("Login");
        setContentView(R.layout.login_activity);
        initControl();
    }

    private void initControl() {
        final EditText edtEmail = findViewById(R.id.edtEmail);
        final EditText edtPwd = findViewById(R.id.edtPwd);
        TextView btnLogin = findViewById(R.id.btnLogin);
        TextView txtFgtPwd = findViewById(R.id.txtFgtPwd);
        TextView txtSignUp = findViewById(R.id.txtSignUp);

        txtFgtPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ForgotPwdActivity.class));
            }
        });

        txtSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 303 lets onActivityResult recognise the reply from the sign-up
                // screen.
                startActivityForResult(new Intent(getApplicationContext(), SignUpActivity.class), 303);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nbHideKeyboard();
                // Only the first failing check sets an error: empty email, then empty password,
                // then email format. The password's content is not otherwise checked.
                if (edtEmail.getText().toString().isEmpty()) {
                    edtEmail.setError("Enter Email-id");
                } else if (edtPwd.getText().toString().isEmpty()) {
                    edtPwd.setError("Enter Password");
                } else if (!nbIsValidEmail(edtEmail.getText().toString())) {
                    edtEmail.setError("Enter valid email id");
                } else {
                    if (nbIsNetworkAvailable(getApplicationContext())) {
                        callLoginAPI(edtEmail.getText().toString(), edtPwd.getText().toString());
                    } else {
                        nbToast(getString(R.string.no_internet));
                    }
                }
            }
        });
    }

    private void callLoginAPI(String email, String pwd) {
        // The value stored under regId is required; when it is absent no request is sent and this
        // screen finishes.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("ah_firebase_re", MODE_PRIVATE);
        final String regId = sharedPreferences.getString("regId", null);
        if (regId == null) {
            nbToast("Setup failed.Try again");
            finish();
        } else {
            nbStartDialog(this, "Please wait..", false);
            RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

            String url = WEB_URL + API_LOGIN;
            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("password", pwd);
            // d_type is always "1", d_id is the stored id, d_name is the device model and
            // d_version is the OS release; app_version is added from GetAppVersion.
            params.put("d_type", "1");
            params.put("d_id", regId);
            params.put("d_name", android.os.Build.MODEL);
            params.put("d_version", Build.VERSION.RELEASE);
            params.put("app_version", GetAppVersion());
            // params is replaced by whatever nbCheckParams returns, and both the log copy and the
            // request use that result.
            params = nbCheckParams(params);
            // log the request without the password
            Map<String, String> logParams = new HashMap<>(params);
            logParams.remove("password");
            deBug(logParams.toString());
            // Post params to be sent to the server
            CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    nbCloseDialog();
                    requestQueue.stop();

                    try {
                        String error = response.getString("error");
                        String message = response.getString("message");

                        // Same success test as the reset screen: error equals "false", ignoring
                        // case.
                        if (error.toUpperCase().equals("FALSE")) {
                            nbUpdatePref(PREF_LOGIN, TRUE);
                            nbUpdatePref(PREF_USER_TOKEN, response.getString("token"));

                            // name, email, mobile and company_name come from the nested data
                            // object. If any is missing, a JSONException is thrown and
                            // MainActivity is not started.
                            JSONObject object = response.getJSONObject("data");

                            nbUpdatePref(PREF_USER_NAME, object.getString("name"));
                            nbUpdatePref(PREF_USER_EMAIL, object.getString("email"));
                            nbUpdatePref(PREF_USER_MOBILE, object.getString("mobile"));
                            nbUpdatePref(PREF_USER_COMPANY, object.getString("company_name"));

                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            // Finishing removes login from the back stack, so pressing back in
                            // MainActivity does not return here.
                            finish();
                        } else {
                            if (message.equals("logout")) {
                                startAppFromIntial();
                            } else {
                                nbToast(message);
                            }
                        }
                    } catch (JSONException e) {
                        nbCloseDialog();
                        nbToast(getString(R.string.try_again));
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error closes the dialog, asks the user to try again and writes a
                    // log line.
                    nbCloseDialog();
                    requestQueue.stop();
                    nbToast(getString(R.string.try_again));
                    Log.e("TAG", "ERROR in login RESPONSE LISTENER");
                }
            });

            // One attempt of up to 60 seconds with no retries; a timeout reaches the error
            // listener.
            int socketTimeout = 60000;// 60 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsObjRequest.setRetryPolicy(policy);
            requestQueue.add(jsObjRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a sign-up result with code 402 and non-null data logs in with the returned
        // credentials. Anything else goes to the default handling.
        if (requestCode == 303 && data != null && resultCode == 402) {
            callLoginAPI(data.getStringExtra("MAIL"), data.getStringExtra("PWD"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns this package's versionName, or an empty string if the package lookup throws
     * NameNotFoundException.
     */
    private String GetAppVersion() {
        String versionName = "";

        try {
            PackageInfo _info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = _info.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }
}
