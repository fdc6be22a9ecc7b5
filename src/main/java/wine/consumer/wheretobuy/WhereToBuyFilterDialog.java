/*
 * A dialog that edits the where-to-buy options. Price and distance ordering exclude each other,
 * and there are also a sort direction, pickup, delivery and shipping toggles, and a vintage year.
 * Each option button keeps its on/off state as a Boolean in its view tag, which the
 * set*ButtonState methods write together with its background. setupLayout seeds the buttons from
 * the sort type passed in the arguments by performing clicks, so the same listener code sets both
 * tags and looks. The filter button reads the tags back into a WhereToBuySortType constant and
 * passes it to filterAndSort. The vintage is chosen in a SelectItemDialog, and the choice comes
 * back through itemSelected.
 */
package wine.consumer.wheretobuy;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import reusable.SelectItemDialog;

import tools.WRTools;

import views.WRButton;
import views.WRVintageButton;

public class WhereToBuyFilterDialog extends BaseDialogFragment implements SelectItemDialog.SelectItemDialogListener {

    /**
     * The selected state of this view is the sort direction: selected means ascending.
     */
    public ImageView ascending;
    public RelativeLayout pickupButton;
    public RelativeLayout deliveryButton;
    public RelativeLayout shippingButton;
    public RelativeLayout distanceButton;
    public RelativeLayout priceButton;
    public WRButton closeButton;
    public WRButton filterButton;
    public WRVintageButton vintageButton;
    public WRButton clearVintage;

    /**
     * Read from the arguments in getDataFromIntent and used only to seed the controls in
     * setupLayout.
     */
    private WhereToBuySortType whereToBuySortType;

    /**
     * Set only by newInstance, so it lives in this field and not in the arguments.
     */
    private WhereToBuyFilterListener whereToBuyFilterListener;

