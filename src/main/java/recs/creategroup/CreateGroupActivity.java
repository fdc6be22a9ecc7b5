/*
 * Runs the person picker for group recommendations and sorts by preference: the intent fills the
 * top list, the presenter fills the bottom list, and taps, swipes and the trash button move people
 * between the two adapters. getDataFromIntent sets the toggle, so bindViews must have run before
 * it, and setupLayout needs both because it builds the top list from the intent's people. The
 * presenter's answer reaches getConnectionsSuccess through the main looper, so it runs only after
 * onCreate has returned, and it leaves out whoever the top adapter holds at that moment. Done
 * reads the top adapter's current order and sends it back with the toggle state and the sort type.
 */
package recs.creategroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;
import base.BaseAdapter;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;

import journal.WineSortType;

import models.Connection;
import models.RecConnection;

import tools.WRTools;

import views.VerticalSpaceItemDecoration;
import views.WRButton;

/**
 * Picks the people of a group recommendation or of a sort by preference: on top the chosen people
 * in their order (drag to reorder, swipe or the trash to remove), below the user and the people
 * the user follows, to tap to add, with a search. Done returns the people in order and whether
 * their order matters; the reset button, shown while a sort by preference is on, returns -100.
 */
public class CreateGroupActivity extends BaseActivity implements CreateGroupMvpView, FlexibleAdapter.OnItemMoveListener, FlexibleAdapter.OnItemSwipeListener, BaseAdapter.SupplementaryOnItemClickListener {

    /**
     * Result code that tells the caller to go back to the user alone.
     */
    private static final int RESULT_RESET = -100;

    //Views
    public RecyclerView topTable;
    /**
     * Lists the candidates, that is the user and the people the user follows, minus the chosen
     * ones; the search filters only this list.
     */
    public RecyclerView bottomTable;
    public EditText searchView;
    /**
     * Its selected state is the order-matters flag itself: it comes from the intent, flips on each
     * click and is what Done returns.
     */
    public WRButton orderMatters;
    public WRButton resetButton;

    //Logic
    private CreateGroupPresenter createGroupPresenter;
    /**
     * The top adapter holds the chosen people as RecConnection rows and is the only record of
     * their order.
     */
    private BaseAdapter topAdapter;
    /**
     * Holds Connection rows directly, unlike the top adapter's RecConnection wrappers, so moving a
     * person between the lists wraps or unwraps it.
     */
    private BaseAdapter bottomAdapter;
    /**
     * Click handling for the bottom list lives here because the activity's own handlers serve the
     * top list.
     */
    private CandidateObject candidateObject = new CandidateObject();

