/*
 * Builds a details panel for one file or folder. populate inflates the layout, takes the type from
 * the MIME type (null counts as a folder), fills name, type, modified time and path, then hides or
 * fills rows for folders, audio, video, images or other files. Media rows come from
 * MediaMetadataRetriever and image sizes from a bounds-only bitmap decode, falling back to an
 * unknown string at each step. For a folder, SizeCalculatorTask fills the shared counts array in
 * the background while a TimeAnimator redraws the contains and size labels from it each frame; the
 * task's final post cancels the animator and writes the end values. onDismiss stops the animator
 * and flags the task to skip that final post.
 */
package app.dialogs;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;

import BrareRo.FileEntry;
import JalteLio.BaseDialog;
import app.color.AppSession;
import app.color.ThemeColors;
import app.filepicker.CancellableThread;
import app.filepicker.TextFitUtil;
import drawables.BackgroundBuilder;
import drawables.CornerRadii;

import zaltara.filemanager.R;

/**
 * All views are set up in the constructor through populate; applyTheme later colors every row
 * whether visible or not, and onDismiss tears down the folder count.
 */
public class FileDetailsDialog extends BaseDialog {

	/**
	 * The entry being described; every label and the folder count are read from it.
	 */
	FileEntry fileInfo;
	/**
	 * Created with the dialog but started only from populate's folder branch.
	 */
	SizeCalculatorTask folderSizeTask = new SizeCalculatorTask();
	/**
	 * Shared by the background task, which fills it through accumulateStats, and by both label
	 * updaters: index 0 is shown as the folder count, index 1 as the file count, and index 2 as
	 * the byte size passed to formatSize.
	 */
	Long[] counts = new Long[3];
	/**
	 * Boxed zeros used only to seed counts in the constructor; later changes to counts do not flow
	 * back into these fields.
	 */
	volatile Long fileCount = 0L, folderCount = 0L, totalSize = 0L;
	/**
	 * Its listener is set in the constructor; populate starts it for folders, and the task's
	 * completion post or onDismiss cancels it.
	 */
	TimeAnimator animator = new TimeAnimator();
	/**
	 * Null until populate inflates the layout; the frame listener and the completion post check it
	 * before touching views.
	 */
	View dialogView;

	// constructor method
	public FileDetailsDialog (Context callingContext, FileEntry targetFile) {
		super(callingContext);

		fileInfo = targetFile;
		// start the counts at zero
		counts[0] = folderCount;
		counts[1] = fileCount;
		counts[2] = totalSize;

		// refresh the count and size labels on every frame while the folder is being counted
		animator.setTimeListener(new TimeAnimator.TimeListener() {
			// Reads counts without locking, so each frame shows whatever the task has stored so
			// far; totalTime and deltaTime are not used.
			public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {

				// ensure the view is ready to update
				if (dialogView != null) {
					AppSession session = AppSession.getInstance();
					// update the count text
					String countText = counts[0] + " " + session.getString(R.string.folders) +
							", " + counts[1] + " " + session.getString(R.string.files_lower);
					TextView countView = dialogView.findViewById(R.id.contains);
					countView.setText(countText);

					// update the size text
					((TextView)(dialogView.findViewById(R.id.size))).setText(formatSize(counts[2]));
				}
			}
		});

		// Runs after the animator listener is set, because populate may start the animator at once
		// for a folder.
		populate(callingContext);
	}

