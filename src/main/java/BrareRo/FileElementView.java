/*
 * Builds one cell of a file list: a thumbnail view and an editable name, either stacked
 * (layoutType 0) or side by side. The constructor splits the entry's name, picks a static icon and
 * applies theme colours. loadThumbnail and reloadThumbnail replace that icon with a bitmap decoded
 * on a CancellableThread, posted back to the UI thread and kept in a soft-referenced cache. The
 * view's own visibility records whether it is on screen; it gates loading, and bitmaps are dropped
 * when the cell scrolls out of view. Touches become a click, long click, drag or range selection
 * for the listeners, and renaming runs from startEditing to stopEditing.
 */
package BrareRo;

import ZendaTix.MyEditText;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.text.method.MovementMethod;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import drawables.DrawableLoader;
import app.color.ThemeColors;
import app.filepicker.CancellableThread;
import app.filepicker.Feedback;

import zaltara.filemanager.FileManagerBaseActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Locale;

import zaltara.filemanager.R;

public class FileElementView extends ViewGroup {
	/**
	 * baseName and extension are the name split at its last dot. displayName is what the editor
	 * shows, which for a hidden entry with a label is the label. extension is null for
	 * directories.
	 */
	public String displayName, baseName, extension;
	public boolean directory;
	/**
	 * Set only by loadEmbeddedArt on its worker thread. They are null until then, or when the
	 * source lacks those tags.
	 */
	public String artist, album, title;
	public MyEditText nameEditor;
	/**
	 * The editor's original movement method and key listener. Editing is switched on and off by
	 * attaching and detaching them.
	 */
	MovementMethod savedMovementMethod;
	KeyListener savedKeyListener;
	public ThumbnailView thumbnailView;
	Drawable iconDrawable;
	int iconSize;
	/**
	 * The current background loader. loadThumbnail starts no new load while this one is alive.
	 */
	CancellableThread loaderThread = null;
	/**
	 * A loader thread sets this around a blocking thumbnail call, so cancelLoading on the UI
	 * thread can abort it. It is volatile because both threads read and write it.
	 */
	volatile CancellationSignal cancellationSignal;
	boolean editing = false, showCut = false, selected;
	FileNameListener fileNameListener;
	/**
	 * Holds the last decoded bitmap softly, so memory pressure can reclaim it. It is assigned only
	 * in runnables posted to the UI thread, and reset when the icon size changes.
	 */
	SoftReference cachedThumbnail = new SoftReference(null);
	public FileEntry entry;
	Bitmap thumbnail;
	Paint selectPaint;
	Drawable savedBackground;
	/**
	 * 0 puts the thumbnail above the name. Any other value puts the name to the right of the
	 * thumbnail.
	 */
	int layoutType = 0;
	
	boolean dragging = false, selecting = false;
	long pressTime;
	float touchDownX, touchDownY;
	/**
	 * In milliseconds. A press held this long plays a tick, makes a release a long click, and
	 * makes leaving the bounds start a range selection instead of a drag.
	 */
	final long longPressTimeout = 750;
	Runnable longPressRunnable = new Runnable() {
		public void run() {
			Feedback.playKeyTickOrVibrate();
		}
	};
	private FileSelectListener selectListener;
	private FileDragListener dragListener;
	/**
	 * Set once per gesture after the parent has been asked not to intercept, so the request is not
	 * repeated. It is reset on each ACTION_DOWN.
	 */
	boolean interceptDisallowed = false;
	
	/**
	 * Acts only when getLocalVisibleRect disagrees with the current visibility, so repeated calls
	 * while scrolling do nothing. It is skipped while editing, so an editor in use is never
	 * hidden.
	 */
	public void refreshVisibility() {
		if(!editing) {
			Rect localRect = new Rect();
			boolean visible = getLocalVisibleRect(localRect);
			if(visible != (getVisibility() == VISIBLE)) {
				if(visible) {
					loadThumbnail();
					setVisibility(VISIBLE);
				}
				else {
					// Clearing the field leaves the soft cache as the only holder, so the bitmap
					// can be reclaimed while the cell is off screen.
					thumbnail = null;
					thumbnailView.setBitmap(thumbnail);
					setVisibility(INVISIBLE);
				}
			}
		}
	}

