package com.tortelix.referearn;

import static com.tortelix.referearn.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.tortelix.referearn.login.LoginActiviy;
import com.tortelix.referearn.main.AddRemarkActivity;
import com.tortelix.referearn.main.GivenLeadsDetailsActivity;
import com.tortelix.referearn.main.LeadsActivity;
import com.tortelix.referearn.main.MainActivity;
import com.tortelix.referearn.main.ReceivedLeadsDetailsActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LeadsTest {
    private String owner, giver, ownerToken, itemId;

    @Before
    public void start() throws Exception {
        backend();
        owner = register("Acme");
        giver = register("Globex");
        ownerToken = post("login", "email", owner, "password", "secret").getString("token");
        post("addItem", "token", ownerToken, "item_id", "0", "name", "Sofa", "description", "Three seats",
                "approx_cost", "500", "referrel", "10%");
        JSONArray items = post("itemList", "token", ownerToken).getJSONArray("data");
        itemId = items.getJSONObject(items.length() - 1).getString("item_id");
        book("Peter");
        book("Alice");
    }

    /** Globex books a lead for this customer on Acme's sofa and gets its id back. */
    private String book(String customer) throws Exception {
        String token = post("login", "email", giver, "password", "secret").getString("token");
        post("sendCustomerLead", "token", token, "item_id", itemId, "company_name", "Initech", "customer_name", customer,
                "email", customer.toLowerCase() + "@initech.example", "mobile", "9123456789", "reference", "1",
                "remarks", "Call after 5");
        JSONArray leads = post("itemLeads", "token", ownerToken).getJSONArray("data");
        return leads.getJSONObject(leads.length() - 1).getString("lead_id");
    }

    private void remark(String leadId, String statusId, String followUp) throws Exception {
        post("addLeadRemark", "token", ownerToken, "lead_id", leadId, "status_id", statusId,
                "follow_up_date", followUp, "remarks", "Spoke to " + leadId);
    }

    private LeadsActivity leads(String email, String entry) throws Exception {
        loginAs(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitReply();
        choose(main, entry);
        LeadsActivity leads = next(main, LeadsActivity.class);
        awaitReply();
        return leads;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.mListviewLeads);
    }

    private static void search(LeadsActivity leads, String query) {
        ((SearchView) menu(leads).findItem(R.id.mi_search).getActionView()).setQuery(query, false);
    }

    @Test
    public void listsAndSearchesGivenLeads() throws Exception {
        LeadsActivity leads = leads(giver, "Given Leads");
        assertEquals("Given Leads", leads.getSupportActionBar().getTitle());
        assertFalse(menu(leads).findItem(R.id.filter).isVisible());
        assertEquals(2, list(leads).getCount());
        assertTrue(row(list(leads), 0).startsWith("Sofa\nFor: Peter\nDate: "));
        search(leads, "ALI");
        assertEquals(1, list(leads).getCount());
        assertTrue(row(list(leads), 0).contains("For: Alice"));
        search(leads, "");
        assertEquals(2, list(leads).getCount());
    }

    @Test
    public void listsAndSearchesReceivedLeads() throws Exception {
        LeadsActivity leads = leads(owner, "Received Leads");
        assertEquals("Received Leads", leads.getSupportActionBar().getTitle());
        assertTrue(row(list(leads), 1).startsWith("Alice\nFrom: Globex\nFor: Sofa\nLead Date: "));
        search(leads, "pet");
        assertEquals(1, list(leads).getCount());
        assertTrue(row(list(leads), 0).startsWith("Peter\n"));
    }

    @Test
    public void sortsReceivedLeadsByNextFollowUpDate() throws Exception {
        remark(book("Carol"), "1", "2027-01-05");
        remark(book("Dave"), "1", "2026-02-28");
        remark(book("Erin"), "2", "");
        remark(book("Frank"), "1", "2026-12-20");
        LeadsActivity leads = leads(owner, "Received Leads");
        assertEquals(6, list(leads).getCount());
        Menu menu = menu(leads);
        assertTrue(menu.findItem(R.id.filter).isVisible());
        menu.performIdentifierAction(R.id.filter, 0);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().setItemChecked(1, true);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list(leads).getCount());
        assertTrue(row(list(leads), 0).startsWith("Dave\n"));
        assertTrue(row(list(leads), 1).startsWith("Frank\n"));
        assertTrue(row(list(leads), 2).startsWith("Carol\n"));
        assertTrue(row(list(leads), 2).contains("Next follow up date : 05-Jan-2027"));
    }

    @Test
    public void showsGivenLeadDetails() throws Exception {
        JSONArray received = post("itemLeads", "token", ownerToken).getJSONArray("data");
        remark(received.getJSONObject(0).getString("lead_id"), "2", "");
        LeadsActivity leads = leads(giver, "Given Leads");
        assertTrue(row(list(leads), 0).endsWith("Converted\n"));
        list(leads).performItemClick(null, 0, 0);
        GivenLeadsDetailsActivity details = next(leads, GivenLeadsDetailsActivity.class);
        awaitReply();
        assertEquals("Sofa", details.getSupportActionBar().getTitle());
        assertTrue(texts(details.findViewById(android.R.id.content))
                .startsWith("Initech\nPeter\npeter@initech.example\n9123456789\nYes\nCall after 5\nRemarks\n"));
        assertTrue(texts(details.findViewById(R.id.remarksLayout)).contains("Spoke to"));
    }

    @Test
    public void addsARemarkWithAFollowUpDateAndReloads() throws Exception {
        LeadsActivity leads = leads(owner, "Received Leads");
        list(leads).performItemClick(null, 0, 0);
        ReceivedLeadsDetailsActivity details = next(leads, ReceivedLeadsDetailsActivity.class);
        awaitReply();
        assertEquals("Globex Person", text(details, R.id.txtLeadBy));
        assertEquals("No Remarks found", text(details, R.id.txtRemarkDetail));
        click(details, R.id.txtAddRemark);
        AddRemarkActivity remark = next(details, AddRemarkActivity.class);
        awaitReply();
        pickStatus(remark, 0);
        assertEquals(View.VISIBLE, remark.findViewById(R.id.layoutFollowUp).getVisibility());
        click(remark, R.id.butDatePicker);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) remark.getFragmentManager().findFragmentByTag("datePicker");
        picker.onDayOfMonthSelected(2027, 2, 9);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals("09 Mar 2027", text(remark, R.id.butDatePicker));
        type(remark, R.id.edtRemark, "Wants a quote");
        click(remark, R.id.txtSaveRemark);
        finishTo(details, remark);
        await(() -> texts(details.findViewById(R.id.remarksLayout)).contains("Wants a quote\nNext Follow Up Date : 2027-03-09"));
        assertEquals("Remarks", text(details, R.id.txtRemarkDetail));
    }

    /** Opens the status list and taps the status at this index, below the header row. */
    private static void pickStatus(AddRemarkActivity remark, int index) {
        click(remark, R.id.txtStatus);
        ListView statuses = find(remark.getWindow().getDecorView(), ListView.class);
        statuses.performItemClick(null, index + statuses.getHeaderViewsCount(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectsTheStatusTapped() throws Exception {
        loginAs(owner);
        AddRemarkActivity remark = Robolectric.buildActivity(AddRemarkActivity.class,
                new Intent().putExtra("LEAD_ID", book("Carol"))).setup().get();
        awaitReply();
        pickStatus(remark, 2);
        assertEquals("Not interested", text(remark, R.id.txtStatus));
        assertEquals(View.GONE, remark.findViewById(R.id.layoutFollowUp).getVisibility());
        pickStatus(remark, 0);
        assertEquals("Follow up", text(remark, R.id.txtStatus));
        assertEquals(View.VISIBLE, remark.findViewById(R.id.textFollowUp).getVisibility());
        server.serveStatuses(new String[]{"2", "Converted", "#2E7D32"});
        try {
            remark = Robolectric.buildActivity(AddRemarkActivity.class, new Intent().putExtra("LEAD_ID", book("Dave"))).setup().get();
            awaitReply();
            pickStatus(remark, 0);
            assertEquals("Converted", text(remark, R.id.txtStatus));
        } finally {
            server.serveStatuses();
        }
    }

    @Test
    public void logoutReplyLogsOut() throws Exception {
        loginAs(giver);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.tortelix.referearn", 0).edit()
                .putString(CONSTANT.PREF_USER_TOKEN, "stale").commit();
        LeadsActivity leads = Robolectric.buildActivity(LeadsActivity.class).setup().get();
        awaitToast("LOGOUT");
        next(leads, LoginActiviy.class);
        assertEquals(CONSTANT.FALSE, leads.getSharedPreferences("com.tortelix.referearn", 0).getString(CONSTANT.PREF_LOGIN, ""));
    }
}
