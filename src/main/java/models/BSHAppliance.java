/*
 * Holds one appliance record with three temperature readings, a unit, a sabbath flag and an image,
 * and shows it as a list row that can also be passed between Android components as a Parcelable.
 * The constructor parses the image from JSON. bindViewHolder formats each temperature with the
 * unit symbol and hides the middle zone when its value is 0. The ViewHolder forwards taps on the
 * edit icon and on each zone to the adapter's supplementary listener with codes 0 to 3.
 * writeToParcel and the Parcel constructor must keep the same field order, and sortAppliances
 * orders a list by name with nulls last.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tools.WRTools;

import views.WRTextView;

public class BSHAppliance extends BaseRecyclerViewItem implements Parcelable {

    public long id;
    public int temperature_1;
    public int temperature_2;
    public int temperature_3;
    public String name;
    public String haid;
    public boolean sabbath_mode_enabled;
    public Media primary_image;
    public String temperature_unit;

    public BSHAppliance(long id, int temp1, int temp2, int temp3, String name, String haid, boolean sabbathMode, String jsonImage, String temp_unit){
        this.id = id;
        this.temperature_1 = temp1;
        this.temperature_2 = temp2;
        this.temperature_3 = temp3;
        this.name = name;
        this.haid = haid;
        this.sabbath_mode_enabled = sabbathMode;
        // jsonImage is a JSON string that WRTools.convertJsonToObject turns into a Media object.
        this.primary_image = (Media) WRTools.convertJsonToObject(jsonImage, Media.class);
        this.temperature_unit = temp_unit;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTemperature_1() {
        return temperature_1;
    }

    public void setTemperature_1(int temperature_1) {
        this.temperature_1 = temperature_1;
    }

    public int getTemperature_2() {
        return temperature_2;
    }

    public void setTemperature_2(int temperature_2) {
        this.temperature_2 = temperature_2;
    }

    public int getTemperature_3() {
        return temperature_3;
    }

    public void setTemperature_3(int temperature_3) {
        this.temperature_3 = temperature_3;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Any unit other than fahrenheit, matched case-insensitively, gives °C. temperature_unit must
     * be non-null, since equalsIgnoreCase is called on it. For example, FAHRENHEIT gives °F and
     * celsius gives °C.
     */
    public String getTemperatureSymbol(){
        if(temperature_unit.equalsIgnoreCase("fahrenheit")){
            return "°F";
        }else{
            return "°C";
        }
    }

    public String getHaid() {
        return haid;
    }

    public void setHaid(String haid) {
        this.haid = haid;
    }

    public boolean isSabbath_mode_enabled() {
        return sabbath_mode_enabled;
    }

    public void setSabbath_mode_enabled(boolean sabbath_mode_enabled) {
        this.sabbath_mode_enabled = sabbath_mode_enabled;
    }

    public Media getPrimary_image() {
        return primary_image;
    }

    public void setPrimary_image(Media primary_image) {
        this.primary_image = primary_image;
    }

    public String getTemperature_unit() {
        return temperature_unit;
    }

    public void setTemperature_unit(String temperature_unit) {
        this.temperature_unit = temperature_unit;
    }

    /**
     * Sorts the passed list in place and returns that same list, not a copy.
     */
    public static ArrayList<BSHAppliance> sortAppliances(ArrayList<BSHAppliance> appliances){
        Comparator<BSHAppliance> comparator = new ApplianceComparator();
        Collections.sort(appliances, comparator);
        return appliances;
    }

    /**
     * Returns null when there is no image, when its path is blank or when the path contains
     * placeholder, so a placeholder path is treated like no image.
     */
    public String getImage(){
        if(primary_image == null ||
                WRTools.isNullOrWhitespace(primary_image.getPath()) ||
                primary_image.getPath().contains("placeholder"))
        {
            return null;
        }
        return primary_image.getPath();
    }

    public static class ApplianceComparator implements Comparator<BSHAppliance>{
        @Override
        public int compare(BSHAppliance o1, BSHAppliance o2) {
            // Nulls sort after every appliance: when o1 is null the result is 1, so it moves
            // right, and two nulls are equal. Non-null pairs are ordered by
            // WRTools.alphaSortIgnoreThe on their names.
            if(o1 == null && o2 == null) return 0;
            if(o1 == null) return 1;
            if(o2 == null) return -1;
            return WRTools.alphaSortIgnoreThe(o1.getName(), o2.getName());
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_appliance;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
        BaseAdapter adapter = (BaseAdapter)adapterPassed;
        ViewHolder holder = (ViewHolder)holderPassed;
        // Each temperature is shown as the number plus the symbol; for example, 7 with a
        // fahrenheit unit gives 7°F.
        holder.bottomTemp.setText(Integer.toString(getTemperature_3()) + getTemperatureSymbol());
        // A middle temperature of exactly 0 hides its zone. Otherwise VISIBLE is set again,
        // because a recycled holder may still be hidden from an earlier row. For example,
        // temperatures 12, 0 and 6 in Celsius show 12°C on top, no middle zone and 6°C at the
        // bottom.
        if(getTemperature_2() == 0) holder.middleTempRL.setVisibility(View.GONE);
        else {
            holder.middleTempRL.setVisibility(View.VISIBLE);
            holder.middleTemp.setText(Integer.toString(getTemperature_2()) + getTemperatureSymbol());
        }
        holder.topTemp.setText(Integer.toString(getTemperature_1()) + getTemperatureSymbol());
        holder.name.setText(getName());
        // The image is requested at the view's current pixel size.
        WRTools.showImage(holder.image, getImage(), holder.image.getWidth(), holder.image.getHeight());
    }

    static class ViewHolder extends ItemViewHolder {
        public WRTextView topTemp;
        public WRTextView middleTemp;
        public WRTextView bottomTemp;
        public SimpleDraweeView image;
        public ImageView edit;
        public WRTextView name;
        public RelativeLayout topTempRL;
        public RelativeLayout middleTempRL;
        public RelativeLayout bottomTempRL;

        public ViewHolder(View view, FlexibleAdapter adapterPassed) {
            super(view, adapterPassed);
            topTemp = (WRTextView) view.findViewById(R.id.topTemp);
            middleTemp = (WRTextView) view.findViewById(R.id.middleTemp);
            bottomTemp = (WRTextView) view.findViewById(R.id.bottomTemp);
            image = (SimpleDraweeView) view.findViewById(R.id.image);
            edit = (ImageView) view.findViewById(R.id.edit);
            name = (WRTextView) view.findViewById(R.id.name);
            topTempRL = (RelativeLayout) view.findViewById(R.id.topTempRL);
            middleTempRL = (RelativeLayout) view.findViewById(R.id.middleTempRL);
            bottomTempRL = (RelativeLayout) view.findViewById(R.id.bottomTempRL);

            // Each tap reports a code to the adapter's supplementary listener: 0 for edit, 1 for
            // the top zone, 2 for the middle and 3 for the bottom. The row's position is read at
            // tap time, and the listener tells the taps apart by this code.
            edit.setOnClickListener((v)-> {
                ((BaseAdapter) adapterPassed).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapterPassed, 0, getFlexibleAdapterPosition());
            });
            topTempRL.setOnClickListener((v)->{
                ((BaseAdapter) adapterPassed).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapterPassed, 1, getFlexibleAdapterPosition());
            });
            middleTempRL.setOnClickListener((v)->{
                ((BaseAdapter) adapterPassed).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapterPassed, 2, getFlexibleAdapterPosition());
            });
            bottomTempRL.setOnClickListener((v)->{
                ((BaseAdapter) adapterPassed).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapterPassed, 3, getFlexibleAdapterPosition());
            });
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the exact order the Parcel constructor reads them, so adding or
        // moving a field needs the same change in both.
        dest.writeLong(this.id);
        dest.writeInt(this.temperature_1);
        dest.writeInt(this.temperature_2);
        dest.writeInt(this.temperature_3);
        dest.writeString(this.name);
        dest.writeString(this.haid);
        // The boolean is stored as byte 1 or 0 and read back as nonzero.
        dest.writeByte(this.sabbath_mode_enabled ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.primary_image, flags);
        dest.writeString(this.temperature_unit);
    }

    /**
     * Leaves every field at its default, so temperature_unit stays null until it is set.
     */
    public BSHAppliance() {
    }

    protected BSHAppliance(Parcel in) {
        this.id = in.readLong();
        this.temperature_1 = in.readInt();
        this.temperature_2 = in.readInt();
        this.temperature_3 = in.readInt();
        this.name = in.readString();
        this.haid = in.readString();
        this.sabbath_mode_enabled = in.readByte() != 0;
        // Media's class loader is needed to rebuild the nested Parcelable image.
        this.primary_image = in.readParcelable(Media.class.getClassLoader());
        this.temperature_unit = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds items through the Parcel constructor
     * and makes typed arrays.
     */
    public static final Parcelable.Creator<BSHAppliance> CREATOR = new Parcelable.Creator<BSHAppliance>() {
        @Override
        public BSHAppliance createFromParcel(Parcel source) {
            return new BSHAppliance(source);
        }

        @Override
        public BSHAppliance[] newArray(int size) {
            return new BSHAppliance[size];
        }
    };
}
