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
 * Save/load menu for colours: a title over "Save" (option 0) and "Load" (option 1).
 */
public class DialogBuilder extends BaseDialog {

    public interface ItemListener {
        void onItemClick(int option, int type);
    }

    ItemListener listener;
    TextView titleView, saveItem, loadItem;
    int type;
    /**
     * Stays -1 until an item is tapped; nothing is reported then.
     */
    int selected = -1;

    public DialogBuilder(Context context, int type, int titleRes) {
        super(context);
        this.type = type;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth((int) UnitConverter.toPixels(240));
        int padding = (int) UnitConverter.toPixels(16);
        layout.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setText(AppSession.getInstance().getString(titleRes));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(titleView);
        saveItem = item(layout, R.string.save, 0);
        loadItem = item(layout, R.string.load, 1);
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

    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void applyTheme() {
        ThemeColors colors = ThemeColors.getInstance();
        BackgroundBuilder background = new BackgroundBuilder(new CornerRadii(
                context.getResources().getDimensionPixelSize(R.dimen.dialog_stroke) + 1,
                context.getResources().getDimensionPixelSize(R.dimen.dialog_radius)));
        background.setFillColor(colors.dialogBackgroundColor);
        background.setStrokeColor(colors.primaryColor);
        setDialogBackground(background);
        titleView.setTextColor(colors.dialogTextColor);
        saveItem.setTextColor(colors.dialogLinkColor);
        loadItem.setTextColor(colors.dialogLinkColor);
    }

    @Override
    public void onShow() {
        super.onShow();
        // The colour picker shows the same menu again and again.
        selected = -1;
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (selected >= 0 && listener != null)
            listener.onItemClick(selected, type);
    }
}
