/*
 * Collects free-text feedback and posts it with the stored user token to the feedback endpoint,
 * closing the screen once the server reports success. The send button issues the request only when
 * the text is not blank and the network is available. On failure the typed text stays, so the user
 * can send it again.
 */
package com.tortelix.referearn.main;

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

public class FeedbackActivity extends MyCompatActivity {

    private EditText edtFeedback;
    private TextView txtSendFeedback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nbSetUpActionBar("Feedback");
        setContentView(R.layout.feedback_activity);

        initControl();
    }

    private void initControl() {
        edtFeedback = findViewById(R.id.edtFeedback);
        txtSendFeedback = findViewById(R.id.txtSendFeedback);

        txtSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input is rejected by the trim, but the untrimmed text is what
                // gets sent in the request.
                if (edtFeedback.getText().toString().trim().equals(""))
                    nbToast("Please write feedback");
                else if (nbIsNetworkAvailable(getApplicationContext()))
                    callSubmitFeedbackApi();
                else
                    nbToast(getString(R.string.no_internet));
            }
        });
    }

    private void callSubmitFeedbackApi() {
        nbStartDialog(FeedbackActivity.this, "Please wait..", false);
        // A new queue per submission, stopped in whichever callback fires.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        String url = WEB_URL + API_SEND_FEEDBACK;
        Map<String, String> params = new HashMap<String, String>();

        params.put("token", nbGetPref(PREF_USER_TOKEN, ""));
        params.put("message", edtFeedback.getText().toString());


        params = nbCheckParams(params);

        deBug(params.toString());
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                nbCloseDialog();
                requestQueue.stop();

                try {
                    String error = response.getString("error");
                    String message = response.getString("message");
                    // A case-insensitive "false" means success: the server's message is shown and
                    // the screen closes without setting a result.
                    if (error.toUpperCase().equals("FALSE")) {
                        nbToast(message);
                        finish();
                    } else {

                        // The exact message "logout" restarts the app; any other error text is
                        // only shown.
                        if (message.equals("logout"))
                            startAppFromIntial();
                        else
                            nbToast(message);
                    }
                } catch (JSONException e) {

                    // Covers a reply missing "error" or "message"; the screen stays open with the
                    // feedback still typed.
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
                nbToast(getString(R.string.try_again));
                Log.e("TAG", "ERROR in login RESPONSE LISTENER");
            }
        });

        int socketTimeout = 60000;
        // One attempt with a 60 s timeout; zero retries means the backoff multiplier never
        // applies.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }
}
