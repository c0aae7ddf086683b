package com.mivorio.dev476632.app478969;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, shows the action bar with Up to
 * the parent screen, and reports the toolbar's colours once the subclass's views exist.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether a screen has a parent to go up to: the first entry of its parent class
     * names that is another screen of this app.
     */
    public static class ParentChecker {

        public boolean isReachable(MivorioActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        Class<?> getParentClass(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(activity.getPackageName() + "." + name);
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }
    }

    private final ParentChecker parentChecker = new ParentChecker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setContext(this);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so its views, stubs included, are in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int theme = DeviceUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        int color = theme != 0 ? DeviceUtils.getPrimaryColor(this, theme) : -1;
        onToolbarSwatchReady(color, color != -1 ? DeviceUtils.getContrastColor(color) : -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        return super.onCreateOptionsMenu(menu) && display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, parentChecker.getParentClass(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when a delayed ad may be loaded; the ad stand-in loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called from onCreate before the subclass looks up its views.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * color and textColor are -1 when the theme names no toolbar colour.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);
}
