/*
 * Screen for finding people to follow. Typing in the search field starts a one-second timer that
 * asks the presenter to search, and the import button first checks the contacts permission and
 * then asks the presenter to match device contacts. The presenter calls back through swapData,
 * swapConnection and notifyDataSetChanged to refresh the list. A tap on a row's supplementary
 * control toggles following for that row. A refused permission is handled through two confirmation
 * dialogs, told apart by their IDs, and the denial dialog is deferred to onResume.
 */
package connections.addconnection;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;
import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;

import models.Connection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;

import tools.WRTools;

import views.VerticalSpaceItemDecoration;

public class AddConnectionActivity extends BaseActivity implements ConfirmationDialog.ConfirmInterface, AddConnectionMvpView, BaseAdapter.SupplementaryOnItemClickListener {

    //Dialogs
    private final static int ID_POST_DENIAL = 1;
    /**
     * Together with ID_POST_DENIAL above, these IDs are passed to ConfirmationDialog.newInstance
     * and come back in affirmativeClicked, which uses them to choose between requesting the
     * permission and opening settings.
     */
    private final static int ID_EXPLANATION = 2;

    //Views
    public EditText searchView;
    public RecyclerView recyclerView;

    //Logic
    private BaseAdapter adapter;
    private AddConnectionPresenter addConnectionPresenter;
    /**
     * Pending debounce timer for the search field. It is null until the first non-empty edit, is
     * replaced on each later one, and is cancelled by each new edit and by swapData.
     */
    private CountDownTimer repeatingMessageTimer;
    /**
     * Set when the permission is refused and cleared in onResume, which then shows the denial
     * dialog.
     */
    private boolean showPermissionDeniedMessage;


    @Override
    public void bindViews() {
        super.bindViews();
        searchView = (EditText) findViewById(R.id.search_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        findViewById(R.id.addconnection_share_with_friends_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

        findViewById(R.id.addconnection_import_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importContacts();
            }
        });
    }

    /**
     * Runs only when the permission is already held. Otherwise doWeHaveProperPermissions starts
     * the request, and onRequestPermissionsResult calls this method again once the permission is
     * granted.
     */
    public void importContacts() {
        if (doWeHaveProperPermissions()) {
            // Clearing the field fires afterTextChanged with empty text. That cancels any pending
            // search, empties the adapter and hides the list before the contact results arrive.
            searchView.setText("");
            addConnectionPresenter.importContacts();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // repeatingWorkKey is inherited and must be set before the presenter is built, because the
        // presenter takes it in its constructor.
        repeatingWorkKey = "connections";
        addConnectionPresenter = new AddConnectionPresenter(repeatingWorkKey, this);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        title.setText(getString(R.string.find_friends));

        adapter = new BaseAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // getDimension returns pixels as a float, and the cast truncates it to whole pixels for
        // the spacing between rows.
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));

