/*
 * Draws a thumbnail in one of two modes. When a bitmap is set, it is scaled to fit inside the
 * view, keeping its aspect ratio, and a video or music badge can be drawn centred over it.
 * Otherwise a fallback drawable is drawn the same way, with an optional phone or SD card badge.
 * All bounds are worked out ahead of time, in onSizeChanged or in the setters once the view has a
 * size, so onDraw only paints. imageRect is shared: fitImage fills it and the two overlay layouts
 * read it, so they must run after it.
 */
package BrareRo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import drawables.DrawableLoader;
import zaltara.filemanager.R;

public class ThumbnailView extends View {
    Drawable iconPhone;
    Drawable iconSdCard;
    Drawable iconVideo;
    Drawable iconMusic;
    Drawable contentDrawable;
    /**
     * Holds one of the OVERLAY_ constants; a value that matches none of them draws no badge.
     */
    int overlayType;
    Bitmap bitmap;
    Rect imageRect;
    /**
     * Kept apart from the bitmap field: clearImage resets only this flag, so a cleared view still
     * draws its old bitmap.
     */
    private boolean imageLoaded;

    /**
     * Only VIDEO and MUSIC are drawn over a bitmap, and only PHONE and SDCARD over the fallback
     * drawable.
     */
    private static final int OVERLAY_NONE = 0;
    static final int OVERLAY_PHONE = 1;
    static final int OVERLAY_SDCARD = 2;
    static final int OVERLAY_VIDEO = 3;
    static final int OVERLAY_MUSIC = 4;

    public boolean hasImage() {
        return imageLoaded;
    }

    public void setImage(Bitmap bitmap) {
        // The flag is set even when the bitmap passed in is null.
        imageLoaded = true;
        this.bitmap = bitmap;
        // Before the first layout the size is 0, so fitting is left to onSizeChanged, which also
        // calls fitImage.
        if (getWidth() > 0 && getHeight() > 0)
            fitImage();
        invalidate();
    }

    // Replaces the bitmap without recomputing its bounds or touching the loaded flag
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void clearImage() {
        imageLoaded = false;
    }

    public ThumbnailView(Context context) {
        super(context);
        imageRect = new Rect();
        imageLoaded = false;
        overlayType = OVERLAY_NONE;

        iconPhone = DrawableLoader.loadDrawable(context, R.drawable.ic_phone);
        // mutate gives this view its own drawable state, so later changes to it don't reach other
        // drawables loaded from the same resource.
        if (iconPhone != null) iconPhone = iconPhone.mutate();

        iconSdCard = DrawableLoader.loadDrawable(context, R.drawable.ic_sd_card);
        if (iconSdCard != null) iconSdCard = iconSdCard.mutate();

        iconVideo = DrawableLoader.loadDrawable(context, R.drawable.ic_video_overlay);
        if (iconVideo != null) iconVideo = iconVideo.mutate();

        iconMusic = DrawableLoader.loadDrawable(context, R.drawable.ic_music_overlay);
        if (iconMusic != null) iconMusic = iconMusic.mutate();

        this.setPadding(0,0,0,0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, imageRect, null);
            if (overlayType == OVERLAY_VIDEO)
                iconVideo.draw(canvas);
            if (overlayType == OVERLAY_MUSIC)
                iconMusic.draw(canvas);
        } else {
            // Expects setDrawable to have supplied a drawable before the view draws without a
            // bitmap.
            contentDrawable.draw(canvas);
            if (overlayType == OVERLAY_PHONE)
                iconPhone.draw(canvas);
            if (overlayType == OVERLAY_SDCARD)
                iconSdCard.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The phone and SD icons depend only on the view size, so they are laid out here alone.
        // The video and music overlays are laid out inside fitImage because they follow imageRect.
        fitDrawable();
        fitImage();
        layoutPhoneIcon();
        layoutSdIcon();
    }

    public void setDrawable(Drawable d) {
        contentDrawable = d;
        if (getWidth() > 0 && getHeight() > 0)
            fitDrawable();
        invalidate();
    }

    public void setOverlay(int type) {
        overlayType = type;
        invalidate();
    }

