/*
 * Plays the audio entries of a file list in a dialog, reusing one MediaPlayer for every track. The
 * constructor collects audio URIs and display titles into parallel lists and builds the shuffle
 * pool. setupViews wires the buttons and the slider, and applyTheme creates the player and starts
 * the first track. playNext and playPrevious get a new index from nextIndex and previousIndex,
 * reload the player and refresh the buttons. Shuffle keeps a sorted pool of unplayed indices plus
 * a history stack for going back, and a failed load runs a two-second countdown on the slider
 * before skipping on.
 */
package app.dialogs;

import BrareRo.FileElementView;
import BrareRo.FileEntry;
import BrareRo.FileList;

import ZendaTix.MediaTimer;
import ZendaTix.MyTitleBar;

import JalteLio.BaseDialog;

import android.animation.TimeAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import drawables.BackgroundBuilder;
import drawables.CornerRadii;
import app.color.ThemeColors;
import app.color.ToastView;
import drawables.DrawableLoader;

import java.util.ArrayList;
import java.util.Random;

import zaltara.filemanager.R;

/**
 * index, count and every entry in shuffleOrder and history are positions in audioUris, not
 * positions in the file list.
 */
public class AudioPlayerDialog extends BaseDialog {

    // utility variables
    TimeAnimator timeAnimator = new TimeAnimator();
    /**
     * audioUris and titles are filled in the same order, so they share indices; history is a stack
     * of indices played in shuffle mode, popped by previousIndex.
     */
    ArrayList audioUris, history, titles;
    /**
     * Indices not yet played, kept sorted ascending with no duplicates so insertSorted and
     * binarySearchShuffle can work on it; in shuffle mode the next track is drawn at random from
     * it.
     */
    ArrayList shuffleOrder;
    int index, count, repeatMode = 0; // 0 = repeat none; 1 = repeat one; 2 = repeat all
    /**
     * Wall-clock start of the current error countdown, read by the time listener.
     */
    long errorTime;
    boolean shuffle = false;
    Random random = new Random();
    float disabledAlpha = 0.4f;
    /**
     * True while the error countdown stands in for a track; it switches the slider from player
     * position to elapsed time.
     */
    boolean errorShown = false;
    /**
     * Set once the dialog is dismissed and the player released, so late callbacks do nothing.
     */
    boolean dismissed = false;
    /**
     * Stays null when firstIndex does not point at an audio entry.
     */
    Uri initialUri;

    // view variables
    View view;
    MyTitleBar titleBar;
    MediaPlayer player;
    MediaTimer mediaSlider;
    ImageView playPauseButton, previousButton, nextButton;
    ImageView shuffleButton, repeatButton;
    RippleDrawable rippleBackground; 
    ToastView toast;
    Drawable playIcon, pauseIcon, previousIcon, nextIcon;
    Drawable shuffleIcon, repeatAllIcon, repeatOnceIcon;


    /**
     * firstIndex is a position in fileList.items and is mapped to a position among the audio
     * entries only. Example: items image, song A, text, song B with firstIndex 3 give index 1. If
     * firstIndex is not an audio entry, index stays 0.
     */
    public AudioPlayerDialog(Context context, FileList fileList, int firstIndex) {
        super(context);
        
        int total = fileList.items.size();
        audioUris = new ArrayList();
        history = new ArrayList();
        shuffleOrder = new ArrayList();
        titles = new ArrayList();
        StringBuilder titleBuilder = new StringBuilder();

        int audioCount = 0;

        for (int i = 0; i < total; i++) {
            FileElementView element = (FileElementView) fileList.items.get(i);
            FileEntry entry = element.entry;

            // Entries with no MIME type are skipped; only types starting with audio are kept.
            if (entry.getMimeType() != null && entry.getMimeType().startsWith("audio")) {
                audioUris.add(entry.getUri());

                // The builder is reused for every entry, so it is cleared first.
                titleBuilder.setLength(0);
                
                if (element.title != null) {
                    titleBuilder.append(element.title);
                }

                // The artist is appended only after a title. An entry with an artist but no title
                // still falls back to baseName.
                if (element.artist != null && titleBuilder.length() > 0) {
                    titleBuilder.append(" - ");
                    titleBuilder.append(element.artist);
                }

                if (titleBuilder.length() > 0) titles.add(titleBuilder.toString());
                else titles.add(element.baseName);

                if (i == firstIndex) {
                    index = audioCount;
                    initialUri = (Uri) audioUris.get(index);
                }

                audioCount++;
            }
        }

        count = audioCount;
        // The pool starts with every index except the first track, because that track plays right
        // away.
        resetShuffleOrder();
        removeFromShuffle(index);
        setupViews(context);        
    }

