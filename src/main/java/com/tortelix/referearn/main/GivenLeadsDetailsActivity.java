/*
 * Shows the details of one lead, fetched from the server as soon as the screen opens, using
 * LEAD_ID from the intent extras. The reply's "data" object fills fixed text views, and its
 * "status" array of dated remarks is inflated row by row into remarksLayout. Without a network the
 * screen shows a toast and closes at once, while a failed request leaves the views empty and the
 * screen open.
 */
package com.tortelix.referearn.main;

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

public class GivenLeadsDetailsActivity extends MyCompatActivity {


    private String LEAD_ID = "";
    private LinearLayout remarksLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.given_lead_details_acyivity);
        Bundle b = getIntent().getExtras();
        // The intent must carry extras with LEAD_ID and ITEM_NAME; if getExtras returns null, this
        // line throws a NullPointerException.
        LEAD_ID = b.getString("LEAD_ID");
        nbSetUpActionBar(b.getString("ITEM_NAME"));
        remarksLayout = findViewById(R.id.remarksLayout);
        // The fetch starts from onCreate, so each time the activity is created the details are
        // loaded again.
        if (nbIsNetworkAvailable(getApplicationContext()))
            callLeadDetailsApi();
        else {
            nbToast(getString(R.string.no_internet));
            finish();
        }


    }


    private void callLeadDetailsApi() {
        nbStartDialog(GivenLeadsDetailsActivity.this, "Please wait..", false);
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        String url = WEB_URL + API_GIVEN_LEAD_DETAILS;
        Map<String, String> params = new HashMap<String, String>();

        params.put("token", nbGetPref(PREF_USER_TOKEN, ""));
        params.put("lead_id", LEAD_ID);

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
                    // Every field below is read with getString, so a missing key throws
                    // JSONException and jumps to the catch; views set before that key keep their
                    // new text.
                    if (error.toUpperCase().equals("FALSE")) {

                        ((TextView) findViewById(R.id.txtCompName)).setText(response.getJSONObject("data").getString("company_name"));
                        ((TextView) findViewById(R.id.txtCustomerName)).setText(response.getJSONObject("data").getString("customer_name"));
                        ((TextView) findViewById(R.id.txtEmail)).setText(response.getJSONObject("data").getString("email"));
                        ((TextView) findViewById(R.id.txtMobile)).setText(response.getJSONObject("data").getString("mobile"));
                        ((TextView) findViewById(R.id.txtRemark)).setText(response.getJSONObject("data").getString("remarks"));
                        ((TextView) findViewById(R.id.txtReference)).setText(response.getJSONObject("data").getString("reference"));

                        // An empty "status" array shows a placeholder in txtRemarkDetail instead
                        // of rows; for example, zero entries gives "No Remarks found", and three
                        // entries give three inflated rows.
                        if (response.getJSONObject("data").getJSONArray("status").length() == 0)
                            ((TextView) findViewById(R.id.txtRemarkDetail)).setText("No Remarks found");
                        else
                            setUpRemarkData(response.getJSONObject("data").getJSONArray("status"));


                    } else {

                        if (message.equals("logout"))
                            startAppFromIntial();
                        else
                            nbToast(message);
                    }
                } catch (JSONException e) {

                    // The dialog was already closed above, so this second close runs only on the
                    // parse-failure path and the screen stays with whatever was filled.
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
        // One attempt with a 60 s timeout and no retries.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }

    private void setUpRemarkData(JSONArray jsonArray) {
        // Clearing first keeps rows from piling up if this method is called more than once.
        remarksLayout.removeAllViews();
        for (int i = 0; i < jsonArray.length(); i++) {

            View rowView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.remark_layout, null);

            // An entry missing "date" or "remarks" is logged, yet its row is still added below
            // with whatever text was set before the exception.
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ((TextView) rowView.findViewById(R.id.txtRemarkDate)).setText(jsonObject.getString("date"));
                ((TextView) rowView.findViewById(R.id.txtRemark)).setText(jsonObject.getString("remarks"));


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Rows are added in array order, so the server's order of remarks is the order shown.
            remarksLayout.addView(rowView);
        }
    }
}