	// this method will print a file size as KB, MB, GB, or TB if it is 1000 or more.
	private String formatSize(long size) {
		// Units step by 1000, not 1024. Below 1000 bytes the raw count is returned with a B
		// suffix, e.g. 999 gives 999B.
		if (size < 1000) {
			return (size + "B");
		}

		// Each unit divides with at most six significant digits rounding down, then truncates to
		// two decimals: 1536 bytes gives 1.536, then 1.53KB. For 123,456,789 bytes the quotient is
		// cut to 123456 before scaling.
		BigDecimal kb = (new BigDecimal(size)).divide(new BigDecimal(1000), new MathContext(6, RoundingMode.FLOOR));
		kb = kb.setScale(2, RoundingMode.FLOOR);
		if (size < 1000000) {
			return (kb.toPlainString() + "KB");
		}

		// MB is derived from the already truncated KB value, so truncation compounds: 2,345,678
		// bytes gives 2345.67 KB, then 2.34567, shown as 2.34MB.
		BigDecimal mb = kb.divide(new BigDecimal(1000), new MathContext(6, RoundingMode.FLOOR));
		mb = mb.setScale(2, RoundingMode.FLOOR);
		if (size < 1000000000) {
			return (mb.toPlainString() + "MB");
		}

		BigDecimal gb = mb.divide(new BigDecimal(1000), new MathContext(6, RoundingMode.FLOOR));
		gb = gb.setScale(2, RoundingMode.FLOOR);
		// The thresholds test the original byte count while the shown value comes from the chained
		// divisions; from 10^12 bytes upward the result is in TB, with no larger unit.
		if (size < 1000000000000L) {
			return (gb.toPlainString() + "GB");
		}

		return (gb.divide(new BigDecimal(1000), new MathContext(6, RoundingMode.FLOOR))).
				setScale(2, RoundingMode.FLOOR).toPlainString() + "TB";
	}

	// this method will format length of playtime on an audio/video file
	private String formatDuration(long milli) {
		AppSession session = AppSession.getInstance();
		// Integer division drops the milliseconds, so 59,999 ms is shown as 59 seconds.
		long total = milli / 1000L;
		if (total < 60L) {
			return (total + session.getString(R.string.seconds_short));
		}

		long minutes = total / 60L;
		// Seconds are zero-padded to two digits only once minutes appear: 65 s gives 1, the minute
		// suffix, 05, then the second suffix.
		String secondSegment = String.valueOf(total % 60L);
		if (secondSegment.length() == 1) {
			secondSegment = "0" + secondSegment;
		}

		if (minutes < 60L) {
			return (minutes + session.getString(R.string.minutes_short) + secondSegment +
					session.getString(R.string.seconds_short));
		}

		// if we got here, we need to add hours to the time value
		String minuteSegment = String.valueOf(minutes % 60L);
		// With an hour part the minutes are padded too: 3,725,000 ms is 3725 s, or 62 minutes,
		// shown as 1 hour, 02 minutes, 05 seconds.
		if (minuteSegment.length() == 1) {
			minuteSegment = "0" + minuteSegment;
		}

		// Hours are not padded and have no day unit above them, so 100 hours shows as 100 with the
		// hour suffix.
		return ((minutes / 60L) + session.getString(R.string.hours_short) + minuteSegment +
				session.getString(R.string.minutes_short) + secondSegment +
				session.getString(R.string.seconds_short));
	}

	// this method will populate all the views with the necessary info about the target file|folder
	public void populate(Context callingContext) {
		// Each call inflates a fresh layout and replaces dialogView, so every row is set again
		// from scratch.
		dialogView = inflateLayout(R.layout.dialog_file_details);

		String mimeType;
		// Other types are matched by prefix, so image/png and video/mp4 select the image and video
		// rows.
		if (fileInfo.getMimeType() != null) {
			mimeType = fileInfo.getMimeType();
		} else {
			mimeType = "folder";
		}
		boolean isFolder = mimeType.equals(("folder"));
		boolean isImage = mimeType.startsWith("image");
		boolean isVideo = mimeType.startsWith("video");
		boolean isAudio = mimeType.startsWith("audio");
		AppSession session = AppSession.getInstance();

		// render the details for this file
		((TextView) dialogView.findViewById(R.id.name_title)).setText(session.getString(R.string.name_title));
		((TextView) dialogView.findViewById(R.id.name)).setText(fileInfo.getDisplayName());
		((TextView) dialogView.findViewById(R.id.type_title)).setText(session.getString(R.string.type_title));
		((TextView) dialogView.findViewById(R.id.type)).setText(mimeType);
		((TextView) dialogView.findViewById(R.id.modified_title)).setText(session.getString(R.string.modified_title));
		((TextView) dialogView.findViewById(R.id.modified)).setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(fileInfo.getLastModified()));
		((TextView) dialogView.findViewById(R.id.path_title)).setText(session.getString(R.string.path_title));
		((TextView) dialogView.findViewById(R.id.path)).setText(fileInfo.getUri().getLastPathSegment());

