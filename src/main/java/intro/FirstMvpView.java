/*
 * Results the presenter reports back to the login screen, plus field errors.
 */
package intro;

import base.BaseMvpView;

public interface FirstMvpView extends BaseMvpView {

    void loginComplete();
    void resetSuccess();
    void signupComplete();
    void addFieldErrorBox(String email);

}