    /**
     * Scales the drawable by the smaller of the width and height ratios and centres it on the
     * other axis. For example, a 200x100 content area with a 50x50 drawable gives ratioW 4 and
     * ratioH 2, so the width becomes 100 and each side shoulder is 50.
     */
    private void fitDrawable() {
        if (contentDrawable != null) {
            int right = getWidth() - getPaddingLeft() - getPaddingRight();
            int bottom = getHeight() - getPaddingTop() - getPaddingBottom();

            float ratioW = (float) right / (float) contentDrawable.getIntrinsicWidth();
            float ratioH = (float) bottom / (float) contentDrawable.getIntrinsicHeight();

            // A larger width ratio means height is the limiting side. The drawable then fills the
            // full height and is narrowed and centred horizontally.
            if (ratioW > ratioH) {
                int newWidth = (int) (contentDrawable.getIntrinsicWidth() * ratioH);
                // The spare width is split in half. Odd leftovers are truncated, so the drawn
                // width can be one pixel more than newWidth.
                int rightShoulder = (int) ((right - newWidth) * 0.5f);
                contentDrawable.setBounds(getPaddingLeft() + rightShoulder , getPaddingTop(), getPaddingLeft() + right - rightShoulder, getPaddingTop() + bottom);
            } else {
                int newHeight = (int) (contentDrawable.getIntrinsicHeight() * ratioW);
                int topShoulder = (int) ((bottom - newHeight) * 0.5f);
                contentDrawable.setBounds(getPaddingLeft(), getPaddingTop() + topShoulder, getPaddingLeft() + right, getPaddingTop() + bottom - topShoulder);
            }
        }
    }

    /**
     * Same fit as fitDrawable but for the bitmap, written into imageRect. For example, a 200x100
     * view with a 400x400 bitmap gives ratioW 0.5 and ratioH 0.25, so the width is 100, the
     * shoulder is 50, and the result is (50, 0, 150, 100).
     */
    private void fitImage() {
        if (bitmap != null) {
            int right = getWidth() - getPaddingLeft() - getPaddingRight();
            int bottom = getHeight() - getPaddingTop() - getPaddingBottom();

            float ratioW = (float) right / (float) bitmap.getWidth();
            float ratioH = (float) bottom / (float) bitmap.getHeight();

            if (ratioW > ratioH) {
                int newWidth = (int) (bitmap.getWidth() * ratioH);
                int rightShoulder = (int) ((right - newWidth) * 0.5f);
                imageRect.set(getPaddingLeft() + rightShoulder , getPaddingTop(), getPaddingLeft() + right - rightShoulder, getPaddingTop() + bottom);
            } else {
                int newHeight = (int) (bitmap.getHeight() * ratioW);
                int topShoulder = (int) ((bottom - newHeight) * 0.5f);
                imageRect.set(getPaddingLeft(), getPaddingTop() + topShoulder, getPaddingLeft() + right, getPaddingTop() + bottom - topShoulder);
            }


            // The overlays must be placed after imageRect is updated, because their bounds are
            // measured from it.
            layoutVideoOverlay();
            layoutMusicOverlay();
        }
    }

    private void layoutVideoOverlay() {
        if (iconVideo != null) {
            // The margin is 20 percent of the shorter side of the fitted image. For a 100x100
            // imageRect it is 20, which leaves a 60x60 box centred inside the image.
            int margin = (int)(0.2f * Math.min(imageRect.width(), imageRect.height()));

            int right = imageRect.width() - margin - margin;
            int bottom = imageRect.height() - margin - margin;

            float ratioW = (float) right / (float) iconVideo.getIntrinsicWidth();
            float ratioH = (float) bottom / (float) iconVideo.getIntrinsicHeight();

            if (ratioW > ratioH) {
                int newWidth = (int) (iconVideo.getIntrinsicWidth() * ratioH);
                int rightShoulder = (int) ((right - newWidth) * 0.5f);
                // Offsets are added to imageRect.left and top because imageRect itself may already
                // sit inside a shoulder.
                iconVideo.setBounds(imageRect.left + margin + rightShoulder, imageRect.top + margin, imageRect.left + margin + right - rightShoulder, imageRect.top + margin + bottom);
            } else {
                int newHeight = (int) (iconVideo.getIntrinsicHeight() * ratioW);
                int topShoulder = (int) ((bottom - newHeight) * 0.5f);
                iconVideo.setBounds(imageRect.left + margin, imageRect.top + margin + topShoulder, imageRect.left + margin + right, imageRect.top + margin + bottom - topShoulder);
            }
        }
    }

