package app.dialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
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
 * Yes/no confirmation: a question and the OK button, with a cancel button when asked for.
 */
public class ActionDialog extends BaseDialog {

    public interface Callback {
        void onResult(boolean confirmed, int which);
    }

    /**
     * Runs when the dialog closes without being confirmed.
     */
    public interface ActionCallback {
        void onAction();
    }

    Callback callback;
    ActionCallback cancelListener;
    TextView titleView, okButton, cancelButton;
    boolean confirmed;
    int defaultButton = -1;

    public ActionDialog(Context context, int titleRes, int type) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) UnitConverter.toPixels(16);
        layout.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setText(AppSession.getInstance().getString(titleRes));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        layout.addView(titleView);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        cancelButton = button(context, R.string.cancel, false);
        okButton = button(context, R.string.ok, true);
        cancelButton.setVisibility(View.GONE);
        buttons.addView(cancelButton);
        buttons.addView(okButton);
        layout.addView(buttons);
        rootView = layout;
        setupWindow(false);
    }

    private TextView button(Context context, int text, final boolean confirm) {
        TextView button = new TextView(context);
        button.setText(AppSession.getInstance().getString(text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = (int) UnitConverter.toPixels(12);
        button.setPadding(padding, padding, padding, padding);
        button.setFocusable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Feedback.playKeyFeedback();
                confirmed = confirm;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, delay);
            }
        });
        return button;
    }

    public void setConfirmListener(Callback callback) {
        this.callback = callback;
    }

    public void setCancelListener(ActionCallback cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setShowCancelButton(boolean show) {
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 0 gives the OK button the focus when shown.
     */
    public void setDefaultButton(int button) {
        defaultButton = button;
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
        okButton.setTextColor(colors.dialogLinkColor);
        cancelButton.setTextColor(colors.dialogLinkColor);
        if (defaultButton == 0)
            okButton.requestFocus();
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (callback != null)
            callback.onResult(confirmed, 0);
        if (!confirmed && cancelListener != null)
            cancelListener.onAction();
    }
}
