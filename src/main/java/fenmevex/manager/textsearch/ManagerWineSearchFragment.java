/*
 * Manager version of the wine text search. It runs queries through its own presenter, and tapping
 * a wine row opens a vintage picker. The chosen vintage is turned into a vintage, a collection tag
 * and a group ordering, then queued for upload. Text-search analytics go out on the EventBus: once
 * per search when a wine is tapped, and on pause when none was. The camera item switches to image
 * capture with the same ids, addNewWine opens wine creation prefilled with the typed text, and a
 * successful submit closes the host activity.
 */
package fenmevex.manager.textsearch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import models.Collection;
import models.Media;
import models.Tag;
import models.Vintage;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.SelectItemDialog;

import fenmevex.consumer.textsearch.WineSearchFragment;
import fenmevex.manager.captureimage.ManagerCaptureImageActivity;

import tools.WRTools;

import wine.manager.createwine.ManagerCreateWineActivity;

public class ManagerWineSearchFragment extends WineSearchFragment implements ManagerWineSearchMvpView, FlexibleAdapter.OnItemClickListener, SelectItemDialog.SelectItemDialogListener {

    private long collection_id;
    private long groupId;
    private long versionId;
    private Media image;

    private ManagerWineSearchPresenter wineSearchPresenter;

    /**
     * The bundle keys written here must match the ones getDataFromIntent reads back. image may be
     * null, in which case it is stored as null.
     */
    public static ManagerWineSearchFragment newInstance(long collection_id, long versionId, long groupId, Media image){
        ManagerWineSearchFragment fragment = new ManagerWineSearchFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("groupId", groupId);
        bundle.putLong("collection_id", collection_id);
        bundle.putLong("versionId", versionId);
        bundle.putParcelable("image",  image);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();

        // Bundle.getLong returns 0 for an absent key, and getParcelable returns null.
        collection_id = getArguments().getLong("collection_id");
        groupId = getArguments().getLong("groupId");
        versionId = getArguments().getLong("versionId");
        image = getArguments().getParcelable("image");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The presenter only exists after the view is created, so fenmeVex and itemSelected must
        // not run before onViewCreated.
        repeatingWorkKey = "search";

        setHasOptionsMenu(true);

        createMenu();

        wineSearchPresenter = new ManagerWineSearchPresenter(repeatingWorkKey, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check covers a fragment destroyed before its view was ever created.
        if (wineSearchPresenter != null)
            wineSearchPresenter.detachView();
    }

    @Override
    public boolean onItemClick(View view, int position) {

        WRTools.hideKeyboard(getActivity());

        IFlexible iflexible = adapter.getItem(position);

        if (iflexible instanceof Wine) {

            // The flag makes the completed-search count and the found=true event go out at most
            // once while it stays set, however many rows are tapped. It also suppresses the
            // found=false report in postOnPauseAnalytics.
            if (!wineClickedThisSearch) {
                wineClickedThisSearch = true;

                Map<String, Object> analyticsMap = new HashMap<>();
                analyticsMap.put("text_searches_completed_count", 1);
                EventBus.getDefault().post(analyticsMap);

                try{
                    JSONObject analyticsObject = new JSONObject();
                    analyticsObject.put("analyticsType", "analytics");
                    analyticsObject.put("event", "text_search_complete");
                    analyticsObject.put("type", "manage");
                    analyticsObject.put("found", true);
                    analyticsObject.put("search_term", searchView.getText());
                    // The count is the size of the adapter's whole item list at the moment of the
                    // tap.
                    analyticsObject.put("potential_matches_count", adapter.getItems().size());

                    EventBus.getDefault().post(analyticsObject);
                }catch (JSONException ex){
                    Log.e(getClass().getSimpleName(), ex.toString());
                }
            }

            Wine w = (Wine) iflexible;

            ArrayList<String> vintages = new ArrayList<>();
            // The first choice is the localized non-vintage label in upper case. After it come the
            // current year and the 99 years before it, so for a current year Y the list runs Y,
            // Y-1, down to Y-99, which is 100 entries after the label.
            vintages.add(getContext().getString(R.string.nonvintage).toUpperCase());
            //get last 100 years
            int endYear = new GregorianCalendar().get(Calendar.YEAR);
            for (int i = endYear; i > endYear - 100; i--)
                vintages.add(String.valueOf(i));
            // This fragment is the dialog's listener. itemSelected casts the parcelable it
            // receives back to Wine, so the object handed to the dialog here must be that wine.
            SelectItemDialog selectItemDialog = SelectItemDialog.newInstance(w, null, vintages, this, null, false, true);
            selectItemDialog.show(getChildFragmentManager(), selectItemDialog.getClass().getSimpleName());

        }
        // Returns false for every tap, wine or not.
        return false;
    }

    @Override
    public void fenmeVex(String query) {
        wineSearchPresenter.fenmeVex(query);
    }

    @Override
    public void postOnPauseAnalytics() {
        // Sent only when a search ran and no wine was picked from it; it replaces the consumer
        // "find" report.
        if (!wineClickedThisSearch && searchHasBeenExecuted){
            try{
                JSONObject analyticsObject = new JSONObject();
                analyticsObject.put("analyticsType", "analytics");
                analyticsObject.put("event", "text_search_complete");
                analyticsObject.put("type", "manage");
                analyticsObject.put("found", false);
                analyticsObject.put("search_term", searchView.getText());
                analyticsObject.put("potential_matches_count", adapter.getItems().size());

                EventBus.getDefault().post(analyticsObject);
            }catch (JSONException ex){
                Log.e(getClass().getSimpleName(), ex.toString());
            }
        }
    }

    @Override
    public void itemSelected(Parcelable parcelable, String value) {
        Wine wine = (Wine) parcelable;

        // The chosen string is parsed once for the vintage and again for the tag, so both carry
        // the same year value.
        Vintage vintage = new Vintage(wine.getId(), WRTools.getVintageIntFromString(value));
        vintage.setWine(wine);
        wine.addVintage(vintage);

        int vintageInt = WRTools.getVintageIntFromString(value);

        //タグを作る
        Tag tag = new Tag("collection", vintageInt, collection_id);
        // The tag takes its vintage id from the new vintage and its wine id from the wine, and it
        // links both ways with the vintage.
        tag.setVintageId(vintage.getId());
        tag.setWineId(wine.getId());
        tag.setVintage(vintage);
        vintage.addTag(tag);

        // Every wine added this way gets an ordering in groupId with the fixed value 10000. The
        // ordering and the tag reference each other.
        Collection.Version.Group.Ordering ordering = new Collection.Version.Group.Ordering(tag, groupId, 10000);
        ordering.setTag(tag);
        tag.setOrdering(ordering);

        // Saving and upload run on the presenter's pool. On success the presenter calls
        // submitSuccess, which closes the activity.
        wineSearchPresenter.uploadLater(collection_id, wine, ordering);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_camera) {
            // The capture screen gets the three ids but not the image. CLEAR_TOP removes any
            // activities above an existing capture activity in the task.
            Intent captureIntent = new Intent(getActivity(), ManagerCaptureImageActivity.class);
            captureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            captureIntent.putExtra("groupId", groupId);
            captureIntent.putExtra("versionId", versionId);
            captureIntent.putExtra("collection_id", collection_id);
            startActivity(captureIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // isAdded guards against a null getActivity() once the fragment has been detached.
        if (isAdded())
            getActivity().finish();
    }

    @Override
    public void notifyDatasetChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void addNewWine() {
        Intent intent = new Intent(getActivity(), ManagerCreateWineActivity.class);
        // The text typed into the search field becomes the new wine's name, and the image is
        // passed along with the ids.
        intent.putExtra("name", searchView.getText().toString());
        intent.putExtra("groupId", groupId);
        intent.putExtra("versionId", versionId);
        intent.putExtra("collection_id", collection_id);
        intent.putExtra("image", image);
        getActivity().startActivity(intent);
    }

    @Override
    public void submitSuccess() {
        finish();
    }

    @Override
    public void handleToolbar(){
        toolbarRL.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.by_keyboard));
    }
}
