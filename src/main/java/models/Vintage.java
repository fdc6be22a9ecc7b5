/*
 * Models a vintage whose images and tags the wine and presenters build up through addImage, addTag
 * and removeTag. The images list and the primary image are kept in step, so getImage finds a label
 * even when none was marked primary. Local ids come from Wine.newLocalId, the same sequence as
 * local wines, so no two device-made records share an id. Parcelling keeps images and tags,
 * re-links each tag to the rebuilt vintage and leaves the wine back reference for the reading wine
 * to restore.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import tools.WineRingApp;

/**
 * One year of a wine, with its label images and the user's tags on it. Year 0 is non-vintage and
 * -1 means no year chosen yet. A vintage made on the device gets a negative id until it is
 * uploaded. Equality and hash use only the id.
 */
public class Vintage implements Parcelable {
    /**
     * Sole key of equals and hashCode, so two Vintage objects with one id count as the same year
     * of the wine.
     */
    private long id;
    private long wine_id;
    /**
     * Also the key of Wine.getVintageWithYear and of the same-year merge in Wine.addVintages.
     */
    private int year;
    private Media primary_image;
    private ArrayList<Media> images;
    private ArrayList<Tag> tags;

    // back reference to the wine holding this vintage; not JSON and not parcelled (cycle)
    private transient Wine wine;

    public Vintage() {
    }

    /**
     * A new vintage made on the device, with a local (negative) id.
     */
    public Vintage(long wineId, int year) {
        this.id = Wine.newLocalId();
        this.wine_id = wineId;
        this.year = year;
    }

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public long getWineId() {
        return wine_id;
    }

    public void setWineId(long wine_id) {
        this.wine_id = wine_id;
    }

    public int getYear() {
        return year;
    }

    public Wine getWine() {
        return wine;
    }

    public void setWine(Wine wine) {
        this.wine = wine;
    }

    public Media getPrimaryImage() {
        return primary_image;
    }

    /**
     * The primary image, or the first image when none is marked primary.
     */
    public Media getImage() {
        if (primary_image != null) {
            return primary_image;
        }
        // With neither a primary image nor any image this is null, and Wine.getImage then falls
        // back to the wine's own label.
        return images != null && images.size() > 0 ? images.get(0) : null;
    }

    public ArrayList<Media> getImages() {
        if (images == null) images = new ArrayList<>();
        return images;
    }

    /**
     * Ids of the images that have a server id, as sent in "image_ids".
     */
    public ArrayList<Long> getImageIds() {
        ArrayList<Long> imageIds = new ArrayList<>();
        for (Media media : getImages()) {
            // Images with id 0 or below have not been uploaded yet and are left out: ids 12, -3
            // and 0 give [12].
            if (media.getId() > 0) {
                imageIds.add(media.getId());
            }
        }
        return imageIds;
    }

    public ArrayList<Tag> getTags() {
        if (tags == null) tags = new ArrayList<>();
        return tags;
    }
    //endregion

    /**
     * null adds nothing. A back image never replaces the primary image; any other image becomes
     * the primary one.
     */
    public void addImage(Media image) {
        if (image == null) {
            return;
        }
        getImages().add(image);
        // A back image still becomes primary when there was none, so a vintage with only a back
        // photo shows it; a later front photo then takes over.
        if (primary_image == null || !"back".equals(image.getPosition())) {
            primary_image = image;
        }
    }

    /**
     * A tag with the id of one already held replaces it, so adding the same tag twice keeps one.
     */
    public void addTag(Tag tag) {
        // indexOf goes through Tag.equals, so which tags count as the same is decided there.
        int index = getTags().indexOf(tag);
        if (index == -1) {
            getTags().add(tag);
        } else {
            getTags().set(index, tag);
        }
    }

    public void addTags(ArrayList<Tag> tags) {
        // The list must not be null; each tag goes through addTag, so duplicates within the list
        // collapse as well.
        for (Tag tag : tags) {
            addTag(tag);
        }
    }

    /**
     * Into a new list: presenters remove tags off the main thread while a screen may be reading
     * the old one.
     */
    void removeTag(Tag tag) {
        ArrayList<Tag> kept = new ArrayList<>(getTags());
        kept.remove(tag);
        tags = kept;
    }

    /**
     * The year as shown on the vintage buttons: "2015", the non-vintage label (or "NV" when
     * abbreviated) for 0, and the select-vintage prompt for -1. Every form reads back through
     * WRTools.getVintageIntFromString.
     */
    public String getYearString(boolean abbreviated, boolean upperCase) {
        String yearString;
        // Examples: 2015 gives "2015"; 0 gives "NV" when abbreviated, otherwise the non-vintage
        // string; -1 always gives the prompt, abbreviated or not.
        if (year == 0) {
            yearString = abbreviated ? "NV" : WineRingApp.getAppContext().getString(R.string.nonvintage);
        } else if (year == -1) {
            yearString = WineRingApp.getAppContext().getString(R.string.select_vintage);
        } else {
            yearString = Integer.toString(year);
        }
        // Upper-casing uses the device's default locale.
        return upperCase ? yearString.toUpperCase() : yearString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Vintage vintage = (Vintage) o;

        return id == vintage.id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    // *********************** parcelable methods ***************************************
    public static final Parcelable.Creator<Vintage> CREATOR = new Parcelable.Creator<Vintage>() {
        public Vintage createFromParcel(Parcel source) {
            return new Vintage(source);
        }

        public Vintage[] newArray(int size) {
            return new Vintage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the reads in the parcel constructor field for field.
        dest.writeLong(id);
        dest.writeLong(wine_id);
        dest.writeInt(year);
        // The primary image is parcelled apart from the list, so after a round trip it is an equal
        // but separate object from its copy in images.
        dest.writeParcelable(primary_image, flags);
        dest.writeTypedList(images);
        dest.writeTypedList(tags);
    }

    /**
     * The tags come back pointing at this vintage; the wine is set again by the wine that reads
     * it.
     */
    protected Vintage(Parcel in) {
        id = in.readLong();
        wine_id = in.readLong();
        year = in.readInt();
        primary_image = in.readParcelable(Media.class.getClassLoader());
        images = in.createTypedArrayList(Media.CREATOR);
        tags = in.createTypedArrayList(Tag.CREATOR);
        if (tags != null) {
            for (Tag tag : tags) {
                tag.setVintage(this);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
