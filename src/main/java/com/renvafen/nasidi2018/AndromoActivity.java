package com.renvafen.nasidi2018;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base activity of every screen: the subclass sets its layout in setContentView(), the toolbar of
 * that layout becomes the action bar, and an up button shows when a parent activity named in
 * getParentClassNamesArray() exists in the app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a parent activity of the given screen exists in the app.
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String themeName) {
			return findParent(activity) != null;
		}
	}

	private static ComponentName findParent(Activity activity) {
		if (!(activity instanceof AndromoActivity)) {
			return null;
		}
		for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
			ComponentName component = new ComponentName(activity, className);
			try {
				activity.getPackageManager().getActivityInfo(component, 0);
				return component;
			} catch (PackageManager.NameNotFoundException e) {
				// not part of this app, try the next one
			}
		}
		return null;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout; called from onCreate before the toolbar is looked up.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No header image gives the toolbar a palette, so the screen gets no swatch (-1).
		onToolbarSwatchReady(-1, -1);
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Loads the ads a moment after the screen was created.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The toolbar's vibrant and light vibrant colours, -1 where there is none.
	 */
	protected void onToolbarSwatchReady(int vibrant, int lightVibrant) {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ComponentName parent = findParent(this);
		if (item.getItemId() == android.R.id.home && parent != null) {
			startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
