/*
 * Helps Robolectric tests drive the app's screens against a StandInServer on a local port in the
 * same JVM. backend() must run before any activity is built so the address is already in the
 * system properties. The server and the user counter are static, so every test in the run shares
 * one server and whatever data earlier tests left there. post, register and loginAs set up that
 * data over HTTP and seed the login preferences directly; await and its variants pump the main
 * looper until a reply has been handled; the remaining helpers find, read and operate views.
 */
package com.tortelix.referearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Drives the screens against the stand-in backend, started once in this JVM. */
public final class Screens {
    /**
     * Null until backend() first runs; from then on every test reuses this server and the data it
     * holds.
     */
    static StandInServer server;
    private static int users;

    /** Starts the stand-in and points WEB_URL at it; call before any screen is built. */
    public static void backend() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; url() reads back the one chosen.
            server = StandInServer.start(0);
            System.setProperty("referearn.web_url", server.url());
        }
    }

    /** Posts a form to the stand-in directly, to set up what a test starts from. */
    public static JSONObject post(String api, String... keyValues) throws Exception {
        // Takes alternating keys and values and URL-encodes only the values: ("email", "a b",
        // "pw", "x") gives email=a+b&pw=x, and an odd count throws.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + api).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The server always answers with status 200 and a JSON object, so a refused request parses
        // too; only its "error" field shows the failure, and this method does not check it.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers a new user of the given company and returns its e-mail; the password is "secret". */
    public static String register(String company) throws Exception {
        String email = "user" + (++users) + "@" + company.toLowerCase() + ".example";
        // The reply is ignored, so a refused registration shows up only when loginAs finds no
        // token.
        post("registerUser", "company_name", company, "name", company + " Person", "mobile", "9876543210",
                "email", email, "password", "secret");
        return email;
    }

    /** Logs the user in at the stand-in and stores the token as LoginActiviy does; returns it. */
    public static String loginAs(String email) throws Exception {
        String token = post("login", "email", email, "password", "secret").getString("token");
        // commit() writes before returning, so a screen built next already reads the stored login.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.tortelix.referearn", 0).edit()
                .putString(CONSTANT.PREF_LOGIN, CONSTANT.TRUE).putString(CONSTANT.PREF_USER_TOKEN, token).commit();
        return token;
    }

    /** Runs the main looper until done holds, while the app's requests come back. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks queued on the main looper, so callbacks the app posted for a finished
            // request run before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the progress dialog of the last request has closed. */
    public static void awaitReply() {
        // Checks only the most recent dialog, so the request being awaited must have shown one.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits until the screen has closed and hands its result to the screen that started it. */
    public static void finishTo(Activity caller, Activity screen) {
        await(screen::isFinishing);
        // receiveResult finds the request code the caller used when starting this intent for a
        // result, then delivers the result code and data to the caller's onActivityResult.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The options menu that the action bar shows. */
    public static Menu menu(Activity activity) {
        // Advances the main looper by 100 ms so that work posted to fill the menu has run before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /** Picks the options menu entry with this title. */
    public static void choose(Activity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** The first view of this type in the tree below view. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, testing each view before its children; returns null when nothing
        // matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Builds the screen that from started last, after checking which one it is. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the intent off the queue of started activities, so each start can be read only
        // once; with nothing started it is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a list's row, one line each. */
    public static String row(ListView list, int position) {
        // Builds a fresh row view without a recycled one, so rows that are off screen can be read
        // too.
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** The texts that a view and those inside it show, one line each. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            // Each non-empty text ends in a newline, and an empty field falls back to its hint:
            // "Sofa" then "Three seats" give "Sofa\nThree seats\n".
            return text == null || text.length() == 0 ? "" : text + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
