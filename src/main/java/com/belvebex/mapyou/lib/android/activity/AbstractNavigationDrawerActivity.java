package com.belvebex.mapyou.lib.android.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives a screen the left navigation drawer. setContentView puts the screen's layout into the
 * content frame of navigation_drawer, whose list opens the app's main screens. The call history
 * entry is listed only while call location sharing is on. A subclass that sets
 * needLeftNavigationDrawer to false gets the drawer locked closed; the flag is read again on every
 * resume, because subclasses set it after onPostCreate.
 */
public abstract class AbstractNavigationDrawerActivity extends AbstractBaseActivity {

	protected boolean needLeftNavigationDrawer = true;
	protected DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * The screens that the drawer entries open, in list order.
	 */
	private List<Class<?>> drawerItemClasses = new ArrayList<Class<?>>();

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.navigation_drawer);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.navigation_drawer_content), true);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.navigation_drawer_list);
		initAndDisplayLeftDrawer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Some screens set their layout only after this, in their own onResume.
		if (drawerLayout != null) {
			initAndDisplayLeftDrawer();
		}
	}

	/**
	 * (Re)builds the drawer entries from the current settings and unlocks the drawer, or locks it
	 * closed when this screen has no drawer.
	 */
	protected void initAndDisplayLeftDrawer() {
		if (!needLeftNavigationDrawer) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			return;
		}
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		List<String> labels = new ArrayList<String>();
		drawerItemClasses.clear();
		drawerItemClasses.add(MapyouAndroidConstants.groupLocationActivity);
		labels.add(getString(R.string.drawer_group_map));
		drawerItemClasses.add(GroupListActivity.class);
		labels.add(getString(R.string.drawer_manage_groups));
		if (sharedPref.getBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", false)) {
			drawerItemClasses.add(MapyouAndroidConstants.callHistoryListActivity);
			labels.add(getString(R.string.drawer_call_history));
		}
		drawerItemClasses.add(MapyouAndroidConstants.baidumapOfflineDownloadActivity);
		labels.add(getString(R.string.drawer_offline_maps));
		drawerItemClasses.add(SystemConfigurationActivity.class);
		labels.add(getString(R.string.drawer_settings));

		drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.navigation_drawer_item, labels));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(drawerList);
				Class<?> activityClass = drawerItemClasses.get(position);
				// The entry of the screen already shown only closes the drawer.
				if (!activityClass.equals(AbstractNavigationDrawerActivity.this.getClass())) {
					startActivity(new Intent(AbstractNavigationDrawerActivity.this, activityClass));
				}
			}
		});
	}

	/**
	 * Flashes the background of the drawer entry that opens activityClass, to point the user at
	 * it. Does nothing when no shown entry opens that screen.
	 */
	protected void animateDrawerItemBackground(Class<?> activityClass) {
		int position = drawerItemClasses.indexOf(activityClass);
		View itemView = position < 0 ? null : drawerList.getChildAt(position - drawerList.getFirstVisiblePosition());
		if (itemView != null) {
			ObjectAnimator animator = ObjectAnimator.ofObject(itemView, "backgroundColor", new ArgbEvaluator(),
					Color.rgb(0xFF, 0xC1, 0x07), Color.TRANSPARENT);
			animator.setDuration(1000);
			animator.setRepeatCount(2);
			animator.start();
		}
	}
}
