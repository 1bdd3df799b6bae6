/*
 * Sets up every screen in a fixed order. onCreate first runs the network checker's setup, then
 * lets the subclass lay out its content, then adopts the layout's toolbar as the action bar,
 * enabling Up only when the subclass says a parent can be reached. onPostCreate runs after all
 * onCreate work: it reads the toolbar theme and passes its two colours to onToolbarSwatchReady,
 * which subclasses override. The abstract members are what each screen must answer about itself.
 */
package com.fenvera.songs.bryou;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities. It lays out the content, makes the layout's toolbar the action bar
 * and hands the toolbar theme's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Up leads somewhere when the parent class names hold a class other than the activity's own.
     */
    static class ParentHelper {
        /**
         * Walks the activity's parent names and returns true at the first one that differs from
         * the activity's simple class name. For Audio587999 with names {"Audio587999", "Main"} it
         * returns true on "Main". An empty array, or one holding only the activity's own name,
         * gives false, and so does any activity not derived from this class.
         */
        boolean isParentReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String own = activity.getClass().getSimpleName();
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!own.equals(name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(this);
        // The subclass's layout must be in place before the toolbar can be found in it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Up is offered only once a toolbar has become the action bar; without one, the
                // subclass's isParentReachable is never asked.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The colours are handed on here rather than in onCreate, so the views that the subclass's
     * onCreate adds (such as an inflated ViewStub) are there to take them. -1 means unknown.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        int textColor = -1;
        int resource = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        // A resource of 0 is taken as no toolbar theme, so both colours stay -1.
        if (resource != 0) {
            Resources.Theme theme = ThemeUtils.getThemeOf(this, resource);
            toolbarColor = ThemeUtils.getPrimaryColor(theme);
            TypedValue value = new TypedValue();
            if (theme.resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
                // A non-zero resourceId means the attribute points at a colour resource, whose
                // default colour is used; otherwise the resolved data is itself the colour.
                textColor = value.resourceId != 0 ? getResources().getColorStateList(value.resourceId, theme).getDefaultColor() : value.data;
            }
        }
        onToolbarSwatchReady(toolbarColor, textColor);
    }

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called after the subclass has inflated its own menu. The base activity has no menu items of
     * its own to add, whatever addBaseItems says.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
