/*
 * Keeps named ImageAsset entries and builds them from JSON in which each name maps to an array of
 * asset objects, reducing each array to the URL of its widest PNG through selectLargestPng. merge
 * adds another map's entries into this one. The map is written to and read from parcels as a count
 * followed by name and asset pairs.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageMap implements Parcelable {

    private Map<String, ImageAsset> images;

    /**
     * Stores the given map itself, so later changes through getImages or merge reach whoever holds
     * that map; equals, hashCode, merge and writeToParcel all need it to be non-null.
     */
    public ImageMap(Map<String, ImageAsset> images) {
        this.images = images;
    }

    private ImageMap(Parcel in) {
        int size = in.readInt();
        // A LinkedHashMap keeps the entries in the order they were written to the parcel.
        images = new LinkedHashMap<>();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                images.put(in.readString(), (ImageAsset) in.readParcelable(ImageAsset.class.getClassLoader()));
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || ImageMap.class != object.getClass()) {
            return false;
        }
        ImageMap that = (ImageMap) object;

        return this.images.equals(that.images);
    }

    @Override
    public int hashCode() {
        return this.images.hashCode();
    }

    public Map<String, ImageAsset> getImages() {
        return this.images;
    }

    public void merge(ImageMap otherImageMap) {
        if (otherImageMap != null) {
            // Entries from the other map replace this map's entries that have the same name.
            this.images.putAll(otherImageMap.getImages());
        }
    }

    // Picks the URL of the widest PNG entry in the array.
    private static ImageAsset selectLargestPng(JSONArray jsonAssets) throws JSONException {
        JSONObject jsonAsset;
        ImageAsset largestIconAsset = new ImageAsset();
        String largestWidth = "0";
        String largestUrl = "";

        for (int i = 0; i < jsonAssets.length(); i++) {
            jsonAsset = jsonAssets.getJSONObject(i);

            // The comparison is strict, so on equal widths the earlier entry wins, and with no PNG
            // the URL stays empty. For PNG widths 64 and 128 the 128 entry is chosen. A width that
            // is not an integer throws NumberFormatException.
            if (jsonAsset.getString("type").equals("PNG")
                    && Integer.parseInt(largestWidth) < Integer.parseInt(jsonAsset.getString("width"))) {
                largestWidth = jsonAsset.getString("width");
                largestUrl = jsonAsset.getString("url");
            }
        }
        // Only the URL is set; the other fields of the returned asset stay null.
        largestIconAsset.setUrl(largestUrl);
        return largestIconAsset;
    }

    public static ImageMap fromJson(JSONObject jsonImages) throws JSONException {
        Map<String, ImageAsset> images = new LinkedHashMap<>();
        // The ImageMap wraps images before the loop fills it, so the returned map holds every
        // parsed key.
        ImageMap returnImages = new ImageMap(images);
        Iterator<String> imageNames = jsonImages.keys();
        String key;
        ImageAsset imageAsset;

        while (imageNames.hasNext()) {
            key = imageNames.next();
            imageAsset = ImageMap.selectLargestPng(jsonImages.getJSONArray(key));
            images.put(key, imageAsset);
        }
        return returnImages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int size = this.images.size();
        // The count goes first so the Parcel constructor knows how many name and asset pairs
        // follow.
        dest.writeInt(size);
        if (size > 0) {
            for (Map.Entry<String, ImageAsset> image : this.images.entrySet()) {
                dest.writeString(image.getKey());
                dest.writeParcelable(image.getValue(), 0);
            }
        }
    }

    public static final Parcelable.Creator<ImageMap> CREATOR = new Parcelable.Creator<ImageMap>() {
        @Override
        public ImageMap createFromParcel(Parcel source) {
            return new ImageMap(source);
        }

        @Override
        public ImageMap[] newArray(int size) {
            return new ImageMap[size];
        }
    };
}
