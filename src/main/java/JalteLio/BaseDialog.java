/*
 * Runs a dialog whose content lives in a CustomPopupWindow. A subclass inflates a layout and sets
 * an anchor, offset or gravity, then calls show(). show() applies the theme, lets the position
 * listener refresh the anchor, measures, and places the popup. While the dialog is shown, a size
 * change of the activity's popupHolder re-runs place(). Every way of hiding reaches the popup's
 * onHiding callback and then closed(), which detaches that holder listener and fires the close
 * hooks. The context must be a FileManagerBaseActivity, because show() and closed() cast it to
 * reach popupHolder.
 */
package JalteLio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import zaltara.filemanager.FileManagerBaseActivity;

/**
 * Base of the app's dialogs: its content is shown in a CustomPopupWindow, centred on its anchor
 * point (window pixels), at an offset, or by gravity.
 */
public abstract class BaseDialog {

    public interface PositionListener {
        void onReposition();
    }

    public interface DismissListener {
        void onDismiss();
    }

    protected Context context;
    protected CustomPopupWindow options;
    protected View rootView;
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay in ms before a dialog closes after a click.
     */
    protected int delay = 150;

    PositionListener positionListener;
    DismissListener dismissListener;
    float anchorX, anchorY, offsetX, offsetY;
    boolean offsetSet, fullWidth, anchored;
    int gravity;
    View focusedItem;
    /**
     * Re-places the dialog only when the holder's size changes, not when it merely moves. For
     * example, 1080x1920 turning into 1920x1080 calls place(), while the same width and height at
     * a new left/top does not.
     */
    final View.OnLayoutChangeListener holderListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            if (r - l != or - ol || b - t != ob - ot)
                place();
        }
    };

    /**
     * Centred popups grow from the content's centre unless setAnchored(true) later makes them grow
     * from the pivot.
     */
    public BaseDialog(Context context) {
        this.context = context;
        options = new CustomPopupWindow(context);
        options.setCentered(true);
    }

    public abstract void applyTheme();

    public View inflateView(int layoutRes) {
        // Inflating against a throwaway FrameLayout without attaching keeps the layout's own
        // layout params, which CustomPopupWindow.size() reads for a wrapping popup.
        rootView = LayoutInflater.from(context).inflate(layoutRes, new FrameLayout(context), false);
        return rootView;
    }

    /**
     * Needs inflateView() first, since it hands rootView to the popup as its content.
     */
    public void setupWindow(boolean fullWidth) {
        options.setContentView(rootView);
        setFullWidth(fullWidth);
    }

    public View inflateLayout(int layoutRes) {
        inflateView(layoutRes);
        setupWindow(false);
        return rootView;
    }

    public void setDialogBackground(Drawable background) {
        rootView.setBackground(background);
    }

    public void applyTextStyle() {
    }

    public void onShow() {
    }

    public void showWarnings() {
    }

    public void onDismiss() {
    }

    public void onClose() {
    }

    public void setModal(boolean modal) {
        options.setDimmed(modal);
    }

    /**
     * An anchored dialog grows from its anchor point; otherwise from its centre.
     */
    public void setAnchored(boolean anchored) {
        this.anchored = anchored;
        options.setAnimateFromAnchor(anchored);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * With gravity 0 the offset is the dialog's top-left in window pixels; otherwise it moves the
     * dialog from its gravity position.
     */
    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
        offsetSet = true;
    }

    public void setAnchorX(float x) {
        anchorX = x;
    }

    public void setAnchorY(float y) {
        anchorY = y;
    }

    public void setPositionListener(PositionListener listener) {
        positionListener = listener;
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void setCancelable(boolean cancelable) {
        options.setCancelable(cancelable);
    }

    public void setCloseOnOutsideClick(boolean close) {
        options.setCanceledOnTouchOutside(close);
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public void setShowArrow(boolean showArrow) {
        options.setShowArrow(showArrow);
    }

    public void setFocusedItem(View item) {
        focusedItem = item;
        if (item != null)
            item.requestFocus();
    }

    public void measure() {
        // MATCH_PARENT has to be set before measuring so the content is measured at exactly the
        // decor view's width.
        if (fullWidth)
            options.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Called only for its side effect: it measures the content, and
        // measuredWidth()/measuredHeight() then read the result from rootView.
        options.getWidth();
    }

    public int measuredWidth() {
        return rootView.getMeasuredWidth();
    }

    public int measuredHeight() {
        return rootView.getMeasuredHeight();
    }

    public void show() {
        // The theme goes first and the position listener next, so the pivot and placement below
        // use fresh anchor values.
        applyTheme();
        if (positionListener != null)
            positionListener.onReposition();
        options.setPivotX(anchorX);
        options.setPivotY(anchorY);
        options.setListener(new CustomPopupWindow.PopupListener() {
            @Override
            public void onHidden() {
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onHiding() {
                // Runs as soon as dismiss() starts, before any exit animation, so the close hooks
                // fire while the content may still be fading out.
                closed();
            }

            @Override
            public void onDismiss() {
            }
        });
        // The size must be measured before showAtPlace(), because the centred case subtracts half
        // of it from the anchor.
        measure();
        showAtPlace();
        ((FileManagerBaseActivity) context).popupHolder.addOnLayoutChangeListener(holderListener);
        onShow();
        // Posted, so the warnings run after the content has had its first layout pass.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                showWarnings();
            }
        });
    }

    private void showAtPlace() {
        // Gravity wins over an offset, and an offset wins over the anchor. Unset offsets are 0, so
        // gravity alone places the dialog exactly at its gravity spot. Anchor (500, 800) with a
        // measured 300x200 dialog gives a top-left of (350, 700).
        if (gravity != 0)
            options.showAt(gravity, offsetX, offsetY);
        else if (offsetSet)
            options.showAt(Gravity.NO_GRAVITY, offsetX, offsetY);
        else
            options.showAt(Gravity.NO_GRAVITY, anchorX - measuredWidth() * 0.5f, anchorY - measuredHeight() * 0.5f);
    }

    /**
     * Re-reads the position (the screen rotated) and moves the dialog there.
     */
    void place() {
        if (positionListener != null)
            positionListener.onReposition();
        // The pivot is refreshed too, so a later exit animation shrinks towards the new anchor.
        options.setPivotX(anchorX);
        options.setPivotY(anchorY);
        // Because the popup is already showing, this only stores the new position and requests a
        // layout; it uses rootView's current measured size.
        showAtPlace();
    }

    public void dismiss() {
        options.dismiss();
    }

    /**
     * Every way of closing (dismiss, back key, outside touch) ends here.
     */
    private void closed() {
        ((FileManagerBaseActivity) context).popupHolder.removeOnLayoutChangeListener(holderListener);
        // Order: the subclass's onClose, then its onDismiss, then the external dismiss listener.
        onClose();
        onDismiss();
        if (dismissListener != null)
            dismissListener.onDismiss();
    }
}
