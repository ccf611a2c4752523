/*
 * Immutable value object for one row of the actions table, which QueueRequestDaoImpl stores,
 * deletes and reads. It holds an id and five text fields: name, url, data, venue and user. The
 * constructor rejects null for each String, and equals, hashCode and toString cover all six
 * fields, so requests compare by value.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

public final class QueueRequest {

    /**
     * Bound as action_id: an id of 0 becomes NULL on insert, and delete matches rows by this id
     * alone.
     */
    private final long actionID;

    private final String actionName;

    private final String actionUrl;

    private final String actionData;

    private final String actionVenue;

    private final String actionUser;

    /**
     * checkNotNullParameter throws for any null String argument; actionID has no check.
     */
    public QueueRequest(long actionID, String actionName, String actionUrl, String actionData, String actionVenue, String actionUser) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionName, "actionName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionUrl, "actionUrl");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionData, "actionData");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionVenue, "actionVenue");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionUser, "actionUser");
        this.actionID = actionID;
        this.actionName = actionName;
        this.actionUrl = actionUrl;
        this.actionData = actionData;
        this.actionVenue = actionVenue;
        this.actionUser = actionUser;
    }

    public String getActionData() {
        return actionData;
    }

    public long getActionID() {
        return actionID;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getActionUser() {
        return actionUser;
    }

    public String getActionVenue() {
        return actionVenue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueueRequest)) return false;
        QueueRequest other = (QueueRequest) o;
        // Equal only when the id and all five Strings match; areEqual treats two nulls as equal.
        return this.actionID == other.actionID
                && kotlin.jvm.internal.Intrinsics.areEqual(this.actionName, other.actionName)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.actionUrl, other.actionUrl)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.actionData, other.actionData)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.actionVenue, other.actionVenue)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.actionUser, other.actionUser);

    }

    @Override
    public int hashCode() {
        // The id's two 32-bit halves are XORed; for example, an id of 0x100000002 gives
        // 0x100000003, whose low 32 bits are 3.
        long $result = this.actionID ^ this.actionID >>> 32;
        String value = this.actionName;
        // Each String adds its hash, or 0 for null, to 31 times the running long; the long wraps
        // silently on overflow.
        $result = $result * 31 + (value != null
                ? value.hashCode()
                : 0);
        value = this.actionUrl;
        $result = $result * 31 + (value != null
                ? value.hashCode()
                : 0);
        value = this.actionData;
        $result = $result * 31 + (value != null
                ? value.hashCode()
                : 0);
        value = this.actionVenue;
        $result = $result * 31 + (value != null
                ? value.hashCode()
                : 0);
        value = this.actionUser;
        $result = $result * 31 + (value != null
                ? value.hashCode()
                : 0);
        // The cast keeps only the low 32 bits of the accumulated long.
        return (int) $result;
    }

    @Override
    public String toString() {
        // Prints all six fields in full, including actionData and actionUser.
        return "QueueRequest(actionID=" + this.actionID + ", actionName="
                + this.actionName + ", actionUrl=" + this.actionUrl
                + ", actionData=" + this.actionData
                + ", actionVenue=" + this.actionVenue
                + ", actionUser=" + this.actionUser + ")";
    }
}
