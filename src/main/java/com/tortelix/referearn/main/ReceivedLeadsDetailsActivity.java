/*
 * Shows the details of one received lead, fetched from the server by its id, and lets the user add
 * remarks to it. onCreate reads the lead id and title from the launching intent and sets the
 * add-remark link to open AddRemarkActivity. If the network is available, it then posts the lead
 * id and stored token to the details endpoint; otherwise it closes. A successful reply fills the
 * company, customer, contact and referrer fields and rebuilds the remark list with one inflated
 * row per status entry. When the remark screen returns result 301 with data, the details are
 * fetched again so the new remark appears.
 */
package com.tortelix.referearn.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedLeadsDetailsActivity extends MyCompatActivity {
    /**
     * Set once in onCreate from the extras and sent both to the add-remark screen and in the
     * request body.
     */
    private String LEAD_ID = "";
    private LinearLayout remarksLayout;
    private TextView txtAddRemark;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.received_lead_details_acyivity);

        Bundle bundle = getIntent().getExtras();
        // Expects the launching intent to carry LEAD_ID and ITEM_NAME extras.
        LEAD_ID = bundle.getString("LEAD_ID");

        nbSetUpActionBar(bundle.getString("ITEM_NAME"));

        remarksLayout = findViewById(R.id.remarksLayout);
        txtAddRemark = findViewById(R.id.txtAddRemark);

        txtAddRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AddRemarkActivity.class);
                intent.putExtra("LEAD_ID", LEAD_ID);
                // Request code 300 is matched in onActivityResult, together with result code 301,
                // to trigger a reload.
                startActivityForResult(intent, 300);
            }
        });


        // Without a network the screen closes after a toast instead of staying open with empty
        // fields.
        if (nbIsNetworkAvailable(getApplicationContext())) {
            callReceivedLeadDetailsApi();
        } else {
            nbToast(getString(R.string.no_internet));
            finish();
        }
    }

    private void callReceivedLeadDetailsApi() {
        // A non-cancelable dialog that both the success and the error listener close.
        nbStartDialog(this, "Please wait..", false);

        // Each call builds its own queue, and both listeners stop it once this single request
        // finishes.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        String url = WEB_URL + API_RECEIVED_LEAD_DETAILS;
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", nbGetPref(PREF_USER_TOKEN, ""));
        params.put("lead_id", LEAD_ID);
        // The map returned by nbCheckParams replaces the one built above and is what gets posted.
        params = nbCheckParams(params);

        deBug(params.toString());

        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                nbCloseDialog();
                requestQueue.stop();
                try {

                    // Both keys are required; if either is missing, a JSONException is thrown and
                    // caught below, which shows the try-again toast.
                    String error = response.getString("error");
                    String message = response.getString("message");

                    // The comparison ignores case, so "false" or "False" both count as success.
                    if (error.toUpperCase().equals("FALSE")) {
                        TextView txtCompName = findViewById(R.id.txtCompName);
                        txtCompName.setText(response.getJSONObject("data").getString("company_name"));

                        TextView txtCustomerName = findViewById(R.id.txtCustomerName);
                        txtCustomerName.setText(response.getJSONObject("data").getString("customer_name"));

                        TextView txtEmail = findViewById(R.id.txtEmail);
                        txtEmail.setText(response.getJSONObject("data").getString("email"));

                        TextView txtMobile = findViewById(R.id.txtMobile);
                        txtMobile.setText(response.getJSONObject("data").getString("mobile"));

                        TextView txtLeadBy = findViewById(R.id.txtLeadBy);
                        txtLeadBy.setText(response.getJSONObject("data").getString("person_name"));


                        // An empty status array only sets the "No Remarks found" label;
                        // setUpRemarkData is not called in that case.
                        if (response.getJSONObject("data").getJSONArray("status").length() == 0) {
                            TextView txtRemarkDetail = findViewById(R.id.txtRemarkDetail);
                            txtRemarkDetail.setText("No Remarks found");
                        } else {
                            ((TextView) findViewById(R.id.txtRemarkDetail)).setText("Remarks");
                            setUpRemarkData(response.getJSONObject("data").getJSONArray("status"));
                        }


                    } else {

                        // A "logout" message calls startAppFromIntial instead of showing the
                        // message as a toast.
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
                nbCloseDialog();
                requestQueue.stop();
                nbToast(getString(R.string.try_again));
                Log.e("TAG", "ERROR in login RESPONSE LISTENER");
            }
        });

        // A 60000 ms timeout with zero retries, so one slow or failed attempt goes straight to the
        // error listener.
        int socketTimeout = 60000;// 60 seconds, no retries
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }

    private void setUpRemarkData(JSONArray jsonArray) {
        // Clears earlier rows so that a reload after adding a remark does not duplicate entries.
        remarksLayout.removeAllViews();

        for (int i = 0; i < jsonArray.length(); i++) {

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the row is attached to remarksLayout at the end of each
            // iteration.
            View view = inflater.inflate(R.layout.remark_layout, null);

            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                TextView txtRemarkDate = view.findViewById(R.id.txtRemarkDate);
                txtRemarkDate.setText(jsonObject.getString("date"));

                TextView txtRemark = view.findViewById(R.id.txtRemark);
                txtRemark.setText(jsonObject.getString("remarks"));

                // An empty follow_up_date hides the date line; any other value is shown after the
                // "Next Follow Up Date : " label.
                String mDate = jsonObject.getString("follow_up_date");
                if(mDate.length()==0){
                    TextView txtDate = view.findViewById(R.id.txtDate);
                    txtDate.setVisibility(View.GONE);
                }else{
                    TextView txtDate = view.findViewById(R.id.txtDate);
                    txtDate.setText("Next Follow Up Date : " + mDate);
                }

            } catch (JSONException e) {
                // The row is still added after this, showing whichever fields were set before the
                // failing key.
                e.printStackTrace();
            }
            remarksLayout.addView(view);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the 300/301 pair with non-null data reloads; every other result is passed to the
        // superclass.
        if (requestCode == 300 && data != null && resultCode == 301) {

            if (nbIsNetworkAvailable(getApplicationContext())) {
                callReceivedLeadDetailsApi();
            } else {
                nbToast(getString(R.string.no_internet));
                finish();
            }

        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
