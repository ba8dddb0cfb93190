/*
 * Holds one image description of five string fields and carries it across Android parcels.
 * writeToParcel and the private Parcel constructor must keep the same field order, and CREATOR
 * connects that constructor to Parcel readers. Only url can be set after construction, which is
 * how ImageMap fills the assets it builds.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.payment.util.EqualityUtil;

public class ImageAsset implements Parcelable {

    private String type;
    private String width;
    private String format;
    private String url;
    private String label;

    public ImageAsset() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or reordering a
     * field on one side without the other would shift every later value.
     */
    private ImageAsset(Parcel in) {
        this.type = in.readString();
        this.width = in.readString();
        this.format = in.readString();
        this.url = in.readString();
        this.label = in.readString();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Comparing exact classes rather than using instanceof means an instance of a subclass
        // never equals an ImageAsset.
        if (object == null || ImageAsset.class != object.getClass()) {
            return false;
        }
        ImageAsset that = (ImageAsset) object;

        return EqualityUtil.isEqual(this.type, that.type)
                && EqualityUtil.isEqual(this.width, that.width)
                && EqualityUtil.isEqual(this.format, that.format)
                && EqualityUtil.isEqual(this.url, that.url)
                && EqualityUtil.isEqual(this.label, that.label);
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, using 31 as the multiplier and 0 for
        // a null field.
        int result = this.type != null ? this.type.hashCode() : 0;
        result = 31 * result + (this.width != null ? this.width.hashCode() : 0);
        result = 31 * result + (this.format != null ? this.format.hashCode() : 0);
        result = 31 * result + (this.url != null ? this.url.hashCode() : 0);
        result = 31 * result + (this.label != null ? this.label.hashCode() : 0);
        return result;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.width);
        dest.writeString(this.format);
        dest.writeString(this.url);
        dest.writeString(this.label);
    }

    public static final Parcelable.Creator<ImageAsset> CREATOR = new Parcelable.Creator<ImageAsset>() {
        @Override
        public ImageAsset createFromParcel(Parcel source) {
            return new ImageAsset(source);
        }

        @Override
        public ImageAsset[] newArray(int size) {
            return new ImageAsset[size];
        }
    };
}
