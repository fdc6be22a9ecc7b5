/*
 * Profile screen that edits name, zip code, country, birth year and gender, and also serves as the
 * unlock step after sign-up when the intent extra from_signup is true. Fields start from the
 * cached user, and each of the three picker buttons opens a list dialog whose choice is written
 * back into that button. The update button sends every value to the presenter, which validates,
 * posts analytics and updates the server, then calls infoChanged on success or addFieldErrorBox on
 * a blank field. In sign-up mode the screen goes full screen and shows the logo and a skip button
 * whose confirmation dialog can send the user to the initial screen.
 */
package settings.changeinfo;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;
import reusable.SelectItemDialog;

import tools.WRTools;

import views.WRButton;
import views.WRButtonView;
import views.WRInputView;
import views.WRTextView;

public class ChangeInfoActivity extends BaseActivity implements ChangeInfoMvpView, ConfirmationDialog.ConfirmInterface {

    private ChangeInfoPresenter changeInfoPresenter;
    private boolean fromSignup;

    /**
     * Request id for the skip confirmation dialog, checked again in negativeClicked to recognise
     * its callback.
     */
    private static final int SKIP = 0;

    public WRInputView firstNameEditText;
    public WRInputView lastNameEditText;
    public WRInputView zipcodeEditText;
    public WRButtonView countrySpinner;
    public WRButtonView birthYearSpinner;
    public WRButtonView genderSpinner;
    public WRButton updateButton;
    public WRTextView preferences_text;
    public RelativeLayout logoRL;
    public RelativeLayout toolbarRL;
    public RelativeLayout poweredByRL;

    public void updateButtonClicked() {
        // Passes fromSignup as the presenter's unlock flag, which picks the analytics value
        // immediately or later; all six values go as raw text, so the birth year stays a string
        // until the presenter parses it.
        changeInfoPresenter.updateUser(fromSignup, firstNameEditText.getText(), lastNameEditText.getText(), zipcodeEditText.getText(), countrySpinner.getText(), birthYearSpinner.getText(), genderSpinner.getText());
    }

    public WRButton skipItButton;

