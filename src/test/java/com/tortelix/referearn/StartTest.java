/*
 * Runs the app's main flows end to end against the shared server: a user without a stored login is
 * sent to LoginActiviy, a logged-in user sees the product list, a missing network shows the
 * no-internet image, and the menu opens Feedback, About us and Logout. Each test registers a fresh
 * user, because the server keeps everything earlier tests added. awaitReply or awaitToast is
 * needed wherever a result depends on a server reply.
 */
package com.tortelix.referearn;

import static com.tortelix.referearn.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.tortelix.referearn.login.LoginActiviy;
import com.tortelix.referearn.main.AboutUsActivity;
import com.tortelix.referearn.main.FeedbackActivity;
import com.tortelix.referearn.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void start() throws Exception {
        backend();
    }

    private MainActivity products() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the product-list request's dialog to close, so the list is filled when this
        // returns.
        awaitReply();
        return main;
    }

    /** Logs a new user in, opens the product list and picks this menu entry. */
    private MainActivity chooseAsNewUser(String entry) throws Exception {
        loginAs(register("Acme"));
        MainActivity main = products();
        choose(main, entry);
        return main;
    }

    @Test
    public void newUserLandsOnLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no login stored, MainActivity finishes at once and starts LoginActiviy, which
        // next() then checks.
        assertTrue(main.isFinishing());
        next(main, LoginActiviy.class);
    }

    @Test
    public void listsTheProducts() throws Exception {
        String token = loginAs(register("Acme"));
        // item_id "0" makes the server create a new product rather than update an existing one.
        post("addItem", "token", token, "item_id", "0", "name", "Sofa", "description", "Three seats",
                "approx_cost", "500", "referrel", "10%");
        ListView list = products().findViewById(R.id.mListviewLeads);
        // The last row is read because products added by earlier tests stay listed ahead of this
        // one. The server sends only 500 and 10%, so "Approx cost: " and "Referral: " are added on
        // the screen side.
        assertEquals("Sofa\nThree seats\nApprox cost: 500\nReferral: 10%\n", row(list, list.getCount() - 1));
    }

    @Test
    public void showsNoInternetWithoutANetwork() throws Exception {
        loginAs(register("Acme"));
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the checks follow setup directly, with no wait for a reply.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgNoInternet).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mListviewLeads).getVisibility());
    }

    @Test
    public void sendsFeedback() throws Exception {
        MainActivity main = chooseAsNewUser("Feedback");
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        click(feedback, R.id.txtSendFeedback);
        // This is asserted without waiting, so the refusal comes from the screen itself and not
        // from a request.
        assertEquals("Please write feedback", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.edtFeedback, "Works well");
        click(feedback, R.id.txtSendFeedback);
        // The thanks come from the server's reply, so this waits for it; the screen then finishes.
        awaitToast("Thank you for your feedback");
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void showsAboutUs() throws Exception {
        MainActivity main = chooseAsNewUser("About us");
        AboutUsActivity about = next(main, AboutUsActivity.class);
        assertEquals("About us", about.getSupportActionBar().getTitle());
        assertTrue(texts(about.findViewById(android.R.id.content)).contains("refer customer leads"));
    }

    @Test
    public void logsOutFromTheMenu() throws Exception {
        MainActivity main = chooseAsNewUser("Logout");
        next(main, LoginActiviy.class);
        // The default "x" shows that the token is stored as an empty string rather than removed.
        assertEquals(CONSTANT.FALSE, main.getSharedPreferences("com.tortelix.referearn", 0).getString(CONSTANT.PREF_LOGIN, ""));
        assertEquals("", main.getSharedPreferences("com.tortelix.referearn", 0).getString(CONSTANT.PREF_USER_TOKEN, "x"));
    }
}