		// Each branch hides the rows that do not apply and fills the rest; the header title is
		// chosen by isDirectory at the end, not by this MIME check.
		if (isFolder) {
			// hide the unwanted elements
			dialogView.findViewById(R.id.track_title).setVisibility(View.GONE);
			dialogView.findViewById(R.id.track).setVisibility(View.GONE);
			dialogView.findViewById(R.id.artist_title).setVisibility(View.GONE);
			dialogView.findViewById(R.id.artist).setVisibility(View.GONE);
			dialogView.findViewById(R.id.album_title).setVisibility(View.GONE);
			dialogView.findViewById(R.id.album).setVisibility(View.GONE);
			dialogView.findViewById(R.id.width_title).setVisibility(View.GONE);
			dialogView.findViewById(R.id.width).setVisibility(View.GONE);
			dialogView.findViewById(R.id.height_title).setVisibility(View.GONE);
			dialogView.findViewById(R.id.height).setVisibility(View.GONE);
			dialogView.findViewById(R.id.length_title).setVisibility(View.GONE);
			dialogView.findViewById(R.id.length).setVisibility(View.GONE);

			// show the rest
			((TextView) dialogView.findViewById(R.id.contains_title)).setText(session.getString(R.string.contains_title));
			((TextView) dialogView.findViewById(R.id.size_title)).setText(session.getString(R.string.size_title));

			// animate the size and contents values
			animator.start();
			// The animator was started first, so the labels redraw from the first frame, showing
			// zeros and then partial totals until the task posts its final values.
			folderSizeTask.start();

		} else {
			// hide the unwanted elements
			dialogView.findViewById(R.id.contains_title).setVisibility(View.GONE);
			// Files take their size straight from the entry, so no counting task is started and
			// the animator stays idle.
			dialogView.findViewById(R.id.contains).setVisibility(View.GONE);
			((TextView) dialogView.findViewById(R.id.size_title)).setText(session.getString(R.string.size_title));
			((TextView) dialogView.findViewById(R.id.size)).setText(formatSize(fileInfo.getSize()));

			if (isVideo || isAudio) {
				// The audio and video prefixes cannot both match, so at most one of these two
				// blocks runs, each with its own retriever.
				if (isAudio) {
					// hide the unwanted elements
					dialogView.findViewById(R.id.width_title).setVisibility(View.GONE);
					dialogView.findViewById(R.id.width).setVisibility(View.GONE);
					dialogView.findViewById(R.id.height_title).setVisibility(View.GONE);
					dialogView.findViewById(R.id.height).setVisibility(View.GONE);

					// show the rest
					((TextView) dialogView.findViewById(R.id.track_title)).setText(session.getString(R.string.track_title));
					((TextView) dialogView.findViewById(R.id.track)).setText(session.getString(R.string.unknown));
					((TextView) dialogView.findViewById(R.id.artist_title)).setText(session.getString(R.string.artist_title));
					((TextView) dialogView.findViewById(R.id.artist)).setText(session.getString(R.string.unknown));
					((TextView) dialogView.findViewById(R.id.album_title)).setText(session.getString(R.string.album_title));
					((TextView) dialogView.findViewById(R.id.album)).setText(session.getString(R.string.unknown));
					((TextView) dialogView.findViewById(R.id.length_title)).setText(session.getString(R.string.length_title));
					((TextView) dialogView.findViewById(R.id.length)).setText(session.getString(R.string.unknown));

					// All four rows were set to unknown just above, so a failure anywhere in the
					// try leaves them that way.
					MediaMetadataRetriever mediaInfo = new MediaMetadataRetriever();
					try {
						// setDataSource and extractMetadata run synchronously on the thread that
						// called populate.
						mediaInfo.setDataSource(callingContext, fileInfo.getUri());
						String trackString, artistString, albumString, lengthString;

						trackString = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
						// The literal text null is treated the same as a missing value.
						if (trackString == null || trackString.equalsIgnoreCase("null")) {
							trackString = session.getString(R.string.unknown);
						}
						artistString = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						if (artistString == null || artistString.equalsIgnoreCase("null")) {
							artistString = session.getString(R.string.unknown);
						}
						albumString = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						if (albumString == null || albumString.equalsIgnoreCase("null")) {
							albumString = session.getString(R.string.unknown);
						}
						lengthString = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						// Duration comes as milliseconds in text; a non-numeric value makes
						// parseLong throw into the catch, which leaves all four rows unknown,
						// since no view is written until every value has been read.
						if (lengthString != null && !lengthString.equalsIgnoreCase("null")) {
							lengthString = formatDuration(Long.parseLong(lengthString));
						} else {
							lengthString = session.getString(R.string.unknown);
						}

						// render the views
						((TextView) dialogView.findViewById(R.id.track)).setText(String.valueOf(trackString));
						((TextView) dialogView.findViewById(R.id.artist)).setText(String.valueOf(artistString));
						((TextView) dialogView.findViewById(R.id.album)).setText(String.valueOf(albumString));
						((TextView) dialogView.findViewById(R.id.length)).setText(String.valueOf(lengthString));

						// clean up the object we used to get audio metadata
						mediaInfo.release();
					} catch (Exception e) {
						// keep the default values, and still free the retriever
						try {
							// A failing release is swallowed so populate carries on.
							mediaInfo.release();
						} catch (Exception ex) {
						}
					}
				}
				// Video keeps the title and duration rows but shows width and height instead of
				// artist and album; the duration row's title uses a different string from the
				// audio one.
				if (isVideo) {
					// hide the unwanted elements
					dialogView.findViewById(R.id.artist_title).setVisibility(View.GONE);
					dialogView.findViewById(R.id.artist).setVisibility(View.GONE);
					dialogView.findViewById(R.id.album_title).setVisibility(View.GONE);
					dialogView.findViewById(R.id.album).setVisibility(View.GONE);

					// show the rest
					((TextView) dialogView.findViewById(R.id.width_title)).setText(session.getString(R.string.width_title));
					((TextView) dialogView.findViewById(R.id.width)).setText(session.getString(R.string.unknown));
					((TextView) dialogView.findViewById(R.id.height_title)).setText(session.getString(R.string.height_title));
					((TextView) dialogView.findViewById(R.id.height)).setText(session.getString(R.string.unknown));
					((TextView) dialogView.findViewById(R.id.track_title)).setText(session.getString(R.string.track_title));
					((TextView) dialogView.findViewById(R.id.track)).setText(session.getString(R.string.unknown));
					((TextView) dialogView.findViewById(R.id.length_title)).setText(session.getString(R.string.Duration));
					((TextView) dialogView.findViewById(R.id.length)).setText(session.getString(R.string.unknown));

					MediaMetadataRetriever mediaInfo = new MediaMetadataRetriever();
					try {
						mediaInfo.setDataSource(callingContext, fileInfo.getUri());
						String widthString, heightString, trackString, lengthString;

						// Width and height come back as pixel counts in text form and are shown as
						// given.
						widthString = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
						if (widthString == null || widthString.equalsIgnoreCase("null")) {
							widthString = session.getString(R.string.unknown);
						}
						heightString = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
						if (heightString == null || heightString.equalsIgnoreCase("null")) {
							heightString = session.getString(R.string.unknown);
						}
						trackString = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
						if (trackString == null || trackString.equalsIgnoreCase("null")) {
							trackString = session.getString(R.string.unknown);
						}
						lengthString = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						if (lengthString != null && !lengthString.equalsIgnoreCase("null")) {
							// Same parse as the audio block; a bad value leaves width, height,
							// title and duration all unknown.
							lengthString = formatDuration(Long.parseLong(lengthString));
						} else {
							lengthString = session.getString(R.string.unknown);
						}

						// render the views
						((TextView) dialogView.findViewById(R.id.width)).setText(String.valueOf(widthString));
						((TextView) dialogView.findViewById(R.id.height)).setText(String.valueOf(heightString));
						((TextView) dialogView.findViewById(R.id.track)).setText(String.valueOf(trackString));
						((TextView) dialogView.findViewById(R.id.length)).setText(String.valueOf(lengthString));

						// clean up the object we used to get video metadata
						mediaInfo.release();
					} catch (Exception e) {
						// keep the default values, and still free the retriever
						try {
							// A failing release is swallowed here too.
							mediaInfo.release();
						} catch (Exception ex) {
						}
					}
				}
			} else {
				// hide the media elements
				dialogView.findViewById(R.id.track_title).setVisibility(View.GONE);
				dialogView.findViewById(R.id.track).setVisibility(View.GONE);
				dialogView.findViewById(R.id.artist_title).setVisibility(View.GONE);
				dialogView.findViewById(R.id.artist).setVisibility(View.GONE);
				dialogView.findViewById(R.id.album_title).setVisibility(View.GONE);
				dialogView.findViewById(R.id.album).setVisibility(View.GONE);

				// Images show width and height but no duration row.
				if (isImage) {
					dialogView.findViewById(R.id.length_title).setVisibility(View.GONE);
					dialogView.findViewById(R.id.length).setVisibility(View.GONE);
					// get image width/height
					String widthString, heightString;
					try {
						InputStream imageStream = callingContext.getContentResolver().
								openInputStream(fileInfo.getUri());
						BitmapFactory.Options bounds = new BitmapFactory.Options();
						// Only the header is read: no bitmap is kept, and the sizes land in
						// bounds.outWidth and bounds.outHeight.
						bounds.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(imageStream, null, bounds);
						imageStream.close();

						// BitmapFactory reports a failed decode as -1 in these fields, which is
						// mapped to unknown rather than shown.
						int width = bounds.outWidth, height = bounds.outHeight;
						if (width < 0) {
							widthString = session.getString(R.string.unknown);
						} else {
							widthString = String.valueOf(width);
						}
						if (height < 0) {
							heightString = session.getString(R.string.unknown);
						} else {
							heightString = String.valueOf(height);
						}
					} catch (Exception e) {
						// Any exception, such as openInputStream failing on the URI, leaves both
						// sizes unknown.
						widthString = session.getString(R.string.unknown);
						heightString = session.getString(R.string.unknown);
					}

					// render the views
					((TextView) dialogView.findViewById(R.id.width_title)).setText(session.getString(R.string.width_title));
					((TextView) dialogView.findViewById(R.id.width)).setText(String.valueOf(widthString));
					((TextView) dialogView.findViewById(R.id.height_title)).setText(session.getString(R.string.height_title));
					((TextView) dialogView.findViewById(R.id.height)).setText(String.valueOf(heightString));
				} else {
					// hide the unwanted elements
					dialogView.findViewById(R.id.width_title).setVisibility(View.GONE);
					// Other files keep only the common rows plus size.
					dialogView.findViewById(R.id.width).setVisibility(View.GONE);
					dialogView.findViewById(R.id.height_title).setVisibility(View.GONE);
					dialogView.findViewById(R.id.height).setVisibility(View.GONE);
					dialogView.findViewById(R.id.length_title).setVisibility(View.GONE);
					dialogView.findViewById(R.id.length).setVisibility(View.GONE);
				}
			}
		}

