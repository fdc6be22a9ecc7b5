package intro;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.App;
import tools.WRTools;
@RunWith(RobolectricTestRunner.class)
public class DbgTest {
	@Test
	public void t() throws Exception {
		new StartTest().newProcess();
		FirstActivity f = (FirstActivity) App.launch();
		f.findViewById(com.ringit.wineringsdk.R.id.login_button).performClick();
		((views.WRInputView) f.findViewById(com.ringit.wineringsdk.R.id.password_input_view)).setText("abc");
		f.findViewById(com.ringit.wineringsdk.R.id.show_password).performClick();
		App.settle();
		System.out.println("PW " + ((views.WRInputView) f.findViewById(com.ringit.wineringsdk.R.id.password_input_view)).getWrEditText().getInputType());
		f.findViewById(com.ringit.wineringsdk.R.id.helpButton).performClick();
		App.follow(f);
		f.findViewById(com.ringit.wineringsdk.R.id.helpButton).performClick();
		App.follow(f);
		System.out.println("CHAT " + WRTools.getSharedPreferences().getBoolean("registeredWithIntercom", false) + " " + App.texts(f));
	}
}
