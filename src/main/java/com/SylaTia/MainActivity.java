/*
 * Shows the app's start screen: onCreate turns each title resource in SCREEN_TITLES into a string
 * and lists them in a ListView, and onItemClick opens the activity at the same index of SCREENS.
 * The two arrays are parallel, so adding, removing or reordering a screen means changing both at
 * the same index, because the row position is the only link between a title and its activity.
 */
package com.SylaTia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's main screen and every screen's parent: lists the screens by their titles and opens
 * the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Activities to open, indexed by list row. Entry i must be the screen whose title is
     * SCREEN_TITLES[i], and this array must be at least as long as that one, or a tap on a
     * trailing row throws ArrayIndexOutOfBoundsException.
     */
    static final Class<?>[] SCREENS = {
            Audio589142.class,
            Audio589145.class,
            Audio589148.class,
            Audio589151.class,
            Audio589545.class,
            Audio589547.class,
            Audio589549.class,
            Audio589550.class,
            Audio589579.class,
            Audio589601.class,
            Audio589602.class,
            Audio589603.class,
            Audio589604.class,
            Audio589607.class,
            Audio589610.class,
            Audio589613.class,
            Audio589615.class,
            Audio589618.class,
            Audio589621.class,
            Audio589624.class,
            Audio589628.class,
            Audio589630.class,
            Audio589631.class,
            Audio589634.class,
            Audio589662.class,
            Audio590039.class,
            Audio590127.class,
            Audio590129.class,
            Audio590131.class,
            Audio590133.class,
            Audio590145.class,
            Audio590150.class,
            Audio590162.class,
            Audio590182.class,
            Audio590194.class,
            Audio590197.class,
            Audio590213.class,
            Audio590219.class,
            Audio590453.class,
            Audio618278.class,
    };

    /**
     * String resource ids shown as row labels, in the same order as SCREENS. The length of this
     * array alone decides how many rows the list shows.
     */
    static final int[] SCREEN_TITLES = {
            R.string.Audio589142_activity_title,
            R.string.Audio589145_activity_title,
            R.string.Audio589148_activity_title,
            R.string.Audio589151_activity_title,
            R.string.Audio589545_activity_title,
            R.string.Audio589547_activity_title,
            R.string.Audio589549_activity_title,
            R.string.Audio589550_activity_title,
            R.string.Audio589579_activity_title,
            R.string.Audio589601_activity_title,
            R.string.Audio589602_activity_title,
            R.string.Audio589603_activity_title,
            R.string.Audio589604_activity_title,
            R.string.Audio589607_activity_title,
            R.string.Audio589610_activity_title,
            R.string.Audio589613_activity_title,
            R.string.Audio589615_activity_title,
            R.string.Audio589618_activity_title,
            R.string.Audio589621_activity_title,
            R.string.Audio589624_activity_title,
            R.string.Audio589628_activity_title,
            R.string.Audio589630_activity_title,
            R.string.Audio589631_activity_title,
            R.string.Audio589634_activity_title,
            R.string.Audio589662_activity_title,
            R.string.Audio590039_activity_title,
            R.string.Audio590127_activity_title,
            R.string.Audio590129_activity_title,
            R.string.Audio590131_activity_title,
            R.string.Audio590133_activity_title,
            R.string.Audio590145_activity_title,
            R.string.Audio590150_activity_title,
            R.string.Audio590162_activity_title,
            R.string.Audio590182_activity_title,
            R.string.Audio590194_activity_title,
            R.string.Audio590197_activity_title,
            R.string.Audio590213_activity_title,
            R.string.Audio590219_activity_title,
            R.string.Audio590453_activity_title,
            R.string.Audio618278_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.main);
        setSupportActionBar((android.support.v7.widget.Toolbar) findViewById(R.id.toolbar));

        // Resources are resolved to strings here, because ArrayAdapter shows each element's
        // toString and would otherwise display the raw int ids.
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screens);
        // ArrayAdapter keeps titles in array order, so a row's position equals its index into both
        // arrays.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The activity itself handles taps, through onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the tapped row. For example, row 0 opens Audio589142, whose title is the
        // first SCREEN_TITLES entry.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
