/*
 * Shows the image entries of a file list in a fullscreen, swipeable preview. The constructor
 * collects image URIs, maps firstIndex to a position among them and sets the dialog options.
 * applyTheme gives the view the starting image and its neighbours, and the listener moves index
 * and supplies the next neighbour. onShow lets the activity rotate freely and onDismiss restores
 * the saved orientation, so the context must be a FileManagerBaseActivity.
 */
package app.dialogs;

import BrareRo.FileElementView;
import BrareRo.FileEntry;
import BrareRo.FileList;

import ZendaTix.ImageViewHolder;
import ZendaTix.ScalableImageView;

import JalteLio.BaseDialog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import app.color.AppSession;

import java.util.ArrayList;

import zaltara.filemanager.FileManagerBaseActivity;
import zaltara.filemanager.R;

public class ImagePreviewDialog extends BaseDialog {

    /**
     * Orientation the activity requested before the dialog showed; it is restored on dismiss.
     */
    int savedOrientation;

    // view variables
    android.view.View view;
    ScalableImageView scalableView;
    ImageViewHolder imageHolder;
    
    // other variables
    int index, count;
    /**
     * Image URIs in file-list order; index and count are positions in this list.
     */
    ArrayList uris;
    boolean controlsHidden = false;
    Uri initialUri;
    
    /**
     * firstIndex is a position in fileList.items. For example, items text, photo, photo with
     * firstIndex 2 give index 1. A non-image firstIndex leaves index 0 and initialUri null.
     */
    public ImagePreviewDialog(Context context, FileList fileList, int firstIndex) {
        super(context);

        int total = fileList.items.size();
        uris = new ArrayList();
        int imageCount = 0;

        for (int i = 0; i < total; i++) {
            FileEntry entry = ((FileElementView) fileList.items.get(i)).entry;

            if (entry.getMimeType() != null && entry.getMimeType().startsWith("image")) {
                uris.add(entry.getUri());

                if (i == firstIndex) {
                    index = imageCount;
                    initialUri = (Uri) uris.get(index);
                }

                imageCount++;
            }
        }

        count = imageCount;
        setupView(context);

        options.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        options.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        options.setDimAmount(0);
        options.setCancelable(true);
        // The back button closes the dialog, but touches outside it do not.
        options.setCanceledOnTouchOutside(false);
        options.setFullscreen(true);
    }

    public void setupView(final Context context) {
        view = inflateView(R.layout.dialog_image);
        imageHolder = (ImageViewHolder) view.findViewById(R.id.scalableImageViewHolder);
        scalableView = imageHolder.image;        
        scalableView.setBackgroundColor(Color.BLACK);
        scalableView.setScalableImageListener(new ScalableImageView.ScalableImageListener() {
                // Moves index one image left, not below 0, and returns the Uri left of the new
                // position, or null. Example: index 2 becomes 1 and uris[0] is returned; from
                // index 1 it becomes 0 and null is returned.
                @Override
                public Uri getLeftUri() {
                    if (index > 0) index--;

                    if (index > 0) return (Uri) uris.get(index - 1);
                    else return null;
                }

                @Override
                public Uri getRightUri() {
                    // Mirror of getLeftUri. Index moves to the newly shown image and the Uri
                    // after it is returned; null at the last image.
                    if (index < count - 1) index++;

                    if (index < count - 1) return (Uri) uris.get(index + 1);
                    else return null;
                }

                @Override
                public void onImageTap() {
                    // A tap shows or hides the system bars and the holder's controls together.
                    controlsHidden = !controlsHidden;
                    options.setBarsVisible(!controlsHidden);
                    imageHolder.setControlsVisibility(!controlsHidden);
                }
            });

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
        scalableView.setErrorMessage(AppSession.getInstance().getString(R.string.image_error));
        // Neighbours are set only where they exist, so the first image has no left neighbour and
        // the last has no right.
        scalableView.setUri(initialUri);

        if (index > 0) scalableView.setUriLeft((Uri) uris.get(index - 1));
        if (index < count - 1) scalableView.setUriRight((Uri) uris.get(index + 1));
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        ((FileManagerBaseActivity) context).setRequestedOrientation(savedOrientation);
    }
}
