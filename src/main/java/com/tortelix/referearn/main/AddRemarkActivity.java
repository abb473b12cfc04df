/*
 * Adds a remark to one lead, identified by the LEAD_ID extra. onCreate loads the selectable
 * statuses from the server into two parallel lists and sets the date to today. The user then picks
 * a status from a bottom sheet, optionally a follow-up date, and types a remark. Saving needs a
 * chosen status and a non-empty remark, then posts them with the stored token; on success the
 * activity finishes with result code 301. Choosing the status with id "1" reveals the follow-up
 * row, and only while that row is visible is the picked date sent.
 */
package com.tortelix.referearn.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.tortelix.referearn.MyCompatActivity;
import com.tortelix.referearn.R;
import com.tortelix.referearn.volleyRequest.CustomRequest;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddRemarkActivity extends MyCompatActivity {
    private TextView txtStatus, txtSaveRemark;
    /**
     * Filled together by callStatusApi, so the name at index i belongs to the id at index i.
     * openStatusList relies on this to map a tapped row back to its id.
     */
    private ArrayList<String> status_list = new ArrayList<>();
    private ArrayList<String> status_list_id = new ArrayList<>();
    private Button butDatePicker;
    private EditText edtRemark;
    /**
     * Shared by the date button and its listener. It starts at today, is reset from the button
     * text before the picker opens, and receives the chosen date.
     */
    private Calendar calendar;
    /**
     * STATUS_ID stays empty until a status is picked, and while it is empty saving is refused.
     * START_DATE and F_Date both hold the chosen day as yyyy-MM-dd: START_DATE feeds the button
     * label and F_Date is sent as the follow-up date. LEAD_ID keeps its empty default when the
     * activity starts without extras.
     */
    private String START_DATE, LEAD_ID = "", STATUS_ID = "", F_Date;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nbSetUpActionBar("Add Remark");
        setContentView(R.layout.add_remark_activity);
        calendar = Calendar.getInstance();
        Bundle bundle = getIntent().getExtras();
        // If extras exist but lack the LEAD_ID key, Bundle.getString returns null and LEAD_ID
        // becomes null rather than empty.
        if (bundle != null) {
            LEAD_ID = bundle.getString("LEAD_ID");
        }
        initialControl();

        // The status list is fetched only here. With no network the screen finishes, since without
        // statuses no remark could be saved.
        if (nbIsNetworkAvailable(getApplicationContext())) {
            callStatusApi();
        } else {
            nbToast(getString(R.string.no_internet));
            finish();
        }

        // Both date strings start as today, so a follow-up date is defined even if the picker is
        // never opened.
        Date today = calendar.getTime();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        F_Date = sdf1.format(today);
        deBug(F_Date);

        START_DATE = sdf1.format(calendar.getTime());
        butDatePicker.setText(convertDate(START_DATE));
        // The follow-up row starts hidden. Only picking the status with id "1" shows it, and
        // callAddRemarkApi sends a date only while it is visible.
        findViewById(R.id.layoutFollowUp).setVisibility(View.GONE);
        findViewById(R.id.textFollowUp).setVisibility(View.GONE);
    }

    private void initialControl() {
        butDatePicker = findViewById(R.id.butDatePicker);
        edtRemark = findViewById(R.id.edtRemark);
        txtStatus = findViewById(R.id.txtStatus);
        txtSaveRemark = findViewById(R.id.txtSaveRemark);
        txtStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStatusList();
            }
        });
        txtSaveRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing status is reported before an empty remark; both give the same toast.
                if (STATUS_ID.equals("")) {
                    nbToast("Please enter all details");
                } else if (!nbIsValidString(edtRemark)) {
                    nbToast("Please enter all details");
                } else {
                    if (nbIsNetworkAvailable(getApplicationContext())) {
                        callAddRemarkApi();
                    } else {
                        nbToast(getString(R.string.no_internet));
                    }
                }
            }
        });
        butDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the label back in the dd MMM yyyy form that convertDate writes, so the
                // picker opens on the day last shown. If parsing fails, the exception comes before
                // setTime and the calendar keeps its previous day.
                if (butDatePicker.getText().length() != 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                    Date date = null;
                    try {
                        date = sdf.parse(butDatePicker.getText().toString());
                        calendar.setTime(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Passes Calendar.MONTH, which is zero-based, and onDateSet hands the picker's
                // month straight back to calendar.set, so the two sides use the same numbering.
                DatePickerDialog.newInstance(from_dateListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                ).show(getFragmentManager(), "datePicker");
            }
        });

        // Assigned at the end of initialControl, which runs inside onCreate. Clicks are delivered
        // only after onCreate returns, so the button never opens a picker with this listener
        // unset.
        from_dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                // calendar.set changes only the date fields and keeps the time of day. Both
                // strings are then rebuilt from the calendar in yyyy-MM-dd form.
                calendar.set(year, month, day);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                START_DATE = sdf1.format(calendar.getTime());
                butDatePicker.setText(convertDate(START_DATE));
                F_Date = sdf1.format(calendar.getTime());
                deBug(F_Date);
            }
        };
    }

    /**
     * Built in initialControl and handed to each new DatePickerDialog that the button opens.
     */
    DatePickerDialog.OnDateSetListener from_dateListener;

    /**
     * Turns a yyyy-MM-dd string into dd MMM yyyy text for display; for example, month 03 and day
     * 05 become "05 Mar" followed by the year. Any input containing "0000", such as a zero year,
     * yields an empty string instead.
     */
    public String convertDate(String my_date) {
        String s = "";
        if (my_date.contains("0000")) {
            s = "";
        } else {
            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = null;
            try {
                date = form.parse(my_date);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            SimpleDateFormat postFormater = new SimpleDateFormat("dd MMM yyyy", Locale.US);
            s = postFormater.format(date);
        }
        return s;
    }

    /**
     * Called only from onCreate, so the lists are filled once. It posts just the token and appends
     * every returned id and name pair in server order.
     */
    private void callStatusApi() {
        nbStartDialog(this, "Please wait..", false);
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        String url = WEB_URL + API_REMARK_STATUS;

        Map<String, String> params = new HashMap<String, String>();
        // The token is the stored PREF_USER_TOKEN preference, or "" when it was never saved.
        params.put("token", nbGetPref(PREF_USER_TOKEN, ""));
        params = nbCheckParams(params);

        // only the keys are logged, never the token
        deBug(params.keySet().toString());


        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        nbCloseDialog();
                        // Stopping the queue after the reply ends its worker threads; each call
                        // creates a fresh queue.
                        requestQueue.stop();
                        try {
                            String error = response.getString("error");
                            String message = response.getString("message");

                            if (error.toUpperCase().equals("FALSE")) {
                                // Each entry is read for both id and name. A missing key throws
                                // and lands in the catch, which shows the try-again toast.
                                JSONArray jsonArray = response.getJSONArray("data");
                                // An empty data array means no statuses.
                                if (jsonArray.length() == 0) {
                                    nbToast("No status available");
                                } else {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        status_list_id.add(jsonArray.getJSONObject(i).getString("id"));
                                        status_list.add(jsonArray.getJSONObject(i).getString("name"));
                                    }

                                }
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
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The status list stays empty, and openStatusList then reports that no
                        // status is available.
                        nbCloseDialog();
                        requestQueue.stop();
                        nbToast(getString(R.string.try_again));
                        Log.e("TAG", "ERROR in login RESPONSE LISTENER");
                    }
                }
        );
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }


    /**
     * Opens a bottom sheet listing the status names. If the list is empty, whether from an empty
     * reply or a failed request, it shows only a toast.
     */
    private void openStatusList() {
        nbHideKeyboard();
        if (status_list.size() == 0) {
            nbToast("No status available");
        } else {
            ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this,
                    R.layout.simple_list_item, status_list);
            DialogPlus dialog = DialogPlus.newDialog(this)
                    .setAdapter(mAdapter)
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                            dialog.dismiss();
                            // DialogPlus already leaves the header row out of the position.
                            STATUS_ID = status_list_id.get(position);
                            txtStatus.setText(status_list.get(position));
                            // Status id "1" is the one that takes a follow-up date: its row is
                            // shown, and any other choice hides it again. That visibility decides
                            // whether callAddRemarkApi sends F_Date.
                            if (STATUS_ID.equals("1")) {
                                findViewById(R.id.layoutFollowUp).setVisibility(View.VISIBLE);
                                findViewById(R.id.textFollowUp).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.layoutFollowUp).setVisibility(View.GONE);
                                findViewById(R.id.textFollowUp).setVisibility(View.GONE);
                            }
                        }

                    }).setHeader(R.layout.header_view)
                    .setExpanded(true)
                    .setCancelable(true)
                    .setGravity(Gravity.BOTTOM)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .create();
            dialog.show();
            // The header comes from the header_view layout; its title is set on the view found in
            // the shown dialog.
            TextView textHeader = (TextView) dialog.findViewById(R.id.textHeader);
            textHeader.setText("Select Status");
        }
    }

    /**
     * Posts the remark for LEAD_ID with the chosen status and the token. The follow-up date goes
     * as an empty string unless the follow-up row is visible.
     */
    private void callAddRemarkApi() {
        nbStartDialog(this, "Please wait..", false);
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        String url = WEB_URL + API_ADD_REMARK;
        String mDate = "";
        if(findViewById(R.id.layoutFollowUp).getVisibility()==View.VISIBLE){
            mDate = F_Date;
        }else{
            mDate="";
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", nbGetPref(PREF_USER_TOKEN, ""));
        params.put("lead_id", LEAD_ID);
        params.put("follow_up_date", mDate);
        params.put("status_id", STATUS_ID);
        params.put("remarks", edtRemark.getText().toString());
        params = nbCheckParams(params);

        // only the keys are logged, never the token
        deBug(params.keySet().toString());


        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        nbCloseDialog();
                        requestQueue.stop();
                        try {
                            String error = response.getString("error");
                            String message = response.getString("message");

                            // On success it returns result code 301 with an empty Intent and
                            // closes. A "logout" message calls startAppFromIntial, and any other
                            // failure message is shown as it is, leaving the form filled for
                            // another try.
                            if (error.toUpperCase().equals("FALSE")) {
                                nbToast(message);
                                setResult(301, new Intent());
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
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        nbCloseDialog();
                        requestQueue.stop();
                        nbToast(getString(R.string.try_again));
                        Log.e("TAG", "ERROR in login RESPONSE LISTENER");
                    }
                }
        );
        // Same policy as the status call: one attempt with a 60000 ms timeout and no resend.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        requestQueue.add(jsObjRequest);
    }
}
