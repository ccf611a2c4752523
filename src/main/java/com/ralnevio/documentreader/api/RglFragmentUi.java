/*
 * Inflates the capture UI layout and adds a drawing view beneath all its children for the mask,
 * frame and focus square. It forwards clicks and touches to the hosting activity, which must
 * implement UICallbacks. The activity configures the overlay through the public setters and then
 * calls drawFrame. The frame's geometry uses the orientation, preview size, offset and vertical
 * multiplier as they are at that call. All animations share one ImageView, so a help, flip or
 * hologram animation replaces whatever that view showed before.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;

/**
 * The capture screen's overlay: buttons, status lines, the document frame with its background
 * mask, the focus square and the help, next-page and hologram animations. It is rebuilt for every
 * layout orientation (arguments "Orientation", "Width", "Height") and tells its activity through
 * UICallbacks when it is ready, when a button is pressed, when the user touches it and when an
 * animation starts or ends.
 */
public class RglFragmentUi extends Fragment {

    /**
     * The host activity implements this; onAttach casts the context to it, so any other host fails
     * with ClassCastException.
     */
    public interface UICallbacks {
        void onUiReady();

        void onButtonClicked(int buttonId);

        void onAnimationShowing(boolean animationShowing);

        void onFragmentTouchEvent(MotionEvent event);
    }

