/*
 * Models one feed entry, built from an id, a raw API timestamp and a JSON message template, and
 * renders it as a FlexibleAdapter row. The row shows a title, an optional subtitle, HTML text
 * before and after an embedded group, a relative date and a category icon. Below that text it can
 * show one embedded group, laid out according to the group's layout string. Taps on the embedded
 * views store the chosen URL in linkActivated and forward the click to the adapter's supplementary
 * listener. Items in the horizontal inner list instead tag their views with a URL string, which
 * onSupplementaryItemClick opens. Every nested type is Parcelable, and each one's write order must
 * match its read order.
 */
package models;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;
import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFilterable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import journal.Journalable;

import tools.WRTools;
import tools.WineRingApp;

import views.HorizontalSpaceItemDecoration;
import views.WRTextView;

/**
 * Acts as the row item, as the filter target for the adapter's search, and as the supplementary
 * click listener handed to the inner list adapter that setupRecyclerView creates.
 */
public class FeedMessage extends BaseRecyclerViewItem implements FlexibleAdapter.OnItemClickListener, BaseAdapter.MultiSupplementaryOnItemClickListener, IFilterable, Journalable {
        private long id;
        /**
         * Raw timestamp string from the API. It is parsed on demand and compared as plain text by
         * FeedMessageComparator.
         */
        private String created_at;
        private boolean hide;
        /**
         * Parsed once in the public constructor and read by almost every render method, which
         * assume it is non-null.
         */
        private FeedMessageTemplate message_template;
        /**
         * Written by the ViewHolder click listeners just before a click is forwarded, so that a
         * handler can read back, through getLinkActivated, which URL was chosen.
         */
        private String linkActivated;
        /**
         * Lazy cache for getCreatedAtDate. It is transient and absent from the parcel, so an
         * unparcelled copy starts with null and parses again on first use.
         */
        private transient Date createdAtDate;
        /**
         * Neither this flag nor show_notification is assigned in the shown code outside the parcel
         * constructor. Their getters expose them as they were filled in.
         */
        private boolean show_badge;
        private boolean show_notification;

        /**
         * The template arrives as a JSON string and is converted with WRTools.convertJsonToObject.
         * The result is cast, so a parse that returns a non-template object fails here with a
         * ClassCastException.
         */
        public FeedMessage(long id, String created_at, String message_template, boolean hide) {
            this.id = id;
            this.created_at = created_at;
            this.message_template = (FeedMessageTemplate) WRTools.convertJsonToObject(message_template, FeedMessageTemplate.class);
            this.hide = hide;
            createdAtDate = null;
        }

        /**
         * Collections.sort reorders the given list in place. The returned list is that same
         * instance, not a copy, so callers holding the list see the new order too.
         */
        public static ArrayList<FeedMessage> sortMessages(ArrayList<FeedMessage> feedData) {
            FeedMessageComparator comparator = new FeedMessageComparator();
            Collections.sort(feedData, comparator);
            return feedData;
        }

        /**
         * Sorts the embedded group members in place by ascending order value, with null entries
         * placed last. setupRecyclerView uses it before handing the list to the inner adapter.
         */
        public static ArrayList<FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem> sortItems(ArrayList<FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem> items) {
            FeedMessageEmbeddedGroupItemComparator comparator = new FeedMessageEmbeddedGroupItemComparator();
            Collections.sort(items, comparator);
            return items;
        }

        /**
         * Search match. Every whitespace-separated token of the query must occur,
         * case-insensitively, in at least one of title, pre text, post text or subtitle. The
         * constraint must be a non-null String, because it is cast and lowercased without a check.
         */
        @Override
        public boolean filter(Serializable constraint) {
            String query = (String) constraint;
            //Split query in word tokens
            String[] tokens = query.toLowerCase().split("\\s+");
            boolean found = true;
            for (String token : tokens) {
                // Each template field is null-checked before it is lowercased, so a missing field
                // only fails to match. If all four fields are null, any token fails, and even an
                // empty query returns false.
                if (!((getMessage_template() != null && getMessage_template().getTitle() != null && getMessage_template().getTitle().toLowerCase().contains(token))
                        || (getMessage_template() != null && getMessage_template().getPost_embedded_group_text() != null && getMessage_template().getPost_embedded_group_text().toLowerCase().contains(token))
                        || (getMessage_template() != null && getMessage_template().getPre_embedded_group_text() != null && getMessage_template().getPre_embedded_group_text().toLowerCase().contains(token))
                        || (getMessage_template() != null && getMessage_template().getSubtitle() != null && getMessage_template().getSubtitle().toLowerCase().contains(token))
                        )) {
                    //The moment one filter does not return true, break
                    found = false;
                    break;
                }
            }
            //at the end found will return true ONLY if all filters return true
            return found;
        }

        public boolean isShowBadge() {
            return show_badge;
        }

        public boolean isShowNotification() {
            return show_notification;
        }

        /**
         * Requires a non-null template and embedded group, and a member list with at least one
         * entry. An empty list throws IndexOutOfBoundsException. The entry returned is whatever
         * sits at index 0, which after setupRecyclerView's in-place sort is the lowest order
         * value.
         */
        public FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem getFirstItem() {
            return getMessage_template().getEmbedded_group().getEmbedded_group_members().get(0);
        }

        public String getLinkActivated() {
            return linkActivated;
        }

        public void setLinkActivated(String linkActivated) {
            this.linkActivated = linkActivated;
        }

        public boolean isHide() {
            return hide;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getCreated_at() {
            return created_at;
        }

        /**
         * Parses created_at only on the first call and caches the Date for later calls. A null
         * result from the conversion is not cached, so the parse is retried on each call.
         */
        public Date getCreatedAtDate() {
            if (createdAtDate == null) {
                createdAtDate = WRTools.convertAPITimeStampToDate(getCreated_at());
            }
            return createdAtDate;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }

        public FeedMessageTemplate getMessage_template() {
            return message_template;
        }

        public void setMessage_template(FeedMessageTemplate message_template) {
            this.message_template = message_template;
        }

        /**
         * All feed messages share this single row layout. The embedded variants are switched on
         * and off inside it rather than through separate view types.
         */
        @Override
        public int getLayoutRes() {
            return R.layout.row_feed;
        }

        @Override
        public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ViewHolder(view, adapter);
        }

        /**
         * Binds in a fixed order: the text fields, the date and the icon first, then every
         * embedded view is hidden, and then only the views for the current layout string are shown
         * again. Because rows are recycled, each bind must overwrite or hide whatever the previous
         * message left behind.
         */
        @Override
        public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
            BaseAdapter adapter = (BaseAdapter) adapterPassed;
            ViewHolder holder = (ViewHolder) holderPassed;
            // The title is set directly, so a null title shows as empty text rather than hiding
            // the view.
            holder.title.setText(getMessage_template().getTitle());

            WRTools.showOrHideTextView(getMessage_template().getSubtitle(), holder.subheading);

