/*
 * Lets the user pick one of four archive formats and reports it as an index from 0 to 3 to a
 * CompressListener once the dialog is dismissed. The constructor stores the title and the three
 * allow flags before initViews runs, because initViews reads them to set the title and hide each
 * disallowed row; the zip row is never hidden. A click records the index and dismisses after the
 * base class's delay, and onDismiss then hands the index over.
 */
package app.dialogs;

import ZendaTix.TitleView;

import android.content.Context;
import android.view.View;

import JalteLio.BaseDialog;
import app.filepicker.Feedback;
import app.color.ThemeColors;
import zaltara.filemanager.R;

public class CompressDialog extends BaseDialog implements View.OnClickListener {

    CompressListener listener;
    View layout;

    int title;
    boolean allowGZip, allowTar, allowTgz;

    /**
     * Stays -1 until a row is clicked, so a dismissal without a choice passes -1 to the listener.
     */
    int selectedType = -1;

    public CompressDialog(Context context, int title,
                          boolean allowGZip,
                          boolean allowTar,
                          boolean allowTgz) {
        super(context);
        this.title = title;
        this.allowGZip = allowGZip;
        this.allowTar = allowTar;
        this.allowTgz = allowTgz;
        initViews(context);
    }

    public void setListener(CompressListener listener) {
        this.listener = listener;
    }

    public void initViews(Context context) {
        layout = inflateLayout(R.layout.dialog_compress);

        TitleView titleView = layout.findViewById(R.id.titleBar);
        titleView.setTitle(title);

        layout.findViewById(R.id.dialogZip).setOnClickListener(this);
        layout.findViewById(R.id.dialogGZip).setOnClickListener(this);
        layout.findViewById(R.id.dialogTar).setOnClickListener(this);
        layout.findViewById(R.id.dialogTgz).setOnClickListener(this);

        if (!allowGZip)
            layout.findViewById(R.id.dialogGZip).setVisibility(View.GONE);
        if (!allowTar)
            layout.findViewById(R.id.dialogTar).setVisibility(View.GONE);
        if (!allowTgz)
            layout.findViewById(R.id.dialogTgz).setVisibility(View.GONE);
    }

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
    public void onClick(View v) {
        Feedback.playKeyFeedback();
        int id = v.getId();
        // Zip gives 0, GZip 1 and Tar 2; any other id, here the Tgz row, falls through to 3.
        selectedType = id == R.id.dialogZip ? 0 :
                id == R.id.dialogGZip ? 1 :
                        id == R.id.dialogTar ? 2 : 3;
        // Dismissal is posted after a delay rather than done at once, and the listener only hears
        // of the choice through onDismiss.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delay);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // Runs after super.onDismiss; with no listener set, the choice is dropped.
        if (listener != null) {
            listener.onFormatSelected(selectedType);
        }
    }

    public interface CompressListener {
        void onFormatSelected(int type);
    }
}
