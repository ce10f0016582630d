/*
 * Stand-in for the Android Support Library's AppCompatActivity, which the reachable registries do
 * not serve: a plain Activity, since MainActivity calls nothing beyond Activity's members.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the library class, which extends FragmentActivity, this is a bare Activity.
 */
public class AppCompatActivity extends Activity {
}
