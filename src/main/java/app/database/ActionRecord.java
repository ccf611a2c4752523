package app.database;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable holder with no validation. Strings start as "", ints as 0, createTime as 0, and score
 * and actionId as null.
 */
public final class ActionRecord {

    private String subject = "";
    private String name = "";
    private String phone = "";
    /**
     * Null here means never set, which is distinct from a score of 0.
     */
    private Integer score;
    private long createTime;
    private String category = "";
    private String token = "";
    private String title= "";
    private String venueId= "";
    private String user= "";
    private String action= "";
    /**
     * Counters and flags have no range checks, so negative values are stored as given.
     */
    private int count;
    private String status= "";
    private String address= "";
    private int retryCount;
    private String description= "";
    private String payload= "";
    private String note= "";
    private int flags;
    /**
     * Null until setActionId is called. Unboxing it to long while it is null throws
     * NullPointerException.
     */
    private Long actionId;
    /**
     * Stored as given. No state values are defined or checked here.
     */
    private int syncState;

    public final void setSubject(@NotNull String subject) {
        this.subject = subject;
    }

    @NotNull
    public final String getSubject() {
        return this.subject;
    }

    public final void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }

    public final void setPhone(@NotNull String phone) {
        this.phone = phone;
    }

    @NotNull
    public final String getPhone() {
        return this.phone;
    }

    /**
     * Accepts null to clear the score.
     */
    public final void setScore(@Nullable Integer score) {
        this.score = score;
    }

    @Nullable
    public final Integer getScore() {
        return this.score;
    }

    public final void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public final long getCreateTime() {
        return this.createTime;
    }

    public final void setCategory(@NotNull String category) {
        this.category = category;
    }

    @NotNull
    public final String getCategory() {
        return this.category;
    }

    public final void setToken(@NotNull String token) {
        this.token = token;
    }

    @NotNull
    public final String getToken() {
        return this.token;
    }

    public final void setTitle(@NotNull String title) {
        this.title = title;
    }

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    public final void setUser(@NotNull String user) {
        this.user = user;
    }

    @NotNull
    public final String getUser() {
        return this.user;
    }

    public final void setSilent(boolean silent) {
        // The value is not stored.
    }

    public final boolean getSilent() {
        return false;
    }

    @NotNull
    public final String getAction() {
        return this.action;
    }

    public final void setAction(@NotNull String action) {
        this.action = action;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    @NotNull
    public final String getStatus() {
        return this.status;
    }

    public final void setStatus(@NotNull String status) {
        this.status = status;
    }

    @NotNull
    public final String getVenueId() {
        return this.venueId;
    }

    public final void setVenueId(@NotNull String venueId) {
        this.venueId = venueId;
    }

    @NotNull
    public final String getAddress() {
        return this.address;
    }

    public final void setAddress(@NotNull String address) {
        this.address = address;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @NotNull
    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(@NotNull String description) {
        this.description = description;
    }

    @NotNull
    public final String getPayload() {
        return this.payload;
    }

    public final void setPayload(@NotNull String payload) {
        this.payload = payload;
    }

    @NotNull
    public final String getNote() {
        return this.note;
    }

    public final void setNote(@NotNull String note) {
        this.note = note;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    @Nullable
    public final Long getActionId() {
        return this.actionId;
    }

    /**
     * Passing null resets the record to its no-id state.
     */
    public final void setActionId(@Nullable Long actionId) {
        this.actionId = actionId;
    }

    public final int getSyncState() {
        return this.syncState;
    }

    public final void setSyncState(int syncState) {
        this.syncState = syncState;
    }

}
