package base;

import android.content.Context;

/**
 * Contract the presenter casts its view to; all presenter calls go through these methods.
 */
public interface BaseMvpView {

    // Each view should have a showSnackBar method, a showProgressIndicator,
    // a hideProgressIndicator and a getContext().

    void showSnackBar(String message, boolean isErrorMessage);
    void showProgressIndicator();
    void hideProgressIndicator();
    Context getContext();
    void startRepeatingWork();
    void stopRepeatingWork();
}