		// fill the title
		String title = session.getString(fileInfo.isDirectory() ? R.string.Folder_details : R.string.File_details);
		((TextView) dialogView.findViewById(R.id.titleBar)).setText(title);
	}

	/**
	 * Colors every row, hidden or not, so it does not depend on which branch populate took; it
	 * reads dialogView, so it needs populate to have run.
	 */
	@Override
	// this method will apply the right theme to the views and backgrounds
	public void applyTheme() {

		// get the title view
		TextView titleView = dialogView.findViewById(R.id.titleBar);

		ThemeColors colorScheme = ThemeColors.getInstance();

		// set the view colors
		((TextView) dialogView.findViewById(R.id.name_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.name)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.type_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.type)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.contains_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.contains)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.size_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.size)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.modified_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.modified)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.track_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.track)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.artist_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.artist)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.album_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.album)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.width_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.width)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.height_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.height)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.length_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.length)).setTextColor(colorScheme.elementSmallTextColor);
		((TextView) dialogView.findViewById(R.id.path_title)).setTextColor(colorScheme.elementTextColor);
		((TextView) dialogView.findViewById(R.id.path)).setTextColor(colorScheme.elementSmallTextColor);

		// set the titleBar and dialog colors
		titleView.setBackgroundColor(colorScheme.primaryColor);
		titleView.setTextColor(colorScheme.textColor);
		// create the background object for this dialog
		float strokeWidth = dialogView.getResources().getDimensionPixelSize(R.dimen.dialog_stroke) + 1;
		// Stroke width is the dimension plus one pixel while the radius uses its dimension as is;
		// the background is filled with the dialog color and stroked in the primary color.
		float radius = dialogView.getResources().getDimensionPixelSize(R.dimen.dialog_radius);
		CornerRadii radii = new CornerRadii(strokeWidth, radius);
		BackgroundBuilder newBG = new BackgroundBuilder(radii);
		newBG.setFillColor(colorScheme.dialogBackgroundColor);
		newBG.setStrokeColor(colorScheme.primaryColor);
		// set this new background
		setDialogBackground(newBG);

		// The text style is applied before the title is fitted, so the fit works on the styled
		// title.
		applyTextStyle();

		// correct the font size
		TextFitUtil.fitTextToView(titleView);
	}

	/**
	 * Canceling stops further frame redraws; stopRequested makes the task skip its completion post
	 * once accumulateStats returns, but that call itself is not interrupted here.
	 */
	@Override
	public void onDismiss() {
		super.onDismiss();
		// stop the timer
		animator.cancel();

		// stop any pending thread
		folderSizeTask.stopRequested = true;
	}

	// background thread that counts a folder's contents and size, then updates the labels
	private class SizeCalculatorTask extends CancellableThread {

		/**
		 * accumulateStats runs on the task's own thread and writes into the same counts array the
		 * animator reads; stopRequested is only checked after it returns.
		 */
		public void run() {
			// calculate the file size and count in background
			fileInfo.accumulateStats(counts);

			// run the completion code in a runnable object
			if (!stopRequested && dialogView != null) {
				// post moves the final update onto the view's UI thread, where the animator is
				// canceled and the final counts and size are written once.
				dialogView.post(new Runnable() {
					public void run() {
						// ensure the view is ready to update
						if (dialogView != null) {
							// stop the timer
							animator.cancel();
							// update the text
							AppSession session = AppSession.getInstance();
							String countText = counts[0] + " " + session.getString(R.string.folders) +
									", " + counts[1] + " " + session.getString(R.string.files_lower);
							TextView countView = dialogView.findViewById(R.id.contains);
							countView.setText(countText);
							((TextView)(dialogView.findViewById(R.id.size))).setText(formatSize(counts[2]));
						}
					}
				});
			}
		}

	}

}
