/*
 * Subclasses answer the abstract hooks, and the lifecycle calls them in a fixed order. onCreate
 * sets the layout, installs the toolbar as action bar and logs a View event. onPostCreate then
 * reads the toolbar's colours, tints the status bar and posts the ad load to run after the current
 * main-thread work. Up resolves the declared parent class names through the package manager, the
 * same lookup ParentChecker uses.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the screen's layout and its toolbar (R.id.toolbar), logs a
 * screen view, hands the screen the toolbar's colours and, once the screen is up, loads its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * The label sent with the View event that onCreate logs.
	 */
	protected abstract String getActivityTitleForAnalytics();

	/** The analytics category of the screen. */
	protected abstract String getActivityTypeForAnalytics();

	/** Whether the status bar takes the toolbar's colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the activities that may be this screen's parent. */
	public abstract String[] getParentClassNamesArray();

	/** A detail screen's Up only closes it; other screens go Up to their parent. */
	protected abstract boolean isDetailActivity();

	/** Whether the toolbar shows Up. */
	protected abstract boolean isParentReachable();

	/**
	 * False skips the action bar in onCreate and leaves both colours at -1 in onPostCreate.
	 */
	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout, which holds the toolbar. */
	protected abstract void setContentView();

	/** The toolbar's background and text colours; -1 means none (so opaque white is never passed). */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

	/** Called once the screen is up, to load its ad. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the findViewById below, since the toolbar lives in the layout this
		// inflates.
		setContentView();
		if (isToolbarEnabled()) {
			// getSupportActionBar returns this toolbar only after setSupportActionBar, so the Up
			// setting has to follow it.
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Runs on every creation, so a screen the system recreates logs its view again.
		Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
	}

	/** After the screen's onCreate: its views exist, so it gets the toolbar's colours. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarColor = -1;
		int textColor = -1;
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			// Only a plain colour background gives a colour; any other drawable leaves
			// toolbarColor at -1, and so the status bar is left alone.
			if (toolbar.getBackground() instanceof ColorDrawable) {
				toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
			}
			textColor = ThemeUtils.getTextColor(toolbar.getContext());
		}
		// setStatusBarColor exists only from Lollipop on, hence the version check.
		if (getHandleCustomWindowColor() && toolbarColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(toolbarColor);
		}
		onToolbarSwatchReady(toolbarColor, textColor);
		// Posting to the decor view defers the ad load until after this callback and the work
		// already queued on the main thread.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Relies on the action bar that onCreate installs when the toolbar is enabled.
	 */
	protected void setToolbarTitle(int titleResId) {
		getSupportActionBar().setTitle(titleResId);
	}

	/** The screen has filled the menu; show says whether it is shown. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ComponentName parent = findParent(this);
			// A detail screen, or one whose parents are not activities of this app, only finishes.
			// Otherwise CLEAR_TOP brings a running parent back by closing the screens above it,
			// and this screen finishes as well.
			if (!isDetailActivity() && parent != null) {
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first of the screen's parent class names that is an activity of this app, or null. */
	private static ComponentName findParent(AndromoActivity activity) {
		for (String className : activity.getParentClassNamesArray()) {
			ComponentName component = new ComponentName(activity, className);
			try {
				// Throws NameNotFoundException for a class not declared as an activity of this
				// package; the returned info itself is not needed.
				activity.getPackageManager().getActivityInfo(component, 0);
				return component;
			} catch (PackageManager.NameNotFoundException e) {
				// not an activity of this app
			}
		}
		return null;
	}

	/** Tells whether a screen has a parent to go Up to. */
	public static class ParentChecker {

		/** True when some parent class name of the screen is an activity of this app ("material" is the only style). */
		public boolean canReach(AndromoActivity activity, String style) {
			return findParent(activity) != null;
		}
	}
}
