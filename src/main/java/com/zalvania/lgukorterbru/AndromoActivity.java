/*
 * Shared setup for the app's screens on top of AppCompatActivity. onCreate first asks the subclass
 * for its layout through setContentView(). Only when isToolbarEnabled() is overridden to return
 * true and the layout has an R.id.toolbar view is that toolbar made the action bar, with the up
 * arrow shown when isParentReachable() also returns true. onPostCreate then passes the theme's
 * colorPrimary to onToolbarSwatchReady. The other hooks return fixed defaults for subclasses to
 * override.
 */
package com.zalvania.lgukorterbru;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView(), and a
 * layout with a Toolbar gets it as its action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether the screen has a parent in the manifest to go up to. */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// With the default isToolbarEnabled() of false, no toolbar is looked up and the window's
		// own action bar, if any, is left in place.
		Toolbar toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar bar = getSupportActionBar();
			if (bar != null && isParentReachable()) {
				bar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/** The toolbar's colours are reported once the subclass has built its views. */
	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
			// The title colour is passed as -1, meaning none, so only the background colour is set
			// from the theme.
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		}
	}

	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected void setToolbarTitle(int resId) {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(resId);
		} else {
			// Without a support action bar, as when the toolbar is disabled, the title goes to the
			// activity window instead.
			setTitle(resId);
		}
	}

	/** swatchColor is the toolbar's background colour and titleTextColor its title's; -1 is none. */
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public void onDelayedAdLoad() {}
}
