/*
 * Holds a single reason name as a value object that can pass through an Android Parcel.
 * writeToParcel stores the one string, and the Parcel constructor, reached through CREATOR, reads
 * it back. Equality, hashing and the text form all depend only on that name.
 */
package com.evvenor.prodality.vemos.ui.dayhistory;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BanReason implements Parcelable {
    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a parcel; the
     * marker argument passed here is ignored.
     */
    public static final BanReasonCreator CREATOR = new BanReasonCreator(null);
    private final String reasonName;

    public final String getReasonName() {
        return this.reasonName;
    }

    public BanReason(String reasonName) {
        this.reasonName = reasonName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.reasonName);
    }

    public BanReason(Parcel parcel) {
        String reasonName = parcel.readString();
        // If the string read here is null, checkNotNull throws, so a parcel written with a null
        // name cannot be read back.
        Intrinsics.checkNotNull(reasonName);
        this.reasonName = reasonName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof BanReason) {
                BanReason banReason = (BanReason) obj;
                if (Intrinsics.areEqual(this.reasonName, banReason.reasonName)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String reasonName = this.reasonName;
        // A null name hashes to 0, which matches equals treating two null names as equal.
        return reasonName != null ? reasonName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Reason(reasonName=" + this.reasonName + ")";
    }

    public static final class BanReasonCreator implements Creator<BanReason> {
        private BanReasonCreator() {
        }

        public BanReasonCreator(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public BanReason createFromParcel(Parcel parcel) {
            return new BanReason(parcel);
        }

        @Override
        public BanReason[] newArray(int size) {
            return new BanReason[size];
        }
    }
}
