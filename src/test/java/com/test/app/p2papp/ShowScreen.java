package com.test.app.p2papp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: opens MainActivity and prints what its screen shows. Named so
 * that plain `mvn test` skips it; run it with `mvn test -Dtest=ShowScreen`.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted to the main looper, so the log holds what they wrote before it is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("--- log ---");
        System.out.println(((TextView) activity.findViewById(R.id.textView)).getText());
        System.out.println("--- buttons ---");
        print(activity.findViewById(android.R.id.content));
    }

    /**
     * Walks the view tree depth first and prints only Buttons; switches print too, since Switch
     * extends Button.
     */
    private static void print(View view) {
        if (view instanceof Button) {
            Button button = (Button) view;
            System.out.println(button.getText() + (button.isEnabled() ? ": enabled" : ": disabled"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
