package com.SylaTia;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screen's playlist as the user meets it: built and expanded (its feed fetched from a local
 * server) on first open, saved, loaded again on the next open, and expanded again on refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaylistTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private HttpServer server;

    public ScreenPlaylistTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void firstOpenExpandsTheFeedAndTheNextOpenLoadsTheSavedPlaylist() throws Exception {
        server = PlaylistManagerTest.serveFeeds(array("files"), array("types"), null);
        Host.install();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Host.settle();
        List<String> expanded = PlaylistManagerTest.expandedTitles(array("titles"), array("types"));
        assertEquals(expanded, rowTitles(controller.get()));
        controller.pause().stop().destroy();
        Host.settle();

        // With the feed's server gone, only the saved playlist can still hold the feed's tracks.
        server.stop(0);
        server = null;
        Host.install();
        Activity reopened = Robolectric.buildActivity(screen).setup().get();
        Host.settle();
        assertEquals(expanded, rowTitles(reopened));
    }

    @Test
    public void refreshExpandsTheFeedWhileTheRefreshItemSpins() throws Exception {
        Host.install();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        Host.settle();
        String[] files = array("files");
        String[] types = array("types");
        // The feed's server is down: the screen lists its other tracks.
        List<String> withoutFeed = new ArrayList<>(Arrays.asList(array("titles")));
        for (int i = types.length - 1; i >= 0; i--) {
            if ("feed".equals(types[i])) {
                withoutFeed.remove(i);
            }
        }
        assertEquals(withoutFeed, rowTitles(activity));

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        if (!Arrays.asList(types).contains("feed")) {
            assertNull("only a playlist with a feed can be refreshed", refresh);
            return;
        }
        server = PlaylistManagerTest.serveFeeds(files, types, null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.settle();
        assertEquals(PlaylistManagerTest.expandedTitles(array("titles"), types), rowTitles(activity));
        assertFalse(refresh.isActionViewExpanded());
    }

    private String[] array(String kind) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + kind, "array", app.getPackageName()));
    }

    private static List<String> rowTitles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
