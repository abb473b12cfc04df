/*
 * Shows the signed-in user's given or received leads, chosen by whether the launching intent
 * carried any extras. On start, if the network is up, one POST request sends the saved token, and
 * manageData turns the returned array into ItemModel objects. A search box filters the shown list
 * by name or customer name. A sort dialog, offered only for received leads, limits the list to
 * leads with a follow-up date, ordered by that date. Every rebuild goes through showLeads, which
 * gives the list view a fresh adapter, and tapping a row opens the matching details screen.
 */
package com.tortelix.referearn.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.tortelix.referearn.MyCompatActivity;
import com.tortelix.referearn.R;
import com.tortelix.referearn.adapter.LeadStatusAdapter;
import com.tortelix.referearn.model.ItemModel;
import com.tortelix.referearn.volleyRequest.CustomRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's given or received leads. itemModelArrayList is what the list shows;
 * allItemModelArrayList keeps the full server result, and search and sort each rebuild the shown
 * list from it, so neither works on the other's output.
 */
public class LeadsActivity extends MyCompatActivity {

  private ListView mListviewLeads;

  private ArrayList<ItemModel> itemModelArrayList = new ArrayList<ItemModel>();

  private ArrayList<ItemModel> allItemModelArrayList = new ArrayList<ItemModel>();

  private LeadStatusAdapter leadAdapter;

  /**
   * True when the screen lists received leads. It picks the endpoint, the details screen and the
   * adapter flag, and it decides whether the sort option is shown.
   */
  private boolean is_receive_lead = false;

