/*
 * Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7), which is served only as an
 * AAR needing a chain of other AARs and AppCompat theme resources. GameActivity only extends it,
 * so the plain framework Activity stands in.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
