package com.ralnevio.common.enums;

/**
 * The capture screen's layout orientations by code: 0 portrait, 1 landscape (device turned to
 * 90 degrees), 2 landscape the other way (270 degrees).
 */
public enum LayoutOrientation {
    PORTRAIT(0, 0),
    LANDSCAPE(1, 90),
    LANDSCAPE_REVERSE(2, 270);

    private final int value;
    private final int degrees;

    LayoutOrientation(int value, int degrees) {
        this.value = value;
        this.degrees = degrees;
    }

    /** The rotation in degrees of an orientation code; an unknown code counts as portrait. */
    public static int getDegreeValue(int value) {
        for (LayoutOrientation orientation : values()) {
            if (orientation.value == value) {
                return orientation.degrees;
            }
        }
        return PORTRAIT.degrees;
    }
}
