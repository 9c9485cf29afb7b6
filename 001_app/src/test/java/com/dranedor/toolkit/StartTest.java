/*
 * Builds MainActivity without Pieces and checks the blocked start: the first child of the content
 * view is a TextView showing the blocked string, and the webView field is never set.
 */
package com.dranedor.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dranedor.toolkit.direct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Also the README's start: runs onCreate to its end and prints what the activity shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void integrityCheckBlocksACopyThatIsNotTheRelease() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = a.findViewById(android.R.id.content);
        TextView shown = (TextView) content.getChildAt(0);
        // Printed so that a test run shows the text the activity displays.
        System.out.println("MainActivity shows: " + shown.getText());
        assertEquals(a.getString(R.string.blocked), shown.getText().toString());
        assertNull(a.webView);
    }
}
