/*
 * Builds MainActivity, follows at most one screen that it started, and prints that screen's action
 * bar title and visible texts through Screens.texts; it asserts nothing and serves to show what a
 * run reaches.
 */
package com.tortelix.referearn;

import static com.tortelix.referearn.Screens.backend;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.tortelix.referearn.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app at MainActivity under Robolectric, against the stand-in backend, and prints what
 * the screen that it reaches shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        backend();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            // Only one hop is followed; the next screen is built from its class name with the same
            // intent, so it gets the extras MainActivity set.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        System.out.print(Screens.texts(screen.findViewById(android.R.id.content)));
    }
}
