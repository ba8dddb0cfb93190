/*
 * Writes a String-keyed map into a Parcel as a size followed by key/value pairs, and reads it
 * back; a null map is written with size -1. writeHashMap picks each value's encoding from its
 * runtime type, while readHashMap picks it from the itemType it is given. The reader's type must
 * therefore match how the values were written. Parcelable is checked before Serializable on both
 * sides.
 */
package app.payment.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ParcelableMapUtils {
    public static <T> HashMap<String, T> readHashMap(Parcel in, Class<T> itemType) {
        HashMap<String, T> map = null;
        int sizeOfMap = in.readInt();
        // Size 0 gives an empty map rather than null, and an unsupported itemType only throws once
        // there is an entry to read.
        if (sizeOfMap != -1) {
            map = new HashMap<>();
            for (int i = 0; i < sizeOfMap; i++) {
                String key = in.readString();
                T value;
                if (Parcelable.class.isAssignableFrom(itemType)) {
                    // Uses itemType's class loader so that Parcelable classes outside the
                    // framework can be instantiated.
                    value = (T) in.readParcelable(itemType.getClassLoader());
                } else if (Serializable.class.isAssignableFrom(itemType)) {
                    value = (T) in.readSerializable();
                } else {
                    throw new IllegalArgumentException("Value should be Parcelable or Serializable");
                }
                map.put(key, value);
            }
        }
        return map;
    }

    public static <T> void writeHashMap(Parcel dest, Map<String, T> map) {
        if (map == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(map.size());
            if (!map.isEmpty()) {
                Set<String> keySet = map.keySet();
                for (String key : keySet) {
                    dest.writeString(key);
                    T value = map.get(key);
                    // A null value matches neither instanceof check, so it throws here instead of
                    // being written.
                    if (value instanceof Parcelable) {
                        dest.writeParcelable((Parcelable) value, 0);
                    } else if (value instanceof Serializable) {
                        dest.writeSerializable((Serializable) value);
                    } else {
                        throw new IllegalArgumentException("Value should be Parcelable or Serializable");
                    }
                }
            }
        }
    }
}