	/**
	 * Reverses startEditing. The focus listener is detached first, so a focus loss caused by the
	 * steps below cannot call this method again. Removing the key listener makes the name
	 * read-only. The listener gets the final text once and is then cleared, so a later call
	 * reports nothing.
	 */
	public void stopEditing() {
		editing = false;
		nameEditor.setOnFocusChangeListener(null);
		nameEditor.hideKeyboard();
		nameEditor.setSelection(0);
		nameEditor.setMovementMethod(null);
		nameEditor.setKeyListener(null);
		nameEditor.setFocusable(false);
		nameEditor.setFocusableInTouchMode(false);
		nameEditor.setMaxLines(5);
		if(fileNameListener != null) {
			Editable editable = nameEditor.getText();
			if(editable != null) {
				fileNameListener.onNameChanged(editable.toString());
			}
		}
		fileNameListener = null;
	}

	/**
	 * Draws the selection tint and the children onto a caller's canvas, without this view's own
	 * background.
	 */
	public void drawContent(Canvas canvas) {
		dispatchDraw(canvas);
	}

	/**
	 * Takes local coordinates and excludes the edges, so x = 0 or x = getWidth() counts as
	 * outside.
	 */
	public boolean containsPoint(float x, float y) {
		if(x > 0 && x < getWidth() && y > 0 && y < getHeight()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The loader thread is not interrupted. stopRequested stops it posting a result or clearing a
	 * newer loader's signal, while the signal aborts a blocking thumbnail call already in
	 * progress. Below API 29, legacy MediaStore requests are cancelled by the entry's
	 * getMediaStoreId. A precondition is that entry is non-null.
	 */
	public void cancelLoading() {
		if(loaderThread != null) 
			loaderThread.stopRequested = true;
		loaderThread = null;
		if(cancellationSignal != null)
			cancellationSignal.cancel();
		cancellationSignal = null;
		// A getMediaStoreId of -1 means there is no MediaStore row, so there is no legacy request
		// to cancel.
		if(entry.getMediaStoreId() != -1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			MediaStore.Images.Thumbnails.cancelThumbnailRequest(getContext().getContentResolver(), entry.getMediaStoreId());
		}
	}

	/**
	 * This also fills artist, album and title from the background thread.
	 */
	public void loadEmbeddedArt(final Uri uri) {
		loaderThread = new CancellableThread(new Runnable() {
			public void run() {
				MediaMetadataRetriever mediaMetadataRetriever = null;
				Bitmap embeddedThumbnail;
				try {
					mediaMetadataRetriever = new MediaMetadataRetriever();
					mediaMetadataRetriever.setDataSource(getContext(), uri);
					artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					album = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
					byte[] bytes = mediaMetadataRetriever.getEmbeddedPicture();
					// With no embedded picture, the artist, album and title fields are still set,
					// but no image is posted.
					if(bytes == null) {
						mediaMetadataRetriever.release();
						return;
					}
					InputStream inputStream = new ByteArrayInputStream(bytes);
					embeddedThumbnail = BitmapFactory.decodeStream(inputStream);
					mediaMetadataRetriever.release();
				}
				catch(Exception ignored) {
					try {
						if(mediaMetadataRetriever != null)
							mediaMetadataRetriever.release();
					}
					catch(Exception ignored2) {
					
					}
					return;
				}
				// Checked after decoding, so a load cancelled in the meantime posts nothing stale.
				if(embeddedThumbnail != null && !((CancellableThread)Thread.currentThread()).stopRequested) {
					final Bitmap finalEmbeddedThumbnail = embeddedThumbnail;
					post(new Runnable() {
						public void run() {
							// The cache is filled even when the cell is off screen, so a later
							// loadThumbnail can show the bitmap without loading it again.
							cachedThumbnail = new SoftReference(finalEmbeddedThumbnail);
							if(getVisibility() == VISIBLE) {
								thumbnail = finalEmbeddedThumbnail;
								thumbnailView.setImage(thumbnail);
							}
						}
					});
				}
			}
		});
		loaderThread.start();
	}

	/**
	 * Shows the cached bitmap while the soft reference still holds it. Otherwise it starts one
	 * loader and tries sources in this order: provider thumbnail, MediaStore image thumbnail,
	 * video frame, audio cover art. A branch whose loader is still alive falls through. Every
	 * later branch checks the same liveness, so the method ends at the last return and the running
	 * load posts its result.
	 */
	public void loadThumbnail() {
		if(this.directory) {
			// A virtual directory with a summary shows the cover art of its first child, so
			// children must hold at least one entry here. Other directories keep the folder icon.
			if(this.entry.isVirtual && this.entry.summary != null) {
				thumbnail = (Bitmap)cachedThumbnail.get();
				if(thumbnail == null) {
					if(loaderThread != null && loaderThread.isAlive())
						return;
					else
						loadEmbeddedArt(this.entry.children.get(0).getUri());
				}
				else {
					if(thumbnailView.hasImage()) {
						thumbnailView.setBitmap(thumbnail);
					}
					else {
						thumbnailView.setImage(thumbnail);
					}
				}
			}
		}
		else {
			thumbnail = (Bitmap)cachedThumbnail.get();
			if(thumbnail == null) {
				// Having no MediaStore id and having the provider's thumbnail flag together select
				// DocumentsContract. For example, a flagged image from a document provider takes
				// this branch, not the MediaStore one.
				if(entry.getMediaStoreId() == -1 && (entry.getFlags() & DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL) != 0) {
					if(loaderThread == null || !loaderThread.isAlive()) {
						loadDocumentThumbnail();
						return;
					}
				}
				if(entry.getMimeType() != null && entry.getMimeType().startsWith("image") && entry.getMediaStoreId() != -1) {
					if(loaderThread == null || !loaderThread.isAlive()) {
						loadMediaThumbnail();
						return;
					}
				}
				if(entry.getMimeType() != null && entry.getMimeType().startsWith("video")) {
					if(loaderThread == null || !loaderThread.isAlive()) {
						loadVideoFrame();
						return;
					}
				}
				if(entry.getMimeType() != null && entry.getMimeType().startsWith("audio")) {
					if(loaderThread == null || !loaderThread.isAlive()) {
						loadEmbeddedArt(this.entry.getUri());
						return;
					}
				}
				return;
			}
			if(thumbnailView.hasImage()) {
				thumbnailView.setBitmap(thumbnail);
			}
			else {
				thumbnailView.setImage(thumbnail);
			}
		}
	}
	
	/**
	 * Asks the document provider, on a worker thread, for a square thumbnail iconSize pixels on
	 * each side. The signal is published before the blocking call, so cancelLoading can abort it.
	 */
	private void loadDocumentThumbnail() {
		Runnable entryRunnable = new Runnable() {
			public void run() {
				Bitmap mediaThumbnail;
				try {
					cancellationSignal = new CancellationSignal();
					mediaThumbnail = DocumentsContract.getDocumentThumbnail(getContext().getContentResolver(), entry.getUri(), new Point(iconSize, iconSize), cancellationSignal);
					if(!((CancellableThread)Thread.currentThread()).stopRequested)
						cancellationSignal = null;
				}
				catch(Exception ignored) {
					if(!((CancellableThread)Thread.currentThread()).stopRequested)
						cancellationSignal = null;
					return;
				}
				
				if(mediaThumbnail != null && !((CancellableThread)Thread.currentThread()).stopRequested) {
					final Bitmap finalMediaThumbnail = mediaThumbnail;
					post(new Runnable() {
						public void run() {
							cachedThumbnail = new SoftReference(finalMediaThumbnail);
							if(getVisibility() == VISIBLE) {
								thumbnail = finalMediaThumbnail;
								thumbnailView.setImage(thumbnail);
							}
						}
					});
				}
			}
		};
		loaderThread = new CancellableThread(entryRunnable);
		loaderThread.start();
	}

	/**
	 * Matches the lowercased extension including its dot, so "PHOTO.JPG" gives ".jpg" and the JPG
	 * icon, and an empty extension gives the unknown-file icon. Directories are tested before the
	 * switch because their extension is null. Only .mp4 looks at mimeType, and uses the music icon
	 * when the type starts with "audio".
	 */
	private void setIconForExtension(Context context, String extension, String mimeType) {
		int iconId;
		if(directory) {
			iconId = R.drawable.ic_folder;
		}
		else {
			switch(extension.toLowerCase(Locale.ENGLISH)) {
				case ".jpg":
				case ".jpeg":
					iconId = R.drawable.ic_jpg;
					break;
				case ".png":
					iconId = R.drawable.ic_png;
					break;
				case ".bmp":
					iconId = R.drawable.ic_bmp;
					break;
				case ".svg":
					iconId = R.drawable.ic_svg;
					break;
				case ".mpg":
				case ".mpeg":
					iconId = R.drawable.ic_mpg;
					break;
				case ".mp4":
					if(mimeType.startsWith("audio"))
						iconId = R.drawable.ic_mp4_music;
					else
						iconId = R.drawable.ic_mp4;
					break;
				case ".mkv":
					iconId = R.drawable.ic_mkv;
					break;
				case ".avi":
					iconId = R.drawable.ic_avi;
					break;
				case ".m4a":
					iconId = R.drawable.ic_m4a_music;
					break;
				case ".mp3":
					iconId = R.drawable.ic_mp3;
					break;
				case ".pdf":
					iconId = R.drawable.ic_pdf;
					break;
				case ".xml":
					iconId = R.drawable.ic_xml;
					break;
				case ".txt":
					iconId = R.drawable.ic_txt;
					break;
				case ".csv":
					iconId = R.drawable.ic_csv;
					break;
				case ".doc":
				case ".docx":
					iconId = R.drawable.ic_doc;
					break;
				case ".ppt":
				case ".pptx":
					iconId = R.drawable.ic_ppt;
					break;
				case ".xls":
				case ".xlsx":
					iconId = R.drawable.ic_xls;
					break;
				case ".zip":
					iconId = R.drawable.ic_zip;
					break;
				case ".iso":
					iconId = R.drawable.ic_iso;
					break;
				case ".tar":
					iconId = R.drawable.ic_tar;
					break;
				case ".gz":
					iconId = R.drawable.ic_gz;
					break;
				case ".tgz":
					iconId = R.drawable.ic_tgz;
					break;
				case ".htm":
				case ".html":
				case ".xhtml":
					iconId = R.drawable.ic_html;
					break;
				case ".css":
					iconId = R.drawable.ic_css;
					break;
				case ".js":
					iconId = R.drawable.ic_js;
					break;
				default:
					iconId = R.drawable.ic_unknown_file;
			}
		}
		iconDrawable = DrawableLoader.loadDrawable(context, iconId);
	}

	/**
	 * Reattaches the saved key listener and movement method, places the caret at the end, and
	 * requests focus. Pressing Done clears focus through the editor action listener. Any focus
	 * loss then ends editing through stopEditing, which reports the name to a listener set
	 * beforehand.
	 */
	public void startEditing() {
		editing = true;
		nameEditor.setFocusable(true);
		nameEditor.setFocusableInTouchMode(true);
		nameEditor.setMovementMethod(savedMovementMethod);
		nameEditor.setKeyListener(savedKeyListener);
		Editable editable = nameEditor.getText();
		if(editable != null) {
			nameEditor.setSelection(editable.toString().length());
		}
		nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Multi-line, so long names wrap while being typed.
		nameEditor.setSingleLine(false);
		nameEditor.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nameEditor.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus) {
					nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
				else {
					stopEditing();
				}
			}
		});
		nameEditor.requestFocus();
	}

	/**
	 * On API 29 and later, ContentResolver.loadThumbnail takes the cancellation signal. Below
	 * that, the legacy MINI_KIND call runs without one and is cancelled by id in cancelLoading.
	 */
	private void loadMediaThumbnail(){
		Runnable imageRunnable = new Runnable() {
			@Override
			public void run() {
				Bitmap mediaThumbnail;
				try {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						cancellationSignal = new CancellationSignal();
						mediaThumbnail = getContext().getContentResolver().loadThumbnail(entry.getUri(), new Size(iconSize, iconSize), cancellationSignal);
						if(!((CancellableThread)Thread.currentThread()).stopRequested)
							cancellationSignal = null;
					}
					else {
						mediaThumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), entry.getMediaStoreId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
					}
				}
				catch(Exception ignored) {
					if(!((CancellableThread)Thread.currentThread()).stopRequested)
						cancellationSignal = null;
					return;
				}

				if(mediaThumbnail != null && !((CancellableThread) Thread.currentThread()).stopRequested) {
					final Bitmap finalMediaThumbnail = mediaThumbnail;
					post(new Runnable() {
						@Override
						public void run() {
							cachedThumbnail = new SoftReference(finalMediaThumbnail);
							if(getVisibility() == VISIBLE) {
								thumbnail = finalMediaThumbnail;
								thumbnailView.setImage(thumbnail);
							}
							
						}
					});
				}
			}
		};
		loaderThread = new CancellableThread(imageRunnable);
		loaderThread.start();
	}

	/**
	 * Confirms through METADATA_KEY_HAS_VIDEO that the file has a video track before asking for a
	 * frame. A file of video type without a track returns with no image.
	 */
	private void loadVideoFrame(){
		Runnable vidRunnable = new Runnable() {
			public void run() {
				MediaMetadataRetriever mediaMetadataRetriever = null;
				Bitmap mediaThumbnail;
				try {
					mediaMetadataRetriever = new MediaMetadataRetriever();
					mediaMetadataRetriever.setDataSource(getContext(), entry.getUri());
					String hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
					if(hasVideo == null || !hasVideo.equals("yes")) {
						mediaMetadataRetriever.release();
						return;
					}
					// A negative time makes the retriever return a frame it considers
					// representative. From API 27 the frame is scaled to iconSize while decoding.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
						mediaThumbnail = mediaMetadataRetriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC, iconSize, iconSize);
					else
						mediaThumbnail = mediaMetadataRetriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
					mediaMetadataRetriever.release();
				}
				catch(Exception ignored) {
					try {
						if (mediaMetadataRetriever != null)
							mediaMetadataRetriever.release();
					} catch (Exception ignored2) {
						
					}
					return;
				}
				if(mediaThumbnail != null && !((CancellableThread) Thread.currentThread()).stopRequested) {
					final Bitmap finalMediaThumbnail = mediaThumbnail;
					post(new Runnable() {
						public void run() {
							cachedThumbnail = new SoftReference(finalMediaThumbnail);
							if(getVisibility() == VISIBLE) {
								thumbnail = finalMediaThumbnail;
								thumbnailView.setImage(thumbnail);
							}
						}
					});
				}
			}
		};
		loaderThread = new CancellableThread(vidRunnable);
		loaderThread.start();
	}

	/**
	 * Applies the constructor's naming rules to a name the caller has already split. For example,
	 * ("notes", ".txt") shows "notes.txt", while a hidden entry shows its label, or just "notes"
	 * when it has no label. Directories ignore ext.
	 */
	public void setDisplayName(String dispName, String ext) {
		if(directory) {
			baseName = dispName;
			extension = null;
			displayName = baseName;
		}
		else {
			if(entry.hidden) {
				if(entry.label == null || entry.label.length() == 0) {
					displayName = dispName;
				}
				else {
					displayName = entry.label;
				}
				baseName = dispName;
				extension = ext;
			}
			else {
				displayName = dispName + ext;
				baseName = dispName;
				extension = ext;
			}
		}
		nameEditor.setText(displayName);
	}

	/**
	 * Unlike loadThumbnail, this skips the cache and cancels any current load first. After
	 * cancelLoading, loaderThread is null, so the image branch always starts.
	 */
	public void reloadThumbnail() {
		if(this.directory) {
			if(this.entry.isVirtual && this.entry.summary != null) {
				cancelLoading();
				loadEmbeddedArt(this.entry.children.get(0).getUri());
			}
		}
		else {
			cancelLoading();
			if(entry.getMediaStoreId() == -1 && (entry.getFlags() & DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL) != 0) {
				loadDocumentThumbnail();
				return;
			}
			if(entry.getMimeType() != null && entry.getMimeType().startsWith("image") && entry.getMediaStoreId() != -1) {
				if(loaderThread == null || !loaderThread.isAlive()) {
					loadMediaThumbnail();
					return;
				}
			}
			if(entry.getMimeType() != null && entry.getMimeType().startsWith("video")) {
				loadVideoFrame();
				return;
			}
			if(entry.getMimeType() != null && entry.getMimeType().startsWith("audio")) {
				loadEmbeddedArt(this.entry.getUri());
			}
		}
	}

	/**
	 * Tints only directory cells: the folder icon takes iconColor, and both volume badges take
	 * volumeColor. For a file this does nothing.
	 */
	public void setSelectColors(int iconColor, int volumeColor) {
		if(directory) {
			iconDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			thumbnailView.iconPhone.setColorFilter(volumeColor, PorterDuff.Mode.SRC_IN);
			thumbnailView.iconSdCard.setColorFilter(volumeColor, PorterDuff.Mode.SRC_IN);
			thumbnailView.invalidate();
		}
	}

	/**
	 * Reads the volume from the first seven characters of the document id in the URI's last
	 * segment. An id such as "primary:Download" gets the phone badge, and any other gets the SD
	 * card badge.
	 */
	public void setVolumeOverlay() {
		if(directory) {
			String fileId = entry.getUri().getLastPathSegment();
			String volumeString = fileId.substring(0, 7);
			if(volumeString.equalsIgnoreCase("primary")) {
				thumbnailView.setOverlay(ThumbnailView.OVERLAY_PHONE);
			}
			else {
				thumbnailView.setOverlay(ThumbnailView.OVERLAY_SDCARD);
			}
		}
	}

	/**
	 * The name splits at the last dot: "a.tar.gz" becomes "a.tar" + ".gz", and ".nomedia" becomes
	 * "" + ".nomedia". Directory names are never split, and a null name becomes "". iconSize stays
	 * 0 until setIconSize.
	 */
	public FileElementView(Context context, FileEntry entry) {
		super(context);

		int vPad = getResources().getDimensionPixelSize(R.dimen.file_element_padding);
		int hPad = getResources().getDimensionPixelSize(R.dimen.file_element_side_padding);
		setPadding(hPad, vPad, hPad, vPad);
		
		this.entry = entry;
		setSoundEffectsEnabled(false);
		setHapticFeedbackEnabled(false);
		boolean directory = entry.isDirectory();
		String localBaseName = entry.getDisplayName();
		String extension = "";
		if(localBaseName == null)
			localBaseName = "";
		if(!directory) {
			int extPosition = localBaseName.lastIndexOf('.');
			if(extPosition >= 0) {
				extension = localBaseName.substring(extPosition);
				localBaseName = localBaseName.substring(0, extPosition);
			}
			else {
				extension = "";
			}
		}
		else {
			extension = null;
		}
		this.directory = directory;
		String localDisplayName;
		if(!directory) {
			boolean hidden = entry.hidden;
			if(hidden) {
				if(entry.label == null || entry.label.length() == 0) {
					localDisplayName = localBaseName;
				}
				else {
					localDisplayName = entry.label;
				}
				this.baseName = localBaseName;
				this.extension = extension;
			}
			else {
				localDisplayName = localBaseName + extension;
				this.baseName = localBaseName;
				this.extension = extension;
			}
		}
		else {
			localDisplayName = localBaseName;
			this.baseName = localBaseName;
			this.extension = null;
		}
		this.displayName = localDisplayName;
		nameEditor = new MyEditText(context);
		nameEditor.setText(displayName);
		nameEditor.setFocusable(false);
		nameEditor.setFocusableInTouchMode(false);
		nameEditor.setGravity(Gravity.CENTER);
		nameEditor.setTextColor(Color.BLACK);
		nameEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.folderListTextSize));
		nameEditor.setBackgroundColor(Color.TRANSPARENT);
		nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
		nameEditor.setMaxLines(5);
		nameEditor.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				textView.clearFocus();
				return true;
			}
		});
		// The default listeners are saved and then removed, so the name stays read-only until
		// startEditing restores them.
		savedMovementMethod = nameEditor.getMovementMethod();
		savedKeyListener = nameEditor.getKeyListener();
		nameEditor.setMovementMethod(null);
		nameEditor.setKeyListener(null);
		thumbnailView = new ThumbnailView(context);
		
		// Passes the local extension, which is null for directories. That works only because
		// this.directory was assigned above, so the directory check runs before the switch.
		setIconForExtension(context, extension, entry.getMimeType());
		
		thumbnailView.setDrawable(iconDrawable);
		addView(nameEditor);
		addView(thumbnailView);
		setBackground(DrawableLoader.loadDrawable(context, R.drawable.dialog_center_mask));
		// Uses iconDrawable and thumbnailView, so it must come after setIconForExtension and the
		// creation of ThumbnailView.
		setSelectColors(ThemeColors.getInstance().folderColor, ThemeColors.getInstance().folderOverlayColor);
		setTextColor(ThemeColors.getInstance().folderTextColor);
		// A MIME type starting with "video" or "audio" adds the matching badge.
		if(entry.getMimeType() != null && entry.getMimeType().startsWith("video")) {
			thumbnailView.setOverlay(ThumbnailView.OVERLAY_VIDEO);
		}
		if(entry.getMimeType() != null && entry.getMimeType().startsWith("audio")) {
			thumbnailView.setOverlay(ThumbnailView.OVERLAY_MUSIC);
		}
		selectPaint = new Paint();
		selectPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.transparentselect, null));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if(selected) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), selectPaint);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * AT_MOST caps the desired size, EXACTLY forces the spec size, and UNSPECIFIED keeps the
	 * desired size. For example, desired 300 with AT_MOST 250 gives 250.
	 */
	private int resolveMeasuredSize(int desiredSize, int measureSpec){
		int resultSize;
		int specSize = MeasureSpec.getSize(measureSpec);
		int specMode = MeasureSpec.getMode(measureSpec);
		switch(specMode) {
			case MeasureSpec.AT_MOST:
				resultSize = Math.min(desiredSize, specSize);
				break;
			case MeasureSpec.EXACTLY:
				resultSize = specSize;
				break;
			default:
				resultSize = desiredSize;
		}
		return resultSize;
	}
	
	/**
	 * The stacked layout adds the two heights, and the row layout takes the taller one. Both read
	 * measured sizes, so the children must be measured first, as onMeasure does.
	 */
	public int getDesiredHeight() {
		if(layoutType == 0)
			return nameEditor.getMeasuredHeight() + thumbnailView.getMeasuredHeight();
		else
			return Math.max(nameEditor.getMeasuredHeight(), thumbnailView.getMeasuredHeight());
	}
	public int getDesiredWidth() {
		return Math.max(nameEditor.getMeasuredWidth(), thumbnailView.getMeasuredWidth());
	}

	/**
	 * Centres the name for the stacked layout and left-aligns it otherwise, then requests a new
	 * layout because the measure rules change.
	 */
	public void setLayoutType(int layoutType) {
		this.layoutType = layoutType;
		if(layoutType == 0)
			nameEditor.setGravity(Gravity.CENTER);
		else
			nameEditor.setGravity(Gravity.LEFT);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int xp = getPaddingLeft(), yp = getPaddingTop();
		if(layoutType == 0) {
			thumbnailView.layout(xp, yp, thumbnailView.getMeasuredWidth() + xp, yp + thumbnailView.getMeasuredHeight());
			yp += thumbnailView.getMeasuredHeight();
		}
		else {
			int maxHeight = Math.max(thumbnailView.getMeasuredHeight(), nameEditor.getMeasuredHeight());
			int offSet = (int)((maxHeight - thumbnailView.getMeasuredHeight()) * 0.5f);
			thumbnailView.layout(xp, yp + offSet,
			                     thumbnailView.getMeasuredWidth() + xp, yp + thumbnailView.getMeasuredHeight() + offSet);
			xp = xp + thumbnailView.getMeasuredWidth() + 2 * getPaddingRight();
			yp = getPaddingTop();
			offSet = (int)((maxHeight - nameEditor.getMeasuredHeight()) * 0.5f);
			yp += offSet;
		}
		nameEditor.layout(xp, yp, xp + nameEditor.getMeasuredWidth(), yp + nameEditor.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width, height;
		if(layoutType == 0) {
			nameEditor.measure(MeasureSpec.makeMeasureSpec(iconSize - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
			                                               MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			thumbnailView.measure(MeasureSpec.makeMeasureSpec(iconSize - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
			                      MeasureSpec.makeMeasureSpec(iconSize - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
			int desiredWidth = getDesiredWidth() + getPaddingLeft() + getPaddingRight();
			int desiredHeight = getDesiredHeight() + getPaddingTop() + getPaddingBottom();
			width = resolveMeasuredSize(desiredWidth, widthMeasureSpec);
			height = resolveMeasuredSize(desiredHeight, heightMeasureSpec);
		}
		else {
			thumbnailView.measure(MeasureSpec.makeMeasureSpec(iconSize - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
			                      MeasureSpec.makeMeasureSpec(iconSize - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
			width = resolveMeasuredSize(FileManagerBaseActivity.viewWidth2, widthMeasureSpec);
			int remainingWidth = width - iconSize - 2 * getPaddingRight();
			nameEditor.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.EXACTLY),
			                   MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int desiredHeight = getDesiredHeight() + getPaddingTop() + getPaddingBottom();
			height = resolveMeasuredSize(desiredHeight, heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				interceptDisallowed = false;
				touchDownX = touchX;
				touchDownY = touchY;
				pressTime = System.currentTimeMillis();
				postDelayed(longPressRunnable, longPressTimeout);
				setPressed(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if(dragging) {
					if(dragListener != null)
						dragListener.onDragMove(touchX + getX(), touchY + ((View)getParent()).getY());
				}
				else if(selecting) {
					if(selectListener != null)
						selectListener.onSelectMove(touchX + getX(), touchY + ((View)getParent()).getY());
				}
				else if(!interceptDisallowed && System.currentTimeMillis() - pressTime > 200) {
					requestDisallowInterceptTouchEvent(true);
					interceptDisallowed = true;
				}
				else if(!containsPoint(touchX, touchY)) {
					requestDisallowInterceptTouchEvent(true);
					long duration = System.currentTimeMillis() - pressTime;
					if(duration < longPressTimeout) {
						removeCallbacks(longPressRunnable);
						dragging = true;
						if(dragListener != null) {
							// The drag start point is the top-left of a cell-sized box centred on
							// the finger. A selection starts from the cell's centre.
							dragListener.onDragStart(getX() + touchX - getWidth() * 0.5f, ((View)getParent()).getY() + touchY - getHeight() * 0.5f);
						}
					}
					else {
						selecting = true;
						if(selectListener != null)
							selectListener.onSelectStart(getX() + getWidth() * 0.5f, ((View)getParent()).getY() + getHeight() * 0.5f);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				removeCallbacks(longPressRunnable);
				if(dragging) {
					setPressed(false);
					if(dragListener != null)
						dragListener.onDragEnd(touchX + getX(), touchY + ((View)getParent()).getY());
				}
				else if(selecting) {
					selecting = false;
					setPressed(false);
					if (selectListener != null)
						selectListener.onSelectEnd(touchX + getX(), touchY + ((View)getParent()).getY());
					return true;
				}
				else {
					// isPressed is false if the pressed state was cleared meanwhile, for example
					// by setMySelected, and then no click fires.
					if(isPressed()) {
						long duration = System.currentTimeMillis() - pressTime;
						if(duration < longPressTimeout) {
							performClick();
						}
						else {
							performLongClick();
						}
					}
					setPressed(false);
				}
				dragging = false;
				selecting = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(longPressRunnable);
				dragging = false;
				selecting = false;
				setPressed(false);
				break;
		}
		return true;
	}

	public void setFileDragListener(FileDragListener listener) {
		dragListener = listener;
	}

	public static interface FileDragListener {
		public void onDragStart(float x, float y);
		public void onDragMove(float x, float y);
		public void onDragEnd(float x, float y);
	}

	public void setFileNameListener(FileNameListener listener) {
		fileNameListener = listener;
	}

	public static interface FileNameListener {
		void onNameChanged(String newName);
	}

	public static interface FileSelectListener {
		public void onSelectStart(float x, float y);
		public void onSelectMove(float x, float y);
		public void onSelectEnd(float x, float y);
	}

	public void setFileSelectingListener(FileSelectListener listener) {
		selectListener = listener;
	}
	
	/**
	 * The background is saved only when selection changes, and restoring it is posted, unless the
	 * cell is selected again first. The pressed state is cleared every time.
	 */
	public void setMySelected(boolean isSelected) {
		if(selected != isSelected) {
			selected = isSelected;
			
			if(selected) {
				// The null check keeps a second selection from replacing the saved background with
				// the null set just below.
				if(getBackground() != null)
					savedBackground = getBackground();
				setBackground(null);
			}
			else {
				post(new Runnable() {
					public void run() {
						if(!selected)
							setBackground(savedBackground);
					}
				});
			}
			invalidate();
		}
		setPressed(false);
	}

	/**
	 * The work is posted to the UI thread. A new size discards the shown and cached bitmap, which
	 * was decoded for the old size, and reloads only if the cell is on screen. An unchanged size
	 * only re-syncs visibility through refreshVisibility.
	 */
	public void setIconSize(int size) {
		final Runnable runnable;
		if(iconSize != size) {
			iconSize = size;
			runnable = new Runnable() {
				public void run() {
					thumbnail = null;
					thumbnailView.setBitmap(thumbnail);
					thumbnailView.clearImage();
					cachedThumbnail = new SoftReference(null);
					Rect temp = new Rect();
					boolean visible = getLocalVisibleRect(temp);
					if(visible) {
						setVisibility(VISIBLE);
						reloadThumbnail();
					}
					else {
						setVisibility(INVISIBLE);
					}
				}
			};
		}
		else {
			runnable = new Runnable() {
				public void run() {
					refreshVisibility();
				}
			};
		}
		post(runnable);
	}

	/**
	 * Fades the whole cell to half opacity while set and restores full opacity when cleared. A
	 * call with the current value does nothing.
	 */
	public void setShowCut(boolean show) {
		if(showCut != show) {
			showCut = show;
			if(showCut)
				setAlpha(0.5f);
			else
				setAlpha(1.0f);
		}
	}

	/**
	 * Changes only the name text. The constructor uses this to replace the editor's initial black
	 * with the theme's folder text colour.
	 */
	public void setTextColor(int color) {
		nameEditor.setTextColor(color);
	}
}
