/*
 * Screen for editing the signed-in user's email and subscription flag. It fills the field and the
 * checkbox from the cached user. The save button hands both values to a presenter that validates
 * them, sends the update in the background and calls back to finish the screen or mark the field.
 * The presenter is built in onCreate with the key "email" and detached in onDestroy.
 */
package settings.changeemail;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import tools.WRTools;

import views.WRInputView;

public class ChangeEmailActivity extends BaseActivity implements ChangeEmailMvpView {

    private ChangeEmailPresenter changeEmailPresenter;

    public WRInputView emailInputView;
    public CheckBox emailUpdateCheckBox;

    @Override
    public void bindViews() {
        super.bindViews();
        emailInputView = findViewById(R.id.email_input_view);
        emailUpdateCheckBox = findViewById(R.id.email_update_check_box);
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * Reads the field text and checkbox state at click time; validation and the no-change check
     * happen in the presenter.
     */
    public void save() {
        changeEmailPresenter.updateEmail(emailInputView.getText(), emailUpdateCheckBox.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repeatingWorkKey = "email";
        changeEmailPresenter = new ChangeEmailPresenter(repeatingWorkKey, this);
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_change_email);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // Touches anywhere on the root view hide the keyboard, and returning false leaves the
        // touch unconsumed so child views still receive it.
        findViewById(android.R.id.content).getRootView().findViewById(R.id.rootview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                WRTools.hideKeyboard(ChangeEmailActivity.this);
                return false;
            }
        });
        title.setText(getString(R.string.change_email));
        emailInputView.setText(WRTools.getUser().getEmail());
        emailUpdateCheckBox.setChecked(WRTools.getUser().isSubscribed());
    }

    @Override
    public void addFieldErrorBox(String match) {
        emailInputView.addErrorBox();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (changeEmailPresenter != null) {
            changeEmailPresenter.detachView();
        }
    }
}