    private UICallbacks callbacks;
    /**
     * 0 selects the portrait aspect ratio and preview-height formula; any other value selects the
     * landscape ones.
     */
    private int orientation;
    private FrameView frameView;
    private TextView statusTv, resultStatusTv, customStatusTv, metadataTv;
    private ImageView animationIv, bleStateIv, batteryIv;
    private View exitBtn, lightBtn, swapCameraBtn, changeFrameBtn, captureBtn, skipPageBtn, blinkView, bleUi, toolbar;
    private ProgressBar loadingInd;
    private DocumentReaderScenarioFull selectedScenario;
    private boolean doublePageSpread;
    /**
     * Starts true, so until setIsFullScreenPreview(false) the whole overlay counts as preview.
     */
    private boolean fullScreenPreview = true;
    private int previewWidth, previewHeight;
    /**
     * Kept across drawFrame calls so that a color of -1 reuses the last one set.
     */
    private int cameraFrameColor = Color.WHITE;
    /**
     * Scales the preview's centre Y; 1 centres the frame, and 0.5 puts its centre at a quarter of
     * the preview height.
     */
    private double cameraFrameVerticalPositionMultiplier = 1;
    private int cameraFrameOffsetWidth;
    private float lastTouchX, lastTouchY;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (UICallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, orientation stays 0.
        if (getArguments() != null) {
            orientation = getArguments().getInt("Orientation");
        }
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.reg_fragment_capture_ui, container, false);
        frameView = new FrameView(inflater.getContext());
        // Index 0 places the frame view under every inflated child, so buttons and texts draw
        // above the mask.
        root.addView(frameView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        statusTv = root.findViewById(R.id.statusTv);
        resultStatusTv = root.findViewById(R.id.resultStatusTv);
        customStatusTv = root.findViewById(R.id.customStatusTv);
        metadataTv = root.findViewById(R.id.metadataTv);
        animationIv = root.findViewById(R.id.animationIv);
        bleStateIv = root.findViewById(R.id.bleStateIv);
        batteryIv = root.findViewById(R.id.batteryIv);
        bleUi = root.findViewById(R.id.bleUi);
        toolbar = root.findViewById(R.id.toolbar);
        loadingInd = root.findViewById(R.id.loadingInd);
        blinkView = root.findViewById(R.id.blinkView);
        exitBtn = root.findViewById(R.id.exitBtn);
        lightBtn = root.findViewById(R.id.lightBtn);
        swapCameraBtn = root.findViewById(R.id.swapCameraBtn);
        changeFrameBtn = root.findViewById(R.id.changeFrameBtn);
        captureBtn = root.findViewById(R.id.captureBtn);
        skipPageBtn = root.findViewById(R.id.skipPageBtn);
        // Each button reports its own view id, so the activity tells them apart by their R.id
        // values.
        for (View button : new View[]{exitBtn, lightBtn, swapCameraBtn, changeFrameBtn, captureBtn, skipPageBtn}) {
            button.setOnClickListener(v -> callbacks.onButtonClicked(v.getId()));
        }
        // The touch point is stored for drawAutoFocusRect; returning true consumes the event, so
        // the rest of the gesture also reaches this listener and the activity.
        root.setOnTouchListener((v, event) -> {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            callbacks.onFragmentTouchEvent(event);
            return true;
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sizes are known once the view is laid out.
        view.post(() -> {
            // The fragment may have been detached before the posted action runs, hence the check.
            if (callbacks != null && isAdded()) {
                callbacks.onUiReady();
            }
        });
    }

    // ---- Frame ----

    /** Draws the frame for the crop frame name ("none" hides it); a color of -1 keeps the current one. */
    public void drawFrame(String cropFrame, int color) {
        // Before onCreateView there is no view to draw on, so the call is ignored.
        if (frameView == null) {
            return;
        }
        if (color != -1) {
            cameraFrameColor = color;
        }
        // Cleared first, so "none", a view not yet laid out, or a frame outside the preview all
        // leave no frame.
        frameView.frameRect = null;
        int width = frameView.getWidth();
        int height = frameView.getHeight();
        if (!"none".equals(cropFrame) && width > 0 && height > 0) {
            double ratio = orientation == 0
                    ? ProxyParamsCustomization.getCameraFramePortraitAspectRatio(cropFrame, doublePageSpread, selectedScenario)
                    : ProxyParamsCustomization.getCameraFrameLandscapeAspectRatio(cropFrame, doublePageSpread, selectedScenario);
            Rect preview = getPreviewRect(width, height);
            // Example: a 1080x1920 preview, offset 40 and ratio 1.5 give a width of 1000 and a
            // height of (int)(1000 / 1.5) = 666; with a ratio of 0 or less, the height is 1920 -
            // 80 = 1840.
            int frameWidth = preview.width() - 2 * cameraFrameOffsetWidth;
            int frameHeight = ratio > 0 ? (int) (frameWidth / ratio) : preview.height() - 2 * cameraFrameOffsetWidth;
            // Example: preview centre 960 with multiplier 1 gives a frame from 960 - 333 = 627 to
            // 1293.
            int centerY = (int) (preview.centerY() * cameraFrameVerticalPositionMultiplier);
            Rect frame = new Rect(preview.left + cameraFrameOffsetWidth, centerY - frameHeight / 2,
                    preview.right - cameraFrameOffsetWidth, centerY + frameHeight / 2);
            // Rect.intersect clips the frame to the preview in place and returns false when they
            // do not overlap, in which case nothing is drawn.
            frameView.frameRect = frame.intersect(preview) ? frame : null;
        }
        frameView.paint.setColor(cameraFrameColor);
        frameView.invalidate();
    }

    /** The frame rectangle within the overlay, or null when no frame is drawn. */
    public Rect getClippedFrameRect() {
        // Returns a copy, so callers cannot move the drawn frame.
        return frameView == null || frameView.frameRect == null ? null : new Rect(frameView.frameRect);
    }

    private Rect getPreviewRect(int width, int height) {
        // In full-screen mode, or before the camera size is known, the whole overlay is the
        // preview.
        if (fullScreenPreview || previewWidth <= 0 || previewHeight <= 0) {
            return new Rect(0, 0, width, height);
        }
        int longSide = Math.max(previewWidth, previewHeight);
        int shortSide = Math.min(previewWidth, previewHeight);
        // Example: width 1080 with a 1920x1080 camera gives 1080*1920/1080 = 1920 in portrait and
        // 1080*1080/1920 = 607 (integer division) otherwise, capped at the overlay height.
        int previewViewHeight = orientation == 0 ? width * longSide / shortSide : width * shortSide / longSide;
        return new Rect(0, 0, width, Math.min(height, previewViewHeight));
    }

    /**
     * Takes height before width.
     */
    public void setCameraPreviewSize(int cameraOrientation, int height, int width) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setIsFullScreenPreview(boolean fullScreenPreview) {
        this.fullScreenPreview = fullScreenPreview;
    }

    public void setSelectedScenario(DocumentReaderScenarioFull scenario) {
        selectedScenario = scenario;
    }

    public void setDoublePageSpread(boolean doublePageSpread) {
        this.doublePageSpread = doublePageSpread;
    }

    public void setBackgroundMaskAlpha(float alpha) {
        // Alpha from 0 to 1 maps to 0 to 255; the mask starts fully transparent.
        frameView.maskPaint.setAlpha((int) (alpha * 255));
    }

    public void setBorderBackgroundImage(Drawable drawable) {
        // This and the other FrameView setters only store values; they show at the next redraw,
        // such as drawFrame or drawAutoFocusRect.
        frameView.borderImage = drawable;
    }

    public void setCameraFrameBorderWidth(int width) {
        frameView.paint.setStrokeWidth(width);
    }

    public void setCameraFrameCornerRadius(float radius) {
        frameView.cornerRadius = radius;
    }

    public void setCameraFrameLineCap(Paint.Cap cap) {
        frameView.paint.setStrokeCap(cap);
    }

    public void setCameraFrameLineLength(int length) {
        frameView.lineLength = length;
    }

    public void setCameraFrameOffsetWidth(int offsetWidth) {
        cameraFrameOffsetWidth = offsetWidth;
    }

    public void setCameraFrameShapeType(int shapeType) {
        // Type 1 draws only corner strokes of lineLength; any other type draws a rounded rectangle
        // with cornerRadius.
        frameView.shapeType = shapeType;
    }

    public void setCameraFrameVerticalPositionMultiplier(double multiplier) {
        cameraFrameVerticalPositionMultiplier = multiplier;
    }

    /** Draws the focus square at the last touch; with hide set it disappears after a second. */
    public void drawAutoFocusRect(int color, int size, boolean hide) {
        // Example: a touch at (500, 800) with size 100 gives a square from (450, 750) to (550,
        // 850).
        frameView.focusPaint.setColor(color);
        frameView.focusRect = new Rect((int) lastTouchX - size / 2, (int) lastTouchY - size / 2,
                (int) lastTouchX + size / 2, (int) lastTouchY + size / 2);
        frameView.invalidate();
        if (hide) {
            // Each call with hide schedules its own clearing, which removes whatever square is
            // shown when the second is up.
            frameView.postDelayed(() -> {
                frameView.focusRect = null;
                frameView.invalidate();
            }, 1000);
        }
    }

    // ---- Buttons ----

    public void lightButtonCallOnClick() {
        // Goes through the button's listener, so the activity gets onButtonClicked just as for a
        // real tap.
        lightBtn.performClick();
    }

    public void setCaptureBtnEnable(boolean enable) { captureBtn.setEnabled(enable); }

    public void setLightButtonEnable(boolean enable) { lightBtn.setEnabled(enable); }

    public void setCloseButtonEnable(boolean enable) { exitBtn.setEnabled(enable); }

    public void setSwapButtonEnable(boolean enable) { swapCameraBtn.setEnabled(enable); }

    public void setCaptureBtnVisible(boolean visible) { setVisible(captureBtn, visible); }

    public void setCloseBtnVisible(boolean visible) { setVisible(exitBtn, visible); }

    public void setLightBtnVisible(boolean visible) { setVisible(lightBtn, visible); }

    public void setCameraSwapBtnVisible(boolean visible) { setVisible(swapCameraBtn, visible); }

    public void setChangeFrameBtnVisible(boolean visible) { setVisible(changeFrameBtn, visible); }

    public void setSkipPageVisible(boolean visible) { setVisible(skipPageBtn, visible); }

    public void showSkipPageBtn() { setVisible(skipPageBtn, true); }

    /**
     * These casts need the layout to declare the buttons as ImageView or a subclass, or they throw
     * ClassCastException.
     */
    public void setCaptureBtnImageDrawable(Drawable drawable) { ((ImageView) captureBtn).setImageDrawable(drawable); }

    public void setCloseBtnImageDrawable(Drawable drawable) { ((ImageView) exitBtn).setImageDrawable(drawable); }

    public void setLightBtnImageDrawable(Drawable drawable) { ((ImageView) lightBtn).setImageDrawable(drawable); }

    public void setCameraSwapBtnImageDrawable(Drawable drawable) { ((ImageView) swapCameraBtn).setImageDrawable(drawable); }

    public void setChangeFrameBtnImageDrawable(Drawable drawable) { ((ImageView) changeFrameBtn).setImageDrawable(drawable); }

    public void setMultipageButtonBackgroundColor(int color) { skipPageBtn.setBackgroundColor(color); }

    public void setToolbarHeight(int height) {
        // A height of 0 or less restores wrap_content.
        toolbar.getLayoutParams().height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
        toolbar.requestLayout();
    }

    private static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ---- Status lines ----

    private TextView message(boolean isMainStatus) {
        // false selects the result status line.
        return isMainStatus ? statusTv : resultStatusTv;
    }

    public void setStatusText(String text) { statusTv.setText(text); }

    public void setResultStatusText(String text) { resultStatusTv.setText(text); }

    public void setMessageVisibility(boolean isMainStatus, int visibility) { message(isMainStatus).setVisibility(visibility); }

    public void setMessageColor(boolean isMainStatus, int color) { message(isMainStatus).setTextColor(color); }

    public void setMessageTypeface(boolean isMainStatus, Typeface typeface) { message(isMainStatus).setTypeface(typeface); }

    /**
     * The size is read in scaled pixels (sp).
     */
    public void setMessageSize(boolean isMainStatus, int size) { message(isMainStatus).setTextSize(TypedValue.COMPLEX_UNIT_SP, size); }

    public void setMessageBackColor(boolean isMainStatus, int color) { message(isMainStatus).setBackgroundColor(color); }

    public void setStatusPositionMultiplier(double multiplier) {
        placeAt(statusTv, multiplier);
    }

    public void setResultStatusPositionMultiplier(double multiplier) {
        placeAt(resultStatusTv, multiplier);
    }

    public void setCustomStatusText(SpannableString text) {
        customStatusTv.setText(text);
        // null text hides the line, and any text shows it.
        setVisible(customStatusTv, text != null);
    }

    public void setCustomStatusPositionMultiplier(double multiplier) {
        placeAt(customStatusTv, multiplier);
    }

    /** A multiplier from 0 puts the view's centre at that share of the overlay height; -1 keeps the layout's place. */
    private void placeAt(View view, double multiplier) {
        View root = getView();
        if (multiplier < 0 || root == null) {
            return;
        }
        // Posted so the view's own height is measured; example: root height 2000, multiplier 0.3
        // and view height 100 give y = 600 - 50 = 550.
        view.post(() -> view.setY((float) (root.getHeight() * multiplier - view.getHeight() / 2.0)));
    }

    public void setMetaDataText(String text) {
        metadataTv.setText(text);
        // Setting text also makes the line visible.
        setMetaDataVisibility(true);
    }

    public void setMetaDataVisibility(boolean visible) { setVisible(metadataTv, visible); }

    public void setProgressBarColor(int color) {
        // SRC_IN tints the spinner's shape in the given color.
        loadingInd.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void toggleLoadingInd(boolean show) { setVisible(loadingInd, show); }

    // ---- Bluetooth device ----

    public void setBleUiVisible(boolean visible) { setVisible(bleUi, visible); }

    public void setBleStateColor(int color) { bleStateIv.setColorFilter(color); }

    public void setBatteryVisible(boolean visible) { setVisible(batteryIv, visible); }

    public void updateBatteryLevel(int value) {
        batteryIv.setImageLevel(value);
        setBatteryVisible(true);
    }

    // ---- Animations ----

    public void showBlinkAnimation() {
        blinkView.setAlpha(1f);
        // Starts fully opaque and fades out over 300 ms.
        blinkView.animate().alpha(0f).setDuration(300).start();
    }

    /** Shows the help image for two seconds; false when there is no image to show. */
    public boolean showAssistAnimation(Drawable image, ImageView.ScaleType scaleType, Matrix matrix) {
        if (image == null) {
            return false;
        }
        showImage(image, scaleType, matrix);
        // Reports true now and false when the fade ends: 1500 ms of delay plus 500 ms of fading.
        callbacks.onAnimationShowing(true);
        animationIv.setAlpha(1f);
        animationIv.animate().alpha(0f).setStartDelay(1500).setDuration(500).withEndAction(() -> {
            animationIv.setVisibility(View.GONE);
            callbacks.onAnimationShowing(false);
        }).start();
        return true;
    }

    /** Turns the front image over to the back image, then ends the pause of the activity. */
    public void showFlipAnimation(Drawable front, ImageView.ScaleType frontScaleType, Matrix frontMatrix,
                                  Drawable back, ImageView.ScaleType backScaleType, Matrix backMatrix) {
        // Rotates from 0 to 90 degrees over half, swaps in the back image at -90, turns back to 0
        // over half, holds for half, then hides and reports false.
        long half = getResources().getInteger(R.integer.reg_card_flip_time_half);
        showImage(front, frontScaleType, frontMatrix);
        animationIv.setRotationY(0f);
        animationIv.animate().rotationY(90f).setDuration(half).withEndAction(() -> {
            showImage(back, backScaleType, backMatrix);
            animationIv.setRotationY(-90f);
            animationIv.animate().rotationY(0f).setDuration(half).withEndAction(() ->
                    animationIv.postDelayed(() -> {
                        setFlipAnimationVisible(false);
                        callbacks.onAnimationShowing(false);
                    }, half)).start();
        }).start();
    }

    public void setFlipAnimationVisible(boolean visible) {
        if (!visible) {
            // Cancelling drops the pending end actions, which stops the tilt loop and the flip's
            // remaining steps.
            animationIv.animate().cancel();
        }
        setVisible(animationIv, visible);
    }

    /** Tilts the image back and forth (tilt type 1 vertically, else sideways) until stopped. */
    public void showHologramAnimation(int tiltType, Drawable image, float positionMultiplier,
                                      ImageView.ScaleType scaleType, Matrix matrix) {
        // Without an image, the default card front is shown.
        showImage(image != null ? image : getResources().getDrawable(R.drawable.reg_capture_activity_card_front), scaleType, matrix);
        tilt(tiltType == 1, 20f);
    }

    private void tilt(boolean vertical, float angle) {
        // The loop ends once the image is hidden; each step reverses the angle, swinging between
        // +20 and -20 degrees every 600 ms.
        if (animationIv.getVisibility() != View.VISIBLE) {
            return;
        }
        (vertical ? animationIv.animate().rotationX(angle) : animationIv.animate().rotationY(angle))
                .setDuration(600).withEndAction(() -> tilt(vertical, -angle)).start();
    }

    public void stopHologramAnimation() {
        // Rotations are reset so the next animation starts flat.
        setFlipAnimationVisible(false);
        animationIv.setRotationX(0f);
        animationIv.setRotationY(0f);
    }

    private void showImage(Drawable image, ImageView.ScaleType scaleType, Matrix matrix) {
        animationIv.setImageDrawable(image);
        // A null scale type or matrix keeps the one set before.
        if (scaleType != null) {
            animationIv.setScaleType(scaleType);
        }
        if (matrix != null) {
            animationIv.setImageMatrix(matrix);
        }
        animationIv.setVisibility(View.VISIBLE);
    }

    /** Draws the background mask around the frame, the frame (corners only for shape type 1) and the focus square. */
    private static class FrameView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint maskPaint = new Paint();
        final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect frameRect;
        Rect focusRect;
        Drawable borderImage;
        float cornerRadius;
        int lineLength;
        int shapeType;

        FrameView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            maskPaint.setColor(Color.BLACK);
            // The mask stays invisible until setBackgroundMaskAlpha gives it an alpha.
            maskPaint.setAlpha(0);
            focusPaint.setStyle(Paint.Style.STROKE);
            focusPaint.setStrokeWidth(3f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Rect f = frameRect;
            if (f != null) {
                // Four rectangles cover everything outside the frame without overlapping it, so
                // the frame's inside stays clear.
                canvas.drawRect(0, 0, getWidth(), f.top, maskPaint);
                canvas.drawRect(0, f.bottom, getWidth(), getHeight(), maskPaint);
                canvas.drawRect(0, f.top, f.left, f.bottom, maskPaint);
                canvas.drawRect(f.right, f.top, getWidth(), f.bottom, maskPaint);
                if (borderImage != null) {
                    // The border image is stretched to the frame bounds and drawn under the
                    // stroke.
                    borderImage.setBounds(f);
                    borderImage.draw(canvas);
                }
                if (shapeType == 1) {
                    int l = lineLength;
                    // Each corner gets two segments of length l, one horizontal and one vertical,
                    // pointing inward: 8 lines in 32 floats.
                    canvas.drawLines(new float[]{f.left, f.top, f.left + l, f.top, f.left, f.top, f.left, f.top + l,
                            f.right, f.top, f.right - l, f.top, f.right, f.top, f.right, f.top + l,
                            f.left, f.bottom, f.left + l, f.bottom, f.left, f.bottom, f.left, f.bottom - l,
                            f.right, f.bottom, f.right - l, f.bottom, f.right, f.bottom, f.right, f.bottom - l}, paint);
                } else {
                    // A cornerRadius of 0 gives square corners.
                    canvas.drawRoundRect(new RectF(f), cornerRadius, cornerRadius, paint);
                }
            }
            if (focusRect != null) {
                // The focus square draws last, above the mask and the frame.
                canvas.drawRect(focusRect, focusPaint);
            }
        }
    }
}