            // Blank or null pre text collapses the view. Otherwise the text is parsed as HTML so
            // that links inside it become tappable spans.
            if (WRTools.isNullOrWhitespace(getMessage_template().getPre_embedded_group_text()))
                holder.pretext.setVisibility(View.GONE);
            else {
                holder.pretext.setVisibility(View.VISIBLE);
                // The parsed HTML is cast to Spannable so that extra spans can be attached to it
                // in place.
                Spannable spannable = (Spannable) Html.fromHtml(getMessage_template().getPre_embedded_group_text());
                URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

                // For each link span, an UnderlineSpan whose draw-state override clears the
                // paint's underline flag is laid over the same start and end range.
                for (URLSpan span : spans) {
                    int start = spannable.getSpanStart(span);
                    int end = spannable.getSpanEnd(span);
                    spannable.setSpan(new UnderlineSpan() {
                        @Override
                        public void updateDrawState(TextPaint tp) {
                            tp.setUnderlineText(false);
                        }
                    }, start, end, 0);
                }
                holder.pretext.setText(spannable);
                // LinkMovementMethod makes the URLSpans respond to taps. Without it the links
                // would render but not open.
                holder.pretext.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Mirrors the pre-text handling above for the text shown after the embedded group.
            if (WRTools.isNullOrWhitespace(getMessage_template().getPost_embedded_group_text()))
                holder.posttext.setVisibility(View.GONE);
            else {
                holder.posttext.setVisibility(View.VISIBLE);
                Spannable spannable = (Spannable) Html.fromHtml(getMessage_template().getPost_embedded_group_text());
                URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

                for (URLSpan span : spans) {
                    int start = spannable.getSpanStart(span);
                    int end = spannable.getSpanEnd(span);
                    spannable.setSpan(new UnderlineSpan() {
                        @Override
                        public void updateDrawState(TextPaint tp) {
                            tp.setUnderlineText(false);
                        }
                    }, start, end, 0);
                }
                holder.posttext.setText(spannable);
                holder.posttext.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The timestamp is parsed again here, without the getCreatedAtDate cache, and then
            // formatted as a relative time string.
            Date date = WRTools.convertAPITimeStampToDate(getCreated_at());
            holder.date.setText(WRTools.getTimeAgo(date));

            // The icon loads only when a category exists. It then also needs a non-null icon Media
            // on that category, since getPath is called on it directly.
            if (getMessage_template().getMessage_template_category() != null)
                WRTools.showImage(holder.icon, getMessage_template().getMessage_template_category().getIcon().getPath(), WRTools.convertDpToPixel(30), 0, null, 100);

            // Must run before the switch. Each case only turns on its own views, so without this
            // reset a recycled row could still show, for example, a wine card from an earlier
            // message.
            hideAllBeforePotentiallyShowingAgain(holder);

            // A group with a null or blank layout shows nothing embedded. The group's title and
            // text are set only when the layout string is present.
            if (getMessage_template().getEmbedded_group() != null && !WRTools.isNullOrWhitespace(getMessage_template().getEmbedded_group().getLayout())) {
                WRTools.showOrHideTextView(getMessage_template().getEmbedded_group().getTitle(), holder.indentedTitle);
                WRTools.showOrHideTextView(getMessage_template().getEmbedded_group().getText(), holder.indentedText);
                // Exact string match on the layout. An unlisted value sets the group title and
                // text, but the embedded container stays hidden because setupIndentedView is never
                // called.
                switch (getMessage_template().getEmbedded_group().getLayout()) {
                    // Each layout comes in "_indented" and "_bleed" forms. Both forms of a pair
                    // run the same code here.
                    case "wine_indented":
                    case "wine_bleed":
                        setupIndentedView(holder);
                        setupWine(getFirstItem(), holder.indentedWineView, holder.indentedWineImage, holder.indentedName, holder.indentedRegion, holder.indentedGrape, holder.indentedPrice, holder.indentedVintage);
                        break;
                    case "collection_indented":
                    case "collection_bleed":
                        setupIndentedView(holder);
                        setupCollection(getFirstItem(), holder.indentedCollectionView, holder.indentedCollectionImageView, holder.indentedCollectionDisplayName, holder.indentedCollectionDate, holder.indentedCollectionVenueName);
                        break;
                    // Plural layouts show every member in a horizontal RecyclerView instead of a
                    // single card.
                    case "wines_indented":
                    case "wines_bleed":
                    case "channels_indented":
                    case "channels_bleed":
                    case "media_indented":
                    case "media_bleed":
                    case "collections_indented":
                    case "collections_bleed":
                        setupIndentedView(holder);
                        setupRecyclerView(holder.indentedRV);
                        break;
                    // A single media item. Its type picks the view: "video" shows the thumbnail
                    // and play button, "image" and "animated_gif" show the picture, and any other
                    // type leaves only the container visible.
                    case "medium_indented":
                    case "medium_bleed":
                        setupIndentedView(holder);
                        FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem item = getFirstItem();
                        // getType is dereferenced, so the first item must have a non-null type.
                        // The comparisons ignore case.
                        if (item.getType().equalsIgnoreCase("video"))
                            setupVideo(item, holder.indentedImage, holder.indentedPlayButton);
                        else if (item.getType().equalsIgnoreCase("image") || item.getType().equalsIgnoreCase("animated_gif"))
                            setupImage(item, holder.indentedImage, (item.getType().equalsIgnoreCase("animated_gif")));
                        break;
                    case "channel_indented":
                    case "channel_bleed":
                        setupIndentedView(holder);
                        setupChannel(getFirstItem(), holder.indentedChannelView, holder.indentedChannelImageView, holder.indentedChannelDisplayName);
                        break;
                    // Incentive cards also depend on a non-null status. See setupIncentive.
                    case "incentive_indented":
                    case "incentive_bleed":
                        setupIndentedView(holder);
                        setupIncentive(getFirstItem(), holder.indentedIncentiveView, holder.indentedIncentiveWRImage, holder.indentedIncentiveMerchantImage, holder.indentedIncentiveTitle, holder.indentedIncentiveDescription, holder.indentedIncentiveValue, holder.indentedIncentiveTerms, holder.indentedIncentiveStatus);
                        break;
                }
            }
        }

        /**
         * Shows the embedded container and tags it with this message. The ViewHolder's
         * indentedView listener reads that tag to reach the group link.
         */
        public void setupIndentedView(ViewHolder holder) {
            holder.indentedView.setVisibility(View.VISIBLE);
            holder.indentedView.setTag(this);
        }

        /**
         * Collapses every embedded view, including the media image's parent container, to reach a
         * known blank state before the layout switch. The group title and text are not touched
         * here, because bindViewHolder sets them itself.
         */
        public void hideAllBeforePotentiallyShowingAgain(ViewHolder holder) {
            holder.indentedView.setVisibility(View.GONE);
            holder.indentedWineView.setVisibility(View.GONE);
            ((View) holder.indentedImage.getParent()).setVisibility(View.GONE);
            holder.indentedPlayButton.setVisibility(View.GONE);
            holder.indentedCollectionView.setVisibility(View.GONE);
            holder.indentedChannelView.setVisibility(View.GONE);
            holder.indentedIncentiveView.setVisibility(View.GONE);
            holder.indentedRV.setVisibility(View.GONE);
        }

        /**
         * Builds a fresh horizontal adapter on every bind. This message is passed to it, and its
         * onSupplementaryItemClick below handles URL-tagged views, which are the kind the item
         * holders produce.
         */
        public void setupRecyclerView(RecyclerView rv) {
            rv.setVisibility(View.VISIBLE);
            // A new adapter per bind replaces the one left by a recycled row, so no items from a
            // previous message remain.
            BaseAdapter adapter = new BaseAdapter(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(rv.getContext(), LinearLayoutManager.HORIZONTAL, false);
            // The RecyclerView survives recycling, so the spacing decoration is added only when
            // none is present. Adding it on every bind would stack the padding once per bind.
            if (rv.getItemDecorationCount() == 0)
                rv.addItemDecoration(new HorizontalSpaceItemDecoration((int) rv.getContext().getResources().getDimension(R.dimen.padding_outside)));
            rv.setLayoutManager(layoutManager);
            rv.setAdapter(adapter);
            rv.setHasFixedSize(true);
            // Sorts the group's member list in place by order before it becomes the adapter's data
            // set.
            adapter.updateDataSet(sortItems(getMessage_template().getEmbedded_group().getEmbedded_group_members()));
        }

        /**
         * Handles clicks that carry a URL string in the clicked view's tag. A blank or null tag
         * does nothing. A URL containing the app link host goes to the in-app handler, and any
         * other URL goes to an ACTION_VIEW intent.
         */
        @Override
        public void onSupplementaryItemClick(View view, int buttonId, int position) {
            // The view's context must be a BaseActivity, otherwise this cast throws. The in-app
            // link helper takes that activity.
            BaseActivity context = (BaseActivity) view.getContext();
            String urlString = (String) view.getTag();
            // The tag is cast to String, so a view tagged with a non-String object, such as a
            // FeedMessage, would throw here before the blank check.
            if (!WRTools.isNullOrWhitespace(urlString)){
                // A substring check, so any URL containing the host text anywhere, including in
                // its path or query, takes the in-app route.
                if (urlString.contains("links.app.example"))
                    WRTools.shareOrViewUrlViaThisApp(context, urlString);
                else {
                    // An ACTION_VIEW intent with the URL as its data lets the system pick an app.
                    // If no app can handle the URI, startActivity throws
                    // ActivityNotFoundException.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlString));
                    context.startActivity(intent);
                }
            }
        }

        /**
         * Fills the incentive card and decides whether it stays tappable. Redeemed and expired
         * incentives show a coloured status badge and clear the view tag, which makes the
         * ViewHolder's null check ignore taps. Any other status hides the badge and tags the view
         * with this message.
         */
        public void setupIncentive(FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem item, View incentiveView, SimpleDraweeView WRImage, SimpleDraweeView merchantImage, WRTextView instructions, WRTextView description, WRTextView value, WRTextView terms, TextView status) {
            incentiveView.setVisibility(View.VISIBLE);
            WRTools.showImage(WRImage, item.getBrand_image(), 0, WRTools.convertDpToPixel(50), null, 100);
            WRTools.showImage(merchantImage, item.getMerchant_image(), 0, WRTools.convertDpToPixel(50), null, 100);
            instructions.setText(item.getTitle());
            description.setText(item.getDescription());
            value.setText(item.getValue());
            terms.setText(item.getTerms());
            // The status must be non-null, because toUpperCase runs before the null-tolerant
            // comparisons below. The badge text is fully uppercased, so "expired" is shown as
            // "EXPIRED".
            status.setText(item.getStatus().toUpperCase());
            // The comparison ignores case, so "Redeemed" and "REDEEMED" both take this branch.
            if ("REDEEMED".equalsIgnoreCase(item.getStatus())){
                status.setVisibility(View.VISIBLE);
                status.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.selectedSemi));
                incentiveView.setTag(null);
            }
            else if ("EXPIRED".equalsIgnoreCase(item.getStatus())){
                status.setVisibility(View.VISIBLE);
                status.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.promptSemi));
                incentiveView.setTag(null);
            }
            else {
                // Any other status, including an empty one, leaves the card active.
                status.setVisibility(View.GONE);
                incentiveView.setTag(this);
            }
        }

        /**
         * Single-channel card. It is tagged with this message so that its ViewHolder listener can
         * store the first item's URL. The image comes from the item's merchant image, sized to the
         * view's current width and height.
         */
        public void setupChannel(FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem item, View channelView, SimpleDraweeView channelImageView, WRTextView channelDisplayName) {
            channelView.setTag(this);
            channelView.setVisibility(View.VISIBLE);
            WRTools.showImage(channelImageView, item.getMerchant_image(), R.drawable.default_label_placeholder, channelImageView.getWidth(), channelImageView.getHeight(), null, 100);
            channelDisplayName.setText(item.getTitle());
        }

        /**
         * Single-collection card, showing image, title, start date and venue. Its tag is this
         * message, as with the other single cards.
         */
        public void setupCollection(FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem item, View collectionView, SimpleDraweeView collectionImageView, WRTextView collectionDisplayName, WRTextView collectionDate, WRTextView collectionVenueName) {
            collectionView.setTag(this);
            collectionView.setVisibility(View.VISIBLE);
            WRTools.showImage(collectionImageView, item.getMerchant_image(), R.drawable.default_label_placeholder, collectionImageView.getWidth(), collectionImageView.getHeight(), null, 100);
            collectionDisplayName.setText(item.getTitle());

            Date date = WRTools.convertAPITimeStampToDate(item.getStart_date());
            // display_time selects a month, year and time format over a month, year and day
            // format. Both use the item's timezone.
            if (item.isDisplay_time())
                WRTools.showOrHideTextView(WRTools.getMonthYearTime(date, item.getTimezone()), collectionDate);
            else
                WRTools.showOrHideTextView(WRTools.getMonthYearDay(date, item.getTimezone()), collectionDate);
            collectionVenueName.setText(item.getVenue_display_name());
        }

        /**
         * Single-wine card. Name, grape and region are set directly, while the price and vintage
         * are derived from numeric fields.
         */
        public void setupWine(FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem item, View wineView, SimpleDraweeView wineImageview, WRTextView nameTextView, WRTextView regionTextview, WRTextView grapeTextView, WRTextView priceTextView, WRTextView vintageTextview) {
            wineView.setTag(this);
            wineView.setVisibility(View.VISIBLE);
            WRTools.showImage(wineImageview, item.getImage_path(), R.drawable.default_label_placeholder, wineImageview.getWidth(), wineImageview.getHeight(), null, 100);
            nameTextView.setText(item.getName());
            grapeTextView.setText(item.getGrape());
            regionTextview.setText(item.getRegion());
            // The number of dollar signs is turned into price text by Wine.getPriceFromSigns.
            // Example: a value of 3 is passed as 3.
            priceTextView.setText(Wine.getPriceFromSigns(item.getNum_dollar_signs()));
            // The vintage year is stringified before the show-or-hide check. Example: 2015 becomes
            // "2015".
            WRTools.showOrHideTextView(Integer.toString(item.getVintage_year()), vintageTextview);
        }

        /**
         * Shows a single image and tags it for the click listener. The parent container is made
         * visible because hideAllBeforePotentiallyShowingAgain collapsed it.
         */
        public void setupImage(FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem item, SimpleDraweeView indentedImage, boolean isGif) {
            indentedImage.setTag(this);
            ((View) indentedImage.getParent()).setVisibility(View.VISIBLE);
            // Animated GIFs get a Fresco controller with auto-play enabled so that the animation
            // runs. Still images go through WRTools.showImage at the view's current size.
            if (isGif) {
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getImage_path())).build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(imageRequest.getSourceUri()).setAutoPlayAnimations(true).build();
                indentedImage.setController(controller);
            }
            else
                WRTools.showImage(indentedImage, item.getImage_path(), null, indentedImage.getWidth(), indentedImage.getHeight(), null, 100);
        }

        /**
         * Video rows show only the thumbnail plus the play button. Both views carry this message
         * in their tags, so tapping either one stores the first item's URL.
         */
        public void setupVideo(FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem item, SimpleDraweeView indentedImage, ImageView indentedPlayButton) {
            indentedImage.setTag(this);
            indentedPlayButton.setTag(this);
            ((View) indentedImage.getParent()).setVisibility(View.VISIBLE);
            indentedPlayButton.setVisibility(View.VISIBLE);
            WRTools.showImage(indentedImage, item.getThumbnail(), null, indentedImage.getWidth(), indentedImage.getHeight(), null, 100);
        }

        /**
         * Returns 0 because no file descriptors are written to the parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The superclass state goes first, then each field, with booleans written as one byte
         * each. The parcel constructor must read in exactly this order, or later fields would be
         * read from the wrong offsets.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(this.id);
            dest.writeString(this.created_at);
            dest.writeByte(this.hide ? (byte) 1 : (byte) 0);
            // The nested template writes its own fields through its writeToParcel, including its
            // embedded group and category.
            dest.writeParcelable(this.message_template, flags);
            dest.writeString(this.linkActivated);
            dest.writeByte(this.show_badge ? (byte) 1 : (byte) 0);
            dest.writeByte(this.show_notification ? (byte) 1 : (byte) 0);
        }

        /**
         * Reads back in the order writeToParcel wrote. createdAtDate is not restored and stays
         * null until getCreatedAtDate is first called.
         */
        protected FeedMessage(Parcel in) {
            super(in);
            this.id = in.readLong();
            this.created_at = in.readString();
            this.hide = in.readByte() != 0;
            // The template class's own class loader is passed so that the nested Parcelable can be
            // found when it is unparcelled.
            this.message_template = in.readParcelable(FeedMessageTemplate.class.getClassLoader());
            this.linkActivated = in.readString();
            this.show_badge = in.readByte() != 0;
            this.show_notification = in.readByte() != 0;
        }

        /**
         * Parcelable requires a static CREATOR, which the framework uses to rebuild instances and
         * typed arrays from a parcel.
         */
        public static final Creator<FeedMessage> CREATOR = new Creator<FeedMessage>() {
            @Override
            public FeedMessage createFromParcel(Parcel source) {
                return new FeedMessage(source);
            }

            @Override
            public FeedMessage[] newArray(int size) {
                return new FeedMessage[size];
            }
        };

        /**
         * Always returns false. Taps on the row itself take no action here, and the embedded views
         * have their own listeners in ViewHolder.
         */
        @Override
        public boolean onItemClick(View view, int i) {return false;}

        /**
         * Holds every view of row_feed. It includes the views for all embedded layouts at once,
         * because the bind code toggles their visibility instead of inflating per layout.
         */
        static class ViewHolder extends ItemViewHolder {
            public SimpleDraweeView icon;
            public WRTextView title;
            public WRTextView subheading;
            public WRTextView date;
            public WRTextView pretext;
            public WRTextView posttext;

            public View indentedView;
            public WRTextView indentedTitle;
            public WRTextView indentedText;

            //Wine
            public WRTextView indentedName;
            /**
             * The wine card's views, filled by setupWine and shown only for the wine layouts.
             */
            public WRTextView indentedGrape;
            public WRTextView indentedRegion;
            public WRTextView indentedPrice;
            public WRTextView indentedVintage;
            public View indentedWineView;
            public SimpleDraweeView indentedWineImage;

            //Media
            public SimpleDraweeView indentedImage;
            /**
             * Shown only for video media. Its tag is set by setupVideo.
             */
            public ImageView indentedPlayButton;

            //Collection
            public View indentedCollectionView;
            public SimpleDraweeView indentedCollectionImageView;
            public WRTextView indentedCollectionDisplayName;
            public WRTextView indentedCollectionVenueName;
            public WRTextView indentedCollectionDate;

            //Channel
            public View indentedChannelView;
            public SimpleDraweeView indentedChannelImageView;
            public WRTextView indentedChannelDisplayName;

            //Incentive
            public View indentedIncentiveView;
            public SimpleDraweeView indentedIncentiveWRImage;
            public SimpleDraweeView indentedIncentiveMerchantImage;
            public WRTextView indentedIncentiveTitle;
            public WRTextView indentedIncentiveDescription;
            public WRTextView indentedIncentiveValue;
            public WRTextView indentedIncentiveTerms;
            public TextView indentedIncentiveStatus;

            //RecyclerView
            public RecyclerView indentedRV;

            /**
             * Looks up all views once, then attaches click listeners that read the current message
             * from each view's tag at click time. This is needed because one holder is rebound to
             * many messages over its lifetime.
             */
            public ViewHolder(View view, FlexibleAdapter ad) {
                super(view, ad);
                this.icon = view.findViewById(R.id.icon);
                this.title = view.findViewById(R.id.title);
                this.subheading = view.findViewById(R.id.subheading);
                this.date = view.findViewById(R.id.date);
                this.pretext = view.findViewById(R.id.pretext);
                this.posttext = view.findViewById(R.id.posttext);

                this.indentedView = view.findViewById(R.id.indentedView);
                this.indentedTitle = view.findViewById(R.id.indentedSubheading);
                this.indentedText = view.findViewById(R.id.indentedLabel);

                //Wine
                this.indentedName = view.findViewById(R.id.indentedName);
                this.indentedGrape = view.findViewById(R.id.indentedGrape);
                this.indentedRegion = view.findViewById(R.id.indentedRegion);
                this.indentedPrice = view.findViewById(R.id.indentedPrice);
                this.indentedVintage = view.findViewById(R.id.indentedVintage);
                this.indentedWineView = view.findViewById(R.id.indentedWineView);
                this.indentedWineImage = view.findViewById(R.id.indentedWineImage);

                //image
                this.indentedImage = view.findViewById(R.id.indentedImageView);
                this.indentedPlayButton = view.findViewById(R.id.indentedPlayButton);

                //Collection
                this.indentedCollectionView = view.findViewById(R.id.indentedCollectionView);
                this.indentedCollectionImageView = view.findViewById(R.id.indentedCollectionImage);
                this.indentedCollectionDisplayName = view.findViewById(R.id.indentedCollectionDisplayName);
                this.indentedCollectionVenueName = view.findViewById(R.id.indentedCollectionVenueName);
                this.indentedCollectionDate = view.findViewById(R.id.indentedCollectionDate);

                //Channel
                this.indentedChannelView = view.findViewById(R.id.indentedChannelView);
                this.indentedChannelImageView = view.findViewById(R.id.indentedChannelImage);
                this.indentedChannelDisplayName = view.findViewById(R.id.indentedChannelDisplayName);

                //Incentive
                this.indentedIncentiveView = view.findViewById(R.id.indentedIncentiveView);
                this.indentedIncentiveWRImage = view.findViewById(R.id.indentedIncentiveWRImage);
                this.indentedIncentiveMerchantImage = view.findViewById(R.id.indentedIncentiveMerchantImage);
                this.indentedIncentiveTitle = view.findViewById(R.id.indentedIncentiveTitle);
                this.indentedIncentiveDescription = view.findViewById(R.id.indentedIncentiveDescription);
                this.indentedIncentiveValue = view.findViewById(R.id.indentedIncentiveValue);
                this.indentedIncentiveTerms = view.findViewById(R.id.indentedIncentiveTerms);
                this.indentedIncentiveStatus = view.findViewById(R.id.indentedIncentiveStatus);

                //RV
                this.indentedRV = view.findViewById(R.id.indentedRV);

                // Each listener stores the first item's URL on the tagged message, then forwards
                // to the adapter's supplementary listener with the row root view, button id 6000
                // and the current adapter position.
                indentedImage.setOnClickListener(view1 -> {
                    FeedMessage feedMessage = (FeedMessage) indentedImage.getTag();
                    feedMessage.setLinkActivated(feedMessage.getFirstItem().getUrl());
                    ((BaseAdapter)ad).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(view, 6000, getFlexibleAdapterPosition());
                });
                // The only listener that checks for a null tag. setupIncentive clears the tag for
                // redeemed or expired incentives, so taps on those cards are dropped.
                indentedIncentiveView.setOnClickListener(view1 -> {
                    FeedMessage feedMessage = (FeedMessage) indentedIncentiveView.getTag();
                    if (feedMessage != null) {
                        feedMessage.setLinkActivated(feedMessage.getFirstItem().getUrl());
                        ((BaseAdapter) ad).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(view, 6000, getFlexibleAdapterPosition());
                    }
                });
                indentedWineView.setOnClickListener(view1 -> {
                    FeedMessage feedMessage = (FeedMessage) indentedWineView.getTag();
                    feedMessage.setLinkActivated(feedMessage.getFirstItem().getUrl());
                    ((BaseAdapter)ad).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(view, 6000, getFlexibleAdapterPosition());
                });

                indentedChannelView.setOnClickListener(view1 -> {
                    FeedMessage feedMessage = (FeedMessage) indentedChannelView.getTag();
                    feedMessage.setLinkActivated(feedMessage.getFirstItem().getUrl());
                    ((BaseAdapter)ad).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(view, 6000, getFlexibleAdapterPosition());
                });
                indentedCollectionView.setOnClickListener(view1 -> {
                    FeedMessage feedMessage = (FeedMessage) indentedCollectionView.getTag();
                    feedMessage.setLinkActivated(feedMessage.getFirstItem().getUrl());
                    ((BaseAdapter)ad).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(view, 6000, getFlexibleAdapterPosition());
                });
                // The container's listener stores the group-level link instead of a member URL.
                // Taps that reach the container but not one of the inner cards use that link.
                indentedView.setOnClickListener(view1 -> {
                    FeedMessage feedMessage = (FeedMessage) indentedView.getTag();
                    feedMessage.setLinkActivated(feedMessage.getMessage_template().getEmbedded_group().getLink());
                    ((BaseAdapter)ad).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(view, 6000, getFlexibleAdapterPosition());
                });
                // The outer row's play button reports id 6000, like the image. The inner list's
                // media holder uses 5000 for its play button.
                indentedPlayButton.setOnClickListener(view1 -> {
                    FeedMessage feedMessage = (FeedMessage) indentedPlayButton.getTag();
                    feedMessage.setLinkActivated(feedMessage.getFirstItem().getUrl());
                    ((BaseAdapter)ad).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(view, 6000, getFlexibleAdapterPosition());
                });
            }
        }

        /**
         * Message content parsed from the template JSON: the heading texts, an optional embedded
         * group and a category that supplies the row icon.
         */
        public static class FeedMessageTemplate implements Parcelable {
            private long id;
            private String title;
            private String subtitle;
            private String pre_embedded_group_text;
            private String post_embedded_group_text;
            private FeedMessageEmbeddedGroup embedded_group;
            private FeedMessageTemplateCategory message_template_category;

            public long getId() {
                return id;
            }

            public void setId(long id) {
                this.id = id;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getSubtitle() {
                return subtitle;
            }

            public void setSubtitle(String subtitle) {
                this.subtitle = subtitle;
            }

            public String getPre_embedded_group_text() {
                return pre_embedded_group_text;
            }

            public void setPre_embedded_group_text(String pre_embedded_group_text) {
                this.pre_embedded_group_text = pre_embedded_group_text;
            }

            public String getPost_embedded_group_text() {
                return post_embedded_group_text;
            }

            public void setPost_embedded_group_text(String post_embedded_group_text) {
                this.post_embedded_group_text = post_embedded_group_text;
            }

            public FeedMessageEmbeddedGroup getEmbedded_group() {
                return embedded_group;
            }

            public void setEmbedded_group(FeedMessageEmbeddedGroup embedded_group) {
                this.embedded_group = embedded_group;
            }

            public FeedMessageTemplateCategory getMessage_template_category() {
                return message_template_category;
            }

            public void setMessage_template_category(FeedMessageTemplateCategory message_template_category) {
                this.message_template_category = message_template_category;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * The field order here defines the parcel layout, so the protected constructor reads
             * the same seven values in the same sequence.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeLong(this.id);
                dest.writeString(this.title);
                dest.writeString(this.subtitle);
                dest.writeString(this.pre_embedded_group_text);
                dest.writeString(this.post_embedded_group_text);
                dest.writeParcelable(this.embedded_group, flags);
                dest.writeParcelable(this.message_template_category, flags);
            }

            public FeedMessageTemplate() {
            }

            /**
             * The class loaders of the nested types are passed so that their Parcelables can be
             * rebuilt.
             */
            protected FeedMessageTemplate(Parcel in) {
                this.id = in.readLong();
                this.title = in.readString();
                this.subtitle = in.readString();
                this.pre_embedded_group_text = in.readString();
                this.post_embedded_group_text = in.readString();
                this.embedded_group = in.readParcelable(FeedMessageEmbeddedGroup.class.getClassLoader());
                this.message_template_category = in.readParcelable(FeedMessageTemplateCategory.class.getClassLoader());
            }

            public static final Creator<FeedMessageTemplate> CREATOR = new Creator<FeedMessageTemplate>() {
                @Override
                public FeedMessageTemplate createFromParcel(Parcel source) {
                    return new FeedMessageTemplate(source);
                }

                @Override
                public FeedMessageTemplate[] newArray(int size) {
                    return new FeedMessageTemplate[size];
                }
            };

            /**
             * The embedded block. Its layout string drives the switch in bindViewHolder, and its
             * member list feeds either a single card through getFirstItem or the horizontal list.
             */
            public static class FeedMessageEmbeddedGroup implements Parcelable {
                private long id;
                /**
                 * Expected to hold values such as "wine_indented" or "media_bleed". Values not
                 * listed in bindViewHolder's switch show nothing embedded.
                 */
                private String layout;
                private String title;
                private String text;
                /**
                 * The group-wide link stored into linkActivated when the embedded container itself
                 * is tapped.
                 */
                private String link;
                /**
                 * setupRecyclerView reorders this list in place by each member's order value.
                 */
                private ArrayList<FeedMessageEmbeddedGroupItem> embedded_group_members;

                public long getId() {
                    return id;
                }

                public void setId(long id) {
                    this.id = id;
                }

                public String getLayout() {
                    return layout;
                }

                public void setLayout(String layout) {
                    this.layout = layout;
                }

                public String getTitle() {
                    return title;
                }

                public void setTitle(String title) {
                    this.title = title;
                }

                public String getText() {
                    return text;
                }

                public void setText(String text) {
                    this.text = text;
                }

                public String getLink() {
                    return link;
                }

                public void setLink(String link) {
                    this.link = link;
                }

                public ArrayList<FeedMessageEmbeddedGroupItem> getEmbedded_group_members() {
                    return embedded_group_members;
                }

                public void setEmbedded_group_members(ArrayList<FeedMessageEmbeddedGroupItem> embedded_group_members) {
                    this.embedded_group_members = embedded_group_members;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeLong(this.id);
                    dest.writeString(this.layout);
                    dest.writeString(this.title);
                    dest.writeString(this.text);
                    dest.writeString(this.link);
                    // writeTypedList writes each item through its own writeToParcel, which also
                    // writes the item's superclass state. A null list is written as -1.
                    dest.writeTypedList(this.embedded_group_members);
                }

                public FeedMessageEmbeddedGroup() {
                }

                protected FeedMessageEmbeddedGroup(Parcel in) {
                    this.id = in.readLong();
                    this.layout = in.readString();
                    this.title = in.readString();
                    this.text = in.readString();
                    this.link = in.readString();
                    // Rebuilds the members through the item CREATOR. A list written as null comes
                    // back as null.
                    this.embedded_group_members = in.createTypedArrayList(FeedMessageEmbeddedGroupItem.CREATOR);
                }

                public static final Creator<FeedMessageEmbeddedGroup> CREATOR = new Creator<FeedMessageEmbeddedGroup>() {
                    @Override
                    public FeedMessageEmbeddedGroup createFromParcel(Parcel source) {
                        return new FeedMessageEmbeddedGroup(source);
                    }

                    @Override
                    public FeedMessageEmbeddedGroup[] newArray(int size) {
                        return new FeedMessageEmbeddedGroup[size];
                    }
                };

                /**
                 * One member of an embedded group. It is used both as a data source for the outer
                 * row's single cards and as its own row in the horizontal inner list. Its type
                 * string selects the layout, the holder class and the bind branch.
                 */
                public static class FeedMessageEmbeddedGroupItem extends BaseRecyclerViewItem {
                    private long id;
                    private String type;
                    private String link;
                    private String thumbnail;
                    private String video_path;
                    private long item_id;
                    private int order;
                    private String name;
                    private String title;
                    private String url;
                    private String brand_image;
                    private String merchant_image;
                    private String description;
                    private String value;
                    private String terms;
                    private String status;
                    private String grape;
                    private String region;
                    private String start_date;
                    private boolean display_time;
                    private String timezone;
                    private String venue_display_name;
                    private long wine_id;
                    private long vintage_id;
                    private int vintage_year;
                    private int num_dollar_signs;
                    private String image_path;

                    public long getId() {
                        return id;
                    }

                    public void setId(long id) {
                        this.id = id;
                    }

                    public String getType() {
                        return type;
                    }

                    public void setType(String type) {
                        this.type = type;
                    }

                    public void setStatus(String status) {
                        this.status = status;
                    }

                    public String getLink() {
                        return link;
                    }

                    public void setLink(String link) {
                        this.link = link;
                    }

                    public String getThumbnail() {
                        return thumbnail;
                    }

                    public String getTimezone() {
                        return timezone;
                    }

                    public String getVenue_display_name() {
                        return venue_display_name;
                    }

                    public boolean isDisplay_time() {
                        return display_time;
                    }

                    public String getStart_date() {
                        return start_date;
                    }

                    public void setThumbnail(String thumbnail) {
                        this.thumbnail = thumbnail;
                    }

                    public String getVideo_path() {
                        return video_path;
                    }

                    @Override
                    public int getLayoutRes() {
                        // The switch is case-sensitive and needs a non-null type. Unlisted types
                        // get layout id 0.
                        switch (getType()) {
                            case "collection":
                                return R.layout.row_feed_collection;
                            case "channel":
                                return R.layout.row_feed_channel;
                            case "wine":
                                return R.layout.row_feed_wine;
                            case "image":
                            case "video":
                            case "animated_gif":
                                return R.layout.row_feed_media;
                        }
                        return 0;
                    }

                    /**
                     * Uses the same case-sensitive mapping as getLayoutRes, so a type that yields
                     * layout 0 there yields a null holder here.
                     */
                    @Override
                    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
                        switch (getType()) {
                            case "collection":
                                return new CollectionViewHolder(view, adapter);
                            case "channel":
                                return new ChannelViewHolder(view, adapter);
                            case "wine":
                                return new WineViewHolder(view, adapter);
                            case "image":
                            case "video":
                            case "animated_gif":
                                return new MediaViewHolder(view, adapter);
                        }
                        return null;
                    }

                    /**
                     * Branches on the holder's runtime class rather than on the type string. Each
                     * branch ends by tagging its click view with this item's URL, which is what
                     * onSupplementaryItemClick reads when the view is tapped.
                     */
                    @Override
                    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
                        if (holderPassed instanceof CollectionViewHolder) {
                            CollectionViewHolder holder = (CollectionViewHolder) holderPassed;

                            // The image is requested at 300 by 100 dp, converted to pixels.
                            WRTools.showImage(holder.collectionImageView, this.getMerchant_image(), WRTools.convertDpToPixel(300), WRTools.convertDpToPixel(100));
                            holder.collectionDisplayName.setText(this.getTitle());

                            // The start date is formatted with or without the time, in the item's
                            // timezone, the same way setupCollection does for the single card.
                            Date date = WRTools.convertAPITimeStampToDate(this.getStart_date());
                            if (this.isDisplay_time())
                                WRTools.showOrHideTextView(WRTools.getMonthYearTime(date, this.getTimezone()), holder.collectionDate);
                            else
                                WRTools.showOrHideTextView(WRTools.getMonthYearDay(date, this.getTimezone()), holder.collectionDate);
                            holder.collectionVenueName.setText(this.getVenue_display_name());

                            // The URL string, not the item, goes into the tag.
                            // FeedMessage.onSupplementaryItemClick casts the tag to String and
                            // opens that URL.
                            holder.collectionClick.setTag(this.getUrl());
                        } else if (holderPassed instanceof ChannelViewHolder) {
                            ChannelViewHolder holder = (ChannelViewHolder) holderPassed;

                            // The width is passed as the literal 300, while the height is
                            // converted from dp.
                            WRTools.showImage(holder.channelImageView, this.getMerchant_image(), 300, WRTools.convertDpToPixel(150));
                            holder.channelDisplayName.setText(this.getTitle());

                            holder.channelClick.setTag(this.getUrl());
                        } else if (holderPassed instanceof WineViewHolder) {
                            WineViewHolder holder = (WineViewHolder) holderPassed;

                            // The placeholder drawable is shown when the wine has no image path,
                            // and the image is requested at 100 by 130 dp.
                            WRTools.showImage(holder.wineImageView, this.getImage_path(), R.drawable.default_label_placeholder, WRTools.convertDpToPixel(100), WRTools.convertDpToPixel(130), null, 100);
                            WRTools.showOrHideTextView(this.getGrape(), holder.grapeTextView);
                            WRTools.showOrHideTextView(this.getName(), holder.nameTextView);
                            WRTools.showOrHideTextView(this.getRegion(), holder.regionTextView);
                            // Unlike setupWine, the price text passes through showOrHideTextView
                            // here, as do name, grape and region.
                            WRTools.showOrHideTextView(Wine.getPriceFromSigns(this.getNum_dollar_signs()), holder.priceView);
                            WRTools.showOrHideTextView(Integer.toString(this.getVintage_year()), holder.vintageTextView);

                            holder.wineClick.setTag(this.getUrl());
                        } else if (holderPassed instanceof MediaViewHolder) {
                            MediaViewHolder holder = (MediaViewHolder) holderPassed;

                            // The play overlay is set explicitly in both branches, because this
                            // holder may have been bound to a video item before.
                            if (this.getType().equalsIgnoreCase("video"))
                                holder.playButton.setVisibility(View.VISIBLE);
                            else
                                holder.playButton.setVisibility(View.GONE);
                            // GIFs need a Fresco controller with auto-play to animate. All other
                            // media types use the thumbnail-style loader at 120 by 60 dp.
                            if (this.getType().equalsIgnoreCase("animated_gif")) {
                                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.getImage_path())).build();
                                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(imageRequest.getSourceUri()).setAutoPlayAnimations(true).build();
                                holder.image.setController(controller);
                            } else
                                WRTools.showImage(holder.image, this.getImage_path(), null, WRTools.convertDpToPixel(120), WRTools.convertDpToPixel(60), null, 100);

                            // Both the media area and the play button get the same URL, so either
                            // tap opens the same link.
                            holder.mediaClick.setTag(this.getUrl());
                            holder.playButton.setTag(this.getUrl());
                        }
                    }

                    public void setVideo_path(String video_path) {
                        this.video_path = video_path;
                    }

                    public long getItem_id() {
                        return item_id;
                    }

                    public void setItem_id(long item_id) {
                        this.item_id = item_id;
                    }

                    public int getOrder() {
                        return order;
                    }

                    public String getTitle() {
                        return title;
                    }

                    public String getUrl() {
                        return url;
                    }

                    public String getBrand_image() {
                        return brand_image;
                    }

                    public String getMerchant_image() {
                        return merchant_image;
                    }

                    public String getDescription() {
                        return description;
                    }

                    public String getValue() {
                        return value;
                    }

                    public String getTerms() {
                        return terms;
                    }

                    public String getStatus() {
                        return status;
                    }

                    public void setOrder(int order) {
                        this.order = order;
                    }

                    public String getName() {
                        return name;
                    }

                    public void setName(String name) {
                        this.name = name;
                    }

                    public String getGrape() {
                        return grape;
                    }

                    public void setGrape(String grape) {
                        this.grape = grape;
                    }

                    public String getRegion() {
                        return region;
                    }

                    public void setRegion(String region) {
                        this.region = region;
                    }

                    public long getWine_id() {
                        return wine_id;
                    }

                    public void setWine_id(long wine_id) {
                        this.wine_id = wine_id;
                    }

                    public long getVintage_id() {
                        return vintage_id;
                    }

                    public void setVintage_id(long vintage_id) {
                        this.vintage_id = vintage_id;
                    }

                    public int getVintage_year() {
                        return vintage_year;
                    }

                    public void setVintage_year(int vintage_year) {
                        this.vintage_year = vintage_year;
                    }

                    public int getNum_dollar_signs() {
                        return num_dollar_signs;
                    }

                    public void setNum_dollar_signs(int num_dollar_signs) {
                        this.num_dollar_signs = num_dollar_signs;
                    }

                    public String getImage_path() {
                        return image_path;
                    }

                    public void setImage_path(String image_path) {
                        this.image_path = image_path;
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    /**
                     * Writes the superclass state, then every declared field, in a fixed order
                     * that the protected constructor mirrors exactly. Adding a field means adding
                     * it at the same position on both sides.
                     */
                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                        super.writeToParcel(dest, flags);
                        dest.writeLong(this.id);
                        dest.writeString(this.type);
                        dest.writeString(this.link);
                        dest.writeString(this.thumbnail);
                        dest.writeString(this.video_path);
                        dest.writeLong(this.item_id);
                        dest.writeInt(this.order);
                        dest.writeString(this.name);
                        dest.writeString(this.title);
                        dest.writeString(this.url);
                        dest.writeString(this.brand_image);
                        dest.writeString(this.merchant_image);
                        dest.writeString(this.description);
                        dest.writeString(this.value);
                        dest.writeString(this.terms);
                        dest.writeString(this.status);
                        dest.writeString(this.grape);
                        dest.writeString(this.region);
                        dest.writeString(this.start_date);
                        dest.writeByte(this.display_time ? (byte) 1 : (byte) 0);
                        dest.writeString(this.timezone);
                        dest.writeString(this.venue_display_name);
                        dest.writeLong(this.wine_id);
                        dest.writeLong(this.vintage_id);
                        dest.writeInt(this.vintage_year);
                        dest.writeInt(this.num_dollar_signs);
                        dest.writeString(this.image_path);
                    }

                    public FeedMessageEmbeddedGroupItem() {
                    }

                    /**
                     * Reads back in exactly the order written above, starting with the superclass
                     * state.
                     */
                    protected FeedMessageEmbeddedGroupItem(Parcel in) {
                        super(in);
                        this.id = in.readLong();
                        this.type = in.readString();
                        this.link = in.readString();
                        this.thumbnail = in.readString();
                        this.video_path = in.readString();
                        this.item_id = in.readLong();
                        this.order = in.readInt();
                        this.name = in.readString();
                        this.title = in.readString();
                        this.url = in.readString();
                        this.brand_image = in.readString();
                        this.merchant_image = in.readString();
                        this.description = in.readString();
                        this.value = in.readString();
                        this.terms = in.readString();
                        this.status = in.readString();
                        this.grape = in.readString();
                        this.region = in.readString();
                        this.start_date = in.readString();
                        this.display_time = in.readByte() != 0;
                        this.timezone = in.readString();
                        this.venue_display_name = in.readString();
                        this.wine_id = in.readLong();
                        this.vintage_id = in.readLong();
                        this.vintage_year = in.readInt();
                        this.num_dollar_signs = in.readInt();
                        this.image_path = in.readString();
                    }

                    public static final Creator<FeedMessageEmbeddedGroupItem> CREATOR = new Creator<FeedMessageEmbeddedGroupItem>() {
                        @Override
                        public FeedMessageEmbeddedGroupItem createFromParcel(Parcel source) {
                            return new FeedMessageEmbeddedGroupItem(source);
                        }

                        @Override
                        public FeedMessageEmbeddedGroupItem[] newArray(int size) {
                            return new FeedMessageEmbeddedGroupItem[size];
                        }
                    };

                    /**
                     * A non-static inner class, so each holder keeps a reference to the item that
                     * created it. Binding still fills it from whichever item is being bound.
                     */
                    public class CollectionViewHolder extends ItemViewHolder {
                        public SimpleDraweeView collectionImageView;
                        public WRTextView collectionDisplayName;
                        public WRTextView collectionVenueName;
                        public WRTextView collectionDate;
                        public View collectionClick;
                        public ImageView inventoryIndicator;

                        public CollectionViewHolder(View view, FlexibleAdapter adapter) {
                            super(view, adapter);
                            collectionImageView = view.findViewById(R.id.image);
                            collectionDisplayName = view.findViewById(R.id.displayName);
                            collectionVenueName = view.findViewById(R.id.venueName);
                            collectionDate = view.findViewById(R.id.date);
                            collectionClick = view.findViewById(R.id.collectionClick);
                            inventoryIndicator = view.findViewById(R.id.inventoryIndicator);

                            // Forwards the click view itself, whose tag holds the URL set during
                            // bind, using button id 6000.
                            collectionClick.setOnClickListener(view1 -> ((BaseAdapter)adapter).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(collectionClick, 6000, getFlexibleAdapterPosition()));
                        }
                    }

                    /**
                     * Holds the channel image and name, plus the click view that carries the
                     * channel's URL tag.
                     */
                    public class ChannelViewHolder extends ItemViewHolder {
                        public SimpleDraweeView channelImageView;
                        public WRTextView channelDisplayName;
                        public View channelClick;

                        public ChannelViewHolder(View view, FlexibleAdapter adapter) {
                            super(view, adapter);
                            channelImageView = view.findViewById(R.id.image);
                            channelDisplayName = view.findViewById(R.id.displayName);
                            channelClick = view.findViewById(R.id.channelClick);

                            channelClick.setOnClickListener(view1 -> ((BaseAdapter)adapter).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(channelClick, 6000, getFlexibleAdapterPosition()));
                        }
                    }

                    /**
                     * Looks up the wine row's image and text views, plus the click view that
                     * carries the wine's URL tag.
                     */
                    public class WineViewHolder extends ItemViewHolder {
                        public SimpleDraweeView wineImageView;
                        public WRTextView priceView;
                        public WRTextView vintageTextView;
                        public WRTextView regionTextView;
                        public WRTextView grapeTextView;
                        public WRTextView nameTextView;
                        public View wineClick;

                        public WineViewHolder(View view, FlexibleAdapter adapter) {
                            super(view, adapter);
                            wineImageView = view.findViewById(R.id.wine_image);
                            priceView = view.findViewById(R.id.price_view);
                            vintageTextView = view.findViewById(R.id.vintage_textview);
                            regionTextView = view.findViewById(R.id.region);
                            grapeTextView = view.findViewById(R.id.grape);
                            nameTextView = view.findViewById(R.id.name);
                            wineClick = view.findViewById(R.id.wineClick);

                            wineClick.setOnClickListener(view1 -> ((BaseAdapter)adapter).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(wineClick, 6000, getFlexibleAdapterPosition()));
                        }
                    }

                    /**
                     * Holds the media image, the play overlay and the click area. Both tappable
                     * views carry the same URL tag.
                     */
                    public class MediaViewHolder extends BaseRecyclerViewItem.ItemViewHolder {
                        public SimpleDraweeView image;
                        public ImageView playButton;
                        public View mediaClick;

                        public MediaViewHolder(View view, FlexibleAdapter adapter) {
                            super(view, adapter);
                            image = view.findViewById(R.id.image);
                            playButton = view.findViewById(R.id.playButton);
                            mediaClick = view.findViewById(R.id.mediaClick);

                            mediaClick.setOnClickListener(view1 -> ((BaseAdapter)adapter).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(mediaClick, 6000, getFlexibleAdapterPosition()));

                            // The play button reports button id 5000, while the rest of the media
                            // area reports 6000. onSupplementaryItemClick opens the tagged URL
                            // either way.
                            playButton.setOnClickListener(view1 -> ((BaseAdapter)adapter).getMultiSupplementaryOnItemClickListener().onSupplementaryItemClick(playButton, 5000, getFlexibleAdapterPosition()));
                        }
                    }
                }
            }

            /**
             * Category metadata. Only its icon is used for rendering, and bindViewHolder reads the
             * icon's path for the row's category image.
             */
            public static class FeedMessageTemplateCategory implements Parcelable {
                private long id;
                private String name;
                private Media icon;

                public long getId() {
                    return id;
                }

                public void setId(long id) {
                    this.id = id;
                }

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public Media getIcon() {
                    return icon;
                }

                public void setIcon(Media icon) {
                    this.icon = icon;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                /**
                 * The icon is written as a nested Parcelable, and the constructor below reads it
                 * back with Media's class loader, in the same order.
                 */
                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeLong(this.id);
                    dest.writeString(this.name);
                    dest.writeParcelable(this.icon, flags);
                }

                public FeedMessageTemplateCategory() {
                }

                protected FeedMessageTemplateCategory(Parcel in) {
                    this.id = in.readLong();
                    this.name = in.readString();
                    this.icon = in.readParcelable(Media.class.getClassLoader());
                }

                public static final Creator<FeedMessageTemplateCategory> CREATOR = new Creator<FeedMessageTemplateCategory>() {
                    @Override
                    public FeedMessageTemplateCategory createFromParcel(Parcel source) {
                        return new FeedMessageTemplateCategory(source);
                    }

                    @Override
                    public FeedMessageTemplateCategory[] newArray(int size) {
                        return new FeedMessageTemplateCategory[size];
                    }
                };
            }
        }

        /**
         * Orders group members by ascending order value, with nulls last. Example: members with
         * order 3, 1 and 2 are sorted to 1, 2, 3.
         */
        public static class FeedMessageEmbeddedGroupItemComparator implements Comparator<FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem> {
            @Override
            public int compare(FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem item1, FeedMessageTemplate.FeedMessageEmbeddedGroup.FeedMessageEmbeddedGroupItem item2) {
                // Two nulls compare equal. One null sorts after any non-null item, so nulls gather
                // at the end of the list.
                if (item1 == null && item2 == null)
                    return 0;
                if (item1 == null)
                    return 1;
                if (item2 == null)
                    return -1;
                // Compares boxed integers instead of subtracting, so extreme order values cannot
                // overflow into the wrong sign.
                return Integer.valueOf(item1.getOrder()).compareTo(item2.getOrder());
            }
        }

        /**
         * Sorts feed messages newest first by comparing the created_at strings. This is
         * lexicographic, so it matches time order only when all timestamps share one fixed-width
         * format.
         */
        public static class FeedMessageComparator implements Comparator<FeedMessage> {
            @Override
            public int compare(FeedMessage feed1, FeedMessage feed2) {
                // Null messages go last, as in the item comparator. Non-null messages must have a
                // non-null created_at, since it is dereferenced below.
                if (feed1 == null && feed2 == null)
                    return 0;
                if (feed1 == null)
                    return 1;
                if (feed2 == null)
                    return -1;
                // When the two timestamps match ignoring case, the higher id comes first. Example:
                // ids 7 and 9 with the same created_at sort as 9, then 7. Otherwise the later
                // string comes first.
                if (feed1.getCreated_at().equalsIgnoreCase(feed2.getCreated_at()))
                    return Long.compare(feed2.getId(), feed1.getId());
                else
                    return feed2.getCreated_at().compareTo(feed1.getCreated_at());
            }
        }
    }
