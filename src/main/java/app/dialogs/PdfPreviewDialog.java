/*
 * Shows one PDF file fullscreen on a black background. The constructor sets the window options and
 * then calls setupView, which passes the file's Uri to the viewer. onShow saves the activity's
 * requested orientation and allows full-sensor rotation, and onDismiss restores it, so the context
 * must be a FileManagerBaseActivity.
 */
package app.dialogs;

import BrareRo.FileEntry;

import TorroLor.PdfScroller;
import TorroLor.PdfViewer;

import JalteLio.BaseDialog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.ViewGroup;

import zaltara.filemanager.FileManagerBaseActivity;
import zaltara.filemanager.R;

public class PdfPreviewDialog extends BaseDialog {

    /**
     * Requested orientation saved in onShow and put back in onDismiss.
     */
    int savedOrientation;

    // view variables
    android.view.View view;
    PdfScroller pdfScroller;
    PdfViewer pdfViewer;

    // other variables
    FileEntry file;
    
    public PdfPreviewDialog(Context context, FileEntry newFile) {
        super(context);
        file = newFile;

        options.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        options.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        options.setDimAmount(0);
        options.setCancelable(true);
        // The back button closes the dialog, but touches outside it do not.
        options.setCanceledOnTouchOutside(false);
        options.setFullscreen(true);

        setupView(context);
    }

    public void setupView(final Context context) {
        view = inflateView(R.layout.dialog_pdf);
        pdfViewer = (PdfViewer) view.findViewById(R.id.pdfViewer);
        pdfViewer.setUri(file.getUri());
        pdfScroller = (PdfScroller) view.findViewById(R.id.pdfScroller);
        pdfScroller.setFitScreenType(2);
        setupWindow(false);
    }

    @Override
    public void onShow() {
        super.onShow();
        savedOrientation = ((FileManagerBaseActivity) context).getRequestedOrientation();
        ((FileManagerBaseActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void applyTheme() {
        view.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        ((FileManagerBaseActivity) context).setRequestedOrientation(savedOrientation);
    }
}
