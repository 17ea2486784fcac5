package com.SylaTia;

import android.app.Activity;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;

    public ScreenTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void opensWithItsTracksAndControls() {
        Host.install();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        Host.settle();

        int titleId = activity.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(titleId), activity.getTitle().toString());

        String[] titles = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_track_titles", "array", activity.getPackageName()));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        assertTrue(list.getAdapter().getItemCount() >= 2);
        assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar).getVisibility());
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void stopBeforeTheConnectionsArriveReleasesTheBindingsAndStartBindsAgain() {
        Host.install();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create();
        List<ServiceConnection> before = new ArrayList<>(shadowApp.getBoundServiceConnections());
        controller.start();
        List<ServiceConnection> screenConnections = new ArrayList<>(shadowApp.getBoundServiceConnections());
        screenConnections.removeAll(before);
        assertEquals(2, screenConnections.size());

        controller.stop();
        assertEquals(before, shadowApp.getBoundServiceConnections());
        assertTrue(shadowApp.getUnboundServiceConnections().containsAll(screenConnections));

        controller.restart();
        assertTrue(shadowApp.getBoundServiceConnections().containsAll(screenConnections));
    }
}
