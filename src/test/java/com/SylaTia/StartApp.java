package com.SylaTia;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, and prints what it shows: the main screen's
 * list, then the screen named by -Dscreen (Audio589142 by default) with its title and tracks, then
 * the player after pressing play. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        // The device would decode the audio; Robolectric's player is told each track lasts 1.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) main.findViewById(R.id.screens);
        shadowOf(screens).populateItems();
        System.out.println("== " + main.getTitle());
        String wanted = System.getProperty("screen", "Audio589142");
        int position = -1;
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            System.out.println("  " + screens.getItemAtPosition(i));
            if (MainActivity.SCREENS[i].getSimpleName().equals(wanted)) {
                position = i;
            }
        }
        if (position < 0) {
            throw new IllegalArgumentException("no screen " + wanted + " on the main screen");
        }

        shadowOf(screens).performItemClick(position);
        Intent opened = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, opened).setup().get();
        Host.settle();

        System.out.println("== " + screen.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        printPlayer(screen, "before play");

        screen.findViewById(R.id.play).performClick();
        Host.settle();
        printPlayer(screen, "after pressing play");
    }

    private static void printPlayer(Activity screen, String when) {
        System.out.println("-- player " + when + ": "
                + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + " [" + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText() + "]"
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " playing" : " not playing"));
    }
}