        //Hide the keyboard if there is a touch outside of the edittext
        recyclerView.setOnTouchListener((view, motionEvent) -> {
            WRTools.hideKeyboard(view);
            // Returning false leaves the touch unconsumed, so the list still scrolls and its rows
            // still get clicks.
            return false;
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Each edit cancels the previous timer, so a search runs only for an edit that is
                // followed by a full second with no further edits.
                if (repeatingMessageTimer != null)
                    repeatingMessageTimer.cancel();
                if (searchView.getText().length() == 0) {
                    adapter.clearDataSet();
                    recyclerView.setVisibility(View.GONE);
                } else {
                    // With a 1000 ms total, onFinish fires one second after the last keystroke.
                    // For example, typing "ab" quickly cancels the timer for "a" and searches once
                    // for "ab". Ticks every 500 ms are ignored.
                    repeatingMessageTimer = new CountDownTimer(1000, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // Reads the field when the timer fires, not the text present when it
                            // started.
                            addConnectionPresenter.searchConnections(searchView.getText().toString());
                        }
                    }.start();
                }
            }
        });

        searchView.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // The search key only hides the keyboard and consumes the event. The search itself
            // still comes from the text watcher's timer.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                WRTools.hideKeyboard(AddConnectionActivity.this);
                return true;
            }
            return false;
        });


    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_add_connection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because the presenter is only created in onCreate.
        if (addConnectionPresenter != null)
            addConnectionPresenter.detachView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before showing, so the dialog appears once per refusal rather than
        // on every later resume.
        if (showPermissionDeniedMessage) {
            showPermissionDeniedMessage = false;
            showPermissionDeniedMessage();
        }
    }

    private boolean doWeHaveProperPermissions() {
        // Below API 23 permissions are granted at install time, so the method returns true without
        // a runtime check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                // If the user has refused before, the explanation dialog is shown first and its
                // affirmative button issues the request; otherwise the system prompt is requested
                // directly with code 200. Both paths return false, so the caller waits for the
                // result callback.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    showExplanationMessage();
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 200);
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 200) {
            // Only one permission is requested, so success means exactly one granted result. An
            // empty array, as from a cancelled request, counts as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Posts an analytics event on the default EventBus recording that the contacts
                    // permission was granted.
                    JSONObject flurryEvent = new JSONObject();
                    flurryEvent.put("analyticsType", "analyticsPeople");
                    flurryEvent.put("permission_contacts", true);
                    EventBus.getDefault().post(flurryEvent);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }
                // With the permission now held, this call passes the check and starts the import.
                importContacts();
            } else {
                try {
                    JSONObject flurryEvent = new JSONObject();
                    flurryEvent.put("analyticsType", "analyticsPeople");
                    flurryEvent.put("permission_contacts", false);
                    EventBus.getDefault().post(flurryEvent);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }
                // Only sets the flag; the denial dialog is shown from onResume.
                showPermissionDeniedMessage = true;
                Log.e(getClass().getSimpleName(), "Denied.");
            }
        }
    }

    public void showExplanationMessage() {
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_EXPLANATION, getString(R.string.contacts_explanation), getString(R.string.allow));
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    public void showPermissionDeniedMessage() {
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_POST_DENIAL, getString(R.string.contacts_allow_fail), getString(R.string.settings));
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }


    private void shareApp() {
        // Builds an app-invite intent with the app name as title, a message, an image, a
        // call-to-action label and a target for another platform. It is started with request code
        // 0.
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.app_name))
                .setMessage(getString(R.string.share_message))
                .setCustomImage(Uri.parse("https://www.shop.example/assets/images/navbar_logo.png"))
                .setCallToActionText(getString(R.string.call_to_action))
                .setOtherPlatformsTargetApplication(1, "YOUR_IOS_CLIENT_ID.apps.googleusercontent.com")
                .build();
        startActivityForResult(intent, 0);
    }

    @Override
    public void swapData(ArrayList<BaseRecyclerViewItem> result) {
        // Cancels any pending debounced search, so a search queued before these results arrived
        // does not run after them.
        if (repeatingMessageTimer != null)
            repeatingMessageTimer.cancel();
        adapter.updateDataSet(result);
        // An empty result hides the list instead of showing an empty one.
        if (result.size() == 0) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void swapConnection(Connection connection) {
        // Refreshes a single row with the updated connection, as delivered by the presenter's
        // EventBus subscriber.
        adapter.updateItem(connection);
    }

    @Override
    public void negativeClicked(int dialogID) {
    }

    @Override
    public void affirmativeClicked(int dialogID, Parcelable entity) {
        // The user agreed after the rationale, so the system prompt is requested with the same
        // code 200 that onRequestPermissionsResult handles.
        if (dialogID == ID_EXPLANATION) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 200);
        } else if (dialogID == ID_POST_DENIAL) {
            // Opens this app's system details screen, addressed by a package URI, where the
            // permission can be granted by hand.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int tag, int position) {
        // Uses the adapter passed in, which shadows the field. Only Connection rows react, and the
        // presenter chooses follow or unfollow from the row's current state.
        IFlexible item = adapter.getItem(position);
        if (item instanceof Connection)
            addConnectionPresenter.toggleFollow((Connection) item);
    }
}
