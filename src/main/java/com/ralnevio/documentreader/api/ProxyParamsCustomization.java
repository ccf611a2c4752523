/*
 * Resolves each look-and-feel value for the camera and capture screens by reading the
 * customization object of the DocumentReader singleton, and falls back to a built-in default
 * whenever an override is absent, out of range or unparseable. Every getter reads the
 * customization afresh and caches nothing, so a changed setting takes effect on the next read.
 * Color strings go through Color.parseColor, numeric overrides are range-checked, and dp values
 * are turned into pixels with the caller's display metrics. Several color getters fall back to
 * getTintColor, so a custom tint also recolors the activity indicator, result status background
 * and multipage button when they have no override of their own.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.widget.ImageView;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;

/**
 * Holds only static getters and no fields, so no state is kept between calls.
 */
class ProxyParamsCustomization {

    // Base
    static int getTintColor(Context context) {
        // The reg_purple resource is the fallback tint; it is replaced only when the customization
        // supplies a non-empty string that Color.parseColor accepts, such as "#RRGGBB" or a named
        // color like "red".
        int mainColor = context.getResources().getColor(R.color.reg_purple);
        String colorString = DocumentReader.Instance().customization().getTintColor();
        if (colorString != null && !colorString.isEmpty()) {
            try {
                mainColor = Color.parseColor(colorString);
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return mainColor;
    }

    static boolean isShowHelpAnimation() {
        return DocumentReader.Instance().customization().isShowHelpAnimation();
    }

    static boolean isShowBackgroundMask() {
        return DocumentReader.Instance().customization().isShowBackgroundMask();
    }

    static float getBackgroundMaskAlpha() {
        // Default opacity of the mask around the frame; an override counts only if it lies within
        // 0 to 1 inclusive, so 1.5 or -0.1 leave 0.3 in effect.
        float backgroundMaskAlpha = 0.3f;
        if (DocumentReader.Instance().customization().getBackgroundMaskAlpha() != null &&
                DocumentReader.Instance().customization().getBackgroundMaskAlpha() >= 0f &&
                DocumentReader.Instance().customization().getBackgroundMaskAlpha() <= 1f) {
            backgroundMaskAlpha = DocumentReader.Instance().customization().getBackgroundMaskAlpha();
        }
        return backgroundMaskAlpha;
    }

    static int getCameraFrameDefaultColor() {
        // White is used unless a parseable color string is configured; parse errors are logged and
        // ignored as in getTintColor.
        int returnColor = Color.WHITE;
        String colorString = DocumentReader.Instance().customization().getCameraFrameDefaultColor();
        if (colorString != null && !colorString.isEmpty()) {
            try {
                returnColor = Color.parseColor(colorString);
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return returnColor;
    }

    static int getCameraFrameActiveColor() {
        // Same pattern as the default frame color, with green as the fallback for the active
        // state.
        int returnColor = Color.GREEN;
        String colorString = DocumentReader.Instance().customization().getCameraFrameActiveColor();
        if (colorString != null && !colorString.isEmpty()) {
            try {
                returnColor = Color.parseColor(colorString);
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return returnColor;
    }

    static int getCameraFrameShapeType() {
        // Only 0 and 1 are accepted as shape types; null or any other value, such as 2 or -1,
        // yields 0.
        int shapeType = 0;
        Integer shapeTypeOverride = DocumentReader.Instance().customization().getCameraFrameShapeType();
        if (shapeTypeOverride != null &&
                shapeTypeOverride >= 0 &&
                shapeTypeOverride <= 1) {
            shapeType = shapeTypeOverride;
        }
        return shapeType;
    }

    static Paint.Cap getCameraFrameLineCap() {
        // Any non-null cap override is taken with no further check; otherwise lines end with round
        // caps.
        Paint.Cap lineCap = Paint.Cap.ROUND;
        Paint.Cap capOverride = DocumentReader.Instance().customization().getCameraFrameLineCap();
        if (capOverride != null) {
            lineCap = capOverride;
        }
        return lineCap;
    }

    static int getCameraFrameLineLength(Context context) {
        Integer lengthOverride = DocumentReader.Instance().customization().getCameraFrameLineLength();
        // The length is in dp: an override must be 1 to 100, otherwise 25 dp is used, and the
        // result is converted to pixels, so 25 dp at density 2.0 returns 50.
        int length = 25;
        if (lengthOverride != null &&
                lengthOverride > 0 &&
                lengthOverride <= 100) {
            length = lengthOverride;
        }
        // The int cast truncates the pixel value, so 25 dp at density 1.5 gives 37.5 and returns
        // 37.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                length,
                context.getResources().getDisplayMetrics()
        );
    }

    static Drawable getBorderBackgroundImage(Context context) {
        // A transparent drawable stands in when no border image is set, so callers get a drawable
        // that draws nothing instead of null.
        Drawable borderImage = context.getResources().getDrawable(android.R.color.transparent);
        if (DocumentReader.Instance().customization().getBorderBackgroundImage() != null) {
            borderImage = DocumentReader.Instance().customization().getBorderBackgroundImage();
        }
        return borderImage;
    }

    static double getCustomStatusPositionMultiplier() {
        // -1 marks "no usable override": an override of 0 or more is returned unchanged, while
        // null or a negative value gives -1, so for example 0.4 comes back as 0.4 and -2 comes
        // back as -1.
        double customStatusPositionMultiplierForReturn = -1;
        if (DocumentReader.Instance().customization().getCustomStatusPositionMultiplier() != null &&
                DocumentReader.Instance().customization().getCustomStatusPositionMultiplier() >= 0f) {
            customStatusPositionMultiplierForReturn = DocumentReader.Instance().customization().getCustomStatusPositionMultiplier();
        }
        return customStatusPositionMultiplierForReturn;
    }

    static int getCameraFrameBorderWidth(Context context) {
        Integer widthOverride = DocumentReader.Instance().customization().getCameraFrameBorderWidth();
        // The resource dimension is already in pixels and stays in use unless the override is 1 to
        // 24 (25 is excluded); an override of 3 is read as 3 dp and converted to pixels.
        int borderWidth = (int) (context.getResources().getDimension(R.dimen.reg_crop_frame_thickness));
        if (widthOverride != null &&
                widthOverride > 0 &&
                widthOverride < 25) {
            Resources r = context.getResources();
            borderWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    widthOverride,
                    r.getDisplayMetrics()
            );
        }
        return borderWidth;
    }

    static int getCameraFrameOffsetWidth() {
        // The offset override is used as given, with no dp conversion, and only when it is greater
        // than 0; null, 0 or negatives give 0.
        int offset = 0;
        Integer offsetOverride = DocumentReader.Instance().customization().getCameraFrameOffsetWidth();
        if (offsetOverride != null &&
                offsetOverride > 0) {
            offset = offsetOverride;
        }

        return offset;
    }

    static float getCameraFrameCornerRadius() {
        // The radius defaults to 10 and takes overrides strictly between 0 and 100; unlike line
        // length and border width, no dp-to-pixel conversion is done.
        float radius = 10;
        Float radiusOverride = DocumentReader.Instance().customization().getCameraFrameCornerRadius();
        if (radiusOverride != null &&
                radiusOverride > 0 &&
                radiusOverride < 100) {
            radius = radiusOverride;
        }
        return radius;
    }

    /**
     * Picks the portrait frame ratio by precedence: scenario "max" returns 0, meaning no crop;
     * then a positive customization override; then the double-page-spread ratio when
     * isDoublePageSpread is set and that ratio is positive; then 1.42 for "document"; then the
     * scenario's portrait ratio if positive; otherwise 1.42. scenario must be non-null, and
     * scenarioFull is dereferenced whenever neither "max" nor an override applies. Example: a
     * scenario other than "max" or "document", with no override, no spread and frameKWHPortrait 0,
     * returns 1.42.
     */
    static double getCameraFramePortraitAspectRatio(String scenario, boolean isDoublePageSpread, DocumentReaderScenarioFull scenarioFull) {
        if (scenario.equals("max")) { //No need to crop
            return 0;
        } else {
            if (DocumentReader.Instance().customization().getCameraFramePortraitAspectRatio() != null &&
                    DocumentReader.Instance().customization().getCameraFramePortraitAspectRatio() > 0) {
                return DocumentReader.Instance().customization().getCameraFramePortraitAspectRatio();
            } else {
                // The spread ratio is checked before the "document" case, so a double-page spread
                // with a positive ratio wins even for "document".
                if (isDoublePageSpread && scenarioFull.frameKWHDoublePageSpreadPortrait > 0) {
                    return scenarioFull.frameKWHDoublePageSpreadPortrait;
                } else {
                    // "document" always gets 1.42 here and never consults frameKWHPortrait.
                    if (scenario.equals("document")) {
                        return 1.42;
                    } else {
                        if (scenarioFull.frameKWHPortrait > 0) {
                            return scenarioFull.frameKWHPortrait;
                        } else {
                            return 1.42;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the portrait lookup using the landscape fields, with 1.59 as the fallback for
     * "document" and for scenarios whose landscape ratio is not positive; "max" still returns 0.
     */
    static double getCameraFrameLandscapeAspectRatio(String scenario, boolean isDoublePageSpread, DocumentReaderScenarioFull scenarioFull) {
        if (scenario.equals("max")) { //No need to crop
            return 0;
        } else {
            if (DocumentReader.Instance().customization().getCameraFrameLandscapeAspectRatio() != null &&
                    DocumentReader.Instance().customization().getCameraFrameLandscapeAspectRatio() > 0) {
                return DocumentReader.Instance().customization().getCameraFrameLandscapeAspectRatio();
            } else {
                if (isDoublePageSpread && scenarioFull.frameKWHDoublePageSpreadLandscape > 0) {
                    return scenarioFull.frameKWHDoublePageSpreadLandscape;
                } else {
                    if (scenario.equals("document")) {
                        return 1.59;
                    } else {
                        if (scenarioFull.frameKWHLandscape > 0) {
                            return scenarioFull.frameKWHLandscape;
                        } else {
                            return 1.59;
                        }
                    }
                }
            }

        }
    }

    static double getCameraFrameVerticalPositionMultiplier() {
        // The default multiplier is 1 and only strictly positive overrides replace it, so 0 is
        // rejected here, while the status multipliers accept 0.
        double returnValue = 1;
        if (DocumentReader.Instance().customization().getCameraFrameVerticalPositionMultiplier() != null &&
                DocumentReader.Instance().customization().getCameraFrameVerticalPositionMultiplier() > 0) {
            returnValue = DocumentReader.Instance().customization().getCameraFrameVerticalPositionMultiplier();
        }
        return returnValue;
    }

    static Drawable getCloseButtonDrawable(Context context) {
        // The bundled close icon is the fallback; a non-null custom drawable is returned in its
        // place.
        Drawable closeButtonDrawable = context.getResources().getDrawable(R.drawable.reg_close);
        if (DocumentReader.Instance().customization().getCloseButtonDrawable() != null) {
            return DocumentReader.Instance().customization().getCloseButtonDrawable();
        } else {
            return closeButtonDrawable;
        }
    }

    static Drawable getCaptureButtonDrawable(Context context) {
        Drawable captureButtonDrawable = context.getResources().getDrawable(R.drawable.reg_capture_activity_camera);
        if (DocumentReader.Instance().customization().getCaptureButtonDrawable() != null) {
            return DocumentReader.Instance().customization().getCaptureButtonDrawable();
        } else {
            return captureButtonDrawable;
        }
    }

    // Status
    static boolean isShowStatusMessages() {
        return DocumentReader.Instance().customization().isShowStatusMessages();
    }

    static SpannableString getCustomLabelStatus() {
        return DocumentReader.Instance().customization().getCustomLabelStatus();
    }

    static String getStatus() {
        return DocumentReader.Instance().customization().getStatus();
    }

    static int getStatusTextColor() {
        // White is the fallback for status text; an invalid color string is logged and leaves
        // white in place.
        int result = Color.WHITE;
        String colorString = DocumentReader.Instance().customization().getStatusTextColor();
        if (colorString != null && !colorString.isEmpty()) {
            try {
                result = Color.parseColor(colorString);
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return result;
    }

    static Typeface getStatusTextFont() {
        Typeface defaultFont = Typeface.DEFAULT;
        if (DocumentReader.Instance().customization().getStatusTextFont() != null) {
            defaultFont = DocumentReader.Instance().customization().getStatusTextFont();
        }
        return defaultFont;
    }

    static int getStatusTextSize() {
        // The text size defaults to 14 and accepts overrides from 8 to 24 inclusive, so 30 or 6
        // revert to 14; the value is returned with no unit conversion.
        int textSize = 14;
        if (DocumentReader.Instance().customization().getStatusTextSize() != null &&
                DocumentReader.Instance().customization().getStatusTextSize() >= 8 &&
                DocumentReader.Instance().customization().getStatusTextSize() <= 24) {
            textSize = DocumentReader.Instance().customization().getStatusTextSize();
        }
        return textSize;
    }

    static double getStatusPositionMultiplier() {
        // Uses -1 as the unset marker, like getCustomStatusPositionMultiplier: 0.5 is returned as
        // is, while -0.2 or null give -1.
        double statusPositionMultiplierForReturn = -1;
        if (DocumentReader.Instance().customization().getStatusPositionMultiplier() != null &&
                DocumentReader.Instance().customization().getStatusPositionMultiplier() >= 0f) {
            statusPositionMultiplierForReturn = DocumentReader.Instance().customization().getStatusPositionMultiplier();
        }
        return statusPositionMultiplierForReturn;
    }

    // Multipage
    static boolean isShowNextPageAnimation() {
        return DocumentReader.Instance().customization().isShowNextPageAnimation();
    }

    static Drawable getMultipageAnimationFrontImage(Context context) {
        // The bundled card-front image is used unless the customization supplies one.
        Drawable frontImage = context.getResources().getDrawable(R.drawable.reg_capture_activity_card_front);
        Drawable customFrontImage = DocumentReader.Instance().customization().getMultipageAnimationFrontImage();
        if (customFrontImage != null) {
            frontImage = customFrontImage;
        }
        return frontImage;
    }

    static Drawable getMultipageAnimationBackImage(Context context) {
        Drawable backImage = context.getResources().getDrawable(R.drawable.reg_capture_activity_card_back);
        Drawable customBackImage = DocumentReader.Instance().customization().getMultipageAnimationBackImage();
        if (customBackImage != null) {
            backImage = customBackImage;
        }
        return backImage;
    }

    static Matrix getMultipageAnimationFrontImageMatrix() {
        // No fallback is applied, so whatever the customization holds, null included, is passed
        // on.
        return DocumentReader.Instance().customization().getMultipageAnimationFrontImageMatrix();
    }

    static ImageView.ScaleType getMultipageAnimationFrontImageScaleType() {
        // CENTER_INSIDE applies when no scale type is configured.
        ImageView.ScaleType defaultST = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType st = DocumentReader.Instance().customization().getMultipageAnimationFrontImageScaleType();
        if (st != null) {
            defaultST = st;
        }
        return defaultST;
    }

    static Matrix getMultipageAnimationBackImageMatrix() {
        return DocumentReader.Instance().customization().getMultipageAnimationBackImageMatrix();
    }

    static ImageView.ScaleType getMultipageAnimationBackImageScaleType() {
        ImageView.ScaleType defaultST = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType st = DocumentReader.Instance().customization().getMultipageAnimationBackImageScaleType();
        if (st != null) {
            defaultST = st;
        }
        return defaultST;
    }

    static int getActivityIndicatorColor(Context context) {
        // Falls back to getTintColor instead of a fixed color, so with tint "#FF0000" and no
        // indicator color the indicator is red; an unparseable indicator string also leaves the
        // tint in place.
        int resultColor = getTintColor(context);
        String colorString = DocumentReader.Instance().customization().getActivityIndicatorColor();
        if (colorString != null && !colorString.isEmpty()) {
            try {
                resultColor = Color.parseColor(colorString);
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return resultColor;
    }

    // Result
    static boolean isShowResultStatusMessages() {
        return DocumentReader.Instance().customization().isShowResultStatusMessages();
    }

    static String getResultStatus() {
        return DocumentReader.Instance().customization().getResultStatus();
    }

    static int getResultStatusBackgroundColor(Context context) {
        // The background follows the tint color unless a parseable override is set.
        int mainColor = getTintColor(context);
        String colorString = DocumentReader.Instance().customization().getResultStatusBackgroundColor();
        if (colorString != null && !colorString.isEmpty()) {
            try {
                mainColor = Color.parseColor(colorString);
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return mainColor;
    }

    static int getResultStatusTextColor() {
        int result = Color.WHITE;
        String colorString = DocumentReader.Instance().customization().getResultStatusTextColor();
        if (colorString != null && !colorString.isEmpty()) {
            try {
                result = Color.parseColor(colorString);
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return result;
    }

    static Typeface getResultStatusTextFont() {
        Typeface defaultFont = Typeface.DEFAULT;
        if (DocumentReader.Instance().customization().getResultStatusTextFont() != null) {
            defaultFont = DocumentReader.Instance().customization().getResultStatusTextFont();
        }
        return defaultFont;
    }

    static int getResultStatusTextSize() {
        // Uses the same 8 to 24 range and default of 14 as getStatusTextSize.
        int textSize = 14;
        if (DocumentReader.Instance().customization().getResultStatusTextSize() != null &&
                DocumentReader.Instance().customization().getResultStatusTextSize() >= 8 &&
                DocumentReader.Instance().customization().getResultStatusTextSize() <= 24) {
            textSize = DocumentReader.Instance().customization().getResultStatusTextSize();
        }
        return textSize;
    }

    static double getResultStatusPositionMultiplier() {
        // -1 marks an unset or negative override; 0 and above are returned unchanged.
        double customResultStatusPositionMultiplierForReturn = -1;
        if (DocumentReader.Instance().customization().getResultStatusPositionMultiplier() != null &&
                DocumentReader.Instance().customization().getResultStatusPositionMultiplier() >= 0f) {
            customResultStatusPositionMultiplierForReturn = DocumentReader.Instance().customization().getResultStatusPositionMultiplier();
        }
        return customResultStatusPositionMultiplierForReturn;
    }

    // Help animation
    static Drawable getHelpAnimationImage(Context context, DocumentReaderScenarioFull scenarioFull) {
        Drawable drawableForAnimation;

        // The image depends on the scenario name: "CreditCard" gets the bank-card image tinted
        // white with SRC_ATOP, which paints white over the drawable's own pixels and keeps their
        // alpha shape; every other scenario gets the plain card front.
        if (scenarioFull.name.equals("CreditCard")) {
            drawableForAnimation = context.getResources().getDrawable(R.drawable.reg_capture_activity_bank_card_front);
            drawableForAnimation.setColorFilter(context.getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        } else {
            drawableForAnimation = context.getResources().getDrawable(R.drawable.reg_capture_activity_card_front);
        }

        // A custom drawable replaces the chosen image entirely, so the white tint above never
        // reaches it.
        Drawable customDrawableForAnimation = DocumentReader.Instance().customization().getHelpAnimationImageDrawable();
        if (customDrawableForAnimation != null) {
            drawableForAnimation = customDrawableForAnimation;
        }
        return drawableForAnimation;
    }

    static Matrix getHelpAnimationImageMatrix() {
        return DocumentReader.Instance().customization().getHelpAnimationImageMatrix();
    }

    static ImageView.ScaleType getHelpAnimationImageScaleType() {
        ImageView.ScaleType defaultST = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType st = DocumentReader.Instance().customization().getHelpAnimationImageScaleType();
        if (st != null) {
            defaultST = st;
        }
        return defaultST;
    }

    static float getToolbarSize(Context context) {
        // The resource dimension, already in pixels, is the fallback; a positive override is
        // treated as dp and converted, so 48 at density 3.0 yields 144, returned as a float
        // without truncation.
        float newToolbarHeight = context.getResources().getDimension(R.dimen.reg_img_button_size);
        if (DocumentReader.Instance().customization().getToolbarSize() != null &&
                DocumentReader.Instance().customization().getToolbarSize() > 0) {
            newToolbarHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    DocumentReader.Instance().customization().getToolbarSize(),
                    context.getResources().getDisplayMetrics()
            );
        }
        return newToolbarHeight;
    }

    static Drawable getTorchImageOnDrawable(Context context) {
        // The torch on and off icons each use the bundled drawable unless a non-null override
        // exists.
        Drawable torchImageOnDrawable = context.getResources().getDrawable(R.drawable.reg_flash_on);

        if (DocumentReader.Instance().customization().getTorchImageOnDrawable() != null) {
            torchImageOnDrawable = DocumentReader.Instance().customization().getTorchImageOnDrawable();
        }

        return torchImageOnDrawable;
    }

    static Drawable getTorchImageOffDrawable(Context context) {
        Drawable torchImageOffDrawable = context.getResources().getDrawable(R.drawable.reg_flash_off);

        if (DocumentReader.Instance().customization().getTorchImageOffDrawable() != null) {
            torchImageOffDrawable = DocumentReader.Instance().customization().getTorchImageOffDrawable();
        }

        return torchImageOffDrawable;
    }

    static int getMultipageButtonBackgroundColor(Context context) {
        // Falls back to the tint color, so the button matches the tint unless its own color string
        // parses.
        int backgroundColor = getTintColor(context);
        String colorString = DocumentReader.Instance().customization().getMultipageButtonBackgroundColor();
        if (colorString != null && !colorString.isEmpty()) {
            try {
                backgroundColor = Color.parseColor(colorString);
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return backgroundColor;
    }

    static Drawable getCameraSwitchButtonDrawable(Context context) {
        Drawable switchImage = context.getResources().getDrawable(R.drawable.reg_camera_swap);
        Drawable customSwitchImage = DocumentReader.Instance().customization().getCameraSwitchButtonDrawable();
        if (customSwitchImage != null) {
            switchImage = customSwitchImage;
        }
        return switchImage;
    }

    static Drawable getChangeFrameExpandButtonDrawable(Context context) {
        // The expand and collapse icons follow the same override-or-bundled rule as the other
        // button drawables.
        Drawable expandImage = context.getResources().getDrawable(R.drawable.reg_expand_frame);
        Drawable customExpandImage = DocumentReader.Instance().customization().getChangeFrameExpandButtonDrawable();
        if (customExpandImage != null) {
            expandImage = customExpandImage;
        }
        return expandImage;
    }

    static Drawable getChangeFrameCollapseButtonDrawable(Context context) {
        Drawable collapseImage = context.getResources().getDrawable(R.drawable.reg_collapse_frame);
        Drawable customCollapseImage = DocumentReader.Instance().customization().getChangeFrameCollapseButtonDrawable();
        if (customCollapseImage != null) {
            collapseImage = customCollapseImage;
        }
        return collapseImage;
    }
}
