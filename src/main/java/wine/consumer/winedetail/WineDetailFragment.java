/*
 * Shows one wine's details and lets the user rate it, move it between collection groups, edit its
 * sizes and badge, and add it to a cellar or wishlist. The host is found in onAttach as the
 * activity or parent fragment implementing WineDetailInterface, and getWine asks it on every call,
 * falling back to cachedWine. onStart creates a WineDetailPresenter that does the data work and
 * answers through the WineDetailMvpView callbacks, such as wineUpdated, swapRatings, WILIComplete
 * and rateSuccess, each of which redraws part of the screen. setFields picks one of three layouts:
 * a blind collection wine, a visible collection wine, or a wine outside any collection. Booleans
 * stored as view tags on tagRecyclerView and wiliview record whether those views should come back
 * when the rating panel closes.
 */
package wine.consumer.winedetail;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;
import base.BaseFragment;

import collections.collectiondetails.CollectionDetailsActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import jumpstart.JumpstartWineControllerFragment;
import jumpstart.JumpstartWineFragment;

import models.Collection;
import models.PassedToRatingList;
import models.RatingType;
import models.Tag;
import models.WILI;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;
import reusable.DisplayTextShortDialog;
import reusable.MultipleChoiceDialog;
import reusable.SelectItemDialog;
import reusable.addtocellar.AddToCellarDialog;

import selection.SelectLocationActivity;

import settings.SettingsActivity;
import settings.SettingsState;

import tools.Fonts;
import tools.WRTools;
import tools.WineRingApp;

import views.WRButton;
import views.WRButtonView;
import views.WRInputView;
import views.WRInputViewSave;
import views.WRRateButtonView;
import views.WRTextView;
import views.WRVintageButton;

import wine.EditDetailsDialog;
import wine.consumer.wheretobuy.WhereToBuyActivity;

/**
 * Each implemented interface is a callback target. The presenter reports through
 * WineDetailMvpView, and the dialogs report through their own listener interfaces. The tag list
 * reports through the two adapter click listeners, and the rating buttons through
 * RateButtonViewListener.
 */
public class WineDetailFragment extends BaseFragment implements MultipleChoiceDialog.MultipleChoiceInterface, WineDetailMvpView, SelectItemDialog.SelectItemDialogListener, FlexibleAdapter.OnItemClickListener, BaseAdapter.SupplementaryOnItemClickListener, AddToCellarDialog.AddToCellarInterface, WRRateButtonView.RateButtonViewListener, ConfirmationDialog.ConfirmInterface, EditDetailsDialog.EditDetailsInterface {

    /**
     * setViewRated sets this the first time it asks the presenter for a WILI result, so later
     * redraws of the same fragment skip that request. Nothing in this class sets it back to false.
     */
    public boolean hasCalledWILI = false;

    /**
     * Holds the rating tags shown under the wine. setupLayout creates it, and swapRatings fills
     * it, or setupBlindWine fills it with only the most recent rating. showTagOptions reads items
     * from it by position.
     */
    public BaseAdapter adapter;


    protected ImageView rightArrow, leftArrow;
    public NestedScrollView scrollview;
    public SimpleDraweeView wineImageView;
    public WRTextView titleTextView, grapeRegionTextView, priceView;
    public View wiliview;
    public View paramLL, paramLL2;
    /**
     * These are six bottle-size rows, each with a first trio of price, bin and quantity views
     * numbered 1 to 6. setupWineInCollection fills them from getP, getB and getQ, and row N is
     * shown only when the wine has at least N sizes.
     */
    public WRTextView paramPrice1, paramBin1, paramQuan1, paramPrice2, paramBin2, paramQuan2, paramPrice3, paramBin3, paramQuan3, paramPrice4, paramBin4, paramQuan4, paramPrice5, paramBin5, paramQuan5, paramPrice6, paramBin6, paramQuan6;
    /**
     * This is a second trio per row, numbered 11 to 61, filled from getPrice(collection), getBin
     * and getQuantity of the same size. Both trios in a row use the same visibility, chosen by the
     * collection's display flags.
     */
    public WRTextView paramPrice11, paramBin11, paramQuan11, paramPrice21, paramBin21, paramQuan21, paramPrice31, paramBin31, paramQuan31, paramPrice41, paramBin41, paramQuan41, paramPrice51, paramBin51, paramQuan51, paramPrice61, paramBin61, paramQuan61;
    protected WRTextView collectionGroup;
    public WRVintageButton changeVintage;
    public RelativeLayout wtbView;
    public RelativeLayout topBand;
    protected WRTextView pageCount;
    public ImageView paramImage1, paramImage2, paramImage3, paramImage4, paramImage5, paramImage6;
    public WRTextView wiliTextView;
    protected LinearLayout rateLL;
    protected WRRateButtonView rateButtonView;
    public WRInputView commentInputView;
    public WRButtonView locationInputView;
    protected WRButton rate_vintage_button;
    /**
     * Both values come from the fragment arguments. inCollection chooses the collection layouts in
     * setFields. personalCellar, combined with inCollection, decides whether a channel id goes
     * with where-to-buy requests and which add or remove entries the options menu offers.
     */
    public boolean personalCellar, inCollection;
    /**
     * Passed unchanged to the analytics events, to the where-to-buy screen and to the presenter's
     * rating call.
     */
    public String rateSourceLocation;
    public RecyclerView tagRecyclerView;
    public WRVintageButton collectionVintage;
    public WRButton addDetails;
    /**
     * This is the third id handed to the host's getWine. Only the collection overload of
     * newInstance sets it; otherwise it reads as 0.
     */
    public long ordering_id;
    public ImageView wiliIcon, pencil;
    public WRInputViewSave badge;
    /**
     * Holds the last non-null wine seen by getWine or wineFound. getWine returns it when the host
     * gives no wine, for example after onDetach has cleared wineDetailInterface.
     */
    public Wine cachedWine;

    public WineDetailPresenter wineDetailPresenter;

    /**
     * Request code for SelectLocationActivity. onActivityResult matches it before copying the
     * chosen location.
     */
    public static final int LOCATION_RESULT = 100;

    /**
     * Dialog type ids. ID_TAG marks the per-rating options menu, ID_MAIN the add, wishlist and
     * remove menu, and ID_DELETE the removal confirmation. optionClicked and affirmativeClicked
     * branch on these ids.
     */
    public static final int ID_TAG = 2;

    public static final int ID_MAIN = 3;
    public static final int ID_DELETE = 4;

    /**
     * True only when the collection overload of newInstance was given manage. It shows the pencil
     * and lets the sizes panel, the add-details button and the collection vintage picker respond.
     */
    private boolean manage = false;

    /**
     * The host and presenter use these ids to find the wine. getWine overwrites wine_id with the
     * id of the wine it returns.
     */
    public long wine_id, vintage_id;

    /**
     * The rating being edited. While it is non-null, rateClicked updates this tag instead of
     * creating a new one. editTagClicked sets it and cancelClicked clears it.
     */
    public Tag tagForEditing;

    /**
     * Supplies the wine, the collection and the paging. It is bound in onAttach, stays null if
     * neither the activity nor the parent fragment implements the interface, and is null again
     * after onDetach.
     */
    public WineDetailInterface wineDetailInterface;

    /**
     * Makes sure the view_wine analytics event is posted at most once per fragment instance,
     * however often setMenuVisibility runs.
     */
    private boolean beenViewedAlready = false;

    /**
     * Both paging arrows hand the move to the host. setupLayout hides whichever arrow would step
     * past either end of the list.
     */
    public void rightClicked() {
        wineDetailInterface.moveToNext();
    }


    public void leftClicked() {
        wineDetailInterface.moveToPrevious();
    }

