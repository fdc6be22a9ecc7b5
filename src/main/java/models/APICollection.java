/*
 * Holds the settings of a collection as a Gson-mapped data object, read and written through plain
 * getters and setters, with no behaviour of its own.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;

public class APICollection {
    /**
     * transient keeps Gson from reading or writing channel_id, so the channel is set in code
     * through setChannelId and never comes from or goes into JSON.
     */
    private transient long channel_id;
    private String display_name;
    private String name;
    /**
     * location_based_recs and default_group_name have setters but no getters in this class.
     */
    private boolean location_based_recs;
    private int order;
    private String default_group_name;
    private String description;
    /**
     * timezone and the date fields are kept as raw strings; no parsing happens here.
     */
    private String timezone;
    private boolean display_price;
    private boolean display_bin;
    private boolean display_quantity;
    private boolean display_time;
    private boolean display_group_headings;
    private boolean is_blind;
    private String currency;
    private String badge_method;
    private boolean published;
    /**
     * The JSON key is public, a reserved word in Java, so the field needs another name and this
     * annotation ties the two together.
     */
    @SerializedName("public")
    public boolean isPublic;
    private String start_date;
    private String end_date;
    /**
     * A set, so repeated trait ids are kept once. getTraits hands back this same set, not a copy.
     */
    private HashSet<Long> traits;
    /**
     * primary_image_id and venue_id are nullable boxed Longs, so JSON can leave them out.
     */
    private Long primary_image_id;
    private Long venue_id;

    public void setChannelId(long channelId){
        this.channel_id = channelId;
    }

    public long getChannelId(){
        return channel_id;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String display_name) {
        this.display_name = display_name;
    }

    public void setLocationBasedRecs(boolean location_based_recs){
        this.location_based_recs = location_based_recs;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setDefault_group_name(String default_group_name) {
        this.default_group_name = default_group_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isDisplayPrice() {
        return display_price;
    }

    public void setDisplayPrice(boolean display_price) {
        this.display_price = display_price;
    }

    public boolean isDisplayBin() {
        return display_bin;
    }

    public void setDisplayBin(boolean display_bin) {
        this.display_bin = display_bin;
    }

    public boolean isDisplayQuantity() {
        return display_quantity;
    }

    public void setDisplayQuantity(boolean display_quantity) {
        this.display_quantity = display_quantity;
    }

    public boolean isDisplayTime() {
        return display_time;
    }

    public void setDisplayTime(boolean display_time) {
        this.display_time = display_time;
    }

    public boolean isDisplayGroupHeadings() {
        return display_group_headings;
    }

    public void setDisplayGroupHeadings(boolean display_group_headings) {
        this.display_group_headings = display_group_headings;
    }

    public boolean isBlind() {
        return is_blind;
    }

    public void setIsBlind(boolean is_blind) {
        this.is_blind = is_blind;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBadgeMethod() {
        return badge_method;
    }

    public void setBadgeMethod(String badge_method) {
        this.badge_method = badge_method;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    /**
     * isPublic is also a public field, so it can be read or set directly as well as through this
     * accessor pair.
     */
    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public String getStartDate() {
        return start_date;
    }

    public void setStartDate(String start_date) {
        this.start_date = start_date;
    }

    public String getEndDate() {
        return end_date;
    }

    public void setEndDate(String end_date) {
        this.end_date = end_date;
    }

    public HashSet<Long> getTraits() {
        return traits;
    }

    public void setTraits(HashSet<Long> traits) {
        this.traits = traits;
    }

    /**
     * Unboxes the Long to long, so primary_image_id must be set before this is called.
     */
    public long getPrimaryImageId() {
        return primary_image_id;
    }

    public void setPrimaryImageId(Long primary_image_id) {
        this.primary_image_id = primary_image_id;
    }

    /**
     * Same unboxing as getPrimaryImageId: venue_id must be non-null here.
     */
    public long getVenueId() {
        return venue_id;
    }

    /**
     * The long argument is boxed into the Long field.
     */
    public void setVenueId(long venue_id) {
        this.venue_id = venue_id;
    }
}
