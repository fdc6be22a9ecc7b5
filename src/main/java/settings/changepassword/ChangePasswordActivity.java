/*
 * Screen for choosing a new password. It reads the two input fields and hands both texts to a
 * presenter on save. It marks the offending field when the presenter reports an error through
 * addFieldErrorBox. The presenter is built in onCreate with the key "password" and detached in
 * onDestroy, and touching the root view hides the keyboard.
 */
package settings.changepassword;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import tools.WRTools;

import views.WRButton;
import views.WRInputView;

public class ChangePasswordActivity extends BaseActivity implements ChangePasswordMvpView
{
    private ChangePasswordPresenter changePasswordPresenter;
    public WRInputView newPasswordInputView;
    public WRInputView confirmPasswordInputView;
    public WRButton saveButton;

    @Override
    public void bindViews()
    {
        super.bindViews();
        newPasswordInputView = findViewById(R.id.new_password_input_view);
        confirmPasswordInputView = findViewById(R.id.confirm_password_input_view);
        saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(v -> save());
    }

    public void save()
    {
        changePasswordPresenter.updatePassword(newPasswordInputView.getText(), confirmPasswordInputView.getText());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before the presenter is built, because the presenter receives the key in its
        // constructor.
        repeatingWorkKey = "password";
        changePasswordPresenter = new ChangePasswordPresenter(repeatingWorkKey, this);
    }

    @Override
    public void setContentView()
    {
        super.setContentView();
        setContentView(R.layout.activity_change_password);
    }

    @Override
    public void setupLayout()
    {
        super.setupLayout();
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.findViewById(R.id.rootview).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                WRTools.hideKeyboard(ChangePasswordActivity.this);
                // Returning false leaves the touch unconsumed, so any other handling of the event
                // still runs.
                return false;
            }
        });
        title.setText(getString(R.string.change_password));
    }

    @Override
    public void addFieldErrorBox(String key)
    {
        // The presenter passes the text it rejected. A key equal to the new field's text, ignoring
        // case, marks that field, and any other key marks the confirm field. For example, a blank
        // new password passes its own text, which matches the new field.
        if (key.equalsIgnoreCase(newPasswordInputView.getText()))
            newPasswordInputView.addErrorBox();
        else
            confirmPasswordInputView.addErrorBox();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Skips detaching when no presenter was ever assigned.
        if (changePasswordPresenter != null)
            changePasswordPresenter.detachView();
    }
}
