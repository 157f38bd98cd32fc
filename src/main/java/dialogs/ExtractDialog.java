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
 * Where to extract an archive: into the current folder (option 0) or a chosen one (option 1).
 */
public class ExtractDialog extends BaseDialog {

    public interface ExtractDialogListener {
        void onOptionSelected(int option);
    }

    ExtractDialogListener listener;
    TextView titleView, hereItem, chooseItem;
    /**
     * Reported as -1 when the dialog closes without a choice.
     */
    int selected = -1;

    /**
     * The "Files" root is virtual, so nothing can be extracted into it.
     */
    public ExtractDialog(Context context, boolean isSystemRoot) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth((int) UnitConverter.toPixels(240));
        int padding = (int) UnitConverter.toPixels(16);
        layout.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setText(AppSession.getInstance().getString(R.string.Decompressing));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(titleView);
        hereItem = item(layout, R.string.extract_here, 0);
        chooseItem = item(layout, R.string.choose_folder, 1);
        if (isSystemRoot)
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

    public void setListener(ExtractDialogListener listener) {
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
        hereItem.setTextColor(colors.dialogLinkColor);
        chooseItem.setTextColor(colors.dialogLinkColor);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (listener != null)
            listener.onOptionSelected(selected);
    }
}