    /**
     * Puts value back into the sorted pool unless it is already there. A value below the first
     * element or above the last is added at that end without a search; anything strictly between
     * the ends goes through insertSorted. On an empty pool the value is added, and the next check
     * finds it equal and returns.
     */
    private void addToShuffle(int value) {
        if (shuffleOrder.size() == 0) shuffleOrder.add(value);

        if (shuffleOrder.size() == 1) {
            int shuffleValue = (int) shuffleOrder.get(0);

            if (shuffleValue == value) return;
            else if (value < shuffleValue) shuffleOrder.add(0, value);
            else shuffleOrder.add(value);
        }

        int shuffleValue = (int) shuffleOrder.get(0);

        if (shuffleValue == value) return;
        else if (value < shuffleValue) {
            shuffleOrder.add(0, value);
            return;
        }

        shuffleValue = (int) shuffleOrder.get(shuffleOrder.size() - 1);

        if (shuffleValue == value) return;
        else if (value > shuffleValue) {
            shuffleOrder.add(value);
            return;
        }
        
        insertSorted(value, 0, shuffleOrder.size() - 1);
    }

    /**
     * Removes value if present and ignores a missing one. A one-element pool is compared directly;
     * larger pools are searched with binarySearchShuffle.
     */
    private void removeFromShuffle(int value) {
        if (shuffleOrder.size() == 0) return;
        if (shuffleOrder.size() == 1) {
            int shuffleValue = (int) shuffleOrder.get(0);
            if (shuffleValue == value) shuffleOrder.remove(0);
            return;
        }

        int position = binarySearchShuffle(value, 0, shuffleOrder.size() - 1);

        if (position >= 0) {
            shuffleOrder.remove(position);
        }
    }

    /**
     * Refills the pool with 0 to count - 1 in order, which keeps it sorted.
     */
    private void resetShuffleOrder() {
        shuffleOrder.clear();

        for (int i = 0; i < count; i++) {
            shuffleOrder.add(i);
        }
    }

    /**
     * Binary insertion that narrows start..end until the two are neighbours, then inserts between
     * them. Precondition: value lies strictly between the elements at start and end, which
     * addToShuffle ensures. Example: for pool 1, 4, 7 and value 5, middle 4 is smaller, so the
     * range becomes 1..2; these are neighbours, so 5 goes in at position 2, giving 1, 4, 5, 7.
     */
    private void insertSorted(int value, int start, int end) {

        if (end - start == 1) {
            int startShuffleValue = (int) shuffleOrder.get(start);
            if (startShuffleValue == value) return;

            int endShuffleValue = (int) shuffleOrder.get(end);
            if (endShuffleValue == value) return;

            shuffleOrder.add(end, value);
            return;
        }

        int middle = (start + end) / 2;
        int middleShuffleValue = (int) shuffleOrder.get(middle);
        
        // A value already present is not added twice.
        if (middleShuffleValue == value) return;
        else if (middleShuffleValue > value) {
            insertSorted(value, start, middle);
        } else {
            insertSorted(value, middle, end);
        }
    }

    /**
     * Returns the position of value in the sorted pool, or -1. Each range keeps its middle as an
     * end, so the recursion stops once start and end are equal or adjacent and then checks both.
     * Example: finding 7 in 1, 4, 5, 7 visits 0..3, then 1..3, then 2..3, and returns 3.
     */
    private int binarySearchShuffle(int value, int start, int end) {

        if (end - start <= 1) {
            int shuffleStart = (int) shuffleOrder.get(start);
            if (shuffleStart == value) return start;
            
            int shuffleEnd = (int) shuffleOrder.get(end);
            if (shuffleEnd == value) return end;

            return -1;
        }

        int middle = (start + end) / 2;
        int shuffleMiddle = (int) shuffleOrder.get(middle);
        
        if (shuffleMiddle == value) return middle;
        else if (shuffleMiddle > value) {
            return binarySearchShuffle(value, start, middle);
        } else {
            return binarySearchShuffle(value, middle, end);
        }
    }