    /**
     * Same layout as the video overlay, so the two badges occupy the same centred box.
     */
    private void layoutMusicOverlay() {
        if (iconMusic != null) {
            int margin = (int)(0.2f * Math.min(imageRect.width(), imageRect.height()));

            int right = imageRect.width() - margin - margin;
            int bottom = imageRect.height() - margin - margin;

            float ratioW = (float) right / (float) iconMusic.getIntrinsicWidth();
            float ratioH = (float) bottom / (float) iconMusic.getIntrinsicHeight();

            if (ratioW > ratioH) {
                int newWidth = (int) (iconMusic.getIntrinsicWidth() * ratioH);
                int rightShoulder = (int) ((right - newWidth) * 0.5f);
                iconMusic.setBounds(imageRect.left + margin + rightShoulder, imageRect.top + margin, imageRect.left + margin + right - rightShoulder, imageRect.top + margin + bottom);
            } else {
                int newHeight = (int) (iconMusic.getIntrinsicHeight() * ratioW);
                int topShoulder = (int) ((bottom - newHeight) * 0.5f);
                iconMusic.setBounds(imageRect.left + margin, imageRect.top + margin + topShoulder, imageRect.left + margin + right, imageRect.top + margin + bottom - topShoulder);
            }
        }
    }

    private void layoutPhoneIcon() {
        if (iconPhone != null) {
            // The margin comes from the width only and is used on both axes. For a 100x100 view it
            // is 30, leaving a 40x40 box.
            int margin = (int)(0.3f * getWidth());
            int right = getWidth() - margin - margin;
            int bottom = getHeight() - margin - margin;

            float ratioW = (float) right / (float) iconPhone.getIntrinsicWidth();
            float ratioH = (float) bottom / (float) iconPhone.getIntrinsicHeight();

            if (ratioW > ratioH) {
                int newWidth = (int) (iconPhone.getIntrinsicWidth() * ratioH);
                int rightShoulder = (int) ((right - newWidth) * 0.5f);
                // Multiplying by 1.1 pushes the icon slightly below centre. With a margin of 30,
                // the top moves from 30 to 33.
                iconPhone.setBounds(margin + rightShoulder, (int)(margin * 1.1f), margin + right - rightShoulder, (int)(margin * 1.1f) + bottom);
            } else {
                int newHeight = (int) (iconPhone.getIntrinsicHeight() * ratioW);
                int topShoulder = (int) ((bottom - newHeight) * 0.5f);
                iconPhone.setBounds(margin, (int)(margin * 1.1f) + topShoulder, margin + right, (int)(margin * 1.1f) + bottom - topShoulder);
            }
        }
    }

    /**
     * Same placement as the phone icon, so the two badges share one box.
     */
    private void layoutSdIcon() {
        if (iconSdCard != null) {
            int margin = (int)(0.3f * getWidth());
            int right = getWidth() - margin - margin;
            int bottom = getHeight() - margin - margin;

            float ratioW = (float) right / (float) iconSdCard.getIntrinsicWidth();
            float ratioH = (float) bottom / (float) iconSdCard.getIntrinsicHeight();

            if (ratioW > ratioH) {
                int newWidth = (int) (iconSdCard.getIntrinsicWidth() * ratioH);
                int rightShoulder = (int) ((right - newWidth) * 0.5f);
                iconSdCard.setBounds(margin + rightShoulder, (int)(margin * 1.1f), margin + right - rightShoulder, (int)(margin * 1.1f) + bottom);
            } else {
                int newHeight = (int) (iconSdCard.getIntrinsicHeight() * ratioW);
                int topShoulder = (int) ((bottom - newHeight) * 0.5f);
                iconSdCard.setBounds(margin, (int)(margin * 1.1f) + topShoulder, margin + right, (int)(margin * 1.1f) + bottom - topShoulder);
            }
        }
    }
}
