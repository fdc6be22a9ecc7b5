/*
 * Shows the stored user's name, e-mail and avatar and routes to the change screens.
 * getDataFromIntent turns a missing "settingsState" extra into MAIN, and onCreate then passes that
 * state to openState, so getDataFromIntent must have run inside super.onCreate. onResume reads the
 * stored user again on each return. The claim code goes through the presenter, which answers
 * through claimCodeSuccess or collectionSaved.
 */
package settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import base.BaseActivity;

import collections.collectiondetails.CollectionDetailsActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;
import com.ringit.wineringsdk.R;

import models.Collection;
import models.User;

import settings.changeavatar.ChangeAvatarActivity;
import settings.changeemail.ChangeEmailActivity;
import settings.changeinfo.ChangeInfoActivity;
import settings.changepassword.ChangePasswordActivity;

import tools.WRTools;

import views.WRInputView;
import views.WRTextView;

/**
 * Settings screen: rows leading to the profile, avatar, e-mail and password screens, and a field
 * to enter a claim code. Opened with a "settingsState" extra other than MAIN, it goes straight on
 * to that state's screen.
 */
public class SettingsActivity extends BaseActivity implements SettingsMvpView {

    private SettingsPresenter settingsPresenter;
    /**
     * Never null after getDataFromIntent, which falls back to MAIN.
     */
    private SettingsState settingsState;

    public SimpleDraweeView avatar;
    public WRTextView nameText;
    public WRTextView emailText;
    /**
     * Holds the code the user types; cleared after a successful claim.
     */
    public WRInputView claimCodeInputView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the presenter is built, since the presenter receives this key.
        repeatingWorkKey = "settings";
        // The presenter gets this activity as its view for the claim-code answers.
        settingsPresenter = new SettingsPresenter(repeatingWorkKey, this);

        // Only on the first creation, so coming back here does not open the state's screen again.
        if (savedInstanceState == null) {
            // A MAIN state matches no branch in openState, so a plain launch opens nothing else.
            openState(settingsState);
        }
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_settings);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        settingsState = (SettingsState) getIntent().getSerializableExtra("settingsState");
        if (settingsState == null) {
            // E.g. an intent without the extra lands on the plain settings screen.
            settingsState = SettingsState.MAIN;
        }
    }

    @Override
    public void bindViews() {
        super.bindViews();
        avatar = findViewById(R.id.settings_avatar);
        nameText = findViewById(R.id.settings_name);
        emailText = findViewById(R.id.settings_email);
        claimCodeInputView = findViewById(R.id.claim_code_input_view);

        findViewById(R.id.settings_profile_row).setOnClickListener(v -> openState(SettingsState.PROFILE));
        findViewById(R.id.settings_avatar_row).setOnClickListener(v -> openState(SettingsState.AVATAR));
        // The e-mail row starts its screen directly; openState has no branch for it.
        findViewById(R.id.settings_email_row).setOnClickListener(v -> startActivity(new Intent(this, ChangeEmailActivity.class)));
        findViewById(R.id.settings_password_row).setOnClickListener(v -> openState(SettingsState.PASSWORD));
        findViewById(R.id.claim_code_button).setOnClickListener(v -> claimCodeClicked());
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        title.setText(getString(R.string.settings));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each return, since the change screens update the stored user.
        User user = WRTools.getUser();
        // Needs a stored user; getUser returning null would fail here.
        nameText.setText(user.getDisplayName());
        emailText.setText(user.getEmail());
        // A 60 dp square in pixels; the display name is passed along with the avatar.
        WRTools.showAvatarImage(avatar, user.getAvatar(), user.getDisplayName(), WRTools.convertDpToPixel(60), WRTools.convertDpToPixel(60));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null if onCreate did not get as far as creating it.
        if (settingsPresenter != null) {
            settingsPresenter.detachView();
        }
    }

    /**
     * Opens the screen of a state; MAIN, FAQ and SUPPORT stay on this screen.
     */
    public void openState(SettingsState state) {
        // Any other state, MAIN included, falls through and starts nothing.
        if (state == SettingsState.PROFILE) {
            startActivity(new Intent(this, ChangeInfoActivity.class));
        } else if (state == SettingsState.AVATAR) {
            startActivity(new Intent(this, ChangeAvatarActivity.class));
        } else if (state == SettingsState.PASSWORD) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
        }
    }

    public void claimCodeClicked() {
        // The keyboard is hidden before the request so the snackbar that follows is not covered.
        WRTools.hideKeyboard(this);
        // The text goes as typed, with no check here, so an empty field is passed on too.
        settingsPresenter.claimCode(claimCodeInputView.getText());
    }

    @Override
    public void claimCodeSuccess() {
        // Cleared only on success, so a failed claim keeps the code for another try.
        claimCodeInputView.setText("");
        showSnackBar(getString(R.string.claim_code_success));
    }

    @Override
    public void collectionSaved(Collection collection) {
        // Copied into a final local so the action listener can use it after this method returns.
        final long collectionId = collection.getId();
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.collection_saved), Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.view_collection), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, CollectionDetailsActivity.class);
                // CLEAR_TOP: if a collection details screen is already in the task, the screens
                // above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The details screen reads the id under the key "collection_id".
                intent.putExtra("collection_id", collectionId);
                startActivity(intent);
            }
        });
        snackbar.show();
    }
}
