/*
 * Exercises the first screen's log-in form and its forgot-password flow. Tests reach the form
 * through App.launch and App.signIn, whose last argument false selects log-in. Errors returned by
 * the API must appear as on-screen text, while empty fields are refused locally with the app's own
 * error strings. The reset helper walks the forgot-password prompt and returns whatever
 * ConfirmationDialog follows it. texts and collect gather the visible text of a dialog for the
 * assertions.
 */
package intro;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import home.HomeActivityFront;
import reusable.ConfirmationDialog;
import reusable.InputTextDialog;
import start.App;
import tools.WRTools;
import views.WRInputView;

/** The first screen's log-in form and its forgot-password prompt, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {

	@Test
	public void logInOpensHome() {
		HomeActivityFront home = App.home();

		assertTrue(WRTools.isUserLoggedIn());
		assertEquals(App.EMAIL, WRTools.getUser().getEmail());
		assertFalse(home.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheApiMessage() {
		// signIn returns whichever screen is current, so a failed log-in must leave the first
		// screen in place.
		Activity screen = App.signIn((FirstActivity) App.launch(), App.EMAIL, "not-my-password", false);

		assertTrue(screen instanceof FirstActivity);
		assertTrue(App.texts(screen).contains("The email or password is incorrect."));
		assertFalse(WRTools.isUserLoggedIn());
	}

	@Test
	public void emptyEmailOrPasswordIsRefusedBeforeAsking() {
		// An empty email is refused with the local email error before any request is sent.
		FirstActivity first = (FirstActivity) App.signIn((FirstActivity) App.launch(), "", "winelover", false);
		assertTrue(App.texts(first).contains(first.getString(R.string.email_error)));

		((WRInputView) first.findViewById(R.id.email_input_view)).setText(App.EMAIL);
		((WRInputView) first.findViewById(R.id.password_input_view)).setText(" ");
		// A password of a single space must still give the password error, so blank input counts
		// as missing.
		first.findViewById(R.id.login_button).performClick();
		// follow runs the pending work; here no new screen opens and the first screen stays.
		App.follow(first);
		assertTrue(App.texts(first).contains(first.getString(R.string.password_error)));
		assertFalse(WRTools.isUserLoggedIn());
	}

	@Test
	public void forgotPasswordSendsTheResetAndConfirms() {
		FirstActivity first = (FirstActivity) App.launch();
		// The first tap on the log-in button only opens the form, which holds the forgot-password
		// button.
		first.findViewById(R.id.login_button).performClick();

		ConfirmationDialog sent = (ConfirmationDialog) reset(first, App.EMAIL);

		assertTrue(texts(sent).contains(first.getString(R.string.reset_success)));
		assertTrue(texts(sent).contains(first.getString(R.string.check_your_email)));
	}

	@Test
	public void resetForAnUnknownEmailShowsTheApiMessage() {
		FirstActivity first = (FirstActivity) App.launch();
		first.findViewById(R.id.login_button).performClick();

		// An unknown email leads to no confirmation dialog, so reset returns null and the API
		// message shows on the screen instead.
		assertNull(reset(first, "nobody@example.com"));
		assertTrue(App.texts(first).contains("We couldn't find an account with that email."));
	}

	/** Taps "Forgot password", types the e-mail into the prompt, sends it: the confirmation it leads to, if any. */
	private static DialogFragment reset(FirstActivity first, String email) {
		first.findViewById(R.id.forgot_password_button).performClick();
		App.settle();
		// Dialogs are looked up by their simple class name, which serves as their fragment tag.
		InputTextDialog prompt = (InputTextDialog) first.getSupportFragmentManager().findFragmentByTag(InputTextDialog.class.getSimpleName());
		assertTrue(texts(prompt).contains(first.getString(R.string.reset_message)));
		prompt.inputView.setText(email);
		prompt.getView().findViewById(R.id.save_button).performClick();
		// follow lets the reset request finish before the confirmation is looked up.
		App.follow(first);
		// This is null when no ConfirmationDialog was shown.
		return (DialogFragment) first.getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.class.getSimpleName());
	}

	private static List<String> texts(DialogFragment dialog) {
		List<String> texts = new ArrayList<>();
		collect(dialog.getView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Only the view's own visibility is checked, so a visible TextView inside a hidden group
		// is still collected, unlike the helper in JournalScreens.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
