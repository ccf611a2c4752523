/*
 * Holds the capture screen's appearance settings as plain fields. Visibility flags start true, and
 * the boxed numbers and object values start null. All writes go through an editor returned by
 * edit(), an inner class whose setters assign this object's fields directly and return the editor
 * so calls can be chained. Reads go through the getters, which return each stored field as it is.
 * Nothing is copied or validated on the way in or out, so a reader sees whatever was last
 * assigned.
 */
package com.ralnevio.documentreader.api.params;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.widget.ImageView;

/**
 * How the capture screen looks. Changed through edit(); each setter takes effect at once.
 */
public class ParamsCustomization {
    /**
     * The flags are primitives defaulting to true, so a new instance shows the help animation and
     * both kinds of status messages until a setter turns one off.
     */
    private boolean showHelpAnimation = true;
    private boolean showStatusMessages = true;
    private boolean showResultStatusMessages = true;
    // unset (null) values take the capture screen's defaults (ProxyParamsCustomization)
    private String tintColor;
    /**
     * Numeric settings are boxed (Float, Integer) so they can hold null. Reading one into a
     * primitive while it is null throws NullPointerException on unboxing, so callers must check
     * for null first.
     */
    private Float backgroundMaskAlpha;
    private String cameraFrameDefaultColor;
    private String cameraFrameActiveColor;
    private Integer cameraFrameShapeType;
    private Paint.Cap cameraFrameLineCap;
    private Integer cameraFrameLineLength;
    /**
     * Drawable, Typeface, Matrix and SpannableString fields hold object references. The getters
     * hand out these same objects, so changing a returned Matrix or Drawable changes what this
     * instance holds.
     */
    private Drawable borderBackgroundImage;
    private Float customStatusPositionMultiplier;
    private Integer cameraFrameBorderWidth;
    private Integer cameraFrameOffsetWidth;
    private Float cameraFrameCornerRadius;
    private Float cameraFramePortraitAspectRatio;
    private Float cameraFrameLandscapeAspectRatio;
    private Float cameraFrameVerticalPositionMultiplier;
    private Drawable closeButtonDrawable;
    private Drawable captureButtonDrawable;
    private SpannableString customLabelStatus;
    private String status;
    private String statusTextColor;
    private Typeface statusTextFont;
    private Integer statusTextSize;
    private Float statusPositionMultiplier;
    private Drawable multipageAnimationFrontImage;
    /**
     * Each animation image has its Matrix and ImageView.ScaleType kept in separate fields, and
     * each of the three is read on its own.
     */
    private Matrix multipageAnimationFrontImageMatrix;
    private ImageView.ScaleType multipageAnimationFrontImageScaleType;
    private Drawable multipageAnimationBackImage;
    private Matrix multipageAnimationBackImageMatrix;
    private ImageView.ScaleType multipageAnimationBackImageScaleType;
    private String activityIndicatorColor;
    private String resultStatus;
    private String resultStatusBackgroundColor;
    private String resultStatusTextColor;
    private Typeface resultStatusTextFont;
    private Integer resultStatusTextSize;
    private Float resultStatusPositionMultiplier;
    private Drawable helpAnimationImageDrawable;
    private Matrix helpAnimationImageMatrix;
    private ImageView.ScaleType helpAnimationImageScaleType;
    private Float toolbarSize;
    private Drawable torchImageOnDrawable;
    private Drawable torchImageOffDrawable;
    private String multipageButtonBackgroundColor;
    private Drawable cameraSwitchButtonDrawable;
    private Drawable changeFrameExpandButtonDrawable;
    private Drawable changeFrameCollapseButtonDrawable;
    /**
     * These two flags also start true.
     */
    private boolean showBackgroundMask = true;
    private boolean showNextPageAnimation = true;

    /**
     * Each call builds a fresh editor, but every editor is bound to this instance, so edits from
     * any of them land in the same fields. For example,
     * edit().setShowHelpAnimation(false).setShowStatusMessages(false) turns both off on this
     * object.
     */
    public CustomizationEditor edit() {
        return new CustomizationEditor();
    }

    /**
     * This is a non-static inner class: it keeps a reference to the enclosing ParamsCustomization
     * and can be created only through an existing instance, which is what edit() does.
     */
    public class CustomizationEditor {
        /**
         * Returns this editor rather than the settings, so further setters can be chained on the
         * result.
         */
        public CustomizationEditor setShowHelpAnimation(boolean value) {
            showHelpAnimation = value;
            return this;
        }

        public CustomizationEditor setShowStatusMessages(boolean value) {
            showStatusMessages = value;
            return this;
        }