  /**
   * Index of the chosen sort option: 0 keeps the server order, 1 sorts by next follow-up date. It
   * is kept so the dialog opens with the last choice preselected.
   */
  private int mSelect = 0;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.content_main);

    Bundle bundle = getIntent().getExtras();

    // Any extras bundle at all switches to received mode. Only its presence is checked, not its
    // contents.
    if (bundle == null) {
      nbSetUpActionBar("Given Leads");
    } else {
      nbSetUpActionBar("Received Leads");
      is_receive_lead = true;
    }

    initControl();
  }

  private void initControl() {

    mListviewLeads = findViewById(R.id.mListviewLeads);

    // Rows are read through leadAdapter.getItem, so the position maps into the currently shown,
    // possibly filtered or sorted list, not into the full server list.
    mListviewLeads.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The network is checked on each tap, and the details screen is not opened while offline.
        if (nbIsNetworkAvailable(getApplicationContext())) {
          if (is_receive_lead) {
            Intent intent =
                new Intent(getApplicationContext(), ReceivedLeadsDetailsActivity.class);
            intent.putExtra("LEAD_ID", leadAdapter.getItem(position).getLead_id());
            intent.putExtra("ITEM_NAME", leadAdapter.getItem(position).getName());
            intent.putExtra("ITEM_DATE", leadAdapter.getItem(position).getFollow_date());
            startActivity(intent);
          } else {
            Intent intent = new Intent(getApplicationContext(), GivenLeadsDetailsActivity.class);
            intent.putExtra("LEAD_ID", leadAdapter.getItem(position).getLead_id());
            intent.putExtra("ITEM_NAME", leadAdapter.getItem(position).getName());
            intent.putExtra("ITEM_DATE", leadAdapter.getItem(position).getFollow_date());
            startActivity(intent);
          }
        } else {
          nbToast(getString(R.string.no_internet));
        }
      }
    });

    // When offline at start no request is sent, so both lists stay empty and only the no-internet
    // image is shown.
    if (nbIsNetworkAvailable(getApplicationContext())) {
      if (is_receive_lead) {
        callReceivedLeadsApi();
      } else {
        callGivenLeadsApi();
      }
    } else {
      mListviewLeads.setVisibility(View.GONE);
      findViewById(R.id.imgNoInternet).setVisibility(View.VISIBLE);
    }
  }

  private void callReceivedLeadsApi() {

    nbStartDialog(this, "Please wait..", false);

    // A new request queue is made for each call and stopped in both callbacks, so it lives only
    // for this one request.
    final RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
    final String url = WEB_URL + API_RECEIVED_LEADS;
    Map<String, String> params = new HashMap<String, String>();
    // The token comes from saved preferences and defaults to an empty string when none is stored.
    params.put("token", nbGetPref(PREF_USER_TOKEN, ""));

    params = nbCheckParams(params);
    deBug(params.toString());

    CustomRequest jsObjRequest =
        new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            nbCloseDialog();
            requestQueue.stop();
            try {
              String error = response.getString("error");
              String message = response.getString("message");
              // The server reports success as an "error" field equal to "false" in any letter
              // case. Any other value sends the message to the user, or restarts the app when the
              // message is exactly "logout".
              if (error.toUpperCase().equals("FALSE")) {
                JSONArray data = response.getJSONArray("data");
                manageData(data);
              } else {
                if (message.equals("logout")) {
                  startAppFromIntial();
                } else {
                  nbToast(message);
                }
              }
            } catch (JSONException e) {
              // The JSON is parsed in order, so a missing "error", "message" or "data" field ends
              // up here and leaves the list unchanged.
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
            // On a network failure the list keeps its old state.
            Log.e("TAG", "ERROR in login RESPONSE LISTENER");
          }
        });
    // 60000 ms with 0 retries means one attempt that may wait up to a minute before the error
    // listener runs.
    int socketTimeout = 60000;
    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    jsObjRequest.setRetryPolicy(policy);
    requestQueue.add(jsObjRequest);
  }

  /**
   * Same flow as callReceivedLeadsApi, but it calls the given-leads endpoint. Its response also
   * goes through manageData.
   */
  private void callGivenLeadsApi() {

    nbStartDialog(this, "Please wait..", false);

    final RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
    final String url = WEB_URL + API_GIVEN_LEADS;
    Map<String, String> params = new HashMap<String, String>();
    params.put("token", nbGetPref(PREF_USER_TOKEN, ""));

    params = nbCheckParams(params);
    deBug(params.toString());

    CustomRequest jsObjRequest =
        new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            nbCloseDialog();
            requestQueue.stop();
            try {
              String error = response.getString("error");
              String message = response.getString("message");
              if (error.toUpperCase().equals("FALSE")) {
                JSONArray data = response.getJSONArray("data");
                manageData(data);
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
            nbCloseDialog();
            requestQueue.stop();
            nbToast(getString(R.string.try_again));
            Log.e("TAG", "ERROR in login RESPONSE LISTENER");
          }
        });
    int socketTimeout = 60000;
    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    jsObjRequest.setRetryPolicy(policy);
    requestQueue.add(jsObjRequest);
  }

  /**
   * Both lists are cleared first, so each server response fully replaces what was shown. An empty
   * array hides the list and shows the no-data image instead of an empty list.
   */
  private void manageData(JSONArray data) {
    itemModelArrayList.clear();
    allItemModelArrayList.clear();
    if (data.length() == 0) {
      mListviewLeads.setVisibility(View.GONE);

      findViewById(R.id.imgNoData).setVisibility(View.VISIBLE);
    } else {
      for (int i = 0; i < data.length(); i++) {
        try {
          // Each lead is parsed on its own: a JSONException skips only that entry before it is
          // added to either list, and the rest still load. Both lists hold the same ItemModel
          // objects.
          ItemModel itemModel = new ItemModel();
          itemModel.setLead_id(data.getJSONObject(i).getString("lead_id"));
          itemModel.setId(data.getJSONObject(i).getString("item_id"));
          itemModel.setName(data.getJSONObject(i).getString("name"));
          itemModel.setDesc(data.getJSONObject(i).getString("customer_name"));
          // follow_up_date is optional, and the item keeps its default follow date when the key is
          // absent. The "date" and "status" fields are stored through setCost and setReferrel.
          if (data.getJSONObject(i).has("follow_up_date")) {
            itemModel.setFollow_date(data.getJSONObject(i).getString("follow_up_date"));
          }
          itemModel.setCost(data.getJSONObject(i).getString("date"));
          itemModel.setReferrel(data.getJSONObject(i).getString("status"));
          itemModel.setColor(data.getJSONObject(i).getString("color"));
          itemModelArrayList.add(itemModel);
          allItemModelArrayList.add(itemModel);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      showLeads(itemModelArrayList);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {

    getMenuInflater().inflate(R.menu.main, menu);

    final MenuItem filter_item = menu.findItem(R.id.filter);

    // Sorting by follow-up date is offered only for received leads.
    if (is_receive_lead) {
      filter_item.setVisible(true);
    } else {
      filter_item.setVisible(false);
    }

    filter_item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        callDialog();
        // Returning false leaves the click to the normal menu handling as well.
        return false;
      }
    });

    final MenuItem search_item = menu.findItem(R.id.mi_search);
    final SearchView searchView = (SearchView) search_item.getActionView();
    // Removing the width limit lets the expanded search view fill the toolbar.
    searchView.setMaxWidth(Integer.MAX_VALUE);
    ImageView searchClose = searchView.findViewById(R.id.search_close_btn);
    searchClose.setImageResource(R.drawable.ic_close);
    searchView.setQueryHint("Search Item");

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(final String query) {

        MenuItemCompat.collapseActionView(search_item);
        filter(String.valueOf(query));
        return false;
      }

      @Override
      public boolean onQueryTextChange(final String query) {

        filter(String.valueOf(query));
        return false;
      }
    });

    // Both handlers return true, which lets the search view expand and collapse normally.
    MenuItemCompat.setOnActionExpandListener(search_item, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
      }
    });

    return true;
  }

  /**
   * The radio choice has no click listener, so a choice takes effect only when Apply is pressed.
   * Closing the dialog any other way leaves mSelect and the list as they were.
   */
  private void callDialog() {

    CharSequence[] choice = {"None", "Next followup date"};

    new AlertDialog.Builder(LeadsActivity.this)
        .setTitle("Sort")
        .setSingleChoiceItems(choice, mSelect, null)
        .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();

            // The checked position is read from the dialog's own list view after dismissing it.
            // Its index lines up with the choice array: 0 is None, 1 is the follow-up date.
            mSelect = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

            updateListView();
          }
        })
        .show();
  }

  private void updateListView() {

    // Option 0 restores the full list in server order, which also drops any active search filter.
    if (mSelect == 0) {
      itemModelArrayList.clear();
      itemModelArrayList.addAll(allItemModelArrayList);
      showLeads(itemModelArrayList);
    } else {
      itemModelArrayList.clear();
      for (int i = 0; i < allItemModelArrayList.size(); i++) {
        // Leads with an empty follow date are left out of the sorted view rather than placed at
        // either end.
        if (allItemModelArrayList.get(i).getFollow_date().length() != 0) {
          itemModelArrayList.add(allItemModelArrayList.get(i));
        }
      }

      Collections.sort(itemModelArrayList, new Comparator<ItemModel>() {
                // The comparator expects "yyyy-MM-dd" dates. A follow date that does not parse
                // throws IllegalArgumentException out of Collections.sort, which is not caught
                // here.
                DateFormat f = new SimpleDateFormat("yyyy-MM-dd");

                @Override
                public int compare(ItemModel lhs, ItemModel rhs) {
                  try {
                    // The parsed dates are compared directly, so the order is ascending and the
                    // earliest follow-up comes first.
                    return f.parse(lhs.getFollow_date())
                        .compareTo(f.parse(rhs.getFollow_date()));
                  } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                  }
                }
              });
      showLeads(itemModelArrayList);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {

    // The search item is handled by its action view, so returning true here stops the base class
    // from handling it again.
    switch (item.getItemId()) {
      case R.id.mi_search:
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void filter(final String charText) {

    // Matching is a case-insensitive substring test. For example, "ram" matches a name "Ramesh" or
    // a customer name "Vikram".
    String charTextUpdate = charText.toLowerCase();

    itemModelArrayList.clear();

    // An empty query shows every lead. Here the adapter gets allItemModelArrayList itself, whose
    // contents itemModelArrayList now mirrors.
    if (charTextUpdate.length() == 0) {
      itemModelArrayList.addAll(allItemModelArrayList);
      showLeads(allItemModelArrayList);
    } else {
      for (int i = 0; i < allItemModelArrayList.size(); i++) {
        // Only the name and the customer name (stored as desc) are searched. Follow date, status
        // and other fields are not.
        if (allItemModelArrayList.get(i).getName().toLowerCase().contains(charTextUpdate)
            || allItemModelArrayList.get(i).getDesc().toLowerCase().contains(charTextUpdate)) {
          itemModelArrayList.add(allItemModelArrayList.get(i));
        }
      }
      showLeads(itemModelArrayList);
    }
  }

  /**
   * A new adapter is built on each call instead of updating the old one. The adapter keeps a
   * reference to the given list, and its last argument marks received mode.
   */
  private void showLeads(ArrayList<ItemModel> itemModelArrayList) {

    if (is_receive_lead) {
      leadAdapter = new LeadStatusAdapter(getApplicationContext(), itemModelArrayList, true);
    } else {
      leadAdapter = new LeadStatusAdapter(getApplicationContext(), itemModelArrayList, false);
    }
    mListviewLeads.setAdapter(leadAdapter);
  }
}
