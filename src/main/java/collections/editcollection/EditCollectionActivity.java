/*
 * Hosts the collection-editing fragment for the channel and collection ids taken from the intent
 * extras, and asks for confirmation before leaving through the Up button.
 */
package collections.editcollection;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import reusable.ConfirmationDialog;

import tools.WRTools;

public class EditCollectionActivity extends BaseActivity implements ConfirmationDialog.ConfirmInterface {

	private long channel_id;
	private long collection_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only added on first creation, so after recreation the restored fragment and its edits
		// are kept instead of being replaced.
		if (savedInstanceState == null) {
			addCollectionDetailsFragment();
		}
	}

	@Override
	public void setContentView() {
		super.setContentView();
		setContentView(R.layout.activity_edit_collection);
	}

	@Override
	public void getDataFromIntent() {
		super.getDataFromIntent();
		// Both ids stay 0 when extras are missing.
		if (getIntent().getExtras() != null) {
			channel_id = getIntent().getExtras().getLong("channel_id");
			collection_id = getIntent().getExtras().getLong("collection_id");
		}
	}

	private void addCollectionDetailsFragment() {
		EditCollectionFragment fragment = EditCollectionFragment.newInstance(channel_id, collection_id);

		getSupportFragmentManager().
			beginTransaction().
			replace(com.ringit.wineringsdk.R.id.fragment_container, fragment).
			commitAllowingStateLoss();
	}

	@Override
	public void setupLayout() {
		super.setupLayout();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up shows an unsaved-changes dialog with request code 0 instead of finishing
				// right away.
				ConfirmationDialog dialog = ConfirmationDialog.newInstance(0,
					getString(com.ringit.wineringsdk.R.string.unsaved_changes), getString(com.ringit.wineringsdk.R.string.okay));
				dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void affirmativeClicked(int requestCode, Parcelable args) {
		WRTools.hideKeyboard(this);
		finish();
	}

	@Override
	public void negativeClicked(int requestCode) {

	}
}