    /**
     * With no repeat or with repeat-one, shuffle enables next while the pool has tracks and
     * previous while history has entries, and sequential play enables them by position. With
     * repeat-all both stay enabled, except that previous in shuffle mode still needs history.
     */
    public void updateButtons() {
        
        boolean next = true;
        boolean prev = true;

        if (repeatMode == 0 || repeatMode == 1) {
            if (shuffle) {
                next = shuffleOrder.size() != 0;
                prev = history.size() != 0;
            } else {
                next = index < audioUris.size() - 1;
                prev = index > 0;
            }
        } else {
            if (shuffle) {
                prev = history.size() != 0;
            }
        }

        nextButton.setEnabled(next);

        // A disabled button is also dimmed to disabledAlpha.
        if (next) nextButton.setAlpha(1f);
        else nextButton.setAlpha(disabledAlpha);

        previousButton.setEnabled(prev);

        if (prev) previousButton.setAlpha(1f);
        else previousButton.setAlpha(disabledAlpha);
    }

    /**
     * Closes after delay rather than at once when playback runs out.
     */
    public void scheduleDismiss() {
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, delay);
    }

    /**
     * Returns the index to play next, or -1 when playback should stop. buttonPress separates a
     * user skip from the end of a track: under repeat-one a finished track gets the same index
     * back, while a button press moves on. The chosen index is removed from the pool.
     */
    public int nextIndex(boolean buttonPress) {
        boolean empty = shuffleOrder.size() == 0;

        // In shuffle mode the current track is recorded for previousIndex, except when repeat-one
        // is about to replay it after it finished.
        if (shuffle && (repeatMode != 1 || buttonPress)) {
            history.add(index);
        }

        // With no repeat, playback ends after the last sequential track or once the shuffle pool
        // is empty. History has already been pushed by this point.
        if (repeatMode == 0 && ((!shuffle && index >= (audioUris.size() - 1) || shuffle && empty))) {
            return -1;
        }

        // Repeat modes start a new round by refilling the pool. This also happens in sequential
        // mode, because sequential play removes each played index too.
        if (empty) resetShuffleOrder();

        if (repeatMode == 1) {
            if (buttonPress) {
                int result;

                if (shuffle) {
                    int shuffleIndex = 0;
                    if (shuffleOrder.size() > 1) shuffleIndex = random.nextInt(shuffleOrder.size());
                    result = (int) shuffleOrder.get(shuffleIndex);
                } else {
                    // A sequential skip under repeat-one stops at the last track: with 3 tracks
                    // and index 2, min(3, 2) gives 2, so the last track plays again.
                    result = Math.min(index + 1, audioUris.size() - 1);
                }

                removeFromShuffle(result);

                return result;
            }

            return index;
        }

        int result;

        // Shuffle draws a random position among the remaining indices; a one-element pool uses
        // position 0.
        if (shuffle) {
            int shuffleIndex = 0;
            if (shuffleOrder.size() > 1) shuffleIndex = random.nextInt(shuffleOrder.size());
            result = (int) shuffleOrder.get(shuffleIndex);
        } else {
            result = index + 1;
            // Wrap-around: with 3 tracks and index 2, result 3 becomes 0. Only repeat-all gets
            // here with the last index, because no-repeat returned -1 above.
            if (result >= audioUris.size()) result = 0;
        }

        // The chosen track leaves the pool in both modes, so later shuffle draws skip it until the
        // pool is refilled or it is added back.
        removeFromShuffle(result);

        return result;
    }

    /**
     * Unlike nextIndex, this clamps, wraps or falls back to the current index instead of
     * signalling an end.
     */
    public int previousIndex() {
        // Sequential repeat-one steps back but stops at 0 rather than wrapping.
        if (repeatMode == 1 && !shuffle) {
            int result = index;
            result = Math.max(0, result - 1);
            return result;
        }

        if (shuffle) {
            int size = history.size();
            int result;

            // Shuffle walks back along history, popping the entry it returns. With empty history
            // it falls through and the current index is replayed.
            if (size > 0) {
                result = (int) history.get(history.size() - 1);
                history.remove(history.size() - 1);
                return result;
            }
        } else {
            int result = index;
            result--;

            // Before the first track, repeat-all wraps to the last one and the other modes stay at
            // 0. Example with 3 tracks: index 0 gives -1, which becomes 2 under repeat-all.
            if (result < 0) {
                if (repeatMode == 2) result = audioUris.size() - 1;
                else result = 0;
            }

            return result;
        }

        return index;
    }

    /**
     * Loads and starts the track picked by nextIndex(buttonPress), after clearing any error
     * countdown left from a failed track. When nextIndex returns -1, the ticker stops and the
     * dialog closes later through scheduleDismiss.
     */
    public void playNext(boolean buttonPress) {
        errorShown = false;

        // Cancels a skip still pending from an earlier error so it cannot fire on top of this
        // track.
        mediaSlider.removeCallbacks(hideErrorRunnable);

        if (toast != null) {
            toast.hide();
            toast = null;
        }

        mediaSlider.setTouchIsEnabled(true);

        index = nextIndex(buttonPress);

        if (index < 0) {
            timeAnimator.cancel();
            scheduleDismiss();
            return;
        }

        // MediaPlayer must be back in its idle state before setDataSource accepts a new source.
        player.reset();

        try {
            player.setDataSource(context.getApplicationContext(),
                                 (Uri) audioUris.get(index));
            // prepare loads synchronously on the calling thread; a failure here enters the error
            // path below.
            player.prepare();
        } catch (Exception e) {
            // Error path: a two-second toast, and the slider set to run over a fake 2000 ms length
            // counted from errorTime, with touch disabled.
            errorShown = true;
            errorTime = System.currentTimeMillis();
            toast = new ToastView(context, R.string.cant_play_audio);
            toast.setDisplayTime(2000);
            toast.show();
            titleBar.setText((String) titles.get(index));
            mediaSlider.setTotalTime(2000);
            mediaSlider.setCurrentTime(0, true);
            mediaSlider.setTouchIsEnabled(false);
            // After the countdown, hideErrorRunnable calls playNext(true); passing true makes
            // repeat-one move past the failing track instead of reloading it.
            mediaSlider.postDelayed(hideErrorRunnable, 2000);
            updateButtons();
            return;
        }

        // The total time comes from the prepared player before it starts, so the slider scale
        // matches this track.
        mediaSlider.setTotalTime(player.getDuration());
        player.start();
        updateButtons();
        titleBar.setText((String) titles.get(index));
    }

    /**
     * Same load-and-start sequence as playNext, but the index comes from previousIndex and there
     * is no dismiss branch.
     */
    public void playPrevious() {
        errorShown = false;

        mediaSlider.removeCallbacks(hideErrorRunnable);

        if (toast != null) {
            toast.hide();
            toast = null;
        }

        mediaSlider.setTouchIsEnabled(true);

        index = previousIndex();
        player.reset();

        try {
            player.setDataSource(context.getApplicationContext(),
                                 (Uri) audioUris.get(index));
            player.prepare();
        } catch (Exception e) {
            errorShown = true;
            errorTime = System.currentTimeMillis();
            toast = new ToastView(context, R.string.cant_play_audio);
            toast.setDisplayTime(2000);
            toast.show();
            titleBar.setText((String) titles.get(index));
            mediaSlider.setTotalTime(2000);
            mediaSlider.setCurrentTime(0, true);
            mediaSlider.setTouchIsEnabled(false);
            mediaSlider.postDelayed(hideErrorRunnable, 2000);
            updateButtons();
            return;
        }

        mediaSlider.setTotalTime(player.getDuration());
        player.start();
        updateButtons();
        titleBar.setText((String) titles.get(index));
    }

    /**
     * Inflates the layout, loads the icons and wires the listeners. The listeners use player,
     * which only exists once applyTheme has created it, and the icons are tinted there too.
     */
    public void setupViews(final Context context) {
        view = inflateView(R.layout.dialog_music);

        playIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_play);
        pauseIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_pause);
        previousIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_previous_song);
        nextIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_next_song);
        shuffleIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_shuffle);
        repeatOnceIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_repeat_once);
        repeatAllIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_repeat_all);
        
        playPauseButton = (ImageView) view.findViewById(R.id.dialogPlayPause);
        previousButton = (ImageView) view.findViewById(R.id.dialogPrevious);
        nextButton = (ImageView) view.findViewById(R.id.dialogNext);
        shuffleButton = (ImageView) view.findViewById(R.id.dialogShuffle);
        repeatButton = (ImageView) view.findViewById(R.id.dialogRepeat);
        titleBar = (MyTitleBar) view.findViewById(R.id.titleBar);
        
        playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button shows the icon for the action it will take next.
                    if (player.isPlaying()) {
                        player.pause();
                        playPauseButton.setImageDrawable(playIcon);
                    } else {
                        player.start();
                        playPauseButton.setImageDrawable(pauseIcon);
                    }
                }
            });

        previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before stepping back, the current track returns to the shuffle pool so it
                    // can be drawn again.
                    addToShuffle(index);
                    playPrevious();
                }
            });

        nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playNext(true);
                }
            });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning shuffle on starts a fresh round: history is cleared and the pool
                    // refilled with every track except the current one. Turning it off leaves both
                    // untouched.
                    shuffle = !shuffle;
                    updateRepeatButtons();

                    if (shuffle) {
                        history.clear();
                        resetShuffleOrder();
                        removeFromShuffle(index);
                    }

                    updateButtons();
                }
            });

        repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cycles 0, 1, 2, then back to 0.
                    repeatMode++;
                    if (repeatMode > 2) repeatMode = 0;

                    updateRepeatButtons();
                    updateButtons();
                }
            });

        mediaSlider = (MediaTimer) view.findViewById(R.id.mediaSlider);
        mediaSlider.setMediaTimerListener(new MediaTimer.MediaTimerListener() {
                @Override
                public boolean isPlaying() {
                    // Pauses playback for the seek and returns true only when it did the pausing.
                    if (player.isPlaying()) {
                        player.pause();
                        return true;
                    }

                    return false;
                }

                @Override
                public void onSeek(int position) {
                    player.seekTo(position);
                }

                @Override
                public void onSeekEnd(boolean shouldStart) {
                    // The player restarts only when shouldStart is true; otherwise it stays paused
                    // after the seek.
                    if (shouldStart) player.start();
                }
            });

        timeAnimator.setTimeListener(new TimeAnimator.TimeListener() {
                @Override
                public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) { 
                    // During an error the slider shows the milliseconds since errorTime against
                    // the fake 2000 ms length. Otherwise it follows the player position, and only
                    // while playing.
                    if (errorShown) {
                        mediaSlider.setCurrentTime((int) (System.currentTimeMillis() - errorTime), true);
                    } else {
                        if (player.isPlaying()) {
                            mediaSlider.setCurrentTime(player.getCurrentPosition(), false);
                        }
                    }
                }
            });

        setupWindow(false);
    }

    /**
     * Mode 1 shows the repeat-once icon; modes 0 and 2 share the repeat-all icon, with mode 0
     * dimmed.
     */
    public void updateRepeatButtons() {
        if (shuffle) shuffleButton.setAlpha(1f);
        else shuffleButton.setAlpha(disabledAlpha);

        if (repeatMode == 1) repeatButton.setImageDrawable(repeatOnceIcon);
        else repeatButton.setImageDrawable(repeatAllIcon);

        if (repeatMode == 0) repeatButton.setAlpha(disabledAlpha);
        else repeatButton.setAlpha(1f);
    }

    /**
     * Besides colours, this creates the MediaPlayer, installs its listeners, loads the track at
     * index and starts both playback and the slider ticker. The playback methods and onDismiss
     * rely on it having run.
     */
    @Override
    public void applyTheme() {
        ThemeColors themeColors = ThemeColors.getInstance();

        float borderSize = view.getResources().getDimensionPixelSize(R.dimen.dialog_stroke);
        float cornerRadius = view.getResources().getDimensionPixelSize(R.dimen.dialog_radius);
        CornerRadii radii = new CornerRadii(borderSize, cornerRadius);
        BackgroundBuilder builder = new BackgroundBuilder(radii);
        builder.setFillColor(themeColors.backgroundColor);
        builder.setStrokeColor(themeColors.primaryColor);

        setDialogBackground(builder);

        // SRC_IN paints each icon's shape in a single theme colour and keeps only its alpha.
        playIcon.setColorFilter(themeColors.textColor, PorterDuff.Mode.SRC_IN);
        pauseIcon.setColorFilter(themeColors.textColor, PorterDuff.Mode.SRC_IN);
        previousIcon.setColorFilter(themeColors.primaryColor, PorterDuff.Mode.SRC_IN);
        nextIcon.setColorFilter(themeColors.primaryColor, PorterDuff.Mode.SRC_IN);
        shuffleIcon.setColorFilter(themeColors.primaryColor, PorterDuff.Mode.SRC_IN);
        repeatAllIcon.setColorFilter(themeColors.primaryColor, PorterDuff.Mode.SRC_IN);
        repeatOnceIcon.setColorFilter(themeColors.primaryColor, PorterDuff.Mode.SRC_IN);

        playPauseButton.setImageDrawable(pauseIcon);
        previousButton.setImageDrawable(previousIcon);
        nextButton.setImageDrawable(nextIcon);
        shuffleButton.setImageDrawable(shuffleIcon);

        int selectColor = ResourcesCompat.getColor(context.getResources(),
                                                    R.color.transparentselect, null);
        // ColorStateList uses the first matching state set: pressed, focused or enabled give the
        // select colour, and StateSet.NOTHING catches the rest, so a disabled button gets a
        // transparent ripple.
        int[] selectColors = new int[] {selectColor, selectColor, selectColor, Color.TRANSPARENT}; 
        int[][] states = new int[][] {
            new int[] {android.R.attr.state_pressed},
            new int[] {android.R.attr.state_focused},
            new int[] {android.R.attr.state_enabled},
            StateSet.NOTHING };

        ColorStateList selectState = new ColorStateList(states, selectColors);
        OvalShape mask = new OvalShape();

        Drawable circleDrawable = new ShapeDrawable(mask);
        circleDrawable.setColorFilter(themeColors.primaryColor, PorterDuff.Mode.SRC_IN);
                
        // Play/pause gets the primary-coloured circle as visible content. Previous and next use
        // the circle only as a mask, so their ripple is clipped to a circle with no fill.
        rippleBackground = new RippleDrawable(selectState, circleDrawable, null);
        playPauseButton.setBackground(rippleBackground);
        rippleBackground = new RippleDrawable(selectState, null, circleDrawable);
        previousButton.setBackground(rippleBackground);
        rippleBackground = new RippleDrawable(selectState, null, circleDrawable);
        nextButton.setBackground(rippleBackground);

        mediaSlider.setButtonColor(themeColors.primaryColor);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Errors during playback enter the same countdown as a failed load. Returning true marks
        // the error as handled, so MediaPlayer does not also call the completion listener.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // After dismiss, it returns false and touches no views.
                    if (!dismissed) {
                        errorShown = true;
                        errorTime = System.currentTimeMillis();
                        toast = new ToastView(context, R.string.cant_play_audio);
                        toast.setDisplayTime(2000);
                        toast.show();
                        titleBar.setText((String) titles.get(index));
                        mediaSlider.setTotalTime(2000);
                        mediaSlider.setCurrentTime(0, true);
                        mediaSlider.setTouchIsEnabled(false);
                        mediaSlider.postDelayed(hideErrorRunnable, 2000);
                        timeAnimator.start();
                        updateButtons();
                        updateRepeatButtons();
                        return true;
                    }

                    return false;
                }
            });
        // Set before the first track loads, so later tracks still advance when it fails.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // false marks this as an automatic advance, so repeat-one replays the finished
                    // track.
                    playNext(false);
                }
            });
        
        // First track load. On failure the same countdown runs, and the ticker start and repeat
        // icons needed by the first setup are applied as well.
        try {
            player.setDataSource(context.getApplicationContext(),
                                 (Uri) audioUris.get(index));
            player.prepare();
        } catch (Exception e) {
            errorShown = true;
            errorTime = System.currentTimeMillis();
            toast = new ToastView(context, R.string.cant_play_audio);
            toast.setDisplayTime(2000);
            toast.show();
            titleBar.setText((String) titles.get(index));
            mediaSlider.setTotalTime(2000);
            mediaSlider.setCurrentTime(0, true);
            mediaSlider.setTouchIsEnabled(false);
            mediaSlider.postDelayed(hideErrorRunnable, 2000);
            timeAnimator.start();
            updateButtons();
            updateRepeatButtons();
            return;
        }

        mediaSlider.setTotalTime(player.getDuration());
        player.start();
        // The ticker keeps running across tracks until playback ends or the dialog closes.
        timeAnimator.start();
        updateButtons();
        updateRepeatButtons();
        titleBar.setText((String) titles.get(index));
    }

    /**
     * Ends the error countdown by skipping on, unless the dialog is already gone.
     */
    Runnable hideErrorRunnable = new Runnable() {
            @Override
            public void run() {
                if (!dismissed) playNext(true);
            }
        };

    @Override
    public void onDismiss() {
        super.onDismiss();
        // The ticker is stopped before release because its listener reads from the player;
        // dismissed then blocks late error callbacks and pending skips.
        timeAnimator.cancel();
        player.release();
        dismissed = true;
    }
}
