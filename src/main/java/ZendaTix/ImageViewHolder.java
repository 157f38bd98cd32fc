package ZendaTix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.color.IconView;

import app.filepicker.Feedback;

import drawables.DrawableLoader;

import zaltara.filemanager.FileManagerBaseActivity;
import zaltara.filemanager.R;

public class ImageViewHolder extends ViewGroup {
    int iconSize;
    int buttonPadding;
    public IconView printButton;
    public ScalableImageView image;

    public void initViews(final Context context) {
        setBackgroundColor(Color.BLACK);
        image = new ScalableImageView(context);
        printButton = new IconView(context, R.drawable.print_icon, 0);
        printButton.setSoundEffectsEnabled(false);
        printButton.setHapticFeedbackEnabled(false);
        printButton.setIconColor(Color.WHITE);
        printButton.setBackground(DrawableLoader.loadDrawable(context, R.drawable.dialog_center_mask));
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Feedback.playKeyFeedback();
                // Printing needs both the uri, for the job name, and the decoded bitmap. Otherwise
                // a tap only plays the feedback.
                if (image.imageUri != null && image.currentBitmap != null) {
                    int width = image.currentBitmap.getWidth();
                    int height = image.currentBitmap.getHeight();
                    // The decoded last segment can itself contain slashes, so only the text after
                    // the final one is kept: "DCIM/a.jpg" gives "a.jpg". A segment of only slashes
                    // splits to an empty array and falls back to "print image".
                    String[] splitOnSlash = image.imageUri.getLastPathSegment().split("/");
                    String jobName = null;
                    String fileName = splitOnSlash.length > 0 ? splitOnSlash[splitOnSlash.length - 1] : null;
                    if (fileName != null) {
                        jobName = "print " + fileName;
                    }
                    if (jobName == null) {
                        jobName = "print image";
                    }
                    androidx.print.PrintHelper printer = new androidx.print.PrintHelper(context);
                    printer.setScaleMode(androidx.print.PrintHelper.SCALE_MODE_FIT);
                    // Landscape when the bitmap is wider than tall, portrait otherwise.
                    printer.setOrientation(width > height ? androidx.print.PrintHelper.ORIENTATION_LANDSCAPE : androidx.print.PrintHelper.ORIENTATION_PORTRAIT);
                    printer.printBitmap(jobName, image.currentBitmap);
                }
            }
        });
        addView(image);
        addView(printButton);
        iconSize = getResources().getDimensionPixelSize(R.dimen.print_icon_size);
        buttonPadding = getResources().getDimensionPixelSize(R.dimen.image_button_padding);
    }

    public ImageViewHolder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // x clears the larger of the left and right insets, and y clears the top inset.
        int maxInset = Math.max(FileManagerBaseActivity.insetLeft, FileManagerBaseActivity.insetRight);
        int buttonTop = FileManagerBaseActivity.insetTop + buttonPadding;
        image.layout(0, 0, image.getMeasuredWidth(), image.getMeasuredHeight());
        printButton.layout(maxInset, buttonTop, maxInset + printButton.getMeasuredWidth(), buttonTop + printButton.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The image fills the whole holder.
        image.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // The button picks its own width, while its height is fixed at iconSize.
        printButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    public void setControlsVisibility(boolean visible) {
        if (visible) {
            // A running hide is cancelled first: its end listener sets the button gone, which
            // setVisibility below undoes. Starting from alpha 0 makes the fade run from
            // transparent, whatever alpha a cut-short hide left. Clicks stay disabled until the
            // fade ends.
            printButton.animate().cancel();
            printButton.setAlpha(0.0f);
            printButton.setVisibility(View.VISIBLE);
            printButton.animate().alpha(1.0f).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    printButton.setEnabled(true);
                }
            }).setDuration(250).start();
            return;
        }
        // A running show is cancelled first, as its end listener enables the button. Disabled at
        // once so taps during the fade-out are ignored. GONE is set only when the fade
        // finishes.
        printButton.animate().cancel();
        printButton.setEnabled(false);
        printButton.animate().alpha(0.0f).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                printButton.setVisibility(View.GONE);
            }
        }).setDuration(250).start();
    }
}
