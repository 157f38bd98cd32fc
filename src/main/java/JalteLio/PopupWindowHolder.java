/*
 * Stacks popup windows as children and fades them in and out while adjusting the dim painted
 * behind each one. addView and removeView run a 300 ms animator that only ramps the child's dim
 * multiplier between 0 and 1 and calls updateDimming on every frame. Removal from the hierarchy
 * waits until that animation ends. The listener hears when the first popup arrives and when the
 * last one is gone. Each child is cast to CustomPopupWindow.DimmableChild, so only such views may
 * be added.
 */
package JalteLio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

// Holds the popup windows and dims the content beneath each one
public class PopupWindowHolder extends FrameLayout {

    PopupWindowHolderListener listener;
    public interface PopupWindowHolderListener {
        void onAllRemoved();
        void onFirstAdded();
    }

    public void setPopupWindowHolderListener(PopupWindowHolderListener listener) {
        this.listener = listener;
    }

    /**
     * After every layout change, records this view's position in its window into windowX and
     * windowY, reusing the location array rather than allocating one per layout.
     */
    private void addLocationListener(final Context context) {
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                getLocationInWindow(location);
                windowX = location[0];
                windowY = location[1];
            }
        });
    }

    private final int[] location = new int[2];
    public int windowX;
    public int windowY;

    public PopupWindowHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        addLocationListener(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces each child to redo its layout on this pass even if its measure spec is unchanged.
        int count = getChildCount();

        for (int x = 0; x < count; x++) {
            getChildAt(x).forceLayout();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }



    @Override
    public void addView(View child) {
        // Checked before super.addView, since only then is the count still 0 for the first popup.
        if (getChildCount() == 0 && listener != null)
            listener.onFirstAdded();

        super.addView(child);
        // No property is animated; the animator serves as a 300 ms clock whose fraction becomes
        // the dim multiplier. setListener(null) clears an end listener that an earlier removeView
        // may have left on this view's shared animator, which would otherwise remove the view when
        // this fade-in ends.
        child.animate()
                .setDuration(300)
                .setListener(null)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ((CustomPopupWindow.DimmableChild) child).setDimMultiplier(animation.getAnimatedFraction());
                        updateDimming();
                    }
                })
                .start();
    }

    @Override
    public void removeView(final View child) {
        child.animate()
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view leaves the hierarchy only now, so it stays visible, and counted
                        // by getChildCount, while it fades out.
                        PopupWindowHolder.super.removeView(child);

                        updateDimming();

                        // Counted after the removal, so onAllRemoved fires when the last popup has
                        // fully faded.
                        if (getChildCount() == 0 && listener != null)
                            listener.onAllRemoved();
                    }
                })
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ((CustomPopupWindow.DimmableChild) child).setDimMultiplier(1f - animation.getAnimatedFraction());
                        updateDimming();
                    }
                })
                .start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Walks from the topmost child down, painting on each only the extra darkness needed beyond
     * what the children above already add. The stacked alpha then equals the deepest requested
     * dim, and a child whose dim is already covered from above gets no background.
     */
    private void updateDimming() {
        float total = 0;
        for (int x = getChildCount() - 1; x >= 0; x--) {

            CustomPopupWindow.DimmableChild dimmableChild = (CustomPopupWindow.DimmableChild) getChildAt(x);
                float dim = dimmableChild.getTotalDim();
                if (dim > total) {
                    // E.g. a top child with dim 0.5 paints 0.5; a lower child with dim 0.6 then
                    // paints (0.6 − 0.5) / (1 − 0.5) = 0.2, and 1 − 0.5 × 0.8 = 0.6 overall.
                    float cutDim = (dim - total) / (1.0f - total);

                    // 0xff scales the fraction to an alpha byte, e.g. 0.2 becomes 51.
                    dimmableChild.setBackgroundColor(Color.argb((int) (0xff * cutDim), 0, 0, 0));
                    total = dim;
                }
                else
                    dimmableChild.setBackground(null);
        }
    }
}
