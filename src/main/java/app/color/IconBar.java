/*
 * A horizontal bar, shown in a full-width popup, that holds a navigation arrow and a row of icons
 * supplied by setIcons. onMeasure sets padding to 17% of the given height and measures each
 * visible child to the remaining height. onLayout then puts the nav icon on the start side and
 * packs the icons from the end side, switching the arrow between back and forward by layout
 * direction. setPosition shows the popup at a point and hide() dismisses it without animation. A
 * tap on the nav icon and the popup becoming hidden both call onIconBarAction.
 */
package app.color;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

import JalteLio.CustomPopupWindow;
import drawables.DrawableLoader;
import zaltara.filemanager.R;

public class IconBar extends ViewGroup {

    public interface IconBarListener {
        void onIconBarAction();
    }

    /**
     * IconView children other than navIcon, replaced as a whole by setIcons.
     */
    ArrayList icons;
    IconBarListener listener;
    Drawable backDrawable;
    Drawable forwardDrawable;
    /**
     * Added first in init and never removed by setIcons; onLayout resets its drawable on each
     * pass.
     */
    IconView navIcon;
    CustomPopupWindow popup;

    public IconBar(Context context) {
        super(context);
        this.icons = new ArrayList();
        this.init(context);
    }

    private void init(Context context) {
        this.navIcon = new IconView(context);
        this.backDrawable = DrawableLoader.loadDrawable(context, R.drawable.ic_arrow_back);
        this.forwardDrawable = DrawableLoader.loadDrawable(context, R.drawable.ic_arrow_forward);
        // Only a starting choice: onLayout switches to the forward arrow in right-to-left layouts.
        this.navIcon.setDrawable(this.backDrawable);
        this.popup = new CustomPopupWindow(context);
        popup.setFocusable(true);
        popup.setClippingEnabled(true);
        popup.setTouchable(false);
        popup.setShowArrow(false);
        popup.setOutsideTouchable(false);
        popup.setShadowEnabled(true);
        popup.setElevated(true);
        popup.setEnterDuration(300);
        popup.setExitDuration(300);
        // Full width, with the height taken from the content.
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnimateFromAnchor(true);
        popup.setContentView(this);

        popup.setListener(new CustomPopupWindow.PopupListener() {
            @Override
            public void onHidden() {
                if (listener != null) {
                    listener.onIconBarAction();
                }
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onHiding() {
            }

            @Override
            public void onDismiss() {
            }
        });

        this.navIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onIconBarAction();
                }
            }
        });

        this.addView(this.navIcon);
    }

    /**
     * skipAnimation is set for this one dismiss and cleared after, so later dismissals animate.
     */
    public void hide() {
        popup.skipAnimation = true;
        popup.dismiss();
        popup.skipAnimation = false;
    }

    /**
     * showAt with NO_GRAVITY takes x and y as an absolute position.
     */
    public void setPosition(int x, int y) {
        this.popup.showAt(Gravity.NO_GRAVITY, x, y);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingTop = this.getPaddingTop();
        int paddingLeft = this.getPaddingLeft();
        // Left to right: nav icon at the left, icons packed from the right padding edge in reverse
        // order, so the last in the list sits at the far right; e.g. width 1000, right padding 17,
        // icons 80 wide: the last spans 903-983, the one before 823-903.
        if (this.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            this.navIcon.setDrawable(this.backDrawable);
            if (this.navIcon.getVisibility() != View.GONE) {
                this.navIcon.layout(paddingLeft, paddingTop, paddingLeft + this.navIcon.getMeasuredWidth(), paddingTop + this.navIcon.getMeasuredHeight());
            }
            int measuredWidth = this.getMeasuredWidth() - this.getPaddingRight();
            for (int i = this.icons.size() - 1; i >= 0; i--) {
                IconView iconView = (IconView) this.icons.get(i);
                if (iconView.getVisibility() != View.GONE) {
                    iconView.layout(measuredWidth - iconView.getMeasuredWidth(), paddingTop, measuredWidth, paddingTop + iconView.getMeasuredHeight());
                    measuredWidth -= iconView.getMeasuredWidth();
                }
            }
        } else {
            // Right to left: icons placed from the left padding in list order, so the first sits
            // at the far left, and the nav icon goes to the right edge.
            this.navIcon.setDrawable(this.forwardDrawable);
            Iterator iterator = this.icons.iterator();
            while (iterator.hasNext()) {
                IconView iconView = (IconView) iterator.next();
                if (iconView.getVisibility() != View.GONE) {
                    iconView.layout(paddingLeft, paddingTop, paddingLeft + iconView.getMeasuredWidth(), paddingTop + iconView.getMeasuredHeight());
                    paddingLeft += iconView.getMeasuredWidth();
                }
            }
            int measuredWidth = this.getMeasuredWidth() - this.getPaddingRight();
            if (this.navIcon.getVisibility() != View.GONE) {
                this.navIcon.layout(measuredWidth - this.navIcon.getMeasuredWidth(), paddingTop, measuredWidth, paddingTop + this.navIcon.getMeasuredHeight());
            }
        }
    }

    /**
     * Uses only the sizes of both specs, not their modes.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Padding on all four sides is 17% of the full height, e.g. height 100 gives 17, leaving
        // 66 for the icons.
        final int sidePadding = (int)(height * 0.17f);
        this.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
        height = height - this.getPaddingTop() - this.getPaddingBottom();
        if (this.navIcon.getVisibility() != View.GONE) {
            // Icons get the content height exactly and pick their own width, which IconView
            // derives from its drawable's aspect ratio.
            this.navIcon.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        Iterator iterator = this.icons.iterator();
        while (iterator.hasNext()) {
            IconView iconView = (IconView) iterator.next();
            if (iconView.getVisibility() != View.GONE) {
                iconView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setIconBarListener(final IconBarListener iconBarListener) {
        this.listener = iconBarListener;
    }

    /**
     * Tints the nav icon and the icons in the current list; icons passed to setIcons later keep
     * their own colors.
     */
    public void setIconColors(int iconColor) {
        this.navIcon.setIconColor(iconColor);
        Iterator iterator = this.icons.iterator();
        while (iterator.hasNext()) {
            ((IconView) iterator.next()).setIconColor(iconColor);
        }
    }

    /**
     * Each view is added as a child here, after the icons of an earlier call are removed, so the
     * same views may be given again; none may have another parent, or addView throws.
     */
    public void setIcons(ArrayList<IconView> icons) {
        // Removes the previous list's views; navIcon stays.
        for (Object icon : this.icons) {
            this.removeView((View) icon);
        }
        // The caller's list itself is stored; onMeasure and onLayout iterate it.
        this.icons = icons;
        Iterator<IconView> iterator = icons.iterator();
        while (iterator.hasNext()) {
            this.addView(iterator.next());
        }
        requestLayout();
    }
}
