/*
 * Holds one recommended style together with its wines and turns them into flat list items: the
 * recommendation itself as a header row, followed by one RecWine per non-null wine. Name and
 * description are read from the Style, so a style must be set before they are called.
 * sortRecommendations and addTagsToWines prepare the wines before display. Parcelling writes and
 * reads the fields in one fixed order, with refineType carried as a Serializable. The header
 * layout has nothing bound to it.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.List;

import journal.WineSortType;

import recs.RefineType;

import tools.DBHelper;

public class Recommendation extends BaseRecyclerViewItem implements Parcelable
{
    private long style_id;
    private int order;
    private String message;
    private ArrayList<Wine> wines;
    private Style style;
    /**
     * transient keeps this field out of Java serialization. It is still written to parcels through
     * writeSerializable.
     */
    private transient RefineType refineType;

    public String getName()
    {
        return style.getName();
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setStyle(Style style)
    {
        this.style = style;
    }

    public String getDescription()
    {
        return style.getDescription();
    }

    public void setRefineType(RefineType refineType)
    {
        this.refineType = refineType;
    }

    public RefineType getRefineType()
    {
        return refineType;
    }

    /**
     * The raw list mixes item types: the header first, then the wine rows. Example: wines [A,
     * null, B] produce [this, RecWine(A), RecWine(B)].
     */
    public List getRecommendationListItems()
    {
        List listItems = new ArrayList();

        listItems.add(this);
        for(Wine wine:wines)
        {
            // skip null entries
            if(wine != null)
                listItems.add(new RecWine(wine));
        }

        return listItems;
    }

    public long getStyleId()
    {
        return style_id;
    }

    public int getOrder()
    {
        return order;
    }

    public String getMessage()
    {
        return message;
    }

    public ArrayList<Wine> getWines()
    {
        return wines;
    }

    public Style getStyle()
    {
        return style;
    }


    /**
     * The order here is style_id, order, message, wines, style, refineType. The Parcel constructor
     * must read the fields in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.style_id);
        dest.writeInt(this.order);
        dest.writeString(this.message);
        dest.writeTypedList(wines);
        dest.writeParcelable(this.style, flags);
        dest.writeSerializable(this.refineType);
    }

    public Recommendation()
    {

    }

    public void setWines(ArrayList<Wine> wines)
    {
        this.wines = wines;
    }

    /**
     * createTypedArrayList with Wine.CREATOR is the counterpart of writeTypedList.
     */
    protected Recommendation(Parcel in) {
        this.style_id = in.readLong();
        this.order = in.readInt();
        this.message = in.readString();
        this.wines = in.createTypedArrayList(Wine.CREATOR);
        this.style = (Style) in.readParcelable(Style.class.getClassLoader());
        this.refineType = (RefineType) in.readSerializable();
    }

    public static final Parcelable.Creator<Recommendation> CREATOR = new Parcelable.Creator<Recommendation>() {
        public Recommendation createFromParcel(Parcel source) {
            return new Recommendation(source);
        }

        public Recommendation[] newArray(int size) {
            return new Recommendation[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The style's foods are sorted, and wines is replaced by the name-sorted result. sortItems is
     * handed a copy of the list, not the field's own list object. The double cast through a raw
     * ArrayList converts the element type of the returned list back to Wine.
     */
    public void sortRecommendations()
    {
        Food.sortFoods(style.getFoods());
        wines = (ArrayList<Wine>)(ArrayList)Wine.sortItems(new ArrayList<>(wines), WineSortType.NAME, null);
    }

    /**
     * The database is opened once for the whole loop and closed after it. Each wine is written to
     * the wine table, and every one of its vintages gets the tags stored for it in the database.
     */
    public void addTagsToWines()
    {
        DBHelper.getInstance().openDatabase();
        for(Wine wine:wines)
        {
            DBHelper.getInstance().updateWineTable(wine);

            for(Vintage vintage: wine.getVintages())
            {
                vintage.addTags(DBHelper.getInstance().getVintageTags(vintage));
            }
        }
        DBHelper.getInstance().closeDatabase();
    }


    @Override
    public int getLayoutRes() {
        return R.layout.row_rec_additional_info;
    }


    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * Left empty: the additional-info row has no data-dependent views to fill.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads)
    {
    }


    static class ViewHolder extends ItemViewHolder {

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }
}
