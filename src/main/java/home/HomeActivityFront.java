package home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import channels.ChannelsFragment;

import collections.collections.CollectionsFragment;

import com.winering.wine.R;

import fenmevex.FenmeVexFragment;
import fenmevex.FenmeVexState;

import intro.FirstActivity;

import models.PreferenceStyle;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import recs.GetRecsFragment;

import settings.SettingsActivity;

import tools.Constants;

/**
 * The app's main window: a drawer listing the sections of HomeState and a container showing the
 * fragment of the chosen one. Each section's fragment is added once and shown or hidden after that.
 */
public class HomeActivityFront extends HomeActivity implements HomeInterface {
	private ListView drawerList;
	private HomeState homeState;
	private PreferenceStyle preferenceStyle;

	@Override
	public void setContentView() {
		super.setContentView();
		setContentView(R.layout.activity_home_front);
	}

	@Override
	public void bindViews() {
		super.bindViews();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.drawer_list);
		drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, getResources().getStringArray(R.array.home_states)));
		drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(GravityCompat.START);
				switchToHomeState(HomeState.values()[position]);
			}
		});
	}

	@Override
	public void setupLayout() {
		super.setupLayout();
		registerEventBus();
		HomeState state = (HomeState) getIntent().getSerializableExtra("homeState");
		switchToHomeState(state != null ? state : HomeState.CAMERA);
		firstLoad = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		HomeState state = (HomeState) intent.getSerializableExtra("homeState");
		if (state != null) {
			switchToHomeState(state);
		}
	}

	@Override
	protected void onDestroy() {
		removeEventBus();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The sections are the top of the app: their up button opens the drawer instead of finishing.
		if (item.getItemId() == android.R.id.home) {
			openDrawer();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void openDrawer() {
		drawerLayout.openDrawer(GravityCompat.START);
	}

	@Override
	public void setPreferenceStyle(PreferenceStyle style) {
		preferenceStyle = style;
		// The recs section is made anew on its next switch, so that it opens on this style.
		Fragment recs = getSupportFragmentManager().findFragmentByTag(HomeState.RECS.name());
		if (recs != null) {
			getSupportFragmentManager().beginTransaction().remove(recs).commitNowAllowingStateLoss();
		}
	}

	@Override
	public void switchToHomeState(HomeState state) {
		if (state == HomeState.SETTINGS) {
			startActivity(new Intent(this, SettingsActivity.class));
			return;
		}
		String tag = sectionTag(state);
		for (HomeState other : HomeState.values()) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(other.name());
			if (fragment != null && !tag.equals(other.name())) {
				getSupportFragmentManager().beginTransaction().hide(fragment).commitNowAllowingStateLoss();
			}
		}
		Fragment section = getSupportFragmentManager().findFragmentByTag(tag);
		if (section == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.home_container, newSection(state), tag).commitNowAllowingStateLoss();
		} else {
			getSupportFragmentManager().beginTransaction().show(section).commitNowAllowingStateLoss();
			if (section instanceof FenmeVexFragment) {
				((FenmeVexFragment) section).switchFenmeVexState(fenmeVexState(state));
			} else if (section instanceof HomeFragment) {
				((HomeFragment) section).switchState(state == HomeState.PREFERENCES);
			}
		}
		homeStateChanged(state);
	}

	@Override
	public void homeStateChanged(HomeState state) {
		homeState = state;
		drawerList.setItemChecked(state.ordinal(), true);
		setTitle(getResources().getStringArray(R.array.home_states)[state.ordinal()]);
		title.setText(getTitle());
		// The scan, search, channels and collections sections bring toolbars of their own; the others show this one.
		boolean ownToolbar = sectionTag(state).equals(HomeState.CAMERA.name()) || state == HomeState.CHANNELS || state == HomeState.VIEW_COLLECTIONS;
		findViewById(R.id.toolbarRL).setVisibility(ownToolbar ? View.GONE : View.VISIBLE);
		if (!ownToolbar) {
			setupToolbar();
		}
	}

	public HomeState getHomeState() {
		return homeState;
	}

	/**
	 * Sections that share a fragment share its tag: the three search tabs and the journal/preferences tabs.
	 */
	private String sectionTag(HomeState state) {
		switch (state) {
			case CAMERA:
			case KEYBOARD:
			case JUMPSTART:
				return HomeState.CAMERA.name();
			case JOURNAL:
			case PREFERENCES:
				return HomeState.JOURNAL.name();
			default:
				return state.name();
		}
	}

	private FenmeVexState fenmeVexState(HomeState state) {
		return state == HomeState.KEYBOARD ? FenmeVexState.TYPE : state == HomeState.JUMPSTART ? FenmeVexState.JUMPSTART : FenmeVexState.SCAN;
	}

	private Fragment newSection(HomeState state) {
		switch (state) {
			case CHANNELS:
				return ChannelsFragment.newInstance();
			case RECS:
				return preferenceStyle != null ? GetRecsFragment.newInstance(preferenceStyle) : GetRecsFragment.newInstance();
			case JOURNAL:
			case PREFERENCES:
				return HomeFragment.newInstance(state == HomeState.PREFERENCES);
			case VIEW_COLLECTIONS:
				return CollectionsFragment.newInstance();
			case NO_CELLAR:
				return Constants.getNoCellarFragment();
			default:
				return FenmeVexFragment.newInstance(fenmeVexState(state));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(String message) {
		showSnackBar(message);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onResponseCode(Integer code) {
		// api.APISingleton posts 401 after a refused session refresh has cleared the data.
		if (code == 401) {
			Intent intent = new Intent(this, FirstActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}
}
