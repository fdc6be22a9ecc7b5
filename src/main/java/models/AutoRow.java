/*
 * Shows one line of text in a row_item list row, picking either the name or the breadcrumb.
 */
package models;

import android.view.View;

import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

import views.WRTextView;

public class AutoRow extends BaseRecyclerViewItem {

    private String name;
    private String breadcrumb;
    /**
     * When true, bindViewHolder shows breadcrumb instead of name.
     */
    private boolean geography;

    public AutoRow(String name){
        this.name = name;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_item;
    }

    public String getName() {
        return name;
    }

    public String getBreadcrumb(){
        return breadcrumb;
    }

    public void setGeography(boolean geography){
        this.geography = geography;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
        BaseAdapter adapter = (BaseAdapter)adapterPassed;
        ViewHolder holder = (ViewHolder)holderPassed;
        // The choice is made on every bind, so changing geography takes effect the next time the
        // row is bound.
        if(geography) holder.titleTextView.setText(breadcrumb);
        else holder.titleTextView.setText(name);
    }


    /**
     * Looks up title_textview once per inflated view, so binding only sets text.
     */
    static class ViewHolder extends ItemViewHolder {
        public WRTextView titleTextView;

        public ViewHolder(View view, FlexibleAdapter adapterPassed) {
            super(view, adapterPassed);
            titleTextView = (WRTextView)view.findViewById(R.id.title_textview);
        }
    }


    /**
     * Returns 0: the row declares no special Parcelable contents such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