    @Override
    public void bindViews() {
        super.bindViews();

        ascending = (ImageView) getView().findViewById(R.id.ascending);

        pickupButton = (RelativeLayout) getView().findViewById(R.id.pickup_button);

        deliveryButton = (RelativeLayout) getView().findViewById(R.id.delivery_button);

        shippingButton = (RelativeLayout) getView().findViewById(R.id.shipping_button);

        distanceButton = (RelativeLayout) getView().findViewById(R.id.distance_button);

        priceButton = (RelativeLayout) getView().findViewById(R.id.price_button);

        closeButton = (WRButton) getView().findViewById(R.id.close_button);

        filterButton = (WRButton) getView().findViewById(R.id.filter_button);

        vintageButton = (WRVintageButton) getView().findViewById(R.id.vintage_button);

        clearVintage = (WRButton) getView().findViewById(R.id.clear_vintage);

        // The list holds the upper-cased non-vintage label, then 100 years counting down from the
        // current year to 99 years before it, so 101 entries in total.
        getView().findViewById(R.id.vintage_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> data = new ArrayList<>();
                data.add(getContext().getString(R.string.nonvintage).toUpperCase());
                int currentYear = new GregorianCalendar().get(Calendar.YEAR);
                for (int i = currentYear; i > (currentYear - 100); i--) {
                    data.add(String.valueOf(i));
                }

                // The current button text is passed as the present choice. This dialog is the
                // listener, so the pick comes back in itemSelected, and the child fragment manager
                // ties the picker to this dialog.
                SelectItemDialog vintageDialog = SelectItemDialog.newInstance(null, vintageButton.getText().toString(), data, WhereToBuyFilterDialog.this, null, false, true);
                vintageDialog.show(getChildFragmentManager(), vintageDialog.getClass().getSimpleName());
            }
        });

        getView().findViewById(R.id.ascending).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the direction and then redraws the arrow to match the new state.
                ascending.setSelected(!ascending.isSelected());
                handleAscendingImage();
            }
        });

        getView().findViewById(R.id.clear_vintage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text is the only record of the chosen vintage, because the filter
                // action converts this text back with WRTools.getVintageIntFromString.
                clearVintage.setVisibility(View.GONE);
                vintageButton.setText(getString(R.string.filter_by_vintage));
            }
        });
    }

    public void handleAscendingImage() {
        ascending.setImageResource(ascending.isSelected() ? R.drawable.ic_sort_up : R.drawable.ic_sort_down);
    }

    /**
     * The sort type goes into the arguments as a Serializable. An enum serializes by name, so
     * after a round trip the flags come from the shared constant as it is at that time.
     */
    public static WhereToBuyFilterDialog newInstance(WhereToBuySortType whereToBuySortType, WhereToBuyFilterListener whereToBuyFilterListener) {
        WhereToBuyFilterDialog whereToBuyFilterDialog = new WhereToBuyFilterDialog();
        whereToBuyFilterDialog.whereToBuyFilterListener = whereToBuyFilterListener;

        Bundle bundle = new Bundle();
        bundle.putSerializable("whereToBuySortType", whereToBuySortType);
        whereToBuyFilterDialog.setArguments(bundle);

        return whereToBuyFilterDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_where_to_buy_filter, container);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();

        // Needs the arguments set by newInstance; on a dialog created without them, getArguments
        // returns null and this call fails.
        whereToBuySortType = (WhereToBuySortType) getArguments().getSerializable("whereToBuySortType");
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        vintageButton.switchToBlueText();

        // Every toggle tag must hold a Boolean before any click, because the click listener and
        // the filter action cast and unbox these tags.
        distanceButton.setTag(false);
        shippingButton.setTag(false);
        priceButton.setTag(false);
        pickupButton.setTag(false);
        deliveryButton.setTag(false);

        // Distance and price act as a pair: clicking either one turns it on and the other off, and
        // clicking the active one leaves it on. Delivery, shipping and pickup each flip
        // independently.
        View.OnClickListener sortOptionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.distance_button) {
                    setPriceButtonState(false);
                    setDistanceButtonState(true);
                } else if (view.getId() == R.id.price_button) {
                    setPriceButtonState(true);
                    setDistanceButtonState(false);
                } else if (view.getId() == R.id.delivery_button) {
                    setDeliveryButtonState(!(Boolean) deliveryButton.getTag());
                } else if (view.getId() == R.id.shipping_button) {
                    setShippingButtonState(!(Boolean) shippingButton.getTag());
                } else if (view.getId() == R.id.pickup_button) {
                    setPickupButtonState(!(Boolean) pickupButton.getTag());
                }
            }
        };

        distanceButton.setOnClickListener(sortOptionListener);

        pickupButton.setOnClickListener(sortOptionListener);

        deliveryButton.setOnClickListener(sortOptionListener);

        shippingButton.setOnClickListener(sortOptionListener);

        priceButton.setOnClickListener(sortOptionListener);

        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.close_button) {
                    dismiss();
                } else if (view.getId() == R.id.filter_button) {
                    dismiss();

                    // Price is chosen when its tag is true, otherwise distance. The setters below
                    // change the shared enum constant itself, so every holder of that constant,
                    // such as the presenter's current sort type, sees the new flags.
                    WhereToBuySortType type = (Boolean) priceButton.getTag() ? WhereToBuySortType.PRICE : WhereToBuySortType.DISTANCE;
                    // The vintage is rebuilt from the visible button text, whether that is a year,
                    // the non-vintage label or the placeholder.
                    type.setVintage_year(WRTools.getVintageIntFromString(vintageButton.getText().toString()));
                    type.setPickup((Boolean) pickupButton.getTag());
                    type.setDelivery((Boolean) deliveryButton.getTag());
                    type.setShipping((Boolean) shippingButton.getTag());
                    type.setAscending(ascending.isSelected());

                    // After recreation the field is null; the listener is then the fragment that
                    // showed this dialog.
                    if (whereToBuyFilterListener == null)
                        whereToBuyFilterListener = (WhereToBuyFilterListener) getParentFragment();
                    whereToBuyFilterListener.filterAndSort(type);
                }
            }
        };

        closeButton.setOnClickListener(actionListener);

        filterButton.setOnClickListener(actionListener);

        // This must run after the tags are initialised and the listeners attached. The simulated
        // click goes through the same listener, so the tag and the background agree.
        if (whereToBuySortType == WhereToBuySortType.PRICE) {
            priceButton.performClick();
        } else if (whereToBuySortType == WhereToBuySortType.DISTANCE) {
            distanceButton.performClick();
        }

        // The direction is set directly rather than by clicking, because a click would toggle it
        // relative to its present state.
        if (whereToBuySortType.isAscending()) {
            ascending.setSelected(true);
        } else {
            ascending.setSelected(false);
        }
        handleAscendingImage();

        // The toggles all start false, so one click turns each saved flag on.
        if (whereToBuySortType.isPickup()) {
            pickupButton.performClick();
        }

        if (whereToBuySortType.isDelivery()) {
            deliveryButton.performClick();
        }

        if (whereToBuySortType.isShipping()) {
            shippingButton.performClick();
        }

        // A vintage year of -1 means no vintage filter. Any other value is shown as text, and the
        // clear button is made visible.
        if (whereToBuySortType.getVintage_year() != -1) {
            vintageButton.setText(WRTools.getVintageStringFromInt(whereToBuySortType.getVintage_year()));
            clearVintage.setVisibility(View.VISIBLE);
        } else {
            vintageButton.setText(getString(R.string.filter_by_vintage));
        }
    }

    public void setPriceButtonState(boolean isActive) {
        // The tag is what the filter action reads, and the background only mirrors it.
        priceButton.setTag(isActive);
        priceButton.setBackgroundResource(isActive ? R.drawable.background_option_right_selected : R.drawable.background_option_right_selector);
    }

    public void setDistanceButtonState(boolean isActive) {
        distanceButton.setTag(isActive);
        distanceButton.setBackgroundResource(isActive ? R.drawable.background_option_left_selected : R.drawable.background_option_left_selector);
    }

    public void setDeliveryButtonState(boolean isActive) {
        deliveryButton.setTag(isActive);
        deliveryButton.setBackgroundResource(isActive ? R.drawable.background_option_center_selected : R.drawable.background_option_center_selector);
    }

    public void setPickupButtonState(boolean isActive) {
        pickupButton.setTag(isActive);
        pickupButton.setBackgroundResource(isActive ? R.drawable.background_option_right_selected : R.drawable.background_option_right_selector);
    }

    public void setShippingButtonState(boolean isActive) {
        shippingButton.setTag(isActive);
        shippingButton.setBackgroundResource(isActive ? R.drawable.background_option_left_selected : R.drawable.background_option_left_selector);
    }

    @Override
    public void itemSelected(Parcelable id, String item) {
        vintageButton.setText(item);
        clearVintage.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the options built when the filter button is pressed.
     */
    public interface WhereToBuyFilterListener {
        void filterAndSort(WhereToBuySortType whereToBuySortType);
    }
}
