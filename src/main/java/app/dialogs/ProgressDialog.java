/*
 * Shows a file operation's progress: a title, the file being handled, file and folder counts, a
 * destination line and a progress bar, with one cancel button. Every setter posts its change to
 * the view it updates, so a worker thread may call it and the update then runs on the UI thread.
 * applyTheme adds the keep-screen-on window flag and onClose clears it. Both cast context to
 * Activity, so the dialog must be built with an Activity context.
 */
package app.dialogs;

import ZendaTix.DialogIconText;
import ZendaTix.MyProgressBar;
import ZendaTix.TitleView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import JalteLio.BaseDialog;
import drawables.StateBackground;
import app.filepicker.Feedback;
import app.color.AppSession;
import app.color.ThemeColors;
import zaltara.filemanager.R;

/*
 * Dialog showing the progress of a file operation, with a cancel button
 */
public class ProgressDialog extends BaseDialog
        implements View.OnClickListener {

    TitleView titleView;
    TextView currentFileView;
    public MyProgressBar progressBar;
    DialogIconText filesView;
    DialogIconText foldersView;
    DialogIconText destinationView;
    View layout;

    /**
     * Notified as soon as the cancel button is tapped, before the dialog closes.
     */
    CancelListener listener;
    String label;
    /**
     * Title resource applied in applyTheme; setTitle can replace it later through a post.
     */
    int titleResId;

    public ProgressDialog(Context context, String label, int resId) {
        super(context);
        this.label = label;
        this.titleResId = resId;
        initViews(context);
    }

    /**
     * Adds inc to the bar's value on the UI thread; the addition itself is left to MyProgressBar.
     */
    public void updateProgress(final long inc) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.increment(inc);
            }
        });
    }

    public void setListener(CancelListener cancelListener) {
        listener = cancelListener;
    }

    public void initViews(Context context) {

        // load the progress views
        layout = inflateLayout(R.layout.dialog_cancel);

        titleView = layout.findViewById(R.id.titleBar);
        currentFileView = layout.findViewById(R.id.currentFileBox);
        progressBar = layout.findViewById(R.id.dialogProgressBar);

        filesView = layout.findViewById(R.id.dialogFiles);
        foldersView = layout.findViewById(R.id.dialogFolders);
        destinationView = layout.findViewById(R.id.dialogDestination);
        layout.findViewById(R.id.cancel).setOnClickListener(this);

        options.setCancelable(false);
    }

    public void setCurrentFile(String text) {
        currentFileView.post(new Runnable() {
            @Override
            public void run() {
                currentFileView.setText(text);
            }
        });
    }

    public void setDestination(String text) {
        // Wraps the name in quotes after the word to: a text of Music shows as to "Music". The
        // result is copied into a final local because text is reassigned and so cannot be captured
        // by the Runnable.
        text = "to \"" + text + "\"";
        final String toText = text;
        destinationView.post(new Runnable() {
            @Override
            public void run() {
                destinationView.setText(toText);
            }
        });
    }

    public void setFileCount(long count) {
        // Only a count of exactly 1 takes the singular string; 0 and every larger count take
        // files_lower.
        int id = count == 1 ? R.string.file : R.string.files_lower;
        final String text = count + " " + AppSession.getInstance().getString(id);
        filesView.post(new Runnable() {
            @Override
            public void run() {
                filesView.setText(text);
            }
        });
    }

    public void setFolderCount(long count) {
        // Same singular rule as setFileCount: 1 uses folder, and any other count uses folders.
        int id = count == 1 ? R.string.folder : R.string.folders;
        final String text = count + " " + AppSession.getInstance().getString(id);
        foldersView.post(new Runnable() {
            @Override
            public void run() {
                foldersView.setText(text);
            }
        });
    }

    /**
     * setCurrent replaces the bar's value, whereas updateProgress adds to it; both go through a
     * post.
     */
    public void setCurrent(final long current) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setCurrent(current);
            }
        });
    }

    public void setTotal(final long total) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setTotal(total);
            }
        });
    }

    public void setTitle(final int resId) {
        titleView.post(new Runnable() {
            @Override
            public void run() {
                titleView.setTitle(resId);
            }
        });
    }

    @Override
    public void onClose() {
        // Removes the keep-screen-on flag that applyTheme added, so the screen can time out again
        // once the dialog closes.
        super.onClose();
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
    }

    /*
     * Set the colors of the dialog so they fit the theme
     */
    @Override
    public void applyTheme() {
        setCloseOnOutsideClick(false);
        titleView.setTitle(titleResId);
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

        // The cancel button uses its own dimensions, read with getDimension so they stay unrounded
        // floats, unlike the pixel-rounded dialog border above.
        float radius =
                layout.getResources().getDimension(R.dimen.okRadius);
        float stroke =
                layout.getResources().getDimension(R.dimen.okStroke);
        cornerRadii = new drawables.CornerRadii(stroke, radius);
        drawables.BackgroundBuilder okBuilder =
                new drawables.BackgroundBuilder(cornerRadii);
        okBuilder.setFillColor(Color.TRANSPARENT);
        okBuilder.setStrokeColor(colors.dialogTextColor);
        // The second builder has a solid white fill and stroke, against okBuilder's transparent
        // fill with a text-colored stroke; StateBackground combines both with the
        // transparentselect drawable.
        drawables.BackgroundBuilder okSelectBuilder =
                new drawables.BackgroundBuilder(cornerRadii);
        okSelectBuilder.setFillColor(Color.WHITE);
        okSelectBuilder.setStrokeColor(Color.WHITE);
        StateBackground okBackground =
                new StateBackground(ResourcesCompat.getDrawable(context.getResources(),
                        R.color.transparentselect, null), okBuilder, okSelectBuilder);

        layout.findViewById(R.id.cancel).setBackground(okBackground);

        progressBar.setColors(colors.dialogCheckTextColor, colors.primaryColor);

        // The cancel button's text color and its label, read from AppSession, are set again on
        // every applyTheme call.
        currentFileView.setTextColor(colors.dialogTextColor);
        ((TextView) layout.findViewById(R.id.cancel)).setTextColor(colors.dialogTextColor);
        ((TextView) layout.findViewById(R.id.cancel)).setText(
                AppSession.getInstance().getString(R.string.cancel));
        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
    }

    /*
     * Cancel the running task and close the dialog
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        Feedback.playKeyFeedback();
        // The listener hears of the cancel at once, while dismiss waits for the base class's
        // delay.
        if (listener != null) listener.onCancel();
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delay);
    }

    public interface CancelListener {
        void onCancel();
    }
}