    @Override
    public void bindViews() {
        super.bindViews();

        badge = (WRInputViewSave) getView().findViewById(R.id.badge);

        topBand = (RelativeLayout) getView().findViewById(R.id.topBand);

        collectionVintage = (WRVintageButton) getView().findViewById(R.id.collectionVintage);

        wiliview = getView().findViewById(R.id.wili_view);
        wiliTextView = (WRTextView) getView().findViewById(R.id.wili_textview);

        scrollview = (NestedScrollView) getView().findViewById(R.id.scrollview);

        pencil = (ImageView) getView().findViewById(R.id.pencil);


        changeVintage = (WRVintageButton) getView().findViewById(R.id.change_vintage_button);
        // The rating panel's vintage button gets the blue outline style here. collectionVintage is
        // styled later in setupWineInCollection, according to manage.
        changeVintage.switchToBlueOutline();

        wineImageView = (SimpleDraweeView) getView().findViewById(R.id.wine_image);

        titleTextView = (WRTextView) getView().findViewById(R.id.title);

        grapeRegionTextView = (WRTextView) getView().findViewById(R.id.grape_region_textview);

        priceView = (WRTextView) getView().findViewById(R.id.price_view);

        paramLL = getView().findViewById(R.id.param_ll);
        paramLL2 = getView().findViewById(R.id.param_ll2);


        paramPrice1 = (WRTextView) getView().findViewById(R.id.param_price_1);
        paramImage1 = (ImageView) getView().findViewById(R.id.param_image_1);
        paramBin1 = (WRTextView) getView().findViewById(R.id.param_bin_1);
        paramQuan1 = (WRTextView) getView().findViewById(R.id.param_quan_1);

        paramPrice2 = (WRTextView) getView().findViewById(R.id.param_price_2);
        paramImage2 = (ImageView) getView().findViewById(R.id.param_image_2);
        paramBin2 = (WRTextView) getView().findViewById(R.id.param_bin_2);
        paramQuan2 = (WRTextView) getView().findViewById(R.id.param_quan_2);

        paramPrice3 = (WRTextView) getView().findViewById(R.id.param_price_3);
        paramImage3 = (ImageView) getView().findViewById(R.id.param_image_3);
        paramBin3 = (WRTextView) getView().findViewById(R.id.param_bin_3);
        paramQuan3 = (WRTextView) getView().findViewById(R.id.param_quan_3);

        paramPrice4 = (WRTextView) getView().findViewById(R.id.param_price_4);
        paramImage4 = (ImageView) getView().findViewById(R.id.param_image_4);
        paramBin4 = (WRTextView) getView().findViewById(R.id.param_bin_4);
        paramQuan4 = (WRTextView) getView().findViewById(R.id.param_quan_4);

        paramPrice5 = (WRTextView) getView().findViewById(R.id.param_price_5);
        paramImage5 = (ImageView) getView().findViewById(R.id.param_image_5);
        paramBin5 = (WRTextView) getView().findViewById(R.id.param_bin_5);
        paramQuan5 = (WRTextView) getView().findViewById(R.id.param_quan_5);

        paramPrice6 = (WRTextView) getView().findViewById(R.id.param_price_6);
        paramImage6 = (ImageView) getView().findViewById(R.id.param_image_6);
        paramBin6 = (WRTextView) getView().findViewById(R.id.param_bin_6);
        paramQuan6 = (WRTextView) getView().findViewById(R.id.param_quan_6);


        paramPrice11 = (WRTextView) getView().findViewById(R.id.param_price_11);
        paramBin11 = (WRTextView) getView().findViewById(R.id.param_bin_11);
        paramQuan11 = (WRTextView) getView().findViewById(R.id.param_quan_11);
        paramPrice21 = (WRTextView) getView().findViewById(R.id.param_price_21);
        paramBin21 = (WRTextView) getView().findViewById(R.id.param_bin_21);
        paramQuan21 = (WRTextView) getView().findViewById(R.id.param_quan_21);
        paramPrice31 = (WRTextView) getView().findViewById(R.id.param_price_31);
        paramBin31 = (WRTextView) getView().findViewById(R.id.param_bin_31);
        paramQuan31 = (WRTextView) getView().findViewById(R.id.param_quan_31);
        paramPrice41 = (WRTextView) getView().findViewById(R.id.param_price_41);
        paramBin41 = (WRTextView) getView().findViewById(R.id.param_bin_41);
        paramQuan41 = (WRTextView) getView().findViewById(R.id.param_quan_41);
        paramPrice51 = (WRTextView) getView().findViewById(R.id.param_price_51);
        paramBin51 = (WRTextView) getView().findViewById(R.id.param_bin_51);
        paramQuan51 = (WRTextView) getView().findViewById(R.id.param_quan_51);
        paramPrice61 = (WRTextView) getView().findViewById(R.id.param_price_61);
        paramBin61 = (WRTextView) getView().findViewById(R.id.param_bin_61);
        paramQuan61 = (WRTextView) getView().findViewById(R.id.param_quan_61);

        wtbView = (RelativeLayout) getView().findViewById(R.id.wtb_view);

        collectionGroup = (WRTextView) getView().findViewById(R.id.collectionGroup);
        pageCount = (WRTextView) getView().findViewById(R.id.pageCount);

        rateLL = (LinearLayout) getView().findViewById(R.id.rateLL);
        rightArrow = (ImageView) getView().findViewById(R.id.rightArrow);
        leftArrow = (ImageView) getView().findViewById(R.id.leftArrow);
        rateButtonView = (WRRateButtonView) getView().findViewById(R.id.rate_button_view);
        commentInputView = (WRInputView) getView().findViewById(R.id.comment_input_view);
        locationInputView = (WRButtonView) getView().findViewById(R.id.location_input_view);
        rate_vintage_button = (WRButton) getView().findViewById(R.id.rate_vintage_button);
        tagRecyclerView = (RecyclerView) getView().findViewById(R.id.wine_recycler_view);
        wiliIcon = (ImageView) getView().findViewById(R.id.wili_icon);

        addDetails = (WRButton) getView().findViewById(R.id.add_details);

        getView().findViewById(R.id.wtb_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts an analytics map on EventBus before opening the where-to-buy screen. A
                // JSONException only skips the event; the screen still opens.
                try {
                    JSONObject object = new JSONObject();

                    object.put("analyticsType", "analytics");
                    object.put("event", "wtb_pressed");
                    object.put("wine_name", getWine().getName());
                    object.put("wine_id", getWine().getId());
                    object.put("source", rateSourceLocation);
                    ArrayList<Long> ids = new ArrayList<>();
                    // The channel id is sent only for a collection wine outside the personal
                    // cellar. Otherwise the list stays empty and the intent below carries 0L.
                    if (!personalCellar && inCollection) {
                        ids.add(getCollection().getChannelId());
                    }
                    object.put("locked_to_channels", ids);

                    EventBus.getDefault().post(object);

                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }

                Intent intent = new Intent(getActivity(), WhereToBuyActivity.class);
                intent.putExtra("wine_id", getWine().getId());
                intent.putExtra("rateSourceLocation", rateSourceLocation);
                intent.putExtra("channel_id", !personalCellar && inCollection ? getCollection().getChannelId() : 0L);
                startActivity(intent);
            }
        });

        getView().findViewById(R.id.rightArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightClicked();
            }
        });

        getView().findViewById(R.id.leftArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftClicked();
            }
        });

        getView().findViewById(R.id.collectionGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editGroup();
            }
        });

        getView().findViewById(R.id.pencil).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editGroup();
            }
        });

        getView().findViewById(R.id.cancel_buttonwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelClicked();
            }
        });

        getView().findViewById(R.id.rate_vintage_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateClicked();
            }
        });

        getView().findViewById(R.id.wili_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wiliClicked();
            }
        });

        getView().findViewById(R.id.price_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                priceClicked();
            }
        });

        getView().findViewById(R.id.wine_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wineImageClicked();
            }
        });

        changeVintage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeVintageClicked(changeVintage);
            }
        });

        // The options menu opens only once a wine is available, because addToClicked reads its
        // wishlist state.
        getView().findViewById(R.id.options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getWine() != null) {
                    addToClicked();
                }
            }
        });

        // The sizes panel, the add-details button and the collection vintage button respond only
        // in manage mode. In any other mode their clicks do nothing.
        getView().findViewById(R.id.param_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manage) {
                    goToDetails();
                }
            }
        });

        getView().findViewById(R.id.add_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manage) {
                    goToDetails();
                }
            }
        });

        collectionVintage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manage) {
                    changeVintageClicked(collectionVintage);
                }
            }
        });
    }




    /**
     * Moves the wine to another group in the collection's first version. The wine's current group
     * is left out of the choices by reference comparison. If no other group remains, a snackbar
     * says so and no dialog opens.
     */
    public void editGroup() {

        Collection collection = wineDetailInterface.getCollection();

        ArrayList<String> otherGroupNames = new ArrayList<>();

        for (Collection.Version.Group group : collection.getFirstVersion().getGroups()) {
            if (group != getWine().getWineGroup().getGroup()) {
                otherGroupNames.add(group.getName());
            }
        }

        if (otherGroupNames.size() == 0) {
            showSnackBar(getString(R.string.nowhere_move_wine), true);
        } else {

            SelectItemDialog dialog = SelectItemDialog.newInstance(null, otherGroupNames, new SelectItemDialog.SelectItemDialogListener() {
                @Override
                public void itemSelected(Parcelable parcel, String item) {

                    // The chosen name is matched back to the groups ignoring case. Each match
                    // sends one editOrderings call with that group's id and its order for a new
                    // entry. So two groups whose names differ only in case would each trigger a
                    // call.
                    long version_id = collection.getFirstVersion().getId();
                    long original_group_id = getWine().getWineGroup().getGroup().getId();
                    long wineGroupOrderingId = getWine().getWineGroup().getOrdering().getId();

                    for (Collection.Version.Group group : collection.getFirstVersion().getGroups()) {
                        if (item.equalsIgnoreCase(group.getName())) {
                            JsonObject object = new JsonObject();
                            object.addProperty("group_id", group.getId());
                            object.addProperty("order", group.getOrderForNewEntry());
                            wineDetailPresenter.editOrderings(version_id, original_group_id, wineGroupOrderingId, object);
                        }
                    }
                }
            });
            dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
        }
    }


    /**
     * Closes the rating panel and clears its state, including tagForEditing, so the next rating is
     * a new one. The rating list and WILI view come back only if their view tags say they were
     * showing. The casts rely on setupLayout having stored Booleans in both tags.
     */
    public void cancelClicked() {

        locationInputView.setText("");
        tagForEditing = null;

        WRTools.hideKeyboard(commentInputView);
        rateButtonView.deselectButtons();

        rateLL.setVisibility(View.GONE);



        if ((boolean) (tagRecyclerView.getTag())) {
            tagRecyclerView.setVisibility(View.VISIBLE);
        }

        if ((boolean) (wiliview.getTag())) {
            wiliview.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Opens the size, price and bin editor for the wine's collection tag. The answer comes back in
     * detailsEdited.
     */
    public void goToDetails() {

        EditDetailsDialog dialog = EditDetailsDialog.newInstance(getWine().getCollectionTag());
        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());

    }






    @Override
    public Collection getCollection() {
        if (wineDetailInterface != null) {
            return wineDetailInterface.getCollection();
        } else {
            return null;
        }
    }


    public void rateClicked() {


        // A non-blank location is saved as lastLocation before any check, so it is kept even when
        // the rating is refused below.
        if (!WRTools.isNullOrWhitespace(locationInputView.getText())) {
            WRTools.getSharedPreferences().edit().putString("lastLocation", locationInputView.getText()).apply();
        }

        if (tagForEditing == null) {

            // A vintage value of -1 is treated as no vintage chosen and stops a new rating with a
            // snackbar.
            if (WRTools.getVintageIntFromString(changeVintage.getText().toString()) == -1) {
                showSnackBar(WineRingApp.getAppContext().getString(R.string.vintage_required), true);
            } else {
                Tag newTag = Tag.newRatingTag(getWine().getId(), WRTools.getVintageIntFromString(changeVintage.getText().toString()), Integer.toString(rateButtonView.getRating()), locationInputView.getText(), commentInputView.getText(), getWine().getCollectionId());
                // A tag with rating type NONE is refused with a prompt to select a rating.
                // Otherwise the presenter creates it, with a flag saying whether this fragment is
                // the JumpstartWineFragment variant.
                if (newTag.getRatingType() == RatingType.NONE) {
                    showSnackBar(WineRingApp.getAppContext().getString(R.string.please_select_rating), true);
                } else {
                    wineDetailPresenter.createNewRating(inCollection, getWine(), newTag, this instanceof JumpstartWineFragment, rateSourceLocation);
                }
            }
        } else {
            // On the edit path the local tag is updated first, so it already shows the new values.
            // The same four fields then go to the presenter as a JSON body with the keys year,
            // comment, location and value. This path makes no vintage check.
            tagForEditing.setValue(Integer.toString(rateButtonView.getRating()));
            tagForEditing.setLocation(locationInputView.getText());
            tagForEditing.setComment(commentInputView.getText());
            tagForEditing.setYear(WRTools.getVintageIntFromString(changeVintage.getText().toString()));

            JsonObject user = new JsonObject();

            user.addProperty("year", WRTools.getVintageIntFromString(changeVintage.getText().toString()));
            user.addProperty("comment", commentInputView.getText());
            user.addProperty("location", locationInputView.getText());
            user.addProperty("value", Integer.toString(rateButtonView.getRating()));

            wineDetailPresenter.updateRating(getWine(), tagForEditing.getId(), user);
        }

    }

    /**
     * Preselects the year of the wine's most recent vintage. The dialog answers through
     * addToCellar.
     */
    public void addToCellarClicked() {
        AddToCellarDialog addToCellarDialog = AddToCellarDialog.newInstance(false, getWine().getMostRecentVintage().getYear());
        addToCellarDialog.show(getChildFragmentManager(), addToCellarDialog.getClass().getSimpleName());
    }

    @Override
    public void addToCellar(final int vintage, final Collection collection, Collection.Version.Group group) {
        wineDetailPresenter.addToCellar(vintage, collection, group);
    }


    @Override
    public void addToCellarDone(final Collection collection) {
        // Skipped when the fragment is no longer added, because getView and getString need an
        // attached fragment. The snackbar is restyled by looking up its own text and action views,
        // and the isSKS preference chooses the action label.
        if (isAdded()) {

            Snackbar snackbar = Snackbar.make(getView(), getString(R.string.wine_added), Snackbar.LENGTH_LONG);

            snackbar.setActionTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.action));
            ViewGroup group = (ViewGroup) snackbar.getView();

            group.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));
            View snackBarView = snackbar.getView();
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackgroundText));
            textView.setTypeface(Fonts.getInstance().wrFontReg, Typeface.NORMAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_medium));

            TextView actionTextView = (TextView) snackBarView.findViewById(R.id.snackbar_action);
            actionTextView.setTypeface(Fonts.getInstance().wrFontBold, Typeface.NORMAL);
            actionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_medium));

            snackbar.setAction(getString(WRTools.getSharedPreferences().getBoolean("isSKS", false) ? R.string.view_collection : R.string.view_cellar), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), CollectionDetailsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("collection_id", collection.getId());
                    intent.putExtra("personalCellar", true);
                    intent.putExtra("manage", true);

                    // The fragment is left before the collection screen starts.
                    // FLAG_ACTIVITY_CLEAR_TOP brings an already running instance of that activity
                    // to the front and closes the activities above it.
                    finish();

                    startActivity(intent);

                }
            });
            snackbar.show();
        }
    }


    public void wiliClicked(){
        // Only a locked user gets a response: the settings screen opens in its PROFILE state.
        if(WRTools.getUser().isLocked()) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);

            intent.putExtra("settingsState", SettingsState.PROFILE);
            startActivity(intent);
        }
    }

    public void priceClicked(){

        // Uses the text stored in preferences under key "5" when present, and the price_info
        // string otherwise.
        DisplayTextShortDialog shortDialog = DisplayTextShortDialog.newInstance(null, WRTools.getSharedPreferences().getString("5", getString(R.string.price_info) ));
        shortDialog.show(getChildFragmentManager(), shortDialog.getClass().getSimpleName());

    }


    public void wineImageClicked(){

        // In a blind collection, null is passed instead of the wine's image.
        WRTools.showImageDialog(inCollection && wineDetailInterface.getCollection().isBlind() ? null : getWine().getImage(inCollection), getChildFragmentManager());

    }

    /**
     * Offers the uppercased non-vintage label, then the current year and the 99 years before it.
     * With current year Y the list is the label, Y, Y-1 down to Y-99, which is 101 entries.
     */
    public void changeVintageClicked(WRVintageButton vintageButton){

        ArrayList<String> vintageList = new ArrayList<>();
        vintageList.add(getContext().getString(R.string.nonvintage).toUpperCase());
        int currentYear = new GregorianCalendar().get(GregorianCalendar.YEAR);

        for (int year = currentYear; year > (currentYear - 100); year--) {
            vintageList.add(String.valueOf(year));
        }

        SelectItemDialog dialog;

        // A non-null Wine parcel marks the collection vintage picker. itemSelected checks the
        // parcel to decide whether the choice goes to the presenter or only changes the rating
        // panel's button text.
        if(vintageButton == collectionVintage){
            dialog = SelectItemDialog.newInstance(new Wine(), vintageButton.getText().toString(), vintageList, this, null, false, true);
        }else{
            dialog = SelectItemDialog.newInstance(null, vintageButton.getText().toString(), vintageList, this, null, false, true);

        }
        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());

    }

    public void wishlistButtonClicked(){

        // A wine that exists only locally cannot be put on or taken off the wishlist. Otherwise
        // the presenter toggles the current state.
        if(getWine().isOnlyLocal()){
            showSnackBar(getString(R.string.sorry_no_wishlist), true);
        }else {
            wineDetailPresenter.toggleSaveToWishlist(this instanceof JumpstartWineFragment);
        }

    }







    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity takes precedence. A parent fragment is used only when the activity does not
        // implement WineDetailInterface.
        if (context instanceof WineDetailInterface) {
            wineDetailInterface = (WineDetailInterface) context;
        } else if (getParentFragment() != null && getParentFragment() instanceof WineDetailInterface) {
            wineDetailInterface = (WineDetailInterface) getParentFragment();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host here is why getWine falls back to cachedWine after detach.
        wineDetailInterface = null;
    }

    public WineDetailFragment() {
    }

    /**
     * Factory for a wine outside any collection. inCollection is false and no ordering_id or
     * manage value is stored, so getDataFromIntent reads 0 and false for them.
     */
    public static WineDetailFragment newInstance(long wine_id, long vintage_id, boolean personalCellar, boolean firstWine, String rateSourceLocation) {
        WineDetailFragment fragment = new WineDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean("inCollection", false);
        args.putLong("wine_id", wine_id);
        args.putBoolean("firstWine", firstWine);
        args.putLong("vintage_id", vintage_id);
        args.putBoolean("personalCellar", personalCellar);
        args.putString("rateSourceLocation", rateSourceLocation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for a wine inside a collection. ordering_id identifies the wine's entry there, and
     * manage turns on the editing controls.
     */
    public static WineDetailFragment newInstance(long wine_id, long vintage_id, long ordering_id, boolean personalCellar, boolean firstWine, boolean manage, String rateSourceLocation) {
        WineDetailFragment fragment = new WineDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean("inCollection", true);
        args.putBoolean("personalCellar", personalCellar);
        args.putBoolean("manage", manage);
        args.putBoolean("firstWine", firstWine);
        args.putLong("wine_id", wine_id);
        args.putLong("vintage_id", vintage_id);
        args.putLong("ordering_id", ordering_id);
        args.putString("rateSourceLocation", rateSourceLocation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_wine_detail, container, false);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        inCollection = getArguments().getBoolean("inCollection", false);
        wine_id = getArguments().getLong("wine_id");
        vintage_id = getArguments().getLong("vintage_id");
        ordering_id = getArguments().getLong("ordering_id");
        personalCellar = getArguments().getBoolean("personalCellar");
        manage = getArguments().getBoolean("manage");
        rateSourceLocation = getArguments().getString("rateSourceLocation");
        // When the firstWine flag is set, setMenuVisibility(true) is called here. That sets the
        // parent's title and posts the view event for this wine.
        if(getArguments().getBoolean("firstWine")){
            setMenuVisibility(true);
        }
    }

    @Override
    public void wineFound(Wine wine) {

        // Acts only under a WinesFragment parent. The wine is cached when non-null but appended to
        // the parent's wines list in every case, so a null can be added.
        if(getParentFragment() != null && getParentFragment() instanceof WinesFragment) {
            if (wine != null) {
                cachedWine = wine;
            }
            ((WinesFragment) getParentFragment()).wines.add(wine);
        }

    }

    /**
     * While added, asks the host on every call using wine_id, vintage_id and ordering_id, and a
     * found wine refreshes cachedWine and wine_id. When detached, or when the host returns null,
     * the last cached wine is returned, which may itself be null.
     */
    @Override
    public Wine getWine() {

        Wine wine = null;

        if(isAdded() && wineDetailInterface != null) {
            wine = wineDetailInterface.getWine(wine_id, vintage_id, ordering_id);
            if(wine != null){
                cachedWine = wine;
                wine_id = wine.getId();
            }
        }

        return wine == null ? cachedWine : wine;

    }

    /**
     * Runs for both true and false. It acts when the parent is a WinesFragment with a title view,
     * a wine exists, and a blind collection does not hide the wine. The parent's title then shows
     * the wine name, and the first such call also posts a view_wine event.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if(getParentFragment() != null && getParentFragment() instanceof WinesFragment && ((WinesFragment) getParentFragment()).title != null && getWine() != null && (!inCollection || !wineDetailInterface.getCollection().isBlind() ) ) {
            ((WinesFragment) getParentFragment()).title.setText(getWine().getName());

            if(!beenViewedAlready) {
                beenViewedAlready = true;

                try {
                    JSONObject object = new JSONObject();
                    object.put("analyticsType", "analytics");
                    object.put("event", "view_wine");
                    object.put("wine_id", getWine().getId());
                    object.put("wine_name", getWine().getName());
                    object.put("wine_type", getWine().getType());
                    object.put("wine_region", getWine().getRegion());
                    object.put("wine_grape", getWine().getGrape());
                    object.put("wine_price", getWine().getPrice());
                    object.put("save", true);
                    object.put("jumpstart", this instanceof JumpstartWineFragment);
                    EventBus.getDefault().post(object);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }

            }
        }
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        // Both tags start false, so cancelClicked's casts find a Boolean. Nothing reappears until
        // a later step marks it as shown.
        wiliview.setTag(false);
        tagRecyclerView.setTag(false);

        // Tapping the background clears focus from the badge and hides the keyboard for both text
        // inputs.
        getView().findViewById(R.id.dismissableBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WRTools.hideKeyboard(commentInputView);
                badge.clearFocus();
                WRTools.hideKeyboard(badge);
            }
        });

        // Choosing a location opens SelectLocationActivity, and onActivityResult applies its
        // result under LOCATION_RESULT. Clearing the field needs no action.
        locationInputView.setListener(new WRButtonView.WRButtonViewListener() {
            @Override
            public void buttonWasSelected() {
                Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
                startActivityForResult(intent, LOCATION_RESULT);
            }

            @Override
            public void buttonWasCleared() {

            }
        });

        rateButtonView.setRateButtonViewListener(this);

        // The adapter gets this fragment, which implements both item click listeners. It also gets
        // a PassedToRatingList holding the host's collection and vintage_id for the rating rows.
        adapter = new BaseAdapter(this);
        adapter.setPassedObject(new PassedToRatingList(wineDetailInterface.getCollection(), vintage_id));

        tagRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        tagRecyclerView.setAdapter(adapter);


        // The position is shown 1-based. With 5 wines, index 0 reads 1 of 5, hides the left arrow
        // and keeps the right one. Index 4 hides the right arrow, and a single wine hides both.
        pageCount.setText((wineDetailInterface.getCurrentIndex(getWine()) + 1) + " " + getString(R.string.of) + " " + wineDetailInterface.getTotalWineCount());

        if (wineDetailInterface.getCurrentIndex(getWine()) == 0) {
            leftArrow.setVisibility(View.GONE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }

        if (wineDetailInterface.getCurrentIndex(getWine()) == wineDetailInterface.getTotalWineCount() - 1) {
            rightArrow.setVisibility(View.GONE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }

        addDetails.setPadding(0, 0, 0, 0);

    }

    @Override
    public void rateSuccess(boolean editTag) {
        // The success message goes through whichever parent type is present, with edited or added
        // wording chosen by editTag. The WILI tag is cleared before cancelClicked so the WILI view
        // stays hidden. wineUpdated then redraws the screen.
        if(isAdded()) {
            if(editTag) {
                if (getParentFragment() instanceof WinesFragment) {
                    ((WinesFragment) getParentFragment()).showSuccessSnack(getString(R.string.rating_edited));
                }else if(getParentFragment() != null && getParentFragment() instanceof JumpstartWineControllerFragment){
                    ((JumpstartWineControllerFragment)getParentFragment()).showSuccessSnack(getString(R.string.rating_edited));
                }
            }else {
                if (getParentFragment() instanceof WinesFragment) {
                    ((WinesFragment) getParentFragment()).showSuccessSnack(getString(R.string.rating_added));
                }else if(getParentFragment() != null && getParentFragment() instanceof JumpstartWineControllerFragment){
                    ((JumpstartWineControllerFragment)getParentFragment()).showSuccessSnack(getString(R.string.rating_added));
                }
            }

            wiliview.setTag(false);
            cancelClicked();


            wineUpdated();
        }
    }



    /**
     * Hides everything that could identify the wine. The image becomes the blind placeholder label
     * and the title is generic. Grape and region, price, the sizes panels, the WILI view and the
     * collection vintage are all hidden.
     */
    private void setupBlindWine() {
            WRTools.showImage(wineImageView, null, R.drawable.default_label_blind, WRTools.convertDpToPixel(94.0f), WRTools.convertDpToPixel(125.0f));
        titleTextView.setText(WineRingApp.getAppContext().getString(R.string.blind) + " "+ WineRingApp.getAppContext().getString(R.string.wine));

        // The rating list shows only the most recent rating, and only when that rating was tagged
        // in this collection. Otherwise the list is hidden and its tag cleared, so cancelClicked
        // will not bring it back.
        if (getWine().getMostRecentRating() == null || getWine().getMostRecentRating().getTaggedInCollectionId() != wineDetailInterface.getCollection().getId() ) {
            grapeRegionTextView.setVisibility(View.GONE);

            tagRecyclerView.setVisibility(View.GONE);
            tagRecyclerView.setTag(false);


        } else {
            grapeRegionTextView.setVisibility(View.GONE);


            ArrayList itemList = new ArrayList<>();
            itemList.add(getWine().getMostRecentRating());

            adapter.updateDataSet(itemList);
            tagRecyclerView.setVisibility(View.VISIBLE);
            tagRecyclerView.setTag(true);
        }

        priceView.setVisibility(View.GONE);
        paramLL.setVisibility(View.GONE);
        paramLL2.setVisibility(View.GONE);

        wiliview.setVisibility(View.GONE);

        collectionVintage.setVisibility(View.GONE);
    }

    private void setupWineInCollection() {

        // manage switches three things together: the pencil, the add-details button and the text
        // colour of the collection vintage.
        if(manage){
            pencil.setVisibility(View.VISIBLE);
            collectionVintage.switchToBlueText();
            addDetails.setVisibility(View.VISIBLE);
        }else{
            pencil.setVisibility(View.GONE);
            collectionVintage.switchToBlackText();
            addDetails.setVisibility(View.GONE);

        }

        Collection collection = wineDetailInterface.getCollection();

        // Outside inventory collections, the location field is prefilled with the collection's
        // venue name.
        if (!wineDetailInterface.getCollection().isInventory()) {
            locationInputView.setText(collection.getVenueName());
        }

        changeVintage.setText(getWine().getCollectionTag().getVintage().getYearString(false, true));

        collectionVintage.setVisibility(View.VISIBLE);

        // Sizes come ordered from the collection tag. At most six are shown; any beyond the sixth
        // are ignored.
        ArrayList<Tag.WineSizePrice> wineSizes = getWine().getCollectionTag().getOrderedWineSizes(collection);

        // The collection's display flags show or hide price, quantity and bin for all rows at
        // once.
        int visibilityPrice = collection.isDisplayPrice() ? View.VISIBLE : View.GONE;
        int visibilityQuantity = collection.isDisplayQuantity() ? View.VISIBLE : View.GONE;
        int visibilityBin = collection.isDisplayBin() ? View.VISIBLE : View.GONE;

        WRTools.showOrHideTextView(getWine().getPrice(), priceView);

        // Rows 2 to 6 are hidden first, then the nested size checks show them one by one. Rows 1
        // to 3 sit in paramLL and rows 4 to 6 in paramLL2, which appears only with more than three
        // sizes. With four sizes, rows 1 to 4 show and rows 5 and 6 stay hidden.
        if(wineSizes.size() > 0 ) {

            paramLL.setVisibility(View.VISIBLE);
            paramLL2.setVisibility(View.GONE);
            hideSizeRow(paramImage2, paramPrice2, paramBin2, paramQuan2, paramPrice21, paramBin21, paramQuan21);
            hideSizeRow(paramImage3, paramPrice3, paramBin3, paramQuan3, paramPrice31, paramBin31, paramQuan31);
            hideSizeRow(paramImage4, paramPrice4, paramBin4, paramQuan4, paramPrice41, paramBin41, paramQuan41);
            hideSizeRow(paramImage5, paramPrice5, paramBin5, paramQuan5, paramPrice51, paramBin51, paramQuan51);
            hideSizeRow(paramImage6, paramPrice6, paramBin6, paramQuan6, paramPrice61, paramBin61, paramQuan61);

            // When the rows already show prices, the single priceView is hidden. This overrides
            // the showOrHideTextView call above.
            priceView.setVisibility(collection.isDisplayPrice() ? View.GONE : View.VISIBLE);

            paramPrice1.setVisibility(visibilityPrice);
            paramBin1.setVisibility(visibilityBin);
            paramQuan1.setVisibility(visibilityQuantity);

            paramPrice11.setVisibility(visibilityPrice);
            paramBin11.setVisibility(visibilityBin);
            paramQuan11.setVisibility(visibilityQuantity);

            paramBin1.setText(wineSizes.get(0).getB(false));
            paramQuan1.setText(wineSizes.get(0).getQ(false));
            paramPrice1.setText(wineSizes.get(0).getP(false));

            paramBin11.setText(wineSizes.get(0).getBin());
            paramQuan11.setText(wineSizes.get(0).getQuantity());
            paramPrice11.setText(wineSizes.get(0).getPrice(collection));

            paramImage1.setImageResource(wineSizes.get(0).getDrawable());

            if(wineSizes.size() > 1) {

                paramPrice2.setVisibility(visibilityPrice);
                paramBin2.setVisibility(visibilityBin);
                paramQuan2.setVisibility(visibilityQuantity);

                paramPrice21.setVisibility(visibilityPrice);
                paramBin21.setVisibility(visibilityBin);
                paramQuan21.setVisibility(visibilityQuantity);

                paramBin2.setText(wineSizes.get(1).getB(false));
                paramQuan2.setText(wineSizes.get(1).getQ(false));
                paramPrice2.setText(wineSizes.get(1).getP(false));

                paramBin21.setText(wineSizes.get(1).getBin());
                paramQuan21.setText(wineSizes.get(1).getQuantity());
                paramPrice21.setText(wineSizes.get(1).getPrice(collection));

                paramImage2.setImageResource(wineSizes.get(1).getDrawable());
                paramImage2.setVisibility(View.VISIBLE);

                if(wineSizes.size() > 2) {
                    paramPrice3.setVisibility(visibilityPrice);
                    paramBin3.setVisibility(visibilityBin);
                    paramQuan3.setVisibility(visibilityQuantity);

                    paramPrice31.setVisibility(visibilityPrice);
                    paramBin31.setVisibility(visibilityBin);
                    paramQuan31.setVisibility(visibilityQuantity);

                    paramBin3.setText(wineSizes.get(2).getB(false));
                    paramQuan3.setText(wineSizes.get(2).getQ(false));
                    paramPrice3.setText(wineSizes.get(2).getP(false));

                    paramBin31.setText(wineSizes.get(2).getBin());
                    paramQuan31.setText(wineSizes.get(2).getQuantity());
                    paramPrice31.setText(wineSizes.get(2).getPrice(collection));

                    paramImage3.setImageResource(wineSizes.get(2).getDrawable());
                    paramImage3.setVisibility(View.VISIBLE);

                    if(wineSizes.size() > 3) {

                        paramLL2.setVisibility(View.VISIBLE);

                        paramPrice4.setVisibility(visibilityPrice);
                        paramBin4.setVisibility(visibilityBin);
                        paramQuan4.setVisibility(visibilityQuantity);

                        paramPrice41.setVisibility(visibilityPrice);
                        paramBin41.setVisibility(visibilityBin);
                        paramQuan41.setVisibility(visibilityQuantity);

                        paramBin4.setText(wineSizes.get(3).getB(false));
                        paramQuan4.setText(wineSizes.get(3).getQ(false));
                        paramPrice4.setText(wineSizes.get(3).getP(false));

                        paramBin41.setText(wineSizes.get(3).getBin());
                        paramQuan41.setText(wineSizes.get(3).getQuantity());
                        paramPrice41.setText(wineSizes.get(3).getPrice(collection));

                        paramImage4.setImageResource(wineSizes.get(3).getDrawable());
                        paramImage4.setVisibility(View.VISIBLE);

                        if(wineSizes.size() > 4) {
                            paramPrice5.setVisibility(visibilityPrice);
                            paramBin5.setVisibility(visibilityBin);
                            paramQuan5.setVisibility(visibilityQuantity);

                            paramPrice51.setVisibility(visibilityPrice);
                            paramBin51.setVisibility(visibilityBin);
                            paramQuan51.setVisibility(visibilityQuantity);

                            paramBin5.setText(wineSizes.get(4).getB(false));
                            paramQuan5.setText(wineSizes.get(4).getQ(false));
                            paramPrice5.setText(wineSizes.get(4).getP(false));

                            paramBin51.setText(wineSizes.get(4).getBin());
                            paramQuan51.setText(wineSizes.get(4).getQuantity());
                            paramPrice51.setText(wineSizes.get(4).getPrice(collection));

                            paramImage5.setImageResource(wineSizes.get(4).getDrawable());
                            paramImage5.setVisibility(View.VISIBLE);

                            if(wineSizes.size() > 5) {

                                paramPrice6.setVisibility(visibilityPrice);
                                paramBin6.setVisibility(visibilityBin);
                                paramQuan6.setVisibility(visibilityQuantity);

                                paramPrice61.setVisibility(visibilityPrice);
                                paramBin61.setVisibility(visibilityBin);
                                paramQuan61.setVisibility(visibilityQuantity);

                                paramBin6.setText(wineSizes.get(5).getB(false));
                                paramQuan6.setText(wineSizes.get(5).getQ(false));
                                paramPrice6.setText(wineSizes.get(5).getP(false));

                                paramBin61.setText(wineSizes.get(5).getBin());
                                paramQuan61.setText(wineSizes.get(5).getQuantity());
                                paramPrice61.setText(wineSizes.get(5).getPrice(collection));

                                paramImage6.setImageResource(wineSizes.get(5).getDrawable());
                                paramImage6.setVisibility(View.VISIBLE);

                            }
                        }



                    }

                }
            }



        }else{

            // With no sizes, both sizes panels are hidden and priceView is forced visible,
            // overriding what showOrHideTextView decided.
            priceView.setVisibility(View.VISIBLE);
            paramLL.setVisibility(View.GONE);
            paramLL2.setVisibility(View.GONE);
        }

    }

    /**
     * Hides one row's bottle image and any number of that row's text views.
     */
    private void hideSizeRow(ImageView image, WRTextView... views) {
        image.setVisibility(View.GONE);
        for (WRTextView view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for ratings and settles the WILI view through setViewRated. It then fills the name, a
     * two-line grape and region text, and the label image with a placeholder.
     */
    private void setupNonBlindWine() {


        setViewRated();

        WRTools.showOrHideTextView(getWine().getName(), titleTextView);

        grapeRegionTextView.setText(getWine().getGrape() +"\n"+ getWine().getRegion());


        WRTools.showImage(wineImageView, getWine().getImage(inCollection), R.drawable.default_label_placeholder, WRTools.convertDpToPixel(94.0f), WRTools.convertDpToPixel(125.0f));


        // The where-to-buy lookup happens only when the isBeta or hasWhereToBuy preference is
        // true. The channel id follows the same rule as the click handler in bindViews. wtbSuccess
        // then slides the button in.
        if (WRTools.getSharedPreferences().getBoolean("isBeta", false) || WRTools.getSharedPreferences().getBoolean("hasWhereToBuy", false)) {
            wineDetailPresenter.whereToBuy(!personalCellar && inCollection ? getCollection().getChannelId() : 0L);
        }
    }

    @Override
    public void wtbSuccess() {
        wtbView.setVisibility(View.VISIBLE);
        wtbView.startAnimation(WRTools.inFromRightAnimation());

    }


    /**
     * Hides the collection header, the sizes panels, the collection vintage, the details button
     * and the badge. It also presets the rating vintage to the most recent vintage.
     */
    private void setupWineNotInCollection() {


        ((RelativeLayout)collectionGroup.getParent()).setVisibility(View.GONE);



        WRTools.showOrHideTextView(getWine().getPrice(), priceView);

        paramLL.setVisibility(View.GONE);
        paramLL2.setVisibility(View.GONE);
        changeVintage.setText(getWine().getMostRecentVintage().getYearString(false, true));
        collectionVintage.setVisibility(View.GONE);

        addDetails.setVisibility(View.GONE);

        badge.setVisibility(View.GONE);


    }

    public void setFields() {

        // Redraws the whole screen. The header's parent is made visible again first, because
        // setupWineNotInCollection hides it. Then one of three setups runs: blind collection,
        // visible collection, or no collection.
        scrollview.setVisibility(View.VISIBLE);
        ((RelativeLayout)collectionGroup.getParent()).setVisibility(View.VISIBLE);

        if (inCollection) {
            Collection collection = wineDetailInterface.getCollection();

            // This local badge string shadows the badge field, so the input view is reached as
            // this.badge below.
            String badge = getWine().getBadge(collection);

            // Builds the header from collection, group and badge. With group headings on or in
            // manage mode, collection Cellar, group Reds and badge A1 give "Cellar  /  Reds / A1".
            // Otherwise the result is "Cellar / A1", and a blank badge drops its part.
            if (collection.isDisplayGroupHeadings() || manage) {
                collectionGroup.setText(collection.getName() + "  /  " + getWine().getWineGroup().getGroup().getName() + (!WRTools.isNullOrWhitespace(badge) ? " / " + badge : ""));
            }else{
                collectionGroup.setText(collection.getName() + (!WRTools.isNullOrWhitespace(badge) ? " / " + badge : ""));
            }

            // The editable badge appears only for a collection whose badge method is "badge".
            // Pressing save hides the keyboard and sends the text to the presenter.
            if(collection.getBadgeMethod().equalsIgnoreCase("badge"))   {
                this.badge.setText(badge);
                this.badge.setVisibility(View.VISIBLE);
                this.badge.setListener(new WRInputViewSave.WRInputViewSaveListener() {
                    @Override
                    public void savePressed() {
                        WRTools.hideKeyboard(WineDetailFragment.this.badge);
                        wineDetailPresenter.changeBadge(WineDetailFragment.this.badge.getText());
                    }
                });
            }else{
                this.badge.setVisibility(View.GONE);
            }

            // The button reads edit details when the collection tag already has parameters, and
            // add details otherwise.
            addDetails.setText(getWine().getCollectionTag().getParameters() != null && getWine().getCollectionTag().getParameters().size() > 0 ? getString(R.string.edit_details) : getString(R.string.add_details));

            collectionVintage.setText(getWine().getCollectionTag().getVintage().getYearString(true, true));

            if (collection.isBlind()) {
                setupBlindWine();
            } else {
                setupWineInCollection();
                setupNonBlindWine();
            }
        } else {
            setupWineNotInCollection();
            setupNonBlindWine();
        }

    }

    private void setViewRated() {

            // Always asks the presenter for ratings, then settles the WILI view. It is hidden for
            // a rated wine. For an unrated wine outside JumpstartWineFragment and outside blind
            // collections, a locked user sees the stored locked text with the vintage button
            // hidden, and other users get one WILI request.
            wineDetailPresenter.getRatings();

            if (getWine().hasBeenRated()) {
                wiliview.setVisibility(View.GONE);
                wiliview.setTag(false);
            } else if (!(this instanceof JumpstartWineFragment) && !(inCollection && wineDetailInterface.getCollection().isBlind())) {
                if(WRTools.getUser().isLocked()) {
                    changeVintage.setVisibility(View.GONE);

                    wiliTextView.setText(WRTools.getSharedPreferences().getString("32", getString(R.string.wililocked)));
                    wiliview.setVisibility(View.VISIBLE);
                    wiliview.setTag(true);
                }else{
                    if(!hasCalledWILI) {
                        hasCalledWILI = true;
                        wineDetailPresenter.getWILIResult(getWine().getMostRecentVintage().getYear());
                    }
                }
            } else {
                wiliview.setVisibility(View.GONE);
                wiliview.setTag(false);
            }
    }

    @Override
    public void affirmativeClicked(int typeId, Parcelable parcel) {
        // Only the removal confirmation is acted on; it calls the presenter's deleteWine.
        if (typeId == ID_DELETE) {
            wineDetailPresenter.deleteWine();
        }
    }

    @Override
    public void negativeClicked(int typeId) {

    }


    /**
     * Shares plain text built from the rating type's header and the first sharing URL, through the
     * system chooser. With no sharing entries it shows an error snackbar instead.
     */
    private void displayShareDialog(Tag tag) {
        if (tag.getSharing().size() > 0) {
            Intent ratingIntent = new Intent(Intent.ACTION_SEND);
            ratingIntent.setType("text/plain");
            ratingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_copy) + " " + tag.getRatingType().getHeader().toUpperCase() + " " + getString(R.string.share_copy_1) + " " + tag.getSharing().get(0).getUrl());
            startActivity(Intent.createChooser(ratingIntent, getString(R.string.how_to_share)));
        } else {
            showSnackBar(getString(R.string.share_error), true);
        }
    }


    @Override
    public void itemSelected(Parcelable parcel, String item) {
        // Handles the vintage picker's result. A non-null parcel came from the collection vintage
        // picker and goes to the presenter. Otherwise only the rating panel's vintage button text
        // changes.
        if (parcel != null) {
            wineDetailPresenter.changeVintage(item);
        } else {
            changeVintage.setText(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * With no wine yet, the presenter is given the ids and loads the wine itself; otherwise the
     * screen is filled at once. A new presenter is created on every start, after the previous one
     * is detached so it no longer answers posted wines.
     */
    @Override
    public void onStart() {
        super.onStart();

        repeatingWorkKey = "wine";
        if (wineDetailPresenter != null) wineDetailPresenter.detachView();

        if (getWine() == null) {
            wineDetailPresenter = new WineDetailPresenter(repeatingWorkKey, wine_id, vintage_id, this);
        } else {
            wineDetailPresenter = new WineDetailPresenter(repeatingWorkKey, this);
            wineUpdated();
        }
    }


    @Override
    public void WILIComplete(WILI result) {

        if(isAdded()) {
            // The result is shown only when its text, ignoring case, contains neither "uh oh" nor
            // "already rated", and the rating panel is closed. In every other case the view is
            // hidden and its tag cleared.
            if (result != null && !result.toString().toLowerCase().contains("uh oh") && !result.toString().toLowerCase().contains("already rated") && rateLL.getVisibility() == View.GONE) {
                wiliview.setVisibility(View.VISIBLE);
                wiliview.startAnimation(WRTools.inFromRightAnimation());
                wiliview.setTag(true);
                wiliTextView.setText(result.toString());



                // The icon and the analytics response follow the first word found, checked in the
                // order yes, maybe, then no as the fallback. Text containing both yes and maybe
                // counts as yes.
                String response = "";
                if (result.toString().toLowerCase().contains("yes")) {
                    wiliIcon.setImageResource(R.drawable.ic_wili_yes);
                    response = "yes";
                } else if (result.toString().toLowerCase().contains("maybe")) {
                    wiliIcon.setImageResource(R.drawable.ic_wili_maybe);
                    response = "maybe";
                } else {
                    wiliIcon.setImageResource(R.drawable.ic_wili_no);
                    response = "no";
                }
                try {
                    JSONObject object = new JSONObject();
                    object.put("analyticsType", "analytics");
                    object.put("event", "wili");
                    object.put("wine_id", getWine().getId());
                    object.put("wine_name", getWine().getName());
                    object.put("wine_type", getWine().getType());
                    object.put("wine_region", getWine().getRegion());
                    object.put("wine_grape", getWine().getGrape());
                    object.put("wine_price", getWine().getPrice());
                    object.put("response", response);

                    EventBus.getDefault().post(object);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }


            } else {
                wiliview.setVisibility(View.GONE);
                wiliview.setTag(false);
            }
        }

    }

    @Override
    public void swapRatings(ArrayList<Tag> ratings) {

        if(isAdded()) {
            // An empty list hides the rating list. The view tag records the choice so
            // cancelClicked restores the right state.
            if (ratings.size() == 0) {
                tagRecyclerView.setVisibility(View.GONE);
                tagRecyclerView.setTag(false);
            } else {
                tagRecyclerView.setVisibility(View.VISIBLE);
                tagRecyclerView.setTag(true);
                adapter.updateDataSet(ratings);
            }
        }
    }

    @Override
    public void wineUpdated() {
        // Ignored when not added. The screen is left when a collection wine has no collection or
        // no wine can be found. Otherwise setFields redraws everything.
        if(isAdded()) {
            Collection collection = null;
            if (inCollection) {
                collection = wineDetailInterface.getCollection();
            }

            if (inCollection && collection == null) {
                finish();
            } else if (getWine() == null) {
                finish();
            } else {
                setFields();
            }
        }




    }



    @Override
    public void detailsEdited(String bottleSize, String price, String quantity, String rackNumber) {



        // Maps the chosen size label to a key. A blank label or the bottle label gives bottle, the
        // half-bottle label gives half_bottle, and any other label gives magnum.
        String key = bottleSize;

        if (!WRTools.isNullOrWhitespace(bottleSize) && !bottleSize.equalsIgnoreCase(getString(R.string.bottle))) {


            if (bottleSize.equalsIgnoreCase(getString(R.string.half_bottle))) {
                 key = "half_bottle";
            } else {
                 key = "magnum";
            }

        } else {
             key = "bottle";
        }

        // Blank out the serving prices and every size other than the chosen one, then set the chosen size.
        JsonArray array = new JsonArray();

        JsonObject user = new JsonObject();
        user.addProperty("key", "price_taste");
        user.addProperty("value", "");
        array.add(user);

        user = new JsonObject();
        user.addProperty("key", "price_glass");
        user.addProperty("value", "");
        array.add(user);

        user = new JsonObject();
        user.addProperty("key", "price_carafe");
        user.addProperty("value", "");
        array.add(user);

        // Every key produces 12 entries: three blank serving prices, two blanked size trios, then
        // the chosen trio. With half_bottle, the bottle and magnum trios are blanked, and
        // price_half_bottle, count_half_bottle and bin_half_bottle carry the entered price,
        // quantity and rack number.
        if (!key.equalsIgnoreCase("half_bottle")) {

            user = new JsonObject();
            user.addProperty("key", "price_half_bottle");
            user.addProperty("value", "");
            array.add(user);

            user = new JsonObject();
            user.addProperty("key", "count_half_bottle");
            user.addProperty("value", "");
            array.add(user);

            user = new JsonObject();
            user.addProperty("key", "bin_half_bottle");
            user.addProperty("value", "");
            array.add(user);
        }

        if (!key.equalsIgnoreCase("bottle")) {

            user = new JsonObject();
            user.addProperty("key", "price_bottle");
            user.addProperty("value", "");
            array.add(user);

            user = new JsonObject();
            user.addProperty("key", "count_bottle");
            user.addProperty("value", "");
            array.add(user);

            user = new JsonObject();
            user.addProperty("key", "bin_bottle");
            user.addProperty("value", "");
            array.add(user);
        }

        if (!key.equalsIgnoreCase("magnum")) {

            user = new JsonObject();
            user.addProperty("key", "price_magnum");
            user.addProperty("value", "");
            array.add(user);

            user = new JsonObject();
            user.addProperty("key", "count_magnum");
            user.addProperty("value", "");
            array.add(user);

            user = new JsonObject();
            user.addProperty("key", "bin_magnum");
            user.addProperty("value", "");
            array.add(user);

        }

        user = new JsonObject();
        user.addProperty("key", "price_" + key.toLowerCase());
        user.addProperty("value", price);
        array.add(user);

        user = new JsonObject();
        user.addProperty("key", "count_" + key.toLowerCase());
        user.addProperty("value", quantity);
        array.add(user);

        user = new JsonObject();
        user.addProperty("key", "bin_" + key.toLowerCase());
        user.addProperty("value", rackNumber);
        array.add(user);


        wineDetailPresenter.editDetails(array);
    }

    /**
     * Builds the labels that optionClicked later matches by text under ID_MAIN. Add entries appear
     * only when personalCellarCount is above 0, with "another" wording inside a personal cellar.
     * The wishlist entry follows the current state, and removal is offered only in a personal
     * cellar. isSKS chooses cellar or collection wording.
     */
    public void addToClicked() {

        ArrayList<String> list = new ArrayList<>();
        if(WRTools.getSharedPreferences().getInt("personalCellarCount", 0) > 0)     {
            if (personalCellar) {
                list.add(getString(WRTools.getSharedPreferences().getBoolean("isSKS", false) ? R.string.add_to_another_collection : R.string.add_to_another_cellar));
            } else {

                list.add(getString(WRTools.getSharedPreferences().getBoolean("isSKS", false) ? R.string.add_to_collection : R.string.add_to_cellar));
            }
        }

        list.add(getWine().isOnWishlist() ? getString(R.string.remove_from_wishlist) : getString(R.string.add_to_wishlist));

        if(personalCellar){
            list.add(getString(WRTools.getSharedPreferences().getBoolean("isSKS", false) ? R.string.remove_from_collection : R.string.remove_from_cellar));
        }

        MultipleChoiceDialog mcDialog = MultipleChoiceDialog.newInstance(ID_MAIN, null, getString(R.string.what_would_you_like), list);
        mcDialog.show(getChildFragmentManager(), mcDialog.getClass().getSimpleName());

    }


    /**
     * Used by wineUpdated and the collection shortcuts. Leaving is handed to leaveFragment.
     */
    @Override
    public void finish() {
        leaveFragment();
    }


    public void editTagClicked(Tag tag){

        // Local-only ratings cannot be edited. Otherwise the tag is remembered and the panel
        // opened. ratingWasChanged resets the comment, vintage and button label, so the tag's
        // values are written after it. The tag's value must be integer text for parseInt.
        if(tag.isOnlyLocal()) {
            showSnackBar(getString(R.string.sorry_no_edit), true);
        }else {
            tagForEditing = tag;
            ratingWasChanged();

            rateButtonView.setSelectedButton(Integer.parseInt(tag.getValue()));

            commentInputView.setText(tag.getComment());
            locationInputView.setText(tag.getLocation());
            // A tag without a vintage shows the select-vintage prompt instead.
            changeVintage.setText(tag.getVintage() != null ? WRTools.getVintageStringFromInt(tag.getVintage().getYear()) : WineRingApp.getAppContext().getString(R.string.select_vintage));
            rate_vintage_button.setText(getString(R.string.save));
        }

    }

    public void deleteTagClicked(Tag tag){
        wineDetailPresenter.deleteTag(tag);
    }




    @Override
    public void optionClicked(int typeId, Parcelable parcel, int id, String option) {

        // Options are matched by their displayed label, ignoring case. Each label here must
        // therefore use the same string resource as where showTagOptions or addToClicked built the
        // menu.
        if (typeId == ID_TAG) {

            Tag tag = (Tag) parcel;

            if (option.equalsIgnoreCase(getString(R.string.share))) {
                displayShareDialog(tag);
            } else if (option.equalsIgnoreCase(getString(R.string.edit))) {
                editTagClicked(tag);
            } else if (option.equalsIgnoreCase(getString(R.string.delete))) {
                deleteTagClicked(tag);
            } else if (option.equalsIgnoreCase(getString(R.string.view_cellar)) || option.equalsIgnoreCase(getString(R.string.view_collection))) {
                Intent intent = new Intent(getActivity(), CollectionDetailsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("collection_id", tag.getCollectionId());
                intent.putExtra("manage", true);
                intent.putExtra("personalCellar", true);

                finish();

                startActivity(intent);
            }else if(option.equalsIgnoreCase(getString(R.string.copy_comments))) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Tag Comments", tag.getComment());
                clipboard.setPrimaryClip(clip);
            }

        } else if (typeId == ID_MAIN) {

            if(option.equalsIgnoreCase(getString(R.string.add_to_collection)) || option.equalsIgnoreCase(getString(R.string.add_to_cellar)) || option.equalsIgnoreCase(getString(R.string.add_to_another_cellar)) || option.equalsIgnoreCase(getString(R.string.add_to_another_collection))){
                addToCellarClicked();
            } else if(option.equalsIgnoreCase(getString(R.string.add_to_wishlist)) || option.equalsIgnoreCase(getString(R.string.remove_from_wishlist))){
                wishlistButtonClicked();
            } else if(option.equalsIgnoreCase(getString(R.string.remove_from_cellar)) || option.equalsIgnoreCase(getString(R.string.remove_from_collection))){

                ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_DELETE, getString(R.string.delete_vintage_order_confirm), getString(R.string.remove));
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());


            }

        }

    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Row clicks and supplementary clicks both open the options menu for that position. false
        // is returned after the menu is shown.
        showTagOptions(position);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is detached here, just as onStart detaches an old presenter before
        // replacing it.
        if(wineDetailPresenter != null) {
            wineDetailPresenter.detachView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result that carries data fills the location. A cancelled pick leaves
        // the field as it was.
        if (requestCode == LOCATION_RESULT && resultCode == Activity.RESULT_OK && data != null) {
            locationInputView.setText(data.getStringExtra("location"));
        }

    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int tag, int position) {
        showTagOptions(position);
    }

    public void showTagOptions(int position) {
        // Only Tag items get a menu. Ratings offer share, edit and, with a non-blank comment, copy
        // comments. Collection tags add a view entry worded by isSKS, and all other tags add
        // delete.
        IFlexible item = adapter.getItem(position);

        if (item instanceof Tag) {
            Tag tag = (Tag) item;

            ArrayList<String> tagContent = new ArrayList<>();
            if(tag.isRating()) {
                tagContent.add(getString(R.string.share));
                tagContent.add(getString(R.string.edit));
                if(!WRTools.isNullOrWhitespace(tag.getComment())){
                    tagContent.add(getString(R.string.copy_comments));
                }
            }
            if(tag.isCollection()){
                tagContent.add(getString(WRTools.getSharedPreferences().getBoolean("isSKS", false) ?  R.string.view_collection : R.string.view_cellar));
            }else{
                tagContent.add(getString(R.string.delete));
            }

            MultipleChoiceDialog optionsDialog = MultipleChoiceDialog.newInstance(ID_TAG, tag, getString(R.string.options), tagContent);
            optionsDialog.show(getChildFragmentManager(), optionsDialog.getClass().getSimpleName());

        }
    }

    @Override
    public void ratingWasChanged() {

        // Opens the rating panel only if it is closed. It clears the comment, presets the vintage
        // from the collection tag or the most recent vintage, labels the button for a new rating,
        // and hides the rating list and WILI view. Their tags are left unchanged so cancelClicked
        // can restore them.
        if (rateLL.getVisibility() == View.GONE) {
            commentInputView.setText("");
            changeVintage.setText((inCollection ? getWine().getCollectionTag().getVintage() : getWine().getMostRecentVintage()).getYearString(false, true));
            rate_vintage_button.setText(getString(R.string.rate_wine));

            rateLL.setVisibility(View.VISIBLE);
            tagRecyclerView.setVisibility(View.GONE);


            wiliview.setVisibility(View.GONE);
        }
    }
}
