/*
 * A section header row for a FlexibleAdapter list, carrying a drawable resource id and a label.
 * The adapter calls getLayoutRes to inflate row_header, then createViewHolder, then bindViewHolder
 * to fill the text and apply the icon rule. Instances survive parceling: writeToParcel and the
 * Parcel constructor move icon, text, stickiness and the selectable and enabled flags in one fixed
 * order.
 */
package base;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.List;

import tools.WRTools;
import tools.WineRingApp;

import views.WRTextView;

public class BaseRecyclerViewHeader extends AbstractHeaderItem<BaseRecyclerViewHeader.HeaderViewHolder> implements IFilterable, Parcelable {
  /**
   * Parcelable needs this CREATOR to rebuild headers; it hands each parcel to the protected Parcel
   * constructor.
   */
  public static final Creator<BaseRecyclerViewHeader> CREATOR = new Creator<BaseRecyclerViewHeader>() {
    @Override
    public BaseRecyclerViewHeader createFromParcel(Parcel source) {
      return new BaseRecyclerViewHeader(source);
    }

    @Override
    public BaseRecyclerViewHeader[] newArray(int size) {
      return new BaseRecyclerViewHeader[size];
    }
  };
  private int icon;
  private String text;
  /**
   * Passed into every HeaderViewHolder this item creates, so the adapter can pin the header while
   * scrolling.
   */
  private boolean isSticky;

  /**
   * With no arguments, icon stays 0 and text stays null, so binding shows a header with no icon
   * and an empty label.
   */
  public BaseRecyclerViewHeader() {
    super();
    isSticky = true;
    mSelectable = true;
    mEnabled = true;
  }

  public BaseRecyclerViewHeader(int icon, String text) {
    this();
    this.icon = icon;
    this.text = text;
    this.isSticky = true;
  }

  /**
   * The two-argument constructor forces sticky to true; the last assignment here then replaces it
   * with the caller's value.
   */
  public BaseRecyclerViewHeader(int icon, String text, boolean isSticky) {
    this(icon, text);
    this.icon = icon;
    this.text = text;
    this.isSticky = isSticky;
  }

  public String getText() {
    return text;
  }

  public int getIcon() {
    return icon;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BaseRecyclerViewHeader header = (BaseRecyclerViewHeader) o;
    // Only icon and text decide equality, so two headers that differ only in stickiness or flags
    // count as equal.
    if (icon != header.icon) return false;
    return text != null ? text.equals(header.text) : header.text == null;
  }

  @Override
  public int hashCode() {
    // Mirrors equals: icon 5 with null text gives 31 * 5 + 0 = 155.
    int result = icon;
    result = 31 * result + (text != null ? text.hashCode() : 0);
    return result;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.row_header;
  }

  @Override
  public HeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
    return new HeaderViewHolder(view, adapter, isSticky);
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
    // Null or whitespace-only text clears the view, so a reused holder never keeps an earlier
    // row's label.
    if (WRTools.isNullOrWhitespace(getText())) holder.headerText.setText("");
    else holder.headerText.setText(getText());

    // icon -1 hides the whole header, icon 0 shows the header without an icon
    if (getIcon() == -1) {
      // Besides making the view GONE, this sets the item's own hidden flag in the adapter model.
      setHidden(true);
      holder.itemView.setVisibility(View.GONE);
    } else if (getIcon() == 0) {
      setHidden(false);
      holder.itemView.setVisibility(View.VISIBLE);
      holder.headerIcon.setVisibility(View.GONE);
    } else {
      // Any value other than -1 or 0 is used as a drawable resource id.
      setHidden(false);
      holder.itemView.setVisibility(View.VISIBLE);
      holder.headerIcon.setVisibility(View.VISIBLE);
      holder.headerIcon.setImageResource(getIcon());
    }
  }

  @Override
  public boolean filter(Serializable constraint) {
    // Returns false for every constraint, so a filter never matches this header.
    return false;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Booleans go out as single bytes (1 or 0), and the order must match the Parcel constructor
    // exactly.
    dest.writeInt(this.icon);
    dest.writeString(this.text);
    dest.writeByte(this.isSticky ? (byte) 1 : (byte) 0);
    dest.writeByte(this.mSelectable ? (byte) 1 : (byte) 0);
    dest.writeByte(this.mEnabled ? (byte) 1 : (byte) 0);
  }

  /**
   * Does not chain to the no-argument constructor, so every field, flags included, comes only from
   * the parcel.
   */
  protected BaseRecyclerViewHeader(Parcel in) {
    this.icon = in.readInt();
    this.text = in.readString();
    this.isSticky = in.readByte() != 0;
    this.mSelectable = in.readByte() != 0;
    this.mEnabled = in.readByte() != 0;
  }

  public String getBubbleText() {
    // Unlike binding, which shows an empty label, this falls back to the app's R.string.empty text
    // for null or whitespace.
    if (WRTools.isNullOrWhitespace(text)) return  WineRingApp.getAppContext().getString(R.string.empty);
    else return text;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static class HeaderViewHolder extends FlexibleViewHolder {
    public ImageView headerIcon;
    public WRTextView headerText;

    public HeaderViewHolder(View view, FlexibleAdapter adapter, boolean isSticky) {
      super(view, adapter, isSticky);
      // The casts assume the inflated layout holds views with these ids and types.
      headerIcon = (ImageView) view.findViewById(R.id.headerIcon);
      headerText = (WRTextView) view.findViewById(R.id.headerText);
    }
  }
}