    @Override
    public void bindViews() {
        super.bindViews();
        firstNameEditText = findViewById(R.id.first_name_input_view);
        lastNameEditText = findViewById(R.id.last_name_input_view);
        zipcodeEditText = findViewById(R.id.zipcode_input_view);
        countrySpinner = findViewById(R.id.country_edittext);
        birthYearSpinner = findViewById(R.id.birth_year_edittext);
        genderSpinner = findViewById(R.id.gender_edittext);
        updateButton = findViewById(R.id.update_button);
        skipItButton = findViewById(R.id.skip_it_button);
        preferences_text = findViewById(R.id.preferences_text);
        logoRL = findViewById(R.id.logoRL);
        poweredByRL = findViewById(R.id.poweredByRL);
        toolbarRL = findViewById(R.id.toolbarRL);
        findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateButtonClicked();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repeatingWorkKey = "profile";
        changeInfoPresenter = new ChangeInfoPresenter(repeatingWorkKey, this);
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_change_info);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // Defaults to false, so a plain launch opens the personal-info variant.
        fromSignup = getIntent().getBooleanExtra("from_signup", false);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // Returning false lets the touch continue to child views after the keyboard is hidden.
        findViewById(android.R.id.content).getRootView().findViewById(R.id.rootview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                WRTools.hideKeyboard(ChangeInfoActivity.this);
                return false;
            }
        });
        // Sign-up mode swaps the toolbar for the logo on white backgrounds; otherwise the logo and
        // powered-by rows are hidden.
        if (fromSignup){
            findViewById(R.id.mainBG).setBackgroundColor(Color.WHITE);
            findViewById(R.id.cardBG).setBackgroundColor(Color.WHITE);
            toolbarRL.setVisibility(View.GONE);
            logoRL.setVisibility(View.VISIBLE);
        } else {
            logoRL.setVisibility(View.GONE);
            poweredByRL.setVisibility(View.GONE);
        }
        // A locked user sees the unlock wording and keeps the preferences text even outside
        // sign-up; only the unlocked, non-sign-up case gets the update wording and hides that
        // text.
        if (fromSignup || WRTools.getUser().isLocked()){
            title.setText(getString(R.string.unlock_wr));
            updateButton.setText(getString(R.string.unlock));
        } else {
            updateButton.setText(getString(R.string.update));
            title.setText(getString(R.string.personal_info));
            preferences_text.setVisibility(View.GONE);
        }
        if (fromSignup) {
            skipItButton.setVisibility(View.VISIBLE);
        } else {
            skipItButton.setVisibility(View.GONE);
        }
        firstNameEditText.setText(WRTools.getUser().getFirstName());
        lastNameEditText.setText(WRTools.getUser().getLastName());
        zipcodeEditText.setText(WRTools.getUser().getZipCode());
        countrySpinner.setText(WRTools.getUser().getCountry());

        // Zero stands for no birth year on the cached user, so the button keeps its empty state
        // instead of showing 0.
        if (WRTools.getUser().getBirthYear() != 0){
            birthYearSpinner.setText(Integer.toString(WRTools.getUser().getBirthYear()));
        }
        genderSpinner.setText(WRTools.getUser().getGender());
        countrySpinner.setListener(new WRButtonView.WRButtonViewListener() {
             @Override
             public void buttonWasSelected() {
                 // Builds the list on every tap from the display names of all available locales,
                 // skipping blank names and repeats and sorting them, then inserts the United
                 // States string at index 0 so it heads the list.
                 Locale[] loc = Locale.getAvailableLocales();
                 ArrayList<String> countries = new ArrayList<>();
                 for (Locale locale : loc) {
                     String iso = locale.getDisplayCountry();
                     if (iso.trim().length() > 0 && !countries.contains(iso)) {
                         countries.add(iso);
                     }
                 }
                 Collections.sort(countries);
                 countries.add(0, getString(R.string.united_states));
                SelectItemDialog selectItemDialog = SelectItemDialog.newInstance(
                         countrySpinner.getText(),
                         countries,
                         new SelectItemDialog.SelectItemDialogListener(){
                             @Override
                             public void itemSelected(Parcelable args, String value) {
                                 countrySpinner.setText(value);
                             }
                         });
                 selectItemDialog.show(getSupportFragmentManager(), selectItemDialog.getClass().getSimpleName());
             }

             @Override
             public void buttonWasCleared() {
                 // not needed
             }
         }

        );
        birthYearSpinner.setListener(new WRButtonView.WRButtonViewListener() {
             @Override
             public void buttonWasSelected() {
                 ArrayList<String> birthyears = new ArrayList<>();
                 // Offers 100 years, newest first, starting 18 years before the current one: for
                 // current year Y the list runs from Y-18 down to Y-117.
                 int year = new GregorianCalendar().get(Calendar.YEAR) - 18;
                 for (int i = year; i > year - 100; i--){
                     birthyears.add(String.valueOf(i));
                 }
                SelectItemDialog selectItemDialog = SelectItemDialog.newInstance(
                         birthYearSpinner.getText(),
                         birthyears,
                         new SelectItemDialog.SelectItemDialogListener(){
                             @Override
                             public void itemSelected(Parcelable args, String value) {
                                 birthYearSpinner.setText(value);
                             }
                         });
                 selectItemDialog.show(getSupportFragmentManager(), selectItemDialog.getClass().getSimpleName());
             }

             @Override
             public void buttonWasCleared() {
                 // not needed
             }
         }

        );
        genderSpinner.setListener(new WRButtonView.WRButtonViewListener() {
          @Override
          public void buttonWasSelected() {
              // Fixed list of three choices, rebuilt on every tap.
              ArrayList<String> genders = new ArrayList<>();
              genders.add(getString(R.string.male));
              genders.add(getString(R.string.female));
              genders.add(getString(R.string.nonbinary));
              SelectItemDialog selectItemDialog = SelectItemDialog.newInstance(
                      genderSpinner.getText(),
                      genders,
                      new SelectItemDialog.SelectItemDialogListener(){
                          @Override
                          public void itemSelected(Parcelable args, String value) {
                              genderSpinner.setText(value);
                          }
                      });
              selectItemDialog.show(getSupportFragmentManager(), selectItemDialog.getClass().getSimpleName());
          }

              @Override
              public void buttonWasCleared() {
                  // not needed
              }
          }

        );

        // Skipping first asks for confirmation; only the negative answer acts, and negativeClicked
        // handles it under the SKIP id.
        skipItButton.setOnClickListener((view) -> {
            ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(SKIP, getString(R.string.why_ask_explained), getString(R.string.lets_do_it_2), getString(R.string.not_yet));
            confirmationDialog.show(getSupportFragmentManager(), confirmationDialog.getClass().getSimpleName());
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (changeInfoPresenter != null) {
            changeInfoPresenter.detachView();
        }
    }

    @Override
    public void infoChanged() {
        if (fromSignup){
            WRTools.goToInitial(this);
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, so the full-screen flag is set again whenever the user returns
        // to the screen.
        if (fromSignup){
            hideStatusBar();
        }
    }

    public void hideStatusBar(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void addFieldErrorBox(String match) {
        // The presenter passes the blank value itself, so the first field in this order whose text
        // equals it, ignoring case, is marked. Example: with last name and zip both blank, the
        // presenter stops at the last name and passes its blank text, which matches the last-name
        // field before the zip field.
        if (match.equalsIgnoreCase(firstNameEditText.getText())) {
            firstNameEditText.addErrorBox();
        } else if (match.equalsIgnoreCase(lastNameEditText.getText())) {
            lastNameEditText.addErrorBox();
        } else if (match.equalsIgnoreCase(genderSpinner.getText())) {
            genderSpinner.addErrorBox();
        } else if (match.equalsIgnoreCase(birthYearSpinner.getText())) {
            birthYearSpinner.addErrorBox();
        }  else if (match.equalsIgnoreCase(zipcodeEditText.getText())) {
            zipcodeEditText.addErrorBox();
        } else if (match.equalsIgnoreCase(countrySpinner.getText())) {
            countrySpinner.addErrorBox();
        }
    }

    @Override
    public void affirmativeClicked(int id, Parcelable params) {
        // not needed
    }

    @Override
    public void negativeClicked(int id) {
        // The negative answer on the skip dialog records app_unlocked as no in the people
        // analytics and opens the initial screen; this screen is not finished here.
        if (id == SKIP) {
            try {
                JSONObject data = new JSONObject();
                data.put("analyticsType", "analyticsPeople");
                data.put("app_unlocked", "no");
                EventBus.getDefault().post(data);
            } catch (JSONException e) {
                // A JSON failure is only logged, so the navigation below still happens.
                Log.e(getClass().getSimpleName(), e.toString());
            }
            WRTools.goToInitial(this);
        }
    }
}
