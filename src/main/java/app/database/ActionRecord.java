/*
 * Carries one action entry with person, address and scan details as plain fields, each with a
 * getter and setter and no logic between them. Each setter overwrites its field and each getter
 * returns it exactly as stored, so no value is derived from another. The silent flag is the one
 * pair with no field behind it.
 */
package app.database;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable holder with no validation. Strings start as "", ints as 0, birthday as 0, and
 * actionResource and scanTime as null.
 */
public final class ActionRecord {

    private String actionName = "";
    private String address = "";
    private String age = "";
    /**
     * Null here means never set, which is distinct from an actionResource of 0.
     */
    private Integer actionResource;
    /**
     * Defaults to 0 and is set independently of age; nothing here derives one from the other.
     */
    private long birthday;
    private String category = "";
    private String city = "";
    private String country= "";
    private String lastName= "";
    private String firstName= "";
    private String gender= "";
    /**
     * Counters and actionStatus have no range checks, so negative values are stored as given.
     */
    private int count;
    private String entryId= "";
    private String guestName= "";
    /**
     * 0 is both the default and a value that can be set, so a zero phone cannot tell unset from
     * set.
     */
    private int phone;
    private String description= "";
    private String license= "";
    private String state= "";
    /**
     * 0 by default, so a record never given a status reads as status 0.
     */
    private int actionStatus;
    /**
     * Null until setScanTime is called. Unboxing it to long while it is null throws
     * NullPointerException.
     */
    private Long scanTime;
    /**
     * Stored as given, with no range check.
     */
    private int zip;

    /**
     * No check runs here, and an empty string is stored like any other; the NotNull annotation
     * only states the contract.
     */
    public final void setActionName(@NotNull String actionName) {
        this.actionName = actionName;
    }

    @NotNull
    public final String getActionName() {
        return this.actionName;
    }

    public final void setAddress(@NotNull String address) {
        this.address = address;
    }

    @NotNull
    public final String getAddress() {
        return this.address;
    }

    public final void setAge(@NotNull String age) {
        this.age = age;
    }

    @NotNull
    public final String getAge() {
        return this.age;
    }

    /**
     * Accepts null to clear the actionResource.
     */
    public final void setActionResource(@Nullable Integer actionResource) {
        this.actionResource = actionResource;
    }

    @Nullable
    public final Integer getActionResource() {
        // Returns null when the value was never set or was cleared, so callers unboxing to int
        // must check first.
        return this.actionResource;
    }

    public final void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    /**
     * Returns 0 until setBirthday is called, the same as an explicitly set 0.
     */
    public final long getBirthday() {
        return this.birthday;
    }

    public final void setCategory(@NotNull String category) {
        this.category = category;
    }

    @NotNull
    public final String getCategory() {
        return this.category;
    }

    public final void setCity(@NotNull String city) {
        this.city = city;
    }

    @NotNull
    public final String getCity() {
        return this.city;
    }

    public final void setCountry(@NotNull String country) {
        this.country = country;
    }

    @NotNull
    public final String getCountry() {
        return this.country;
    }

    public final void setFirstName(@NotNull String firstName) {
        this.firstName = firstName;
    }

    @NotNull
    public final String getFirstName() {
        return this.firstName;
    }

    public final void setSilent(boolean silent) {
        // The value is not stored.
    }

    /**
     * Returns false whatever was passed to setSilent, because no field backs the flag.
     */
    public final boolean getSilent() {
        return false;
    }

    @NotNull
    public final String getGender() {
        return this.gender;
    }

    public final void setGender(@NotNull String gender) {
        this.gender = gender;
    }

    /**
     * Nothing here increments the count; it changes only through setCount.
     */
    public final int getCount() {
        return this.count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    @NotNull
    public final String getEntryId() {
        // Empty by default, so an empty id cannot be told apart from one never assigned.
        return this.entryId;
    }

    public final void setEntryId(@NotNull String entryId) {
        this.entryId = entryId;
    }

    @NotNull
    public final String getLastName() {
        return this.lastName;
    }

    public final void setLastName(@NotNull String lastName) {
        this.lastName = lastName;
    }

    @NotNull
    public final String getGuestName() {
        return this.guestName;
    }

    public final void setGuestName(@NotNull String guestName) {
        this.guestName = guestName;
    }

    public final int getPhone() {
        return this.phone;
    }

    public final void setPhone(int phone) {
        this.phone = phone;
    }

    @NotNull
    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(@NotNull String description) {
        this.description = description;
    }

    @NotNull
    public final String getLicense() {
        return this.license;
    }

    public final void setLicense(@NotNull String license) {
        this.license = license;
    }

    @NotNull
    public final String getState() {
        return this.state;
    }

    public final void setState(@NotNull String state) {
        this.state = state;
    }

    public final int getActionStatus() {
        return this.actionStatus;
    }

    public final void setActionStatus(int actionStatus) {
        this.actionStatus = actionStatus;
    }

    @Nullable
    public final Long getScanTime() {
        return this.scanTime;
    }

    public final void setScanTime(@Nullable Long scanTime) {
        // Passing null puts the record back into its unset scan state.
        this.scanTime = scanTime;
    }

    /**
     * Being an int, it carries no leading zeros: a code written 02134 is stored and returned as
     * 2134.
     */
    public final int getZip() {
        return this.zip;
    }

    public final void setZip(int zip) {
        this.zip = zip;
    }

}
