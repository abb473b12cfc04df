package com.tortelix.referearn;

import static com.tortelix.referearn.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.tortelix.referearn.main.AddUpdateProductActivity;
import com.tortelix.referearn.main.LeadViewActivity;
import com.tortelix.referearn.main.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    private String token;
    private MainActivity main;
    private ListView list;

    @Before
    public void start() throws Exception {
        backend();
        token = loginAs(register("Acme"));
        post("addItem", "token", token, "item_id", "0", "name", "Sofa", "description", "Three seats",
                "approx_cost", "500", "referrel", "10%");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitReply();
        list = main.findViewById(R.id.mListviewLeads);
    }

    private int last() {
        return list.getCount() - 1;
    }

    private AddUpdateProductActivity editLast() {
        list.getOnItemLongClickListener().onItemLongClick(list, null, last(), last());
        return next(main, AddUpdateProductActivity.class);
    }

    @Test
    public void addsAProduct() {
        int before = list.getCount();
        choose(main, "Add Product");
        AddUpdateProductActivity add = next(main, AddUpdateProductActivity.class);
        assertEquals(View.GONE, add.findViewById(R.id.txtDeleteProduct).getVisibility());
        type(add, R.id.edtItemName, "Lamp");
        type(add, R.id.edtDescription, "Brass");
        type(add, R.id.edtCost, "40");
        click(add, R.id.txtAddProduct);
        assertEquals("Please enter all details", ShadowToast.getTextOfLatestToast());
        type(add, R.id.edtReferrel, "5%");
        click(add, R.id.txtAddProduct);
        finishTo(main, add);
        await(() -> list.getCount() == before + 1);
        assertEquals("Lamp\nBrass\nApprox cost: 40\nReferral: 5%\n", row(list, last()));
    }

    @Test
    public void updatesAProduct() {
        AddUpdateProductActivity update = editLast();
        assertEquals("Update Product", update.getSupportActionBar().getTitle());
        assertEquals("500", text(update, R.id.edtCost));
        type(update, R.id.edtCost, "450");
        click(update, R.id.txtAddProduct);
        finishTo(main, update);
        assertEquals(100, shadowOf(update).getResultCode());
        await(() -> row(list, last()).contains("Approx cost: 450"));
    }

    @Test
    public void deletesAProduct() {
        int before = list.getCount();
        AddUpdateProductActivity update = editLast();
        click(update, R.id.txtDeleteProduct);
        finishTo(main, update);
        await(() -> list.getCount() == before - 1);
    }

    /** Taps the product and fills the lead form's company, customer and e-mail. */
    private LeadViewActivity leadForm(String email) {
        list.performItemClick(null, last(), last());
        LeadViewActivity lead = next(main, LeadViewActivity.class);
        type(lead, R.id.edtCompanyName, "Initech");
        type(lead, R.id.edtCustomerName, "Peter");
        type(lead, R.id.edtEmail, email);
        return lead;
    }

    @Test
    public void booksALead() throws Exception {
        LeadViewActivity lead = leadForm("peter@initech.example");
        assertEquals("Sofa", lead.getSupportActionBar().getTitle());
        type(lead, R.id.edtMobileNo, "9123456789");
        click(lead, R.id.cbYes);
        click(lead, R.id.txtBookLead);
        await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Lead booked for Peter"));
        JSONArray given = post("myLeads", "token", token).getJSONArray("data");
        assertEquals("Peter", given.getJSONObject(0).getString("customer_name"));
    }

    @Test
    public void leadFormRefusesABadEmailShortMobileAndNoReferral() {
        LeadViewActivity lead = leadForm("peter");
        click(lead, R.id.txtBookLead);
        assertEquals("Please Enter valid Email", ShadowToast.getTextOfLatestToast());
        type(lead, R.id.edtEmail, "peter@initech.example");
        type(lead, R.id.edtMobileNo, " 98765 43210 ");
        click(lead, R.id.txtBookLead);
        assertEquals("Please Enter 10 digit mobile no", ShadowToast.getTextOfLatestToast());
        type(lead, R.id.edtMobileNo, "9876543210");
        click(lead, R.id.txtBookLead);
        assertEquals("Please Select Referral", ShadowToast.getTextOfLatestToast());
    }
}
