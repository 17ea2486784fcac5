package com.SylaTia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen's content with its toolbar, colours the toolbar
 * from the theme, navigates up to the parent screen and gives the screens their hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the first parent that an activity names is a screen of this app. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && getParentComponent((AndromoActivity) activity) != null;
        }
    }

    private final Handler handler = new Handler();

    /** Sets the screen's layout; the layout holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has laid out its controls by now.
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logScreenView(getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Runs once the screen is up, for content that may wait, such as ads. */
    public void onDelayedAdLoad() {
    }

    /** The class names of this screen's parents, the first being the one to navigate up to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called with the toolbar's colour once the toolbar is set up; currentColor -1 asks for the
     * theme's own colours.
     */
    protected void onToolbarSwatchReady(int foregroundColor, int currentColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Ends the screens' own onCreateOptionsMenu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = getParentComponent(this);
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent that the activity names, if this app declares it; otherwise null. */
    static ComponentName getParentComponent(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null && names.length > 0) {
            ComponentName component = new ComponentName(activity, names[0]);
            try {
                activity.getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return null;
    }
}
