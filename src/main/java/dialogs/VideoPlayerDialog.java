/*
 * Plays, in a full-screen MyVideoView, the list entries whose MIME type starts with "video",
 * starting at the one that was picked. Their URIs and base names are collected into parallel
 * lists, and index is the current position in both. The playlist listener moves index back or
 * forward, refreshes the title and buttons, and dismisses the dialog at the end of the playlist.
 * While the dialog is shown, the activity may rotate with the full sensor, and its earlier
 * orientation is restored on dismissal.
 */
package dialogs;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import BrareRo.FileElementView;
import BrareRo.FileEntry;
import BrareRo.FileList;
import JalteLio.BaseDialog;
import ZendaTix.MyVideoView;
import app.color.AppSettings;

import java.util.ArrayList;

import zaltara.filemanager.FileManagerBaseActivity;
import zaltara.filemanager.R;

/**
 * Full-screen player for the video entries of the list, starting at the one the user picked.
 */
public class VideoPlayerDialog extends BaseDialog {

    int savedOrientation;
    MyVideoView videoView;
    ArrayList uris, titles;
    int index, count;

    /**
     * firstIndex is a position in the full list; it is mapped to a position among the videos.
     */
    public VideoPlayerDialog(Context context, FileList fileList, int firstIndex) {
        super(context);
        int total = fileList.items.size();
        uris = new ArrayList();
        titles = new ArrayList();
        for (int i = 0; i < total; i++) {
            FileElementView element = (FileElementView) fileList.items.get(i);
            FileEntry entry = element.entry;
            if (entry.getMimeType() != null && entry.getMimeType().startsWith("video")) {
                // With a list of [video, image, video, video] and firstIndex 2, index becomes 1,
                // the number of videos before it. If firstIndex is not a video, index keeps its
                // default of 0 and the first video plays.
                if (i == firstIndex)
                    index = uris.size();
                uris.add(entry.getUri());
                titles.add(element.baseName);
            }
        }
        // The list must hold at least one video, because uris.get(index) runs during construction.
        count = uris.size();

        videoView = (MyVideoView) inflateView(R.layout.dialog_video);
        videoView.setMyVideoViewListener(new MyVideoView.PlaylistListener() {
            @Override
            public Uri getNextUri() {
                // At the last video, null is returned and index does not change.
                if (index >= count - 1)
                    return null;
                // index moves before updateControls, so the title and buttons match the URI
                // returned.
                index++;
                updateControls();
                return (Uri) uris.get(index);
            }

            @Override
            public Uri getPreviousUri() {
                if (index <= 0)
                    return null;
                index--;
                updateControls();
                return (Uri) uris.get(index);
            }

            @Override
            public void onPlaylistEnd() {
                dismiss();
            }

            @Override
            public void onControlsToggled(boolean visible) {
                // The system bars are shown and hidden together with the player's controls.
                options.setBarsVisible(visible);
            }
        });
        AppSettings settings = AppSettings.getInstance();
        videoView.setAutoDisappear(settings.autoHideVideoControls);
        // The setting is in seconds and is multiplied into milliseconds: 3 becomes 3000.
        videoView.setShowControlsTime(settings.videoControlsTime * 1000);
        // The controls are set before the first video is loaded, so the title and buttons are
        // right from the start.
        updateControls();
        videoView.setInitialVideo((Uri) uris.get(index));
        setupWindow(false);

        options.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        options.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        options.setDimAmount(0);
        // Back closes the player; touches outside cannot reach it.
        options.setCancelable(true);
        options.setCanceledOnTouchOutside(false);
        options.setFullscreen(true);
    }

    /**
     * Title and next/previous buttons for the video at index.
     */
    void updateControls() {
        videoView.setFilmTitle((String) titles.get(index));
        videoView.setPreviousEnabled(index > 0);
        // With a single video, both previous and next are disabled.
        videoView.setNextEnabled(index < count - 1);
    }

    @Override
    public void onShow() {
        super.onShow();
        // The cast requires the context to be a FileManagerBaseActivity; the orientation saved
        // here is restored in onDismiss.
        savedOrientation = ((FileManagerBaseActivity) context).getRequestedOrientation();
        ((FileManagerBaseActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void applyTheme() {
        // Opaque black around the video, because the dim amount is 0.
        rootView.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // The bars are shown again, since hiding the controls may have hidden them.
        options.setBarsVisible(true);
        ((FileManagerBaseActivity) context).setRequestedOrientation(savedOrientation);
    }
}
