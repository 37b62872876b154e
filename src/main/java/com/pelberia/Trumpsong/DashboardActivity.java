/*
 * Base for dashboard screens that lets each subclass decide whether to hide the action bar and
 * whether to show a banner ad. On create it finds this screen's position in the list from
 * getActivityNames by matching its full class name, and stores that position in navigationIndex.
 * The options menu adds an always-visible Share action after inflating the dashboard menu.
 * Selected items go first to Share, then to OptionsMenuHandler, then to the superclass.
 */
package com.pelberia.Trumpsong;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
	protected abstract boolean shouldHideActionBar();
	protected abstract boolean shouldShowAds();
	private ImageView imageView;
	/**
	 * -1 means not computed yet or not found; it stays -1 when the action bar is hidden, since the
	 * search is skipped in that case.
	 */
	int navigationIndex = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (shouldHideActionBar()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}
		else if (navigationIndex == -1) {
			// Find the position of this activity among the activity names relative to the package
			String[] activityNames = getActivityNames();
			// Example: with package name P, the entry "Home" matches a class named P.Home; if no
			// entry matches, the index stays -1.
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < activityNames.length; i++) {
				if (className.equals(prefix + activityNames[i])) {
					index = i;
					break;
				}
			}
			navigationIndex = index;
		}

		// We do want to show ads if this class tells us to do:
		if (shouldShowAds()) {
			AdHelper.showBanner(this, findViewById(R.id.contentAdLayout));
		}

		// Called whether or not a banner was shown.
		AdHelper.onActivityCreated();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();

		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		// Display a "Share" item in the ActionBar:
		MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (share != null) {
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			share.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (imageView != null) {
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
			imageView = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The first handler that claims the item ends the search and returns true.
		if (item.getItemId() == R.id.share) {
			startActivity(ShareHelper.createShareIntent(this));
			return true;
		}

		if (OptionsMenuHandler.onOptionsItemSelected(this, item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
