/*
 * Runs the shared creation sequence for every section screen. onCreate asks the subclass for its
 * layout, then installs the toolbar and up arrow and may tint the status bar. onPostCreate reports
 * an empty colour swatch and queues the ad hook behind the first layout, and onResume logs the
 * screen view. The up arrow and onSupportNavigateUp both use ParentReachabilityChecker.findParent,
 * so the arrow shows only when a declared parent resolves, and a tap opens that same parent.
 */
package com.velvodex.seventeen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the section screens: it sets their content view and toolbar, leads up to a parent
 * screen when one is reachable, and calls the screens' colour, ad and analytics hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Finds whether a screen's parent can be opened: one of its parent class names is an activity
	 * this app declares, other than the screen itself.
	 */
	public static class ParentReachabilityChecker {

		/** Only the material navigation style leads up through the toolbar. */
		public boolean check(Activity activity, String navigationStyle) {
			return "material".equals(navigationStyle) && findParent(activity) != null;
		}

		/**
		 * Tries the names in array order and returns the first one this app declares, so earlier
		 * names take priority. An activity that is not an AndromoActivity always gets null.
		 */
		static ComponentName findParent(Activity activity) {
			if (activity instanceof AndromoActivity) {
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					ComponentName parent = new ComponentName(activity, name);
					try {
						// A screen that lists its own class is skipped, so it never navigates up
						// to a new copy of itself.
						if (!name.equals(activity.getClass().getName())) {
							// The returned info is discarded. The call only tests existence: it
							// throws NameNotFoundException for an undeclared class, and the loop
							// moves on to the next name.
							activity.getPackageManager().getActivityInfo(parent, 0);
							return parent;
						}
					} catch (PackageManager.NameNotFoundException e) {
						// not part of this app
					}
				}
			}
			return null;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Called once the screen is built; -1 stands for a colour the toolbar does not give. */
	protected void onToolbarSwatchReady(int titleColor, int accentColor) {
	}

	/** Called once the screen is first shown, when its ads may load. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, because the toolbar lives in the subclass's layout.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			// getSupportActionBar is non-null only after setSupportActionBar above. Detail screens
			// always show the arrow.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity()
					|| isParentReachable());
		}
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		// Posted to the decor view, so the ad hook runs after the view is attached rather than
		// during creation.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics are not part of this app: the screen view is only logged.
		Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu after it inflated its items: the menu shows when it has
	 * items, or always when asked.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean always) {
		// An empty menu yields false, which keeps it hidden unless always is set.
		return super.onCreateOptionsMenu(menu) && (always || menu.size() > 0);
	}

	@Override
	public boolean onSupportNavigateUp() {
		ComponentName parent = ParentReachabilityChecker.findParent(this);
		if (parent != null) {
			// CLEAR_TOP closes the screens above an existing parent in the task instead of
			// stacking another parent on top.
			startActivity(new Intent().setComponent(parent)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// Finishes even when no parent resolves, so up then acts like back. Returning true marks
		// the event handled.
		finish();
		return true;
	}
}
