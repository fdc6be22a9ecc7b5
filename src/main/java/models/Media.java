/*
 * Carries an image path with an optional id and label position, plus a flag for pending linking,
 * through a Parcel. The recognition results are transient and are not written to the Parcel, so an
 * object rebuilt from a Parcel has none. Three constructors cover an empty object, a path only and
 * a full record.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An image: a server image (path starting with "http", see WRTools.isImageUploaded) or a local
 * file path not uploaded yet. Position is "front" or "back" on a wine label.
 */
public class Media implements Parcelable {
    private long id;
    private String path;
    private String position;
    // set on an uploaded image that still has to be linked to its wine and vintage
    private boolean needs_linking;

    // label recognition answers for this image; kept in memory only
    private transient ArrayList<ImageRec> imageRecResults;

    /**
     * Leaves everything at its default: id 0, path and position null, and needs_linking false.
     */
    public Media() {
    }

    /**
     * Only the path is set, so the id stays 0 and the position stays null.
     */
    public Media(String path) {
        this.path = path;
    }

    public Media(long id, String path, String position) {
        this.id = id;
        this.path = path;
        this.position = position;
    }

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public boolean isNeedsLinking() {
        return needs_linking;
    }

    public void setNeedsLinking(boolean needs_linking) {
        this.needs_linking = needs_linking;
    }

    public void setImageRecResults(ArrayList<ImageRec> imageRecResults) {
        this.imageRecResults = imageRecResults;
    }
    //endregion

    // *********************** parcelable methods ***************************************
    public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
        public Media createFromParcel(Parcel source) {
            return new Media(source);
        }

        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(position);
        // The flag is written as one byte, 1 or 0, and the Parcel constructor reads any nonzero
        // byte back as true.
        dest.writeByte(needs_linking ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in the order writeToParcel writes them; imageRecResults stays null.
     */
    protected Media(Parcel in) {
        id = in.readLong();
        path = in.readString();
        position = in.readString();
        needs_linking = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
