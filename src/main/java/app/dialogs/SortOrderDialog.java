/*
 * Lets the user choose one of five sort orders, numbered 0 to 4 for name, type, size, last
 * modified and duration, and marks the chosen row with a full check box. The constructor stores
 * the current order before initViews, which wires each row to selectOrder with its index and fills
 * the box of the current order. selectOrder swaps the check marks, records the choice and
 * dismisses after twice the base delay. onDismiss reports the choice to the OrderListener only if
 * one was made.
 */
package app.dialogs;

import ZendaTix.DialogIconText;

import android.content.Context;
import android.view.View;

import JalteLio.BaseDialog;
import app.filepicker.Feedback;
import app.color.ThemeColors;
import zaltara.filemanager.R;

public class SortOrderDialog extends BaseDialog {

    OrderListener listener;
    View layout;

    /**
     * Order the dialog was opened with; selectOrder empties this row's box, not the box of an
     * earlier tap.
     */
    int order;
    /**
     * -1 means no row was tapped, and onDismiss then skips the listener.
     */
    int selectedOrder = -1;

    public SortOrderDialog(Context context, int order) {
        super(context);
        this.order = order;
        initViews(context);
    }

    /**
     * For example, opened with order 2 and tapped on the duration row: the size box is emptied,
     * the duration box filled and selectedOrder set to 4. A value outside 0 to 4 matches no case
     * and changes no icon.
     */
    public void selectOrder(int order) {
        Feedback.playKeyFeedback();
        switch (this.order) {
            case 0:
                ((DialogIconText) layout.findViewById(R.id.dialogName)).setIcon(R.drawable.check_box_empty);
                break;
            case 1:
                ((DialogIconText) layout.findViewById(R.id.dialogType)).setIcon(R.drawable.check_box_empty);
                break;
            case 2:
                ((DialogIconText) layout.findViewById(R.id.dialogSize)).setIcon(R.drawable.check_box_empty);
                break;

            case 3:
                ((DialogIconText) layout.findViewById(R.id.dialogLastModified)).setIcon(R.drawable.check_box_empty);
                break;

            case 4:
                ((DialogIconText) layout.findViewById(R.id.dialogDuration)).setIcon(R.drawable.check_box_empty);
                break;

        }
        switch (order) {
            case 0:
                ((DialogIconText) layout.findViewById(R.id.dialogName)).setIcon(R.drawable.check_box_full);
                break;
            case 1:
                ((DialogIconText) layout.findViewById(R.id.dialogType)).setIcon(R.drawable.check_box_full);
                break;
            case 2:
                ((DialogIconText) layout.findViewById(R.id.dialogSize)).setIcon(R.drawable.check_box_full);
                break;

            case 3:
                ((DialogIconText) layout.findViewById(R.id.dialogLastModified)).setIcon(R.drawable.check_box_full);
                break;

            case 4:
                ((DialogIconText) layout.findViewById(R.id.dialogDuration)).setIcon(R.drawable.check_box_full);
                break;

        }

        // Recorded before the delayed dismissal, so onDismiss already sees the choice.
        selectedOrder = order;

        // Waits twice the base delay, so the newly filled box stays on screen that long before the
        // dialog closes.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delay * 2L);
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    public void initViews(Context context) {
        layout = inflateLayout(R.layout.dialog_choose_order);

        // Each row passes a fixed index, which must match the cases in selectOrder and in the
        // switch below.
        layout.findViewById(R.id.dialogName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOrder(0);
            }
        });

        layout.findViewById(R.id.dialogType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOrder(1);
            }
        });

        layout.findViewById(R.id.dialogSize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOrder(2);
            }
        });

        layout.findViewById(R.id.dialogLastModified).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOrder(3);
            }
        });

        layout.findViewById(R.id.dialogDuration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOrder(4);
            }
        });
        // Marks the starting order; an order outside 0 to 4 leaves every box as the layout defines
        // it.
        switch (order) {
            case 0:
                ((DialogIconText) layout.findViewById(R.id.dialogName)).setIcon(R.drawable.check_box_full);
                break;
            case 1:
                ((DialogIconText) layout.findViewById(R.id.dialogType)).setIcon(R.drawable.check_box_full);
                break;
            case 2:
                ((DialogIconText) layout.findViewById(R.id.dialogSize)).setIcon(R.drawable.check_box_full);
                break;

            case 3:
                ((DialogIconText) layout.findViewById(R.id.dialogLastModified)).setIcon(R.drawable.check_box_full);
                break;

            case 4:
                ((DialogIconText) layout.findViewById(R.id.dialogDuration)).setIcon(R.drawable.check_box_full);
                break;

        }

    }

    /**
     * Only the dialog background is themed here; the row icons come from the check box drawables
     * set in initViews and selectOrder.
     */
    @Override
    public void applyTheme() {
        ThemeColors colors = ThemeColors.getInstance();
        float borders = layout.getResources()
                .getDimensionPixelSize(R.dimen.dialog_stroke) + 1;
        float corners = layout.getResources()
                .getDimensionPixelSize(R.dimen.dialog_radius);
        drawables.CornerRadii cornerRadii =
                new drawables.CornerRadii(borders, corners);
        drawables.BackgroundBuilder builder =
                new drawables.BackgroundBuilder(cornerRadii);
        builder.setFillColor(colors.dialogBackgroundColor);
        builder.setStrokeColor(colors.primaryColor);
        setDialogBackground(builder);
    }

    @Override
    public void onDismiss() {
        // A tapped order is reported even when it equals the starting one.
        if (listener != null && selectedOrder >= 0) {
            listener.onOrderSelected(selectedOrder);
        }
    }

    public interface OrderListener {
        void onOrderSelected(int order);
    }
}
