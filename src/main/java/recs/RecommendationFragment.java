/*
 * Lists a Recommendation's items in a RecyclerView, shows the recommendation's message in a
 * dialog, and opens wine details on tap. The recommendation must be set through setRecommendation
 * before the view is built; onViewCreated and setupLayout both leave the fragment when it is null.
 * The fragment listens on EventBus from onViewCreated until onDestroyView, so Wine events refresh
 * matching rows. Tapping the recommendation row explains its style, and tapping a wine opens
 * WinesActivity. Supplementary clicks of type 3 are handled as ordinary row taps.
 */
package recs;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;
import base.BaseFragment;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.HashMap;

import models.RecWine;
import models.Recommendation;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import reusable.DisplayTextShortDialog;

import tools.WRTools;

import views.VerticalSpaceItemDecoration;

import wine.consumer.winedetail.WinesActivity;

public class RecommendationFragment extends BaseFragment implements FlexibleAdapter.OnItemClickListener,
        BaseAdapter.SupplementaryOnItemClickListener {

    public Recommendation recommendation;
    public RecyclerView recyclerView;

    private BaseAdapter adapter;

    public static RecommendationFragment newInstance() {
        RecommendationFragment recommendationFragment = new RecommendationFragment();
        recommendationFragment.setArguments(new Bundle());
        return recommendationFragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerEventBus();

        // The field is null when it was never set, or when an earlier onDestroyView cleared it and
        // the view is being recreated.
        if (recommendation == null) {
            leaveFragment();
            return;
        }
        showMessage();

        HashMap<String, Object> analyticsMap = new HashMap<>();
        // An event with rec_count 1 is posted each time a view is created with a recommendation.
        analyticsMap.put("rec_count", 1);
        EventBus.getDefault().post(analyticsMap);

    }

    public void setRecommendation(Recommendation recommendation) {
        this.recommendation = recommendation;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeEventBus();
        // Clearing the field means a view recreated later without a new setRecommendation leaves
        // the fragment instead of showing stale data.
        recommendation = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recommendation, container, false);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        if (recommendation == null) {
            leaveFragment();
            return;
        }
        // The title uses the refine type's display name when the recommendation has one, and the
        // generic recommendations title otherwise.
        title.setText(recommendation.getRefineType() == null ? getString(R.string.recommendations) : recommendation.getRefineType().getDisplayName());
        adapter = new BaseAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));
        recyclerView.setHasFixedSize(true);

        // Any touch on the list hides the keyboard. Returning false lets scrolling and clicks
        // proceed as usual.
        recyclerView.setOnTouchListener((v, event) -> {
            WRTools.hideKeyboard(v);
            return false;
        });
        adapter.updateDataSet(recommendation.getRecommendationListItems());
    }

    private void showMessage() {
        // Nothing is shown for a null or whitespace message, which is the same condition the
        // presenter records as success.
        if (recommendation == null || WRTools.isNullOrWhitespace(recommendation.getMessage())) {
            return;
        }
        DisplayTextShortDialog displayTextShortDialog = DisplayTextShortDialog.newInstance(null, recommendation.getMessage());
        displayTextShortDialog.show(getChildFragmentManager(), displayTextShortDialog.getClass().getSimpleName());
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // The view argument may be null when this is reached from a supplementary click, so only
        // the position is used.
        IFlexible item = adapter.getItem(position);
        if (item instanceof Recommendation) {
            // Explaining the style needs a style on the recommendation. Without one, a generic
            // error snackbar is shown.
            if (recommendation == null || recommendation.getStyle() == null) {
                showSnackBar(getString(R.string.unknown_error), true);
                return false;
            }
            // Builds the dialog text: the anchored-style heading, a blank line, the style name in
            // bold, then the description on the next line.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getString(R.string.anchored_style) + "\n\n");
            SpannableStringBuilder name = new SpannableStringBuilder(recommendation.getStyle().getName());
            name.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(name);
            spannableStringBuilder.append(new SpannableStringBuilder("\n" + recommendation.getStyle().getDescription()));
            DisplayTextShortDialog displayTextShortDialog = DisplayTextShortDialog.newInstance("", SpannableString.valueOf(spannableStringBuilder));
            displayTextShortDialog.show(getChildFragmentManager(), displayTextShortDialog.getClass().getSimpleName());
            return false;
        } else if (item instanceof RecWine) {
            Intent intent = new Intent(getActivity(), WinesActivity.class);
            // The full wine list is handed over through a static field. The intent carries only
            // the tapped wine's id and the rating source.
            WinesActivity.wines = recommendation.getWines();
            intent.putExtra("wine_id", ((RecWine) item).getWine().getId());
            intent.putExtra("rateSourceLocation", "recommendation");
            startActivity(intent);
        }
        // Every path returns false.
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateWine(Wine updatedWine) {
        adapter.updateItem(new RecWine(updatedWine));
    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int supplementaryType, int position) {
        // Supplementary type 3 is forwarded with a null view, so it behaves exactly like a tap on
        // that row.
        if (supplementaryType == 3) {
            onItemClick(null, position);
        }
    }
}
