/*
 * Immutable record of one ban. The constructor sets all nine fields once, and the getters expose
 * them. equals, hashCode and toString each work over the same nine fields. IDDemoBanDaoImpl builds
 * one instance per cursor row when reading, and reads the getters back to bind each column when
 * inserting.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

public final class IDDemoBan {

    /**
     * Primary key value. IDDemoBanDaoImpl binds it through nullif(?, 0), so 0 asks the database to
     * assign a new id on insert.
     */
    private final long actionId;
    private final String actionName;
    private final int actionStatus;
    private final String guestName;
    private final String guestAge;
    private final String guestGender;
    private final String reason;
    private final String license;
    /**
     * Read from the ban_time column, which getAllBans and findLatestByLicenseAndName sort on,
     * newest first.
     */
    private final long scanTime;

    public final long getActionId() {
        return this.actionId;
    }

    public final String getActionName() {
        return this.actionName;
    }

    public final int getActionStatus() {
        return this.actionStatus;
    }

    public final String getGuestName() {
        return this.guestName;
    }

    public final String getGuestAge() {
        return this.guestAge;
    }

    public final String getGuestGender() {
        return this.guestGender;
    }

    public final String getReason() {
        return this.reason;
    }

    public final String getLicense() {
        return this.license;
    }

    public final long getScanTime() {
        return this.scanTime;
    }

    public String toString() {
        return "IDDemoBan(actionID=" + this.actionId + ", actionName=" + this.actionName + ", actionStatus=" + this.actionStatus + ", guestName=" + this.guestName + ", guestAge=" + this.guestAge + ", guestGender=" + this.guestGender + ", reason=" + this.reason + ", license=" + this.license + ", scanTime=" + this.scanTime + ")";
    }

    /**
     * Only the six String parameters are null-checked. Each checkNotNullParameter throws before
     * any field is assigned, naming the parameter, so a built instance never holds a null String.
     */
    public IDDemoBan(long actionId, String actionName,
                     int actionStatus,
                     String guestName,
                     String guestAge,
                     String guestGender,
                     String reason,
                     String license,
                     long scanTime) {

        super();

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionName, "actionName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(guestName, "guestName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(guestAge, "guestAge");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(guestGender, "guestGender");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reason, "reason");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(license, "license");

        this.actionId = actionId;
        this.actionName = actionName;
        this.actionStatus = actionStatus;
        this.guestName = guestName;
        this.guestAge = guestAge;
        this.guestGender = guestGender;
        this.reason = reason;
        this.license = license;
        this.scanTime = scanTime;


    }


    /**
     * Folds the fields in declaration order with the multiplier 31, so instances that equals
     * treats as equal get equal hashes. Each long is reduced as (int)(v ^ v >>> 32). For actionId
     * 0x100000001, v >>> 32 is 1, the xor is 0x100000000, and the cast keeps the low 32 bits,
     * giving 0, the same as for actionId 0.
     */
    public int hashCode() {
        int result = ((int) (this.actionId ^ this.actionId >>> 32)) * 31;

        String field = this.actionName;
        // actionStatus is added as is, with no hash step of its own; overflow in result wraps,
        // which is acceptable for a hash.
        result = ((result + (field != null ? field.hashCode() : 0)) * 31 + this.actionStatus) * 31;
        field = this.guestName;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.guestAge;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.guestGender;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.reason;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.license;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;


        return result + (int) (this.scanTime ^ this.scanTime >>> 32);


    }

    /**
     * Same reference returns true at once. Otherwise the argument must be an IDDemoBan (null fails
     * instanceof) and all nine fields must match: primitives with ==, Strings with
     * Intrinsics.areEqual, which treats two nulls as equal and otherwise calls equals.
     */
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof IDDemoBan) {
                IDDemoBan other = (IDDemoBan) o;


                if (this.actionId == other.actionId &&

                        kotlin.jvm.internal.Intrinsics.areEqual(this.actionName, other.actionName) && this.actionStatus == other.actionStatus && kotlin.jvm.internal.Intrinsics.areEqual(this.guestName, other.guestName) && kotlin.jvm.internal.Intrinsics.areEqual(this.guestAge, other.guestAge) && kotlin.jvm.internal.Intrinsics.areEqual(this.guestGender, other.guestGender) && kotlin.jvm.internal.Intrinsics.areEqual(this.reason, other.reason) && kotlin.jvm.internal.Intrinsics.areEqual(this.license, other.license) && this.scanTime == other.scanTime) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
