package collections.collectiondetails;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

/**
 * Hosts the collection details fragment, which brings its own toolbar. An optional success message
 * passed by the screen that opened it is shown once the screen is up.
 */
public class CollectionDetailsActivity extends BaseActivity {

	private long collection_id;
	private boolean personalCellar;
	private boolean manage;
	private String successSnack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addCollectionDetailsFragment();

		if (successSnack != null)
			showSnackBar(successSnack);
	}

	@Override
	public void setContentView() {
		super.setContentView();
		setContentView(R.layout.activity_collection_details);
	}

	@Override
	public void getDataFromIntent() {
		super.getDataFromIntent();
		// Missing extras leave the id at 0 and both flags false.
		collection_id = getIntent().getLongExtra("collection_id", 0);
		personalCellar = getIntent().getBooleanExtra("personalCellar", false);
		manage = getIntent().getBooleanExtra("manage", false);
		successSnack = getIntent().getStringExtra("successSnack");
	}

	private void addCollectionDetailsFragment() {
		// No channel is passed by the screens that open this one, so the channel id is 0.
		CollectionDetailsFragment fragment = CollectionDetailsFragment.newInstance(collection_id, 0, personalCellar, manage);

		getSupportFragmentManager().
			beginTransaction().
			replace(R.id.fragment_container, fragment).
			commitAllowingStateLoss();
	}
}