        public CustomizationEditor setShowResultStatusMessages(boolean value) {
            showResultStatusMessages = value;
            return this;
        }
    }

    /**
     * The boolean getters return primitives and are never null.
     */
    public boolean isShowHelpAnimation() { return showHelpAnimation; }
    public boolean isShowStatusMessages() { return showStatusMessages; }
    public boolean isShowResultStatusMessages() { return showResultStatusMessages; }
    /**
     * The remaining getters return the stored value unchanged, which is null while the value is
     * unset.
     */
    public String getTintColor() { return tintColor; }
    public Float getBackgroundMaskAlpha() { return backgroundMaskAlpha; }
    public String getCameraFrameDefaultColor() { return cameraFrameDefaultColor; }
    public String getCameraFrameActiveColor() { return cameraFrameActiveColor; }
    public Integer getCameraFrameShapeType() { return cameraFrameShapeType; }
    public Paint.Cap getCameraFrameLineCap() { return cameraFrameLineCap; }
    public Integer getCameraFrameLineLength() { return cameraFrameLineLength; }
    public Drawable getBorderBackgroundImage() { return borderBackgroundImage; }
    public Float getCustomStatusPositionMultiplier() { return customStatusPositionMultiplier; }
    public Integer getCameraFrameBorderWidth() { return cameraFrameBorderWidth; }
    public Integer getCameraFrameOffsetWidth() { return cameraFrameOffsetWidth; }
    public Float getCameraFrameCornerRadius() { return cameraFrameCornerRadius; }
    public Float getCameraFramePortraitAspectRatio() { return cameraFramePortraitAspectRatio; }
    public Float getCameraFrameLandscapeAspectRatio() { return cameraFrameLandscapeAspectRatio; }
    public Float getCameraFrameVerticalPositionMultiplier() { return cameraFrameVerticalPositionMultiplier; }
    public Drawable getCloseButtonDrawable() { return closeButtonDrawable; }
    public Drawable getCaptureButtonDrawable() { return captureButtonDrawable; }
    public SpannableString getCustomLabelStatus() { return customLabelStatus; }
    public String getStatus() { return status; }
    public String getStatusTextColor() { return statusTextColor; }
    public Typeface getStatusTextFont() { return statusTextFont; }
    public Integer getStatusTextSize() { return statusTextSize; }
    public Float getStatusPositionMultiplier() { return statusPositionMultiplier; }
    public Drawable getMultipageAnimationFrontImage() { return multipageAnimationFrontImage; }
    public Matrix getMultipageAnimationFrontImageMatrix() { return multipageAnimationFrontImageMatrix; }
    public ImageView.ScaleType getMultipageAnimationFrontImageScaleType() { return multipageAnimationFrontImageScaleType; }
    public Drawable getMultipageAnimationBackImage() { return multipageAnimationBackImage; }
    public Matrix getMultipageAnimationBackImageMatrix() { return multipageAnimationBackImageMatrix; }
    public ImageView.ScaleType getMultipageAnimationBackImageScaleType() { return multipageAnimationBackImageScaleType; }
    public String getActivityIndicatorColor() { return activityIndicatorColor; }
    public String getResultStatus() { return resultStatus; }
    public String getResultStatusBackgroundColor() { return resultStatusBackgroundColor; }
    public String getResultStatusTextColor() { return resultStatusTextColor; }
    public Typeface getResultStatusTextFont() { return resultStatusTextFont; }
    public Integer getResultStatusTextSize() { return resultStatusTextSize; }
    public Float getResultStatusPositionMultiplier() { return resultStatusPositionMultiplier; }
    public Drawable getHelpAnimationImageDrawable() { return helpAnimationImageDrawable; }
    public Matrix getHelpAnimationImageMatrix() { return helpAnimationImageMatrix; }
    public ImageView.ScaleType getHelpAnimationImageScaleType() { return helpAnimationImageScaleType; }
    public Float getToolbarSize() { return toolbarSize; }
    public Drawable getTorchImageOnDrawable() { return torchImageOnDrawable; }
    public Drawable getTorchImageOffDrawable() { return torchImageOffDrawable; }
    public String getMultipageButtonBackgroundColor() { return multipageButtonBackgroundColor; }
    public Drawable getCameraSwitchButtonDrawable() { return cameraSwitchButtonDrawable; }
    public Drawable getChangeFrameExpandButtonDrawable() { return changeFrameExpandButtonDrawable; }
    public Drawable getChangeFrameCollapseButtonDrawable() { return changeFrameCollapseButtonDrawable; }
    public boolean isShowBackgroundMask() { return showBackgroundMask; }
    public boolean isShowNextPageAnimation() { return showNextPageAnimation; }
}
