/*
 * Runs a sign-in screen over a looping background video, where users log in, register, reset a
 * password or open a support chat. Login and register first switch the screen from a landing state
 * to a form state, which is shown when optionsLL is visible; a second tap sends the field texts to
 * FirstPresenter, which is given this activity as its view and is answered through the
 * FirstMvpView callbacks. On every resume the activity checks location permission, the location
 * setting and the WRTools services check in turn, each failure raising at most one
 * ConfirmationDialog per instance; affirmativeClicked routes that dialog's button by its ID. Once
 * all checks pass, a fused location client is created once and the last known position is written
 * to shared preferences. Analytics are posted on EventBus as JSON objects.
 */
package intro;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.ringit.wineringsdk.R;

import io.intercom.android.sdk.Intercom;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;
import reusable.InputTextDialog;

import tools.WRTools;
import tools.WineRingApp;

import views.WRButton;
import views.WRCheckBox;
import views.WRInputView;

/**
 * Serves as the presenter's view and as the listener for its dialogs and its video player, so each
 * of them calls back into this one activity.
 */
public class FirstActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, InputTextDialog.InputTextDialogListener,
        FirstMvpView, ConfirmationDialog.ConfirmInterface, MediaPlayer.OnErrorListener {

    public Button backButton;
    protected LinearLayout optionsLL;
    protected LinearLayout optionsLL2;
    /**
     * Removed from its parent in onError, which is why onDestroy checks the parent before touching
     * it.
     */
    protected VideoView videoView;
    public Button loginButton;
    public WRCheckBox wrCheckBox;

    /**
     * Built in onCreate; it gets the login, register and reset input and reports back through the
     * FirstMvpView methods below.
     */
    private FirstPresenter firstPresenter;

    public WRButton registerButton;
    public WRButton noAccountButton;
    public WRButton forgotPassword;
    public WRButton claimCode;
    public WRButton startChat;
    public View divider;

    public WRInputView emailInputView;
    public WRInputView codeInputView;
    public WRInputView passwordInputView;
    private FusedLocationProviderClient fusedLocationProviderClient;
    public ImageView poweredBy;
    public TextView cellSomm;

    /**
     * IDs handed to ConfirmationDialog and returned to affirmativeClicked to choose the action, so
     * they must stay distinct.
     */
    private static final int ID_RESET=0;
    private static final int ID_POST_DENIAL=1;
    private static final int ID_LOCATION_SERVICES=2;
    private static final int ID_LOCATION_EXPLANATION=3;

    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int MY_PERMISSIONS_LOCATION = 200;

    /**
     * Set on denial in onRequestPermissionsResult; the denial dialog is shown on the next
     * onResume, which clears the flag first.
     */
    private boolean showPermissionDeniedMessage;
    /**
     * Once true, doWeHaveProperPermissions neither requests the permission nor shows the
     * explanation again for this activity instance.
     */
    private boolean haveWeAskedPermissionYet;
    /**
     * Once true, the location-settings dialog is not shown again for this activity instance.
     */
    private boolean haveWeAskedServicesYet;

    /**
     * The help button and the start-chat button both lead to startChatClicked, and the no-account
     * button only returns to the landing state.
     */
    @Override
    public void bindViews() {
        super.bindViews();
        loginButton = (Button) findViewById(R.id.login_button);
        registerButton = (WRButton) findViewById(R.id.register_button);
        noAccountButton = (WRButton) findViewById(R.id.no_account_button);
        forgotPassword = (WRButton) findViewById(R.id.forgot_password_button);
        claimCode = (WRButton) findViewById(R.id.claim_code_button);
        divider = findViewById(R.id.divider);
        backButton = (Button) findViewById(R.id.back_button);
        poweredBy = (ImageView) findViewById(R.id.poweredBy);
        cellSomm = (TextView) findViewById(R.id.cellSomm);
        videoView = (VideoView) findViewById(R.id.videoView);
        optionsLL = (LinearLayout) findViewById(R.id.optionsLL);
        optionsLL2 = (LinearLayout) findViewById(R.id.second_option_ll);
        emailInputView = (WRInputView) findViewById(R.id.email_input_view);
        codeInputView = (WRInputView) findViewById(R.id.code_input_view);
        passwordInputView = (WRInputView) findViewById(R.id.password_input_view);
        wrCheckBox = (WRCheckBox) findViewById(R.id.show_password);
        startChat = (WRButton) findViewById(R.id.start_chat_button);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClicked();
            }
        });

        findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChatClicked();
            }
        });

        findViewById(R.id.start_chat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChatClicked();
            }
        });

        findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pwClicked();
            }
        });

        findViewById(R.id.claim_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                claimCodeClicked();
            }
        });
        
        findViewById(R.id.no_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noAcClicked();
            }
        });
        
    }

    /**
     * Returns to the landing state by clearing all three inputs, showing login and register again
     * with register outlined, and hiding the form, the code field and the chat button.
     */
    public void backClicked(){
        emailInputView.setText("");
        passwordInputView.setText("");
        codeInputView.setText("");
        loginButton.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        optionsLL.setVisibility(View.GONE);
        registerButton.switchToBlueOutline();
        startChat.setVisibility(View.GONE);
        passwordInputView.setVisibility(View.VISIBLE);
        codeInputView.setVisibility(View.GONE);
        optionsLL2.setVisibility(View.VISIBLE);
        // Restores Next as the email field's keyboard action, so the keyboard moves on to the
        // password field.
        emailInputView.getWrEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailInputView.clearFocus();
        passwordInputView.performClick();
        // Runs after focus is cleared so the keyboard closes once the form is hidden.
        WRTools.hideKeyboard(this);
    }

    /**
     * The first call on a device saves the flag with a synchronous commit, then registers an
     * unidentified Intercom user and opens the messenger; every later call only opens the
     * messenger.
     */
    public void startChatClicked(){

        SharedPreferences sharedPreferences = WRTools.getSharedPreferences();
        if(!sharedPreferences.getBoolean("registeredWithIntercom", false)){
            WRTools.getSharedPreferences().edit().putBoolean("registeredWithIntercom", true).commit();
            Intercom.client().registerUnidentifiedUser();
            Intercom.client().displayMessenger();
        }
        else {
            Intercom.client().displayMessenger();
        }

    }
    public void startChatClicked1(){
        startChatClicked();
    }

    /**
     * Opens a text-input dialog for the email; the text comes back through submitButtonWasPressed,
     * the InputTextDialogListener method this activity implements.
     */
    public void pwClicked(){
        InputTextDialog inputTextDialog =
                InputTextDialog.newInstance(getString(R.string.email), getString(R.string.reset_message),
                        2, getString(R.string.enter_email), getString(R.string.reset_password));
        inputTextDialog.show(getSupportFragmentManager(), inputTextDialog.getClass().getSimpleName());
    }
    /**
     * Shows the code field in the register form and hides the button that opened it; register
     * shows that button again each time it opens the form.
     */
    public void claimCodeClicked(){
        codeInputView.setVisibility(View.VISIBLE);
        claimCode.setVisibility(View.GONE);

    }
    /**
     * Whether its label reads no_account or have_account, the button only goes back to the landing
     * state and does not switch forms.
     */
    public void noAcClicked(){
        backClicked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the presenter is built because the presenter receives the same key.
        repeatingWorkKey = "first";
        // Clears the first_time preference each time this screen is created.
        WRTools.getSharedPreferences().edit().putBoolean("first_time", false).apply();
        firstPresenter = new FirstPresenter(repeatingWorkKey, this);
    }

    @Override
    public void setContentView() {
        super.setContentView();

        setContentView(R.layout.activity_first);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        // Any touch that reaches the root hides the keyboard; returning false leaves the touch
        // unconsumed.
        findViewById(android.R.id.content).getRootView().findViewById(R.id.rootview).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent)
            {
                WRTools.hideKeyboard(FirstActivity.this);
                return false;
            }
        });

        wrCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                passwordInputView.setKeyboardType(1);
            } else{
                passwordInputView.setKeyboardType(3);
            }
        });

        // Shared by login and register. The first tap opens the matching form and a second tap
        // while optionsLL is visible submits. Example: tapping register opens the form with
        // claimCode shown and login hidden; tapping register again calls validateFields(true,
        // email, password, code).
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(view.getId()==R.id.login_button){

                    if(optionsLL.getVisibility()==View.GONE){
                        noAccountButton.setText(getString(R.string.no_account));
                        forgotPassword.setVisibility(View.VISIBLE);
                        claimCode.setVisibility(View.GONE);
                        registerButton.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        optionsLL.setVisibility(View.VISIBLE);
                    }
                    else {
                        // The first argument false marks a login, while the register branch passes
                        // true.
                        firstPresenter.validateFields(false, emailInputView.getText(), passwordInputView.getText(), codeInputView.getText());
                    }
                }

                else if(view.getId()==R.id.register_button){

                    if(optionsLL.getVisibility()==View.GONE){
                        noAccountButton.setText(getString(R.string.have_account));
                        forgotPassword.setVisibility(View.GONE);
                        claimCode.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.GONE);
                        registerButton.switchToBlueSolid();
                        backButton.setVisibility(View.VISIBLE);
                        optionsLL.setVisibility(View.VISIBLE);
                    }
                    else {
                        firstPresenter.validateFields(true, emailInputView.getText(), passwordInputView.getText(), codeInputView.getText());
                    }
                }
            }
        };

        loginButton.setOnClickListener(buttonListener);
        registerButton.setOnClickListener(buttonListener);

        SharedPreferences sharedPreferences = WRTools.getSharedPreferences();
        // isSKS both enlarges two letters here and decides whether cellSomm is shown at all.
        if(sharedPreferences.getBoolean("isSKS", false)){

            SpannableString spannedS = new SpannableString("SIGNATURE SOMMELIER");
            // In the 19-character text, span [0,1) enlarges the S of SIGNATURE and span [10,11)
            // the S of SOMMELIER, each to 1.4 times.
            spannedS.setSpan(new RelativeSizeSpan(1.4f), 0, 1, 0);
            spannedS.setSpan(new RelativeSizeSpan(1.4f), 10, 11, 0);
            cellSomm.setText(spannedS);
        }

        cellSomm.setVisibility(WRTools.getSharedPreferences().getBoolean("isSKS", false)?View.VISIBLE:View.GONE);

        // Points the VideoView at a raw resource of this package by its ID; onPrepared starts it
        // and onCompletion restarts it, which makes the video loop.
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.video;

        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setVideoURI(Uri.parse(uriPath));
        videoView.setOnErrorListener(this);

        // Runs on every layout pass of the root view, so this code must stay cheap and must not
        // cause layout changes of its own.
        findViewById(android.R.id.content).getRootView().findViewById(R.id.rootview).getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    public void onGlobalLayout() {

                        final Rect r = new Rect();
                        findViewById(android.R.id.content).getRootView().findViewById(R.id.rootview).getWindowVisibleDisplayFrame(r);

                        final int screenHeight = findViewById(android.R.id.content).getRootView().findViewById(R.id.rootview).getRootView().getHeight();

                        // The gap between the window height and the bottom of the visible frame.
                        // Example: height 2000 and r.bottom 1400 give 600, which is above 300
                        // (15%), so the keyboard counts as shown. Both branches then hide the
                        // status bar.
                        final int keypadHeight = screenHeight - r.bottom;

                        // keyboard is taken as shown when it covers more than 15% of the screen
                        if (keypadHeight > screenHeight * 0.15) {
                            hideStatusBar();
                        }
                        else {
                            hideStatusBar();
                        }

                    }
                });

    }


    /**
     * Receives the email typed into the dialog from pwClicked.
     */
    @Override
    public void submitButtonWasPressed(String textIn) {
        firstPresenter.resetPassword(textIn);
    }

    /**
     * Runs the location checks on every resume, so coming back from the settings screens rechecks
     * them.
     */
    @Override
    public void onResume() {
        super.onResume();

        hideStatusBar();
        doWeHaveProperPermissions();

        // The flag is cleared before the dialog is shown, so each denial produces one dialog.
        if(showPermissionDeniedMessage) {
            showPermissionDeniedMessage = false;
            showPermissionDeniedMessage();
        }
    }

    /**
     * Checks in order: fine location permission (only on API 23 and up), then the location
     * setting, then the WRTools services check. It stops at the first failure and returns false,
     * and creates the location client only when all three pass.
     */
    private boolean doWeHaveProperPermissions() {
        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if(!haveWeAskedPermissionYet) {
                // When the system asks for a rationale, the explanation dialog comes first and its
                // Allow button sends the request from affirmativeClicked; otherwise the request is
                // sent now. Both paths set haveWeAskedPermissionYet.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showLocationExplanationMessage();
                } else {
                    haveWeAskedPermissionYet = true;
                    // Coarse location is requested with fine, but the result handler reads only
                    // grantResults[0], the fine entry.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_LOCATION);
                }
            }
            return false;
        }
        else if(!WRTools.isLocationEnabled()){

            if(!haveWeAskedServicesYet)
                showLocationServicesOffMessage();

            return false;
        }
        else if(!WRTools.isGooglePlayServicesAvailable(this))
            return false;

        setupFusedLocationProviderClient();
        return true;
    }


    /**
     * Posts an analyticsPeople event with permission_location true or false. An empty
     * grantResults, as happens when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                    try{
                        JSONObject obj = new JSONObject();
                        obj.put("analyticsType", "analyticsPeople");
                        obj.put("permission_location", true);
                        EventBus.getDefault().post(obj);
                    }catch (JSONException e){
                        Log.e(this.getClass().getSimpleName(), e.toString());
                    }

                } else {

                    try{
                        JSONObject obj = new JSONObject();
                        obj.put("analyticsType", "analyticsPeople");
                        obj.put("permission_location", false);
                        EventBus.getDefault().post(obj);
                    }catch (JSONException e){
                        Log.e(this.getClass().getSimpleName(), e.toString());
                    }
                    // The dialog waits for onResume, which follows the permission result.
                    showPermissionDeniedMessage = true;
                    Log.e(this.getClass().getSimpleName(), "Denied.");
                }
                break;
            }
        }
    }

    /**
     * Setting the flag before the dialog shows stops the next resume from raising the dialog or
     * the request a second time.
     */
    public void showLocationExplanationMessage(){
        haveWeAskedPermissionYet = true;
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(ID_LOCATION_EXPLANATION, getString(R.string.location_explanation), getString(R.string.allow));
        confirmationDialog.show(getSupportFragmentManager(), confirmationDialog.getClass().getSimpleName());
    }

    /**
     * Its Settings button opens the system location settings through ID_LOCATION_SERVICES.
     */
    public void showLocationServicesOffMessage(){
        haveWeAskedServicesYet = true;
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(ID_LOCATION_SERVICES, getString(R.string.location_services_fail), getString(R.string.settings));
        confirmationDialog.show(getSupportFragmentManager(), confirmationDialog.getClass().getSimpleName());
    }

    /**
     * Its Settings button opens this app's details page through ID_POST_DENIAL.
     */
    public void showPermissionDeniedMessage(){
        haveWeAskedPermissionYet = true;
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(ID_POST_DENIAL, getString(R.string.location_allow_fail), getString(R.string.settings));
        confirmationDialog.show(getSupportFragmentManager(), confirmationDialog.getClass().getSimpleName());
    }

    /**
     * The client is created at most once per instance, so the last location is read only on the
     * first resume where all checks pass.
     */
    private void setupFusedLocationProviderClient() {

        if(fusedLocationProviderClient == null) {

            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            getLastKnownLocation();
        }
    }


    /**
     * Saves the last known latitude, longitude and accuracy as floats under mostRecentLat,
     * mostRecentLon and mostRecentAcc; latitude and longitude lose precision in the cast from
     * double. The listener is tied to this activity, so the Tasks API drops it when the activity
     * stops.
     */
    public void getLastKnownLocation() {

        if(fusedLocationProviderClient != null) {
            try {
                fusedLocationProviderClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(final Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    WRTools.getSharedPreferences().edit().putFloat("mostRecentLat", (float) location.getLatitude()).apply();
                                    WRTools.getSharedPreferences().edit().putFloat("mostRecentLon", (float) location.getLongitude()).apply();
                                    WRTools.getSharedPreferences().edit().putFloat("mostRecentAcc", location.getAccuracy()).apply();

                                } else {

                                    // A null location keeps the earlier stored values and only
                                    // shows the failure message.
                                    showSnackBar(getString(R.string.location_fail), false);
                                    hideProgressIndicator();
                                }

                            }
                        });

            } catch (SecurityException unlikely) {

            } catch (IllegalArgumentException e) {

            }
        }
    }

    public void hideStatusBar() {
        // Only when not yet hidden: adding the flag again relays the window out, which calls this
        // again from the global layout listener, without end.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void showStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Restarting at each end keeps the background video looping.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if(videoView!=null&&!videoView.isPlaying()){
            videoView.start();
        }
    }

    /**
     * The isPlaying check stops a second start when playback is already running.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if(videoView!=null&&!videoView.isPlaying()){
            videoView.start();
        }
    }

    /**
     * Posts a login analytics event, queues InitialLoad as background work on the application
     * context, then moves on and finishes, so Back does not return to this screen.
     */
    @Override
    public void loginComplete() {

        try{
            JSONObject obj = new JSONObject();
            obj.put("analyticsType", "analytics");
            obj.put("event", "login");
            EventBus.getDefault().post(obj);
        }catch (JSONException e){
            Log.e(this.getClass().getSimpleName(), e.toString());
        }

        Intent goInitial = new Intent(this, InitialLoad.class);
        // JobIntentService requires every enqueue for one service class to use the same job ID,
        // here 125.
        JobIntentService.enqueueWork((WineRingApp.getAppContext()), InitialLoad.class, 125, goInitial);

        WRTools.goToInitial(this);
        finish();
    }


    /**
     * Compares the argument with each input's current text, ignoring case. Email is checked first,
     * so if both match only email is marked, and if neither matches nothing is marked.
     */
    @Override
    public void addFieldErrorBox(String fieldComingIn) {

        if (fieldComingIn.equalsIgnoreCase(emailInputView.getText())) {
            emailInputView.addErrorBox();
        } else if (fieldComingIn.equalsIgnoreCase(passwordInputView.getText())) {
            passwordInputView.addErrorBox();
        }
    }

    /**
     * Routes the confirm button of each ConfirmationDialog by the ID it was created with; any
     * other ID does nothing.
     */
    @Override
    public void affirmativeClicked(int id, Parcelable context) {

        if(id==ID_RESET) {

            try{
                // Offers a chooser of email apps with a new-task flag; if no app can handle it,
                // the exception is caught and only logged.
                Intent emailIntent = new Intent(Intent.ACTION_MAIN);
                emailIntent.addCategory(Intent.CATEGORY_APP_EMAIL);
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
            }catch (ActivityNotFoundException e){
                Log.e(this.getClass().getSimpleName(), "No email client.");
            }
        }
        else if(id==ID_LOCATION_SERVICES) {

            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        }
        else if(id==ID_POST_DENIAL){

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package: URI for this app selects its own details page in system settings.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);

        }
        else if(id==ID_LOCATION_EXPLANATION){

            // The request that follows the explanation dialog, with the same code and permissions
            // as the direct request.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_LOCATION);

        }

    }

    /**
     * Dismissing any of these dialogs needs no action here.
     */
    @Override
    public void negativeClicked(int id) {

    }

    /**
     * Added through a transaction with commitAllowingStateLoss instead of show(), so it can be
     * added even after state is saved, though it may then be lost if the activity is recreated.
     * Its button leads to the email chooser through ID_RESET.
     */
    @Override
    public void resetSuccess() {
        ConfirmationDialog confirmationDialog1 = ConfirmationDialog.newInstance(ID_RESET, getString(R.string.reset_success), getString(R.string.check_your_email));
        FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
        ft1.add(confirmationDialog1, confirmationDialog1.getClass().getSimpleName());
        ft1.commitAllowingStateLoss();
    }

    /**
     * Posts a signup event and moves to the post-signup screen; unlike loginComplete, it queues no
     * InitialLoad work.
     */
    @Override
    public void signupComplete() {
        try{
            JSONObject obj = new JSONObject();
            obj.put("analyticsType", "analytics");
            obj.put("event", "signup");
            EventBus.getDefault().post(obj);
        }catch (JSONException e){
            Log.e(this.getClass().getSimpleName(), e.toString());
        }
        WRTools.goToActivityAfterSignup(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view may already have been detached by onError, so it is suspended only while it
        // still has a parent.
        if(videoView!=null&&videoView.getParent()!=null){
            videoView.suspend();
        }
    }

    /**
     * Stops the player and detaches the video view, leaving the screen without a background video;
     * returning false reports the error as not handled by this listener.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        mediaPlayer.stop();
        ((ViewGroup)videoView.getParent()).removeView(videoView);
        return false;
    }

}
