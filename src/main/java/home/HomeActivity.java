/*
 * Activity holding a public drawer layout and a firstLoad flag that starts true, with entry points
 * for opening the drawer, setting a preference style and switching home state.
 */
package home;

import androidx.drawerlayout.widget.DrawerLayout;

import base.BaseActivity;

import models.PreferenceStyle;

public class HomeActivity extends BaseActivity {
	public DrawerLayout drawerLayout;
	public boolean firstLoad = true;

	public void openDrawer() {
	}

	public void setPreferenceStyle(PreferenceStyle style) {
	}

	public void switchToHomeState(HomeState state) {

	}
}
