package collections.collections;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import models.Channel;

/**
 * Hosts the collections list: one channel's collections when a channel is passed, otherwise the
 * user's own cellars.
 */
public class CollectionsActivity extends BaseActivity {

	private Channel channel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addCollectionsFragment();
	}

	@Override
	public void setContentView() {
		super.setContentView();
		setContentView(R.layout.activity_collections);
	}

	@Override
	public void getDataFromIntent() {
		super.getDataFromIntent();
		channel = getIntent().getParcelableExtra("channel");
	}

	private void addCollectionsFragment() {
		CollectionsFragment fragment = channel != null ? CollectionsFragment.newInstance(channel) : CollectionsFragment.newInstance();

		getSupportFragmentManager().
			beginTransaction().
			replace(R.id.fragment_container, fragment).
			commitAllowingStateLoss();
	}
}
