/*
 * Builds a small dialog with a title over two tappable text items numbered 0 and 1. A tap records
 * its number and dismisses the dialog after BaseDialog's delay. onDismiss then gives the recorded
 * number to the listener, or -1 if nothing was tapped. Subclasses use the protected constructor to
 * supply their own title and item texts. applyTheme resets the choice, so a dialog shown again
 * starts with none.
 */
package dialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import JalteLio.BaseDialog;
import app.color.AppSession;
import app.color.ThemeColors;
import app.filepicker.Feedback;
import app.filepicker.UnitConverter;
import drawables.BackgroundBuilder;
import drawables.CornerRadii;
import zaltara.filemanager.R;

/**
 * Where to write an archive: into the current folder (option 0) or a chosen one (option 1). Also
 * the base of the other two-choice menus.
 */
public class CompressMenuDialog extends BaseDialog {

    /**
     * Receives 0 or 1 for a tapped item, or -1 for a dismissal without a tap.
     */
    public interface CompressMenuDialogListener {
        void onOptionSelected(int option);
    }

    CompressMenuDialogListener listener;
    protected TextView titleView, hereItem, chooseItem;
    /**
     * Reported as -1 when the dialog closes without a choice.
     */
    int selected = -1;

    /**
     * A top-level folder is virtual, so nothing can be written into it.
     */
    public CompressMenuDialog(Context context, boolean topLevel, int titleRes) {
        // With topLevel true, only the choose-folder item (option 1) is visible.
        this(context, topLevel, titleRes, R.string.into_this_folder, R.string.choose_folder);
    }

    /**
     * A title over two choices, 0 (firstText, left out when hideFirst) and 1 (secondText).
     */
    protected CompressMenuDialog(Context context, boolean hideFirst, int titleRes, int firstText, int secondText) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A minimum width of 240 and padding of 16, both converted through UnitConverter.toPixels.
        layout.setMinimumWidth((int) UnitConverter.toPixels(240));
        int padding = (int) UnitConverter.toPixels(16);
        layout.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setText(AppSession.getInstance().getString(titleRes));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(titleView);
        hereItem = item(layout, firstText, 0);
        chooseItem = item(layout, secondText, 1);
        // The first item is built even when hidden, so applyTheme can colour it safely; GONE means
        // it takes no space in the layout.
        if (hideFirst)
            hereItem.setVisibility(View.GONE);
        rootView = layout;
        setupWindow(false);
    }

    private TextView item(LinearLayout layout, int text, final int option) {
        TextView item = new TextView(layout.getContext());
        item.setText(AppSession.getInstance().getString(text));
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int padding = (int) UnitConverter.toPixels(12);
        item.setPadding(padding, padding, padding, padding);
        item.setFocusable(true);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Feedback.playKeyFeedback();
                // The choice is recorded at once and the dismissal is posted after delay, so if
                // the user taps again before the dialog closes, the later tap is the one reported.
                selected = option;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, delay);
            }
        });
        layout.addView(item);
        return item;
    }

    public void setListener(CompressMenuDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void applyTheme() {
        ThemeColors colors = ThemeColors.getInstance();
        // The stroke width is the dialog_stroke dimension plus one pixel, and the corner radius is
        // dialog_radius.
        BackgroundBuilder background = new BackgroundBuilder(new CornerRadii(
                context.getResources().getDimensionPixelSize(R.dimen.dialog_stroke) + 1,
                context.getResources().getDimensionPixelSize(R.dimen.dialog_radius)));
        background.setFillColor(colors.dialogBackgroundColor);
        background.setStrokeColor(colors.primaryColor);
        setDialogBackground(background);
        titleView.setTextColor(colors.dialogTextColor);
        hereItem.setTextColor(colors.dialogLinkColor);
        chooseItem.setTextColor(colors.dialogLinkColor);
        // A menu may be shown again (the colour picker's save / load menu is).
        selected = -1;
    }

    @Override
    public void onDismiss() {
        // The listener is called on every dismissal, including closing the dialog without a tap,
        // which reports -1.
        super.onDismiss();
        if (listener != null)
            listener.onOptionSelected(selected);
    }
}
