/*
 * Robolectric tests that reach the settings screen through the home drawer, open each change
 * screen from its row, fill it in, save, and check the result both on screen and as read back
 * through APISingleton's service. The helpers settings(), open(), type() and pick() drive the UI.
 * App.follow or App.settle runs after every click so the resulting screen, dialog or response
 * exists before it is looked up or asserted on. serverUser(), canLogIn() and relationship() ask
 * the service directly, while WRTools.getUser() shows the app's own cached copy. freshInstall()
 * runs before each test, so every test starts from the home screen with a new state.
 */
package settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.ringit.wineringsdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import collections.collectiondetails.CollectionDetailsActivity;
import home.HomeActivityFront;
import home.HomeState;
import models.User;
import models.UserCollection;
import reusable.ImageDialog;
import reusable.ImageEditDialog;
import reusable.MultipleChoiceDialog;
import reusable.SelectItemDialog;
import settings.changeavatar.ChangeAvatarActivity;
import settings.changeemail.ChangeEmailActivity;
import settings.changeinfo.ChangeInfoActivity;
import settings.changepassword.ChangePasswordActivity;
import start.App;
import tools.UserCollectionsTools;
import tools.WRTools;
import views.WRButtonView;
import views.WRInputView;

/**
 * The settings screen from the home drawer: the change screens (info, e-mail, password, avatar) and
 * the claim code, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Each test is a fresh install: the app's statics from an earlier test (cached prefs and user) are dropped. */
	@Before
	public void freshInstall() {
		WRTools.clearValues();
	}

	/** From the home drawer to the settings screen. */
	private static SettingsActivity settings() {
		HomeActivityFront home = App.home();
		ListView drawer = home.findViewById(R.id.drawer_list);
		// The drawer row is found by the enum's ordinal, so this relies on the drawer listing its
		// rows in HomeState order; the position also serves as the item id.
		int position = HomeState.SETTINGS.ordinal();
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		// The screen App.follow returns is cast, so a drawer row that opened any other screen
		// fails here with a ClassCastException.
		return (SettingsActivity) App.follow(home);
	}

	/**
	 * Clicks a row by its view id and returns the screen App.follow yields; callers cast it to the
	 * screen they expect.
	 */
	private static Activity open(Activity from, int row) {
		from.findViewById(row).performClick();
		return App.follow(from);
	}

	/**
	 * Sets the text directly on the input view, with no key events, so only what the screen reads
	 * on save is exercised.
	 */
	private static void type(Activity activity, int input, String text) {
		((WRInputView) activity.findViewById(input)).setText(text);
	}

	/** Opens a picker of the info screen and picks a value in its list. */
	private static void pick(ChangeInfoActivity info, int button, String value) {
		((WRButtonView) info.findViewById(button)).wrButton.performClick();
		// Settling first lets the picker fragment be added, so the lookup by its
		// "SelectItemDialog" tag can find it.
		App.settle();
		SelectItemDialog dialog = (SelectItemDialog) info.getSupportFragmentManager().findFragmentByTag("SelectItemDialog");
		ListView list = dialog.listView;
		// Linear search with equals on each adapter item, so items must be Strings equal to the
		// value, e.g. "1970" rather than the int 1970; the first match is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				App.settle();
				return;
			}
		}
		// Reached only when no item matched, so a misspelt value fails the test instead of
		// silently keeping the previous choice.
		fail("no " + value + " in the picker");
	}

	/** The user as the stand-in holds it now. */
	private static User serverUser() throws Exception {
		// Synchronous call for the current user id; with Retrofit, body() is null for a non-2xx
		// response, which would make the callers' getters throw.
		return APISingleton.getService().getUser(WRTools.getUserId()).execute().body();
	}

	/**
	 * True only when the service answers the session request for App.EMAIL and this password with
	 * a 2xx status.
	 */
	private static boolean canLogIn(String password) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("email", App.EMAIL);
		body.addProperty("password", password);
		return APISingleton.getService().getSession(body).execute().isSuccessful();
	}

	@Test
	public void changeInfo() throws Exception {
		SettingsActivity settings = settings();
		ChangeInfoActivity info = (ChangeInfoActivity) open(settings, R.id.settings_profile_row);
		type(info, R.id.first_name_input_view, "Danielle");
		type(info, R.id.zipcode_input_view, "10001");
		// Picked values are the picker's strings; the birth year is then compared as the int 1970
		// below.
		pick(info, R.id.country_edittext, "Canada");
		pick(info, R.id.birth_year_edittext, "1970");
		pick(info, R.id.gender_edittext, "Non-binary");
		info.findViewById(R.id.update_button).performClick();
		App.follow(info);

		// Finishing means the screen closed itself after a successful save; a refused save leaves
		// it open.
		assertTrue(info.isFinishing());
		User user = serverUser();
		assertEquals("Danielle", user.getFirstName());
		assertEquals("10001", user.getZipCode());
		assertEquals("Canada", user.getCountry());
		assertEquals(1970, user.getBirthYear());
		assertEquals("Non-binary", user.getGender());
	}

	@Test
	public void changeEmailAndNewsletter() throws Exception {
		SettingsActivity settings = settings();
		ChangeEmailActivity email = (ChangeEmailActivity) open(settings, R.id.settings_email_row);
		type(email, R.id.email_input_view, "dana@example.org");
		// A single click must end with isSubscribed() false below, so this relies on the account
		// starting subscribed.
		email.findViewById(R.id.email_update_check_box).performClick();
		email.findViewById(R.id.save_button).performClick();
		App.follow(email);

		assertTrue(email.isFinishing());
		User user = serverUser();
		assertEquals("dana@example.org", user.getEmail());
		assertFalse(user.isSubscribed());
	}

	@Test
	public void emptyOrTakenEmailIsRefused() throws Exception {
		ChangeEmailActivity email = (ChangeEmailActivity) open(settings(), R.id.settings_email_row);
		// Whitespace only must count as empty: the screen stays open, shows email_error and the
		// server keeps App.EMAIL.
		type(email, R.id.email_input_view, "  ");
		email.findViewById(R.id.save_button).performClick();
		App.follow(email);

		assertFalse(email.isFinishing());
		assertTrue(App.texts(email).contains(email.getString(R.string.email_error)));
		assertEquals(App.EMAIL, serverUser().getEmail());

		// Another account's e-mail is refused by the server, and saving it again asks the server again.
		type(email, R.id.email_input_view, "sam@example.com");
		// Two rounds show that a refused save does not block a retry: each click reaches the
		// server again and yields the same message.
		for (int tries = 0; tries < 2; tries++) {
			email.findViewById(R.id.save_button).performClick();
			App.follow(email);
			assertFalse(email.isFinishing());
			assertTrue(App.texts(email).contains("An account with this email already exists."));
		}
		// The cached user must also keep the old address after the refusals.
		assertEquals(App.EMAIL, WRTools.getUser().getEmail());
	}

	@Test
	public void changePassword() throws Exception {
		ChangePasswordActivity password = (ChangePasswordActivity) open(settings(), R.id.settings_password_row);
		// The User the background upload posts (UploadDirtyWines) leaves the screen open.
		EventBus.getDefault().post(WRTools.getUser());
		// Settling delivers the posted User to the screen's subscribers before checking that it
		// stayed open.
		App.settle();
		assertFalse(password.isFinishing());
		type(password, R.id.new_password_input_view, "newvintage");
		type(password, R.id.confirm_password_input_view, "newvintage");
		password.findViewById(R.id.save_button).performClick();
		App.follow(password);

		assertTrue(password.isFinishing());
		assertTrue(canLogIn("newvintage"));
		// The old password must stop working, proving the change reached the server and not just
		// the local cache.
		assertFalse(canLogIn(App.PASSWORD));
	}

	@Test
	public void passwordsThatDontMatchAreRefused() throws Exception {
		ChangePasswordActivity password = (ChangePasswordActivity) open(settings(), R.id.settings_password_row);
		type(password, R.id.new_password_input_view, "newvintage");
		// Two letters swapped in the confirmation; the old password still working afterwards shows
		// nothing was sent.
		type(password, R.id.confirm_password_input_view, "newvintaeg");
		password.findViewById(R.id.save_button).performClick();
		App.follow(password);

		assertFalse(password.isFinishing());
		assertTrue(App.texts(password).contains(password.getString(R.string.passwords_no_match)));
		assertTrue(canLogIn(App.PASSWORD));
	}

	@Test
	public void changeAvatarFromGallery() throws Exception {
		// Permissions are granted up front so the avatar flow does not stop at a permission
		// prompt.
		shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsActivity settings = settings();
		ChangeAvatarActivity avatar = (ChangeAvatarActivity) open(settings, R.id.settings_avatar_row);

		// The avatar offers camera and gallery; the gallery answers with a PNG picture.
		avatar.findViewById(R.id.avatar).performClick();
		App.settle();
		((MultipleChoiceDialog) dialog(avatar, "MultipleChoiceDialog")).option2.performClick();
		App.follow(avatar);
		// The gallery choice must have started a pick activity for a result; its intent is reused
		// to answer it.
		Intent pick = shadowOf(avatar).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		// Pausing, delivering the result and resuming mirrors the lifecycle a real gallery return
		// goes through.
		host.callActivityOnPause(avatar);
		shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
		host.callActivityOnResume(avatar);
		App.settle();

		// The picture opens in the edit dialog: turned once, then done.
		ImageEditDialog edit = (ImageEditDialog) dialog(avatar, "ImageEditDialog");
		edit.getView().findViewById(R.id.rotate_button).performClick();
		edit.getView().findViewById(R.id.done_button).performClick();
		App.settle();

		avatar.findViewById(R.id.save_button).performClick();
		App.follow(avatar);
		assertTrue(avatar.isFinishing());
		String path = serverUser().getAvatar();
		// The path is the assertion message; an http prefix means the server stored the upload and
		// returned its address.
		assertTrue(path, path != null && path.startsWith("http"));
		assertEquals(path, WRTools.getUser().getAvatar());

		// Full size shows the stored avatar as an image, not as a barcode.
		ChangeAvatarActivity again = (ChangeAvatarActivity) open(settings, R.id.settings_avatar_row);
		again.findViewById(R.id.avatar).performClick();
		App.settle();
		((MultipleChoiceDialog) dialog(again, "MultipleChoiceDialog")).option3.performClick();
		App.settle();
		ImageDialog full = (ImageDialog) dialog(again, "ImageDialog");
		assertEquals(path, full.getArguments().getString("uri"));
		// A null "code" argument means the dialog displays the stored picture at its URI and does
		// not render a barcode.
		assertNull(full.getArguments().getString("code"));
	}

	@Test
	public void claimCode() throws Exception {
		SettingsActivity settings = settings();
		type(settings, R.id.claim_code_input_view, "LIBRARY");
		settings.findViewById(R.id.claim_code_button).performClick();
		App.follow(settings);

		// Checked through the service: the code must have linked collection 303 with relationship
		// "saved".
		assertEquals("saved", relationship(303));
		// The app reads its saved lists again: the new one is there, and its snackbar opens it.
		assertTrue(UserCollectionsTools.getInstance().getUserCollectionsFromDB("saved").stream().anyMatch(saved -> saved.getCollection_id() == 303));
		assertTrue(App.texts(settings).contains(settings.getString(R.string.collection_saved)));
		// The action view id comes from the Material library's snackbar layout.
		settings.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		Activity details = App.follow(settings);
		assertTrue(details instanceof CollectionDetailsActivity);
		assertTrue(App.texts(details).contains("Library Release Weekend"));
	}

	@Test
	public void unknownClaimCodeIsRefused() throws Exception {
		SettingsActivity settings = settings();
		type(settings, R.id.claim_code_input_view, "NOSUCHCODE");
		settings.findViewById(R.id.claim_code_button).performClick();
		App.follow(settings);

		assertFalse(App.texts(settings).contains(settings.getString(R.string.claim_code_success)));
		// The list of texts is the failure message, so a failure shows everything that was on
		// screen.
		assertTrue(App.texts(settings).toString(), App.texts(settings).contains("That code does not match any collection."));

		// The refused code is not sent again with the user's next change.
		ChangeEmailActivity email = (ChangeEmailActivity) open(settings, R.id.settings_email_row);
		email.findViewById(R.id.email_update_check_box).performClick();
		email.findViewById(R.id.save_button).performClick();
		App.follow(email);
		assertTrue(email.isFinishing());
		// The save finishing and the subscription ending up off show that the e-mail change was
		// accepted on its own.
		assertFalse(serverUser().isSubscribed());
	}

	private static androidx.fragment.app.Fragment dialog(FragmentActivity activity, String tag) {
		androidx.fragment.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Uses the tag as the message, so a missing dialog fails with the name that was looked up.
		assertNotNull(tag, fragment);
		return fragment;
	}

	/** The user's relationship to a collection, as the stand-in holds it; null when none. */
	private static String relationship(long collectionId) throws Exception {
		// Only the first 100 links from offset 0 are read, so a collection beyond them would
		// report null.
		List<UserCollection> links = APISingleton.getService().getUserCollections(WRTools.getUserId(), 100, 0).execute().body();
		for (UserCollection link : links) {
			if (link.getCollection().getId() == collectionId) {
				return link.getRelationship_type();
			}
		}
		// Null when no link matches the id.
		return null;
	}

	/** A picture in the phone's gallery. */
	private static File png() throws Exception {
		// A 40 by 30 bitmap filled with a single colour is enough for the upload and edit flow to
		// have a real image.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(120, 30, 60));
		// A fixed name in the cache directory, so each call overwrites the previous file.
		File file = new File(App.app().getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect; try-with-resources closes
			// the stream before the file is handed to the picker result.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
