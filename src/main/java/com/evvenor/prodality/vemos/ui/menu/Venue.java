/*
 * Immutable value holding a venue's name, ID and token, with value equality over all three fields.
 * Instances are built from stored venue data and shown by the venue list adapter.
 */
package com.evvenor.prodality.vemos.ui.menu;

import kotlin.jvm.internal.Intrinsics;

public final class Venue {
    private String venueName;
    private String venueID;
    private String token;

    public final String getToken() {
        return this.token;
    }

    public final String getVenueID() {
        return this.venueID;
    }

    public final String getVenueName() {
        return this.venueName;
    }

    public Venue(String venueName, String venueID, String token) {
        super();
        // Null arguments are rejected here with an exception, so the fields are never null once
        // constructed.
        Intrinsics.checkNotNullParameter(venueName, "venueName");
        Intrinsics.checkNotNullParameter(venueID, "venueID");
        Intrinsics.checkNotNullParameter(token, "token");
        this.venueName = venueName;
        this.venueID = venueID;
        this.token = token;
    }

    public String toString() {
        return "Venue(venueName=" + this.venueName + ", venueID=" + this.venueID + ", token=" + this.token + ")";
    }

    /**
     * Combines field hashes as (i*31+j)*31+k; with hashes 1, 2 and 3 this gives (31+2)*31+3 =
     * 1026. Equal venues share all three fields, so they hash alike.
     */
    public int hashCode() {
        int i = venueName != null ? venueName.hashCode() : 0;
        int j = venueID != null ? venueID.hashCode() : 0;
        int k = token != null ? token.hashCode() : 0;
        return (i * 31 + j) * 31 + k;
    }

    /**
     * Returns true for the same instance, or for another Venue whose name, ID and token are all
     * equal; any other object or a null gives false.
     */
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Venue) {
                Venue other = (Venue)o;
                if (Intrinsics.areEqual(this.venueName, other.venueName) && Intrinsics.areEqual(this.venueID, other.venueID) && Intrinsics.areEqual(this.token, other.token)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
