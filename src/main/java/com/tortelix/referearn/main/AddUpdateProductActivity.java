/*
 * Shows a product form that adds a new product, or edits an existing one when the launching intent
 * carries a serialized item under "ITEM". onCreate looks up the views first, then fills them from
 * that item and keeps its id in ITEM_ID, which both buttons later send. Save and delete each build
 * a POST with the stored user token to the same product endpoint, show a blocking dialog, and
 * close the screen when the reply's "error" is false. A "logout" message restarts the app, and
 * other errors only show the server message.
 */
package com.tortelix.referearn.main;

import android.content.Intent;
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
import com.tortelix.referearn.model.ItemModel;
import com.tortelix.referearn.volleyRequest.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUpdateProductActivity extends MyCompatActivity {

    private EditText edtItemName, edtDescription, edtCost, edtReferrel;
    private TextView txtAddProduct, txtDeleteProduct;

    /**
     * Starts as an empty model and is replaced only when the intent carries an "ITEM" extra;
     * nothing else in this class reads it after onCreate.
     */
    private ItemModel itemModel = new ItemModel();
    /**
     * "0" marks a new product: it is sent as item_id when adding, and the success handlers set
     * result 100 only when this is not "0".
     */
    private String ITEM_ID = "0";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nbSetUpActionBar("Add Product");
        setContentView(R.layout.add_product_activity);

        // Must run before the extras block, because that block writes into the EditText fields
        // this call looks up; reversed, the setText calls would hit null fields.
        initialControl();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("ITEM")) {

                nbSetUpActionBar("Update Product");

                itemModel = (ItemModel) b.getSerializable("ITEM");
                ITEM_ID = itemModel.getId();

                edtItemName.setText(itemModel.getName());
                // Puts the cursor after the pre-filled name rather than at its start.
                edtItemName.setSelection(edtItemName.getText().length());
                edtDescription.setText(itemModel.getDesc());
                edtCost.setText(itemModel.getCost());
                edtReferrel.setText(itemModel.getReferrel());
                // Delete is made visible only here, in update mode, so a delete request is sent
                // only from this state.
                txtDeleteProduct.setVisibility(View.VISIBLE);

            }
        }
    }

    private void initialControl() {
        edtItemName = findViewById(R.id.edtItemName);
        edtDescription = findViewById(R.id.edtDescription);
        edtCost = findViewById(R.id.edtCost);
        edtReferrel = findViewById(R.id.edtReferrel);
        txtAddProduct = findViewById(R.id.txtAddProduct);
        txtDeleteProduct = findViewById(R.id.txtDeleteProduct);

        txtAddProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are checked in screen order with one shared toast, and the network is
                // checked only once all four pass.
                if (!nbIsValidString(edtItemName))
                    nbToast("Please enter all details");
                else if (!nbIsValidString(edtDescription))
                    nbToast("Please enter all details");
                else if (!nbIsValidString(edtCost))
                    nbToast("Please enter all details");
                else if (!nbIsValidString(edtReferrel))
                    nbToast("Please enter all details");
                else if (nbIsNetworkAvailable(getApplicationContext()))
                    callAddProductApi();
                else
                    nbToast(getString(R.string.no_internet));
            }
        });

        txtDeleteProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nbIsNetworkAvailable(getApplicationContext()))
                    callDeleteProductApi();
                else
                    nbToast(getString(R.string.no_internet));
            }
        });
    }

    private void callAddProductApi() {
        nbHideKeyboard();
        nbStartDialog(AddUpdateProductActivity.this, "Please wait..", false);
        // Each save creates its own queue, which is stopped in whichever callback fires, so no
        // queue outlives its one request.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        String url = WEB_URL + API_ADD_PRODUCT;
        Map<String, String> params = new HashMap<String, String>();

        params.put("token", nbGetPref(PREF_USER_TOKEN, ""));
        // For a new product this is "0"; for an edit it is the id taken from the passed item.
        params.put("item_id", ITEM_ID);
        params.put("name", edtItemName.getText().toString());
        params.put("description", edtDescription.getText().toString());
        params.put("approx_cost", edtCost.getText().toString());
        params.put("referrel", edtReferrel.getText().toString());

        // The map returned by nbCheckParams replaces the one built above and is what gets posted.
        params = nbCheckParams(params);

        deBug(params.toString());
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                nbCloseDialog();
                // The dialog is closed before parsing, so it also closes when parsing fails.
                requestQueue.stop();

                try {
                    String error = response.getString("error");
                    String message = response.getString("message");
                    // Upper-casing first makes "false", "False" and "FALSE" all count as success;
                    // any other value goes to the error branch.
                    if (error.toUpperCase().equals("FALSE")) {
                        nbToast(message);

                        // an existing item was updated: tell the caller to refresh
                        if (!ITEM_ID.equals("0")) {
                            // Result code 100 with an empty intent is set only for edits; after an
                            // add, no result is set before finish.
                            setResult(100, new Intent());

                        }
                        finish();
                    } else {

                        // Only the exact message "logout" restarts the app; every other error text
                        // is shown as a toast and the form stays open.
                        if (message.equals("logout"))
                            startAppFromIntial();
                        else
                            nbToast(message);
                    }
                } catch (JSONException e) {

                    // Reached when "error" or "message" is missing from the reply; the dialog was
                    // already closed above, and the screen stays open.
                    nbCloseDialog();
                    nbToast(getString(R.string.try_again));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The form keeps its values, so the user can try again.
                nbCloseDialog();
                requestQueue.stop();
                nbToast(getString(R.string.try_again));
                Log.e("TAG", "ERROR in login RESPONSE LISTENER");
            }
        });

        int socketTimeout = 60000;
        // Makes one attempt with a 60 s timeout. With zero retries the backoff multiplier never
        // applies.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }

    private void callDeleteProductApi() {
        nbHideKeyboard();
        nbStartDialog(AddUpdateProductActivity.this, "Please wait..", false);
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // Delete posts to the same endpoint as save; the extra "type" field below is what tells
        // the two apart.
        String url = WEB_URL + API_ADD_PRODUCT;
        Map<String, String> params = new HashMap<String, String>();

        params.put("token", nbGetPref(PREF_USER_TOKEN, ""));
        params.put("item_id", ITEM_ID);
        // type 1 asks the same endpoint to delete the item
        params.put("type", "1");


        // Only token, item_id and type are sent here, and the map returned by nbCheckParams is
        // what gets posted.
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
                    if (error.toUpperCase().equals("FALSE")) {
                        nbToast(message);
                        // A successful delete reports result 100 for the same reason as an update,
                        // so the caller can refresh its list.
                        if (!ITEM_ID.equals("0")) {
                            setResult(100, new Intent());

                        }
                        finish();
                    } else {

                        if (message.equals("logout"))
                            startAppFromIntial();
                        else
                            nbToast(message);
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

        int socketTimeout = 60000;
        // Same single 60 s attempt as the save request.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }


}
