/*
 * Lets a user ask the server to reset the password for an email address. A click checks the field
 * for emptiness and then email format, checks the network, and then posts the email to the
 * forgot-password endpoint. The reply's error and message fields decide whether the screen closes,
 * the session is cleared, or the message is only shown. A progress dialog is opened before
 * sending, and each reply path closes it.
 */
package com.tortelix.referearn.login;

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
import com.tortelix.referearn.volleyRequest.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPwdActivity extends MyCompatActivity {
    private TextView txtResetPwd;
    private EditText edtForgotPwd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        nbSetUpActionBar("Forgot Password");
        initControl();
    }

    private void initControl() {
        txtResetPwd = findViewById(R.id.txtResetPwd);
        edtForgotPwd = findViewById(R.id.edtForgotPwd);

        txtResetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emptiness check trims the text, but the format check and the request use the
                // text as typed.
                if (edtForgotPwd.getText().toString().trim().equals("")) {
                    nbToast("Please enter email address");
                } else if (!nbIsValidEmail(edtForgotPwd.getText().toString())) {
                    nbToast("Please enter valid email address");
                } else {
                    callForgotPwd();
                }
            }
        });
    }

    public void callForgotPwd() {
        if (nbIsNetworkAvailable(getApplicationContext())) {
            callForgotPwdApi();
        } else {
            nbToast(getString(R.string.no_internet));
        }
    }

    private void callForgotPwdApi() {
        nbHideKeyboard();
        nbStartDialog(this, "Please wait..", false);

        // A new request queue is created on every call, and stopped once it has the reply.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

        String url = WEB_URL + API_FORGOT_PWD;
        Map<String, String> params = new HashMap<>();
        params.put("email", edtForgotPwd.getText().toString());
        // Post params to be sent to the server
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                nbCloseDialog();
                requestQueue.stop();

                try {
                    String error = response.getString("error");
                    String message = response.getString("message");

                    // Success is an error value equal to "false" in any letter case, such as
                    // "False". The server's message is then shown and the screen closes.
                    if (error.toUpperCase().equals("FALSE")) {
                        nbToast(message);
                        finish();
                    } else {
                        // A failure whose message is exactly "logout" clears the stored session
                        // and returns to login instead of showing the text.
                        if (message.equals("logout")) {
                            startAppFromIntial();
                        } else {
                            nbToast(message);
                        }
                    }
                } catch (JSONException e) {
                    // A reply missing error or message ends here; the dialog was already closed at
                    // the top of onResponse.
                    nbCloseDialog();
                    nbToast(getString(R.string.try_again));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                nbCloseDialog();
                requestQueue.stop();
                nbToast("Try again");
                Log.e("TAG", "ERROR in ADD OR UPDATE FORUM RESPONSE LISTENER");
            }
        });

        int socketTimeout = 60000;// 60 seconds
        // Zero retries means one attempt of up to 60 seconds; a timeout goes straight to the error
        // listener.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }
}
