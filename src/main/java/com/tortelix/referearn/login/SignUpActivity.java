/*
 * Registers a new account from five text fields. A click on the register control checks the
 * network, then callSignUp validates the fields in a fixed order, and callSignUpApi posts them
 * through a newly created Volley queue. A successful reply closes the screen and hands the typed
 * email and password back to the starting activity with result code 402. Every failure ends in a
 * toast.
 */
package com.tortelix.referearn.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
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
import com.tortelix.referearn.volleyRequest.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends MyCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        nbSetUpActionBar("Register");
        initControl();
    }

    /**
     * Bound in initControl after setContentView. The response listener reads the email and
     * password fields again when the reply arrives, instead of keeping copies from send time.
     */
    private EditText edtCompanyName, edtUserName, edtUserMobile, edtUserEmail, edtUserPwd;

    /**
     * Must run after setContentView, because each findViewById looks up a view in the inflated
     * activity_sign_up layout.
     */
    private void initControl() {
        edtCompanyName = findViewById(R.id.edtCompanyName);
        edtUserName = findViewById(R.id.edtUserName);
        edtUserMobile = findViewById(R.id.edtUserMobile);
        edtUserEmail = findViewById(R.id.edtUserEmail);
        edtUserPwd = findViewById(R.id.edtUserPwd);
        TextView btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An offline click shows only the no-internet toast and skips validation.
                // callSignUp checks the network a second time before it sends.
                nbHideKeyboard();
                if (nbIsNetworkAvailable(getApplicationContext())) {
                    callSignUp();
                } else {
                    nbToast(getString(R.string.no_internet));
                }
            }
        });
    }

    /**
     * Validation
     */
    private void callSignUp() {
        // The first failing check wins, so only one toast appears. For example, an email in a bad
        // format together with an empty password gives "Enter valid email address", because the
        // format is tested before the password. Empty means zero characters, so a field holding
        // only spaces passes.
        if (edtCompanyName.getText().toString().isEmpty()) {
            nbToast("Please enter all details");
        } else if (edtUserName.getText().toString().isEmpty()) {
            nbToast("Please enter all details");
        } else if (edtUserMobile.getText().toString().isEmpty()) {
            nbToast("Please enter all details");
        } else if (edtUserEmail.getText().toString().isEmpty()) {
            nbToast("Please enter all details");
        } else if (!nbIsValidEmail(edtUserEmail.getText().toString())) {
            nbToast("Enter valid email address");
        } else if (edtUserPwd.getText().toString().isEmpty()) {
            nbToast("Please enter all details");
        } else {
            nbHideKeyboard();
            if (nbIsNetworkAvailable(getApplicationContext())) {
                callSignUpApi();
            } else {
                nbToast(getString(R.string.no_internet));
            }
        }
    }

    /**
     * Sends the form as POST parameters under the keys the server expects. The progress dialog
     * opened first is closed by whichever listener runs.
     */
    private void callSignUpApi() {
        nbStartDialog(this, "Please wait..", false);
        // A new queue is created for each attempt. Both listeners stop it once the single request
        // has finished, so its dispatcher threads end with the call.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        String url = WEB_URL + API_REGISTER;

        Map<String, String> params = new HashMap<String, String>();
        params.put("company_name", edtCompanyName.getText().toString());
        params.put("name", edtUserName.getText().toString());
        params.put("mobile", edtUserMobile.getText().toString());
        params.put("email", edtUserEmail.getText().toString());
        params.put("password", edtUserPwd.getText().toString());
        // only the keys are logged, never the password
        deBug(params.keySet().toString());

        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        nbCloseDialog();
                        requestQueue.stop();
                        try {
                            // Both keys must be present; if either is missing, getString throws
                            // and the catch shows the try-again toast. An error value of false in
                            // any letter case, such as "false" or "False", counts as success.
                            String error = response.getString("error");
                            String message = response.getString("message");

                            if (error.toUpperCase().equals("FALSE")) {
                                nbToast(message);
                                Intent i = new Intent();
                                i.putExtra("MAIL", edtUserEmail.getText().toString());
                                i.putExtra("PWD", edtUserPwd.getText().toString());
                                // The starting activity receives result code 402, with the typed
                                // email under MAIL and the password under PWD.
                                setResult(402, i);
                                finish();
                            } else {
                                // A failure whose message is exactly "logout" calls
                                // startAppFromIntial instead of showing the text.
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
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        nbCloseDialog();
                        requestQueue.stop();
                        nbToast("Try again");
                        Log.e("TAG", "ERROR in signup RESPONSE LISTENER");
                    }
                }
        );
        // Sets a 60000 ms timeout with zero retries. Volley sends the POST once, and if no reply
        // comes within a minute it calls the error listener rather than resending the
        // registration.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }


    private void showAlertToUser() {
        new AlertDialog.Builder(SignUpActivity.this)
                .setTitle("Registered Successfully")
                .setIcon(R.drawable.ic_launcher)
                .setMessage("We'll send a verification link to the email " +
                        "address you used to create the account." +
                        "Please verify yourself and try to Login")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        SignUpActivity.this.finish();
                    }

                })
                .show();
    }

}
