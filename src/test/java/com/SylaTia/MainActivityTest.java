/*
 * Checks under Robolectric that the main screen lists each screen by its title and that tapping a
 * row starts that screen. It also checks that a screen's Up button starts the main screen again
 * and finishes the screen itself. Both tests read the started intent from the activity's shadow
 * and do not run the next activity.
 */
package com.SylaTia;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.screens);
        // Makes the row views from the adapter, so that getChildAt(0) returns the first row
        // instead of null.
        shadowOf(list).populateItems();
        assertEquals(activity.getString(R.string.Audio589142_activity_title),
                ((TextView) list.getChildAt(0)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio589142.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aScreenNavigatesUpToTheMainScreen() {
        Host.install();
        Audio589142 screen = Robolectric.buildActivity(Audio589142.class).setup().get();
        Host.settle();

        // android.R.id.home is the id of the action bar's Up button, so this call acts as a tap on
        // it.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
