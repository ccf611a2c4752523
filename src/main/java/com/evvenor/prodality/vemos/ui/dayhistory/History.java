/*
 * Carries one history entry as an immutable Parcelable value with sixteen fields: time, person
 * details, admit status, reason, check-in type, address parts, phone, birthday and an id.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order. equals, hashCode and toString cover every field, so
 * two entries are equal only when all sixteen values match.
 */
package com.evvenor.prodality.vemos.ui.dayhistory;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class History implements Parcelable {
    /**
     * Android finds this static field by name when unparceling; the constructor argument is only a
     * marker and plays no part.
     */
    public static final HistoryCreator CREATOR = new HistoryCreator(null);
    private final String time;
    private final String personName;
    private final int admitStatus;
    private final String age;
    private final String gender;
    private final String reason;
    private final String checkInType;
    private final String regulaId;
    private final int zip;
    private final String address;
    private final String city;
    private final String state;
    private final String country;
    private final int phone;
    /**
     * birthday is the only 64-bit field; it is written with writeLong, and hashCode folds it down
     * to 32 bits.
     */
    private final long birthday;
    private final String historyId;

    public final int getAdmitStatus() {
        return this.admitStatus;
    }

    public final String getAge() {
        return this.age;
    }

    public final String getCheckInType() {
        return this.checkInType;
    }

    public final String getGender() {
        return this.gender;
    }

    public final String getHistoryId() {
        return this.historyId;
    }

    public final String getPersonName() {
        return this.personName;
    }

    public final String getReason() {
        return this.reason;
    }

    public final String getRegulaId() {
        return this.regulaId;
    }

    public final String getTime() {
        return this.time;
    }

    /**
     * Stores every argument unchanged. Unlike the Parcel constructor it does not replace null
     * strings, so a null given here stays null until the object is parceled.
     */
    public History(String time, String name, int admitStatus, String age, String gender, String reason, String checkInType, String regulaID, int zip, String address, String city, String state, String country, int phone, long birthday, String id) {
        this.time = time;
        this.personName = name;
        this.admitStatus = admitStatus;
        this.age = age;
        this.gender = gender;
        this.reason = reason;
        this.checkInType = checkInType;
        this.regulaId = regulaID;
        this.zip = zip;
        this.address = address;
        this.city = city;
        this.state = state;
        this.country = country;
        this.phone = phone;
        this.birthday = birthday;
        this.historyId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order is the parcel layout. Each read in the Parcel constructor must happen
        // at the same position, so adding, removing or reordering a field means changing both
        // methods together; otherwise every later field is read from the wrong slot.
        parcel.writeString(this.time);
        parcel.writeString(this.personName);
        parcel.writeInt(this.admitStatus);
        parcel.writeString(this.age);
        parcel.writeString(this.gender);
        parcel.writeString(this.reason);
        parcel.writeString(this.checkInType);
        parcel.writeString(this.regulaId);
        parcel.writeInt(this.zip);
        parcel.writeString(this.address);
        parcel.writeString(this.city);
        parcel.writeString(this.state);
        parcel.writeString(this.country);
        parcel.writeInt(this.phone);
        parcel.writeLong(this.birthday);
        parcel.writeString(this.historyId);
    }

    // Missing strings are read back as empty strings
    public History(Parcel parcel) {
        // Reads follow exactly the order in which writeToParcel wrote the values: time first, name
        // second, and the int admitStatus third.
        String time = parcel.readString();
        // Because null becomes "", an entry built with a null string field and sent through a
        // parcel comes back unequal to the original under equals.
        if (time == null) {
            time = "";
        }
        String name = parcel.readString();
        if (name == null) {
            name = "";
        }
        // Primitive reads have no null case; this returns whatever int was written in the third
        // slot.
        int admitStatus = parcel.readInt();
        String age = parcel.readString();
        if (age == null) {
            age = "";
        }
        String gender = parcel.readString();
        if (gender == null) {
            gender = "";
        }
        String reason = parcel.readString();
        if (reason == null) {
            reason = "";
        }
        String checkInType = parcel.readString();
        if (checkInType == null) {
            checkInType = "";
        }
        String regulaID = parcel.readString();
        if (regulaID == null) {
            regulaID = "";
        }
        int zip = parcel.readInt();
        String address = parcel.readString();
        if (address == null) {
            address = "";
        }
        String city = parcel.readString();
        if (city == null) {
            city = "";
        }
        String state = parcel.readString();
        if (state == null) {
            state = "";
        }
        String country = parcel.readString();
        if (country == null) {
            country = "";
        }
        int phone = parcel.readInt();
        long birthday = parcel.readLong();
        String id = parcel.readString();
        if (id == null) {
            id = "";
        }
        this.time = time;
        this.personName = name;
        this.admitStatus = admitStatus;
        this.age = age;
        this.gender = gender;
        this.reason = reason;
        this.checkInType = checkInType;
        this.regulaId = regulaID;
        this.zip = zip;
        this.address = address;
        this.city = city;
        this.state = state;
        this.country = country;
        this.phone = phone;
        this.birthday = birthday;
        this.historyId = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof History) {
                History history = (History) obj;
                // Strings are compared with Intrinsics.areEqual, which handles null on either
                // side, and primitives with ==, so two null fields count as equal.
                if (Intrinsics.areEqual(this.time, history.time) && Intrinsics.areEqual(this.personName, history.personName) && this.admitStatus == history.admitStatus && Intrinsics.areEqual(this.age, history.age) && Intrinsics.areEqual(this.gender, history.gender) && Intrinsics.areEqual(this.reason, history.reason) && Intrinsics.areEqual(this.checkInType, history.checkInType) && Intrinsics.areEqual(this.regulaId, history.regulaId) && this.zip == history.zip && Intrinsics.areEqual(this.address, history.address) && Intrinsics.areEqual(this.city, history.city) && Intrinsics.areEqual(this.state, history.state) && Intrinsics.areEqual(this.country, history.country) && this.phone == history.phone && this.birthday == history.birthday && Intrinsics.areEqual(this.historyId, history.historyId)) {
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
        String time = this.time;
        int idHash = 0;
        // Builds the hash field by field in declaration order: add the field's hash, multiply by
        // 31, then move on. Null strings add 0, and the ints admitStatus, zip and phone are added
        // as they are.
        int result = (time != null ? time.hashCode() : 0) * 31;
        String personName = this.personName;
        result = (((result + (personName != null ? personName.hashCode() : 0)) * 31) + this.admitStatus) * 31;
        String age = this.age;
        result = (result + (age != null ? age.hashCode() : 0)) * 31;
        String gender = this.gender;
        result = (result + (gender != null ? gender.hashCode() : 0)) * 31;
        String reason = this.reason;
        result = (result + (reason != null ? reason.hashCode() : 0)) * 31;
        String checkInType = this.checkInType;
        result = (result + (checkInType != null ? checkInType.hashCode() : 0)) * 31;
        String regulaId = this.regulaId;
        result = (((result + (regulaId != null ? regulaId.hashCode() : 0)) * 31) + this.zip) * 31;
        String address = this.address;
        result = (result + (address != null ? address.hashCode() : 0)) * 31;
        String city = this.city;
        result = (result + (city != null ? city.hashCode() : 0)) * 31;
        String state = this.state;
        result = (result + (state != null ? state.hashCode() : 0)) * 31;
        String country = this.country;
        result = (((result + (country != null ? country.hashCode() : 0)) * 31) + this.phone) * 31;
        long birthday = this.birthday;
        // The long birthday is folded into an int by XOR-ing its high and low 32 bits, the same
        // rule Long.hashCode uses. For a birthday of 4294967297 both halves are 1, so the folded
        // value is 0.
        result = (result + ((int) (birthday ^ (birthday >>> 32)))) * 31;
        String historyId = this.historyId;
        if (historyId != null) {
            idHash = historyId.hashCode();
        }
        // historyId is added last with no multiply after it, as the final term of the 31-based
        // chain.
        return result + idHash;
    }

    @Override
    public String toString() {
        // The labels name, regulaID and id stand for the personName, regulaId and historyId
        // fields, so this output does not match the field names exactly.
        return "History(time=" + this.time + ", name=" + this.personName + ", admitStatus=" + this.admitStatus + ", age=" + this.age + ", gender=" + this.gender + ", reason=" + this.reason + ", checkInType=" + this.checkInType + ", regulaID=" + this.regulaId + ", zip=" + this.zip + ", address=" + this.address + ", city=" + this.city + ", state=" + this.state + ", country=" + this.country + ", phone=" + this.phone + ", birthday=" + this.birthday + ", id=" + this.historyId + ")";
    }

    public static final class HistoryCreator implements Creator<History> {
        private HistoryCreator() {
        }

        public HistoryCreator(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public History createFromParcel(Parcel parcel) {
            // Delegates to the Parcel constructor, which consumes the sixteen values from the
            // parcel's current read position.
            return new History(parcel);
        }

        @Override
        public History[] newArray(int size) {
            // Returns an array of nulls of the requested size for Android to fill.
            return new History[size];
        }
    }
}
