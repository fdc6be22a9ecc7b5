/*
 * Activity offering a recsClicked hook that takes a preference style and an open flag.
 */
package home;

import base.BaseActivity;

import models.PreferenceStyle;

public class TabActivity extends BaseActivity {
	public void recsClicked(PreferenceStyle style, boolean shouldOpen) {}
}
