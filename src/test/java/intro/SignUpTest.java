/*
 * Covers sign-up on the first screen and the profile step that follows it. App.signIn with true
 * submits the registration form and lands on ChangeInfoActivity. The profile is then either saved
 * or skipped, and the home screen must open either way. Results are confirmed against the API
 * through APISingleton, and a claim code must add its collection to the saved lists. Invalid input
 * keeps the user on the first screen and shows either a local error string or the API's message.
 */
package intro;

import static org.junit.Assert.*;

import android.app.Activity;

import com.ringit.wineringsdk.R;

import models.User;
import models.UserCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import home.HomeActivityFront;
import reusable.ConfirmationDialog;
import settings.changeinfo.ChangeInfoActivity;
import start.App;
import tools.UserCollectionsTools;
import tools.WRTools;
import views.WRButtonView;
import views.WRInputView;

/** Sign up on the first screen, then the profile step (save or skip) on the way home. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	@Test
	public void signUpThenSaveTheProfileOpensHome() throws Exception {
		Activity screen = App.signIn((FirstActivity) App.launch(), "newbie@example.com", "grapes123", true);
		ChangeInfoActivity info = (ChangeInfoActivity) screen;
		// This confirms the profile screen was opened by sign-up, which the rest of the test
		// depends on.
		assertTrue(info.getIntent().getBooleanExtra("from_signup", false));

		((WRInputView) info.findViewById(R.id.first_name_input_view)).setText("Nina");
		((WRInputView) info.findViewById(R.id.last_name_input_view)).setText("New");
		((WRInputView) info.findViewById(R.id.zipcode_input_view)).setText("10001");
		((WRButtonView) info.findViewById(R.id.country_edittext)).setText("United States");
		((WRButtonView) info.findViewById(R.id.birth_year_edittext)).setText("1990");
		((WRButtonView) info.findViewById(R.id.gender_edittext)).setText(info.getString(R.string.female));
		// Country, birth year and gender are WRButtonViews whose text is set directly, skipping
		// their pickers; update sends what the fields show.
		info.findViewById(R.id.update_button).performClick();
		screen = App.follow(info);

		assertTrue(screen instanceof HomeActivityFront);
		// The user is read back from the API rather than from local storage, proving the profile
		// reached the server; the text "1990" comes back as the int 1990.
		User stored = APISingleton.getService().getUser(WRTools.getUserId()).execute().body();
		assertEquals("newbie@example.com", stored.getEmail());
		assertEquals("Nina", stored.getFirstName());
		assertEquals(1990, stored.getBirthYear());
	}

	@Test
	public void signUpWithAClaimCodeSavesItsListAndSkipOpensHome() {
		FirstActivity first = (FirstActivity) App.launch();
		// The first tap on register opens the sign-up form; the claim-code button then reveals the
		// code field, and the second register tap on 354 submits.
		first.findViewById(R.id.register_button).performClick();
		first.findViewById(R.id.claim_code_button).performClick();
		((WRInputView) first.findViewById(R.id.code_input_view)).setText("PICKS");
		((WRInputView) first.findViewById(R.id.email_input_view)).setText("claimer@example.com");
		((WRInputView) first.findViewById(R.id.password_input_view)).setText("grapes123");
		first.findViewById(R.id.register_button).performClick();
		ChangeInfoActivity info = (ChangeInfoActivity) App.follow(first);

		info.findViewById(R.id.skip_it_button).performClick();
		App.settle();
		// Skipping asks for confirmation; in this dialog the negative button is the one that goes
		// on to home.
		ConfirmationDialog why = (ConfirmationDialog) info.getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.class.getSimpleName());
		why.getView().findViewById(R.id.negativeButton).performClick();
		Activity screen = App.follow(info);

		assertTrue(screen instanceof HomeActivityFront);
		boolean saved = false;
		for (UserCollection list : UserCollectionsTools.getInstance().getUserCollectionsFromDB("saved")) {
			// The claim code must have saved collection 301; |= keeps saved true once any list
			// matches.
			saved |= list.getCollection_id() == 301;
		}
		assertTrue(saved);
	}

	@Test
	public void badSignUpsAreRefused() {
		// An email of a single space gets the local email error, so whitespace-only counts as
		// empty.
		FirstActivity first = (FirstActivity) App.signIn((FirstActivity) App.launch(), " ", "grapes123", true);
		assertTrue(App.texts(first).contains(first.getString(R.string.email_error)));

		submit(first, "not-an-email", "grapes123");
		// The remaining refusals show messages returned by the API.
		assertTrue(App.texts(first).contains("Please enter a valid email address."));

		submit(first, "shorty@example.com", "abc");
		assertTrue(App.texts(first).contains("Passwords need at least 6 characters."));

		// App.EMAIL belongs to the default user, who already has an account.
		submit(first, App.EMAIL, "grapes123");
		assertTrue(App.texts(first).contains("An account with this email already exists."));
		assertFalse(WRTools.isUserLoggedIn());
	}

	/** The form is open already: types and sends it again. */
	private static void submit(FirstActivity first, String email, String password) {
		((WRInputView) first.findViewById(R.id.email_input_view)).setText(email);
		((WRInputView) first.findViewById(R.id.password_input_view)).setText(password);
		first.findViewById(R.id.register_button).performClick();
		// assertSame proves that no new screen opened after a refused submit.
		assertSame(first, App.follow(first));
	}
}
