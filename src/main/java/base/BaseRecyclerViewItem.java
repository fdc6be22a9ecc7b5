/*
 * A base list row that can belong to a section under a BaseRecyclerViewHeader. It keeps its header
 * and its selectable and enabled flags, and it parcels them. Layout, holder creation and binding
 * return 0, null or nothing here.
 */
package base;

import android.animation.Animator;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class BaseRecyclerViewItem extends AbstractSectionableItem<BaseRecyclerViewItem.ItemViewHolder, BaseRecyclerViewHeader>implements Parcelable {

  /**
   * Starts with no header section, selectable and enabled.
   */
  public BaseRecyclerViewItem() {
    super(null);
    mSelectable = true;
    mEnabled = true;
  }

  public BaseRecyclerViewItem(BaseRecyclerViewHeader header) {
    super(header);
    mSelectable = true;
    mEnabled = true;
  }

  @Override
  public BaseRecyclerViewHeader getHeader() {
    return header;
  }

  @Override
  public void setHeader(BaseRecyclerViewHeader header) {
    // Assigning a header also switches the selectable and enabled flags back on, whatever they
    // were before.
    this.header = header;
    mSelectable = true;
    mEnabled = true;
  }

  @Override
  public int getLayoutRes() {
    return 0;
  }

  @Override
  public boolean equals(Object inObject) {
    return false;
  }

  @Override
  public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
    return null;
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter, ItemViewHolder holder, int position, List payloads) {

  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The header is written as a nested Parcelable, then the two flags as 1/0 bytes, in the order
    // the Parcel constructor reads them.
    dest.writeParcelable(this.header, flags);
    dest.writeByte(this.mSelectable ? (byte) 1 : (byte) 0);
    dest.writeByte(this.mEnabled ? (byte) 1 : (byte) 0);
  }

  protected BaseRecyclerViewItem(Parcel in) {
    // Passing the header class's loader lets readParcelable find BaseRecyclerViewHeader.CREATOR
    // when it rebuilds the header.
    super((BaseRecyclerViewHeader) in.readParcelable(BaseRecyclerViewHeader.class.getClassLoader()));
    this.mSelectable = in.readByte() != 0;
    this.mEnabled = in.readByte() != 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static class ItemViewHolder extends FlexibleViewHolder {

    public ItemViewHolder(View view, FlexibleAdapter adapter) {
      super(view, adapter);
    }

    @Override
    public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
      super.scrollAnimators(animators, position, isForward);
    }
  }
}
