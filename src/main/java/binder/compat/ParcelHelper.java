package binder.compat;

import android.os.Parcel;
import android.os.Parcelable;

/** Writes and reads a Parcelable behind a presence flag: 1 then the object, or 0 for null. */
public final class ParcelHelper {

    private ParcelHelper() {}

    public static void writeTypedObject(Parcel parcel, Parcelable value) {
        if (value != null) {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        } else {
            parcel.writeInt(0);
        }
    }

    public static <T extends Parcelable> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }
}
