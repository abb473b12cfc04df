/*
 * Lets the user book a lead for one item through a form for company, customer, email, mobile and
 * remarks, plus a Yes/No referral pair. ITEM_ID and the action-bar title come from intent extras.
 * The two checkboxes keep REFERREL in step, and the book button validates the fields in order,
 * stopping at the first problem, before posting everything with the user token to the make-leads
 * endpoint. On success the server message appears in an alert box and the screen stays open.
 */
package com.tortelix.referearn.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.share.baselibrary.BaseAppCompactActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadViewActivity extends MyCompatActivity {

   private String ITEM_ID;
    private EditText edtCompanyName, edtCustomerName, edtEmail, edtMobileNo, edtRemarks;
    private CheckBox cbYes, cbNo;
    private TextView txtBookLead;
    /**
     * "" while neither box is checked, else "1" for Yes and "0" for No. It is sent as
     * "reference".
     */
    private String REFERREL = "";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lead_view_activity);
        Bundle b = getIntent().getExtras();
        // Extras with ITEM_ID and ITEM_NAME are required; a null bundle would throw here.
        ITEM_ID = b.getString("ITEM_ID");

        nbSetUpActionBar(b.getString("ITEM_NAME"));

        initControl();
    }


    private void initControl() {
        edtCompanyName = findViewById(R.id.edtCompanyName);
        edtCustomerName = findViewById(R.id.edtCustomerName);
        edtEmail = findViewById(R.id.edtEmail);
        edtMobileNo = findViewById(R.id.edtMobileNo);
        edtRemarks = findViewById(R.id.edtRemarks);
        txtBookLead = findViewById(R.id.txtBookLead);
        cbYes = findViewById(R.id.cbYes);
        cbNo = findViewById(R.id.cbNo);

        // Yes/No boxes act as a pair: checking one clears the other
        cbYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking the box that is checked leaves no referral picked.
                if (b) {
                    // Order matters: clearing No fires No's listener, which sets REFERREL to "",
                    // and the next line then sets "1". If the two lines were swapped, checking Yes
                    // while No was checked would end with REFERREL as "".
                    cbNo.setChecked(false);
                    REFERREL = "1";
                } else {
                    // Runs when the user unchecks Yes, and also when No's listener clears it; in
                    // that second case No's listener sets "0" right after.
                    REFERREL = "";
                }

            }
        });

        cbNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Same order as in the Yes listener: Yes's listener clears REFERREL to ""
                    // first, then this branch sets "0".
                    cbYes.setChecked(false);
                    REFERREL = "0";
                } else {
                    REFERREL = "";
                }
            }
        });

        txtBookLead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in screen order and stop at the first failure; remarks are optional
                // and never checked.
                if (!nbIsValidString(edtCompanyName))
                    nbToast("Please Enter Company name");
                else if (!nbIsValidString(edtCustomerName))
                    nbToast("Please Enter Customer name");
                else if (!nbIsValidString(edtEmail))
                    nbToast("Please Enter Email");
                else if (!BaseAppCompactActivity.nbIsValidEmail(edtEmail.getText().toString()))
                    nbToast("Please Enter valid Email");
                else if (!nbIsValidString(edtMobileNo))
                    nbToast("Please Enter Mobile no");
                else if (edtMobileNo.getText().toString().trim().length() != 10)
                    nbToast("Please Enter 10 digit mobile no");
                else if (REFERREL.equals(""))
                    nbToast("Please Select Referral");
                else if (nbIsNetworkAvailable(getApplicationContext()))
                    callMakeLeadApi();
                else
                    nbToast(getString(R.string.no_internet));
            }
        });
    }


    private void callMakeLeadApi() {
        nbHideKeyboard();
        nbStartDialog(LeadViewActivity.this, "Please wait..", false);
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        String url = WEB_URL + API_MAKE_LEADS;
        Map<String, String> params = new HashMap<String, String>();

        params.put("token", nbGetPref(PREF_USER_TOKEN, ""));
        params.put("item_id", ITEM_ID);
        params.put("company_name", edtCompanyName.getText().toString());
        params.put("customer_name", edtCustomerName.getText().toString());
        params.put("email", edtEmail.getText().toString());
        params.put("mobile", edtMobileNo.getText().toString());
        // Sent as "1" for Yes or "0" for No; validation above ensures it is not empty here.
        params.put("reference", REFERREL);
        params.put("remarks", edtRemarks.getText().toString());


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
                    // On success the server message is shown in an alert box; the form is not
                    // cleared and the activity does not finish.
                    if (error.toUpperCase().equals("FALSE"))
                        nbAlertBox(message);

                    else {

                        if (message.equals("logout"))
                            startAppFromIntial();
                        else
                            nbToast(message);
                    }
                } catch (JSONException e) {

                    // The dialog was already closed above; this path covers a reply missing
                    // "error" or "message".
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
        // One attempt with a 60 s timeout; zero retries means no backoff is used.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }

}
