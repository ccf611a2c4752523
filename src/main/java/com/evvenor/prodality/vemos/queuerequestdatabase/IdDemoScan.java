/*
 * Immutable value object for one row of the iddemoscans table, as written and read by
 * IdDemoScanDaoImpl. All nine fields are final and are set in the constructor, which rejects null
 * for each String field. equals, hashCode and toString each use every field, so two scans are
 * equal only when id, status, time and all text match.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

public final class IdDemoScan {

    /**
     * Stored in scan_action_id; the insert SQL turns an id of 0 into NULL for that column.
     */
    private final long actionID;

    private final String actionName;

    /**
     * Matched as an exact integer by the status lookup in IdDemoScanDaoImpl.
     */
    private final int actionStatus;

    private final String guestName;

    /**
     * Age is kept as text, not as a number.
     */
    private final String guestAge;

    private final String guestGender;

    private final String reason;

    private final String license;

    /**
     * Every read in IdDemoScanDaoImpl orders by this value, newest first, and getScansSince also
     * uses it as the lower bound.
     */
    private final long scanTime;

    /**
     * checkNotNullParameter throws when any of the six String arguments is null; the long and int
     * arguments have no check.
     */
    public IdDemoScan(
            long actionID,
            String actionName,
            int actionStatus,
            String guestName,
            String guestAge,
            String guestGender,
            String reason,
            String license,
            long scanTime
    ) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionName, "actionName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(guestName, "guestName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(guestAge, "guestAge");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(guestGender, "guestGender");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reason, "reason");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(license, "license");
        this.actionID = actionID;
        this.actionName = actionName;
        this.actionStatus = actionStatus;
        this.guestName = guestName;
        this.guestAge = guestAge;
        this.guestGender = guestGender;
        this.reason = reason;
        this.license = license;
        this.scanTime = scanTime;
    }

    public long getActionID() {
        return actionID;
    }

    public String getActionName() {
        return actionName;
    }

    public int getActionStatus() {
        return actionStatus;
    }

    public String getGuestAge() {
        return guestAge;
    }

    public String getGuestGender() {
        return guestGender;
    }

    public String getGuestName() {
        return guestName;
    }

    public String getLicense() {
        return license;
    }

    public String getReason() {
        return reason;
    }

    public long getScanTime() {
        return scanTime;
    }

    /**
     * Primitive fields are compared with ==, and Intrinsics.areEqual compares the Strings with a
     * null-safe equals that treats two nulls as equal.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IdDemoScan)) return false;
        IdDemoScan idDemoScan = (IdDemoScan) other;
        return this.actionID == idDemoScan.actionID
                && kotlin.jvm.internal.Intrinsics.areEqual(this.actionName, idDemoScan.actionName)
                && this.actionStatus == idDemoScan.actionStatus
                && kotlin.jvm.internal.Intrinsics.areEqual(this.guestName, idDemoScan.guestName)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.guestAge, idDemoScan.guestAge)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.guestGender, idDemoScan.guestGender)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.reason, idDemoScan.reason)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.license, idDemoScan.license)
                && this.scanTime == idDemoScan.scanTime;

    }



    @Override
    public int hashCode() {
        // The long id is folded into 32 bits by XORing its high and low halves; for example,
        // actionID 5 gives 5 ^ 0 = 5.
        long $result = this.actionID ^ this.actionID >>> 32;
        String value = this.actionName;
        // Each later field multiplies the running long by 31 and adds that field's hash, or 0 for
        // null; long arithmetic wraps silently on overflow.
        $result = $result * 31 + (long) (value != null ? value.hashCode() : 0);
        $result = $result * 31 + (long) this.actionStatus;
        value = this.guestName;
        $result = $result * 31 + (long) (value != null ? value.hashCode() : 0);
        value = this.guestAge;
        $result = $result * 31 + (long) (value != null ? value.hashCode() : 0);
        value = this.guestGender;
        $result = $result * 31 + (long) (value != null ? value.hashCode() : 0);
        value = this.reason;
        $result = $result * 31 + (long) (value != null ? value.hashCode() : 0);
        value = this.license;
        $result = $result * 31 + (long) (value != null ? value.hashCode() : 0);
        // scanTime is folded the same way as the id before it is added.
        $result = $result * 31 + (this.scanTime ^ this.scanTime >>> 32);
        // The cast keeps only the low 32 bits of the long sum.
        return (int) $result;
    }


    public String toString() {
        // Prints every field in declaration order after the literal prefix IDDemoScan.
        return "IDDemoScan(actionID=" + this.actionID + ", actionName=" + this.actionName + ", actionStatus=" + this.actionStatus + ", guestName=" + this.guestName + ", guestAge=" + this.guestAge + ", guestGender=" + this.guestGender + ", reason=" + this.reason + ", license=" + this.license + ", scanTime=" + this.scanTime + ")";
    }



}