    //Intent data
    private ArrayList<Connection> selectedConnections;
    /**
     * The user's own row, put first among the candidates when the connections arrive.
     */
    private Connection meConnection;
    /**
     * Null unless the caller passed one; Done hands it back unchanged.
     */
    private WineSortType wineSortType;
    private boolean sortByPreference;
    /**
     * Decides only whether the reset button shows.
     */
    private boolean isCustomSort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the presenter is built, because the presenter receives this key in its
        // constructor.
        repeatingWorkKey = "connections";
        createGroupPresenter = new CreateGroupPresenter(repeatingWorkKey, this);
        // The load starts at once; the bottom list stays empty, as setupLayout left it, until
        // getConnectionsSuccess fills it.
        createGroupPresenter.getConnections();
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_create_group);
    }

    @Override
    public void bindViews() {
        super.bindViews();
        topTable = (RecyclerView) findViewById(R.id.topTable);
        bottomTable = (RecyclerView) findViewById(R.id.bottomTable);
        searchView = (EditText) findViewById(R.id.search_view);
        orderMatters = (WRButton) findViewById(R.id.order_matters);
        resetButton = (WRButton) findViewById(R.id.reset_button);

        findViewById(R.id.order_matters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderMattersClicked();
            }
        });

        findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClicked();
            }
        });

        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneClicked();
            }
        });
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        selectedConnections = getIntent().getParcelableArrayListExtra("selectedConnections");
        meConnection = getIntent().getParcelableExtra("meConnection");
        // Needs orderMatters bound already, so bindViews must run before this method.
        orderMatters.setSelected(getIntent().getBooleanExtra("orderMatters", false));
        // Only a sort by preference passes these; its sort type goes back with the result.
        wineSortType = (WineSortType) getIntent().getSerializableExtra("wineSortType");
        sortByPreference = getIntent().getBooleanExtra("sortByPreference", false);
        isCustomSort = getIntent().getBooleanExtra("isCustomSort", false);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        title.setText(getString(sortByPreference ? R.string.sort_by_preference : R.string.people));
        // Reset only makes sense while the sort by preference is the active sort.
        resetButton.setVisibility(isCustomSort ? View.VISIBLE : View.GONE);
        // The label follows the selected state, the same rule orderMattersClicked applies after
        // each toggle.
        orderMatters.setText(getString(orderMatters.isSelected() ? R.string.order_matters : R.string.no_order));

        // The activity itself is the top adapter's listener, which is how moves, swipes and trash
        // clicks reach the methods below.
        topAdapter = new BaseAdapter(this);
        topTable.setLayoutManager(new LinearLayoutManager(this));
        topTable.addItemDecoration(new VerticalSpaceItemDecoration((int) getResources().getDimension(R.dimen.padding_outside)));
        topTable.setAdapter(topAdapter);
        // Swiping reaches onItemSwipe; dragging by the handle or by long press reorders rows
        // inside the adapter.
        topAdapter.setSwipeEnabled(true);
        topAdapter.setHandleDragEnabled(true);
        topAdapter.setLongPressDragEnabled(true);

        ArrayList<RecConnection> recConnections = new ArrayList<>();
        // The caller must pass this list; an empty one just leaves the top list empty.
        for (Connection connection : selectedConnections) {
            // Each chosen Connection is wrapped in a RecConnection row, the type
            // getChosenConnections casts back.
            recConnections.add(new RecConnection(connection));
        }
        topAdapter.updateDataSet(recConnections);

        // The empty layout belongs to the bottom list, shown when nobody is left to add.
        bottomAdapter = new BaseAdapter(emptyLayout, candidateObject);
        bottomTable.setLayoutManager(new LinearLayoutManager(this));
        bottomTable.addItemDecoration(new VerticalSpaceItemDecoration((int) getResources().getDimension(R.dimen.padding_outside)));
        bottomTable.setAdapter(bottomAdapter);
        // Returning false leaves the touch unconsumed, so the list still scrolls or taps after the
        // keyboard is hidden.
        bottomTable.setOnTouchListener((view, motionEvent) -> {
            WRTools.hideKeyboard(view);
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
            public void afterTextChanged(Editable s) {
                // Only the bottom list is filtered; the chosen people all stay visible while the
                // user types.
                bottomAdapter.setFilter(s.toString());
            }
        });

        searchView.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search key is consumed; any other editor action falls through to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                WRTools.hideKeyboard(searchView);
                return true;
            }
            return false;
        });

        emptyText.setText(getString(R.string.no_connections));
        // Sets the toggle's visibility for the people that came in, e.g. hidden when the intent
        // held one person.
        peopleUpdated();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (createGroupPresenter != null)
            createGroupPresenter.detachView();
    }

    /**
     * The chosen people in the order the top list shows them.
     */
    private ArrayList<Connection> getChosenConnections() {
        ArrayList<Connection> connections = new ArrayList<>();
        // The adapter's current items in their shown order, which drag moves have changed; every
        // item is a RecConnection, since only those are ever added here.
        for (IFlexible item : topAdapter.getCurrentItems()) {
            connections.add(((RecConnection) item).getConnection());
        }
        return connections;
    }

    /**
     * Order can only matter for two people or more, so the toggle shows only then.
     */
    private void peopleUpdated() {
        // E.g. two chosen people show the toggle; removing one hides it, but its selected state
        // stays and Done still returns it.
        orderMatters.setVisibility(topAdapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves the chosen person at this top-list position back to the top of the bottom list; the
     * search is cleared so the person is not hidden by it.
     */
    private void removeChosen(int position) {
        // Taken before the removal, because the position no longer points at this person
        // afterwards.
        RecConnection recConnection = (RecConnection) topAdapter.getItem(position);
        // Removed both from the stored list, by equality, and from the shown rows, by position.
        topAdapter.getItems().remove(recConnection);
        topAdapter.removeItem(position);
        // Position 0 puts the person back at the top of the candidates, not where they were
        // before.
        bottomAdapter.addToAdapter(0, recConnection.getConnection());
        // Setting the text fires afterTextChanged, which resets the bottom filter to empty.
        searchView.setText("");
        peopleUpdated();
    }

    public void orderMattersClicked() {
        orderMatters.setSelected(!orderMatters.isSelected());
        orderMatters.setText(getString(orderMatters.isSelected() ? R.string.order_matters : R.string.no_order));
    }

    public void resetClicked() {
        // No intent goes with this code, so the caller gets no people back.
        setResult(RESULT_RESET);
        finish();
    }

    public void doneClicked() {
        ArrayList<Connection> connections = getChosenConnections();
        // An empty pick shows a message and leaves the screen open.
        if (connections.size() == 0) {
            showSnackBar(getString(R.string.select_people), true);
            return;
        }

        Intent returnIntent = new Intent();
        // The order is the top list's order at this moment, including any drag moves.
        returnIntent.putParcelableArrayListExtra("selectedConnections", connections);
        returnIntent.putExtra("orderMatters", orderMatters.isSelected());
        // Null when the caller passed no sort type.
        returnIntent.putExtra("wineSortType", wineSortType);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    //region CreateGroupMvpView
    @Override
    public void getConnectionsSuccess(ArrayList<Connection> connections) {
        // The user comes first, then the people the user follows; whoever is already chosen is
        // left out (Connection equality is by user id).
        ArrayList<Connection> candidates = new ArrayList<>();
        // E.g. the user follows A and B and A is already chosen: the list becomes the user, then
        // B.
        candidates.add(meConnection);
        candidates.addAll(connections);
        candidates.removeAll(getChosenConnections());
        // Replaces the whole candidate list, so a second answer from the presenter does not add
        // duplicates.
        bottomAdapter.updateDataSet(candidates);
    }
    //endregion

    //region Top list
    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int tag, int position) {
        // The trash button of a chosen person.
        removeChosen(position);
    }

    @Override
    public void onItemSwipe(int position, int direction) {
        // A swipe in any direction does the same as the trash button.
        removeChosen(position);
    }

    @Override
    public boolean shouldMoveItem(int fromPosition, int toPosition) {
        // Any row may move to any position in the top list.
        return true;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The adapter has moved the row itself; its order is read back on Done.
    }

    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    }
    //endregion

    /**
     * Bottom list: a tap adds the person at the end of the chosen people.
     */
    private class CandidateObject implements FlexibleAdapter.OnItemClickListener {

        @Override
        public boolean onItemClick(View view, int position) {
            // Position refers to the filtered bottom list, so the person is taken from the adapter
            // and removed from the stored full list by equality.
            IFlexible iFlexible = bottomAdapter.getItem(position);
            // Only Connection rows move; any other row type leaves both lists untouched.
            if (iFlexible instanceof Connection) {
                Connection connection = (Connection) iFlexible;
                // Appended after the last chosen person, so the pick order is the tap order until
                // a drag changes it.
                topAdapter.addToAdapter(new RecConnection(connection));
                bottomAdapter.getItems().remove(connection);
                bottomAdapter.removeItem(position);
                // Scrolls to the new last row so the person just added is in view.
                topTable.scrollToPosition(topAdapter.getItemCount() - 1);
                // E.g. adding a second person makes the order toggle appear.
                peopleUpdated();
            }
            return false;
        }
    }
}
