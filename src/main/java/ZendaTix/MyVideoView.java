/*
 * Plays videos from a playlist through a MediaPlayer that draws onto a TextureView, with overlay
 * bars for the title, seeking, speed and playlist navigation. Playback begins in prepareVideo,
 * which needs both a URI and an available texture surface. Completion, errors and the next and
 * previous buttons ask the PlaylistListener for another URI, or release the player and end the
 * playlist. A progress animator runs from construction until detach: it updates the seek bar and
 * hides the bars after a period without interaction. Fast forward changes the player's speed where
 * it can; otherwise, and for every rewind, TimeAnimators step through the video by repeated seeks.
 * Pinch, drag and fling gestures change shared scale and pan fields, which applyTransform clamps
 * and writes to the TextureView.
 */
package ZendaTix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.color.AppSession;
import app.color.ThemeColors;
import drawables.DrawableLoader;
import zaltara.filemanager.R;
import zaltara.filemanager.FileManagerBaseActivity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Lays out four children: the TextureView, a message view, a top title bar and a bottom control
 * bar. Only the TextureView is scaled and translated; the bars sit at fixed positions inside the
 * system insets.
 */
public class MyVideoView extends ViewGroup {

    TextureView textureView;
    /**
     * Set to null after it is released at the end of the playlist; onSeek and the
     * surface-destroyed callback check for null before using it.
     */
    MediaPlayer mediaPlayer;
    /**
     * Used only to read the title metadata of each video; it is released when the view is
     * detached.
     */
    MediaMetadataRetriever mediaMetadataRetriever;
    LinearLayout topBarLayout, controlsLayout;
    MyTitleBar title;
    /**
     * released is set on detach and makes the error paths do nothing from then on. firstLayout,
     * videoSizeChanged and scaleLimitHit each make the next onLayout reset scale to fitScale, and
     * onLayout clears all three. fastForwarding and fastRewinding mark the fast modes.
     * suppressResume tells a fast animator's end listener to skip restorePlayback once.
     */
    boolean released = false, firstLayout = true, controlsVisible = true,
            fastRewinding, fastForwarding, suppressResume, pausedByUser, autoDisappear = true,
            hasError, videoSizeChanged, scaleLimitHit;
    /**
     * scale is the zoom relative to the video's pixel size. panX and panY place its top-left
     * corner and are kept at or below zero. offsetX and offsetY centre the video on any axis where
     * it is smaller than the view. speedValue and pitchValue are the speed the user chose; pitch
     * follows speed but is capped at 1.
     */
    float scale = 1, fitScale, minScale, offsetX, offsetY, panX, panY,
            focusContentX, focusContentY, flingSpeed, flingAngle, speedValue = 1, pitchValue = 1;
    Uri videoUri;
    String filmTitle;
    Drawable playIcon, pauseIcon;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    SliderView speedSlider;
    TextView messageView;
    Runnable errorRunnable;
    /**
     * Both are wall-clock milliseconds. lastInteractionTime drives the auto-hide of the bars;
     * errorTime marks the start of the two-second error countdown shown on the seek bar.
     */
    long lastInteractionTime, errorTime;
    MediaTimer mediaTimer;
    ImageView fastRewindButton, fastForwardButton, nextButton, previousButton,
            playPauseButton;
    /**
     * progressAnimator runs from construction until playback ends or the view is detached. The two
     * fast animators run only while stepping by seeks. flingAnimator runs after a fling until its
     * speed decays below zero.
     */
    TimeAnimator progressAnimator = new TimeAnimator(), fastForwardAnimator = new TimeAnimator(),
            fastRewindAnimator = new TimeAnimator(), flingAnimator = new TimeAnimator();
    /**
     * videoDuration, playbackPosition and lastSeekPosition are in milliseconds of video.
     * lastStepTime is the animator time of the last seek step. measuredWidth and measuredHeight
     * are stored by onMeasure so that onLayout can compute fitScale.
     */
    int videoWidth, videoHeight, videoDuration, controlsHideTime = 5000, buttonPadding,
            buttonSize, lastStepTime, lastSeekPosition, playbackPosition, measuredWidth, measuredHeight;
    /**
     * Signed multiplier: positive while fast forwarding and negative while rewinding. Each entry
     * into either mode first sets it to 2 or -2, and later presses double or halve it.
     */
    int playbackRate = 5;
    PlaylistListener playlistListener;

    /**
     * Without a listener, errors are left to MediaPlayer's own handling, completion does nothing,
     * and the next and previous buttons do nothing.
     */
    public void setMyVideoViewListener(PlaylistListener playlistListener) {
        this.playlistListener = playlistListener;
    }

    /**
     * getNextUri and getPreviousUri return the URI to play, or null to end playback. onPlaylistEnd
     * is called after the player has been released. onControlsToggled reports every show or hide
     * of the bars.
     */
    public interface PlaylistListener {
        Uri getNextUri();

        Uri getPreviousUri();

        void onPlaylistEnd();

        void onControlsToggled(boolean visible);
    }

    /**
     * Builds all children and starts the progress animator; nothing plays until the texture
     * surface is available and a URI is set.
     */
    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }


    /**
     * Builds the children and wires every listener. addView order puts the texture at the bottom,
     * the message above it and the bars on top. The player callbacks use messageView, title and
     * mediaTimer; they can fire only after prepareVideo, which runs only once the surface exists.
     */
    private void initViews(Context context) {

        // Runs two seconds after an error is shown. It moves to the next URI, or releases the
        // player and ends the playlist. released stops it after the view has been detached.
        errorRunnable = new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    videoUri = playlistListener.getNextUri();
                    if (videoUri == null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        progressAnimator.cancel();
                        playlistListener.onPlaylistEnd();
                    } else {
                        // reset returns the player to the idle state, which setDataSource in
                        // prepareVideo requires.
                        mediaPlayer.reset();
                        prepareVideo();
                    }
                }
            }
        };
        lastInteractionTime = System.currentTimeMillis();
        mediaPlayer = new MediaPlayer();
        // With a listener attached, an error shows a message and turns the seek bar into a 2000 ms
        // countdown with touch disabled; progressAnimator advances it from errorTime. Returning
        // true marks the error as handled, so MediaPlayer does not go on to call the completion
        // listener.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (playlistListener != null && !released) {
                    hasError = true;
                    errorTime = System.currentTimeMillis();
                    messageView.setText(AppSession.getInstance().getString(R.string.unable_display_video));
                    title.setText(filmTitle);
                    mediaTimer.setTotalTime(2000);
                    mediaTimer.setCurrentTime(0, true);
                    mediaTimer.setTouchIsEnabled(false);
                    messageView.postDelayed(errorRunnable, 2000);
                    return true;
                }
                return false;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // prepareVideo sets the texture's alpha to 0. It is made visible 100 ms after the
                // first video frame renders, so nothing drawn before that frame shows.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                    textureView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            textureView.setAlpha(1);
                        }
                    }, 100);
                return false;
            }
        });
        mediaMetadataRetriever = new MediaMetadataRetriever();
        // Only an actual change of size triggers a relayout. videoSizeChanged makes onLayout refit
        // the scale to the new dimensions.
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                if (width != videoWidth || height != videoHeight) {
                    videoWidth = width;
                    videoHeight = height;
                    videoSizeChanged = true;
                    forceLayout();
                    requestLayout();
                }
            }
        });
        // Same path as the error retry, but immediate: play the next URI, or release the player
        // and end the playlist.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (playlistListener != null) {
                    videoUri = playlistListener.getNextUri();
                    if (videoUri == null) {
                        // progressAnimator is cancelled wherever the player is released, because
                        // its tick reads mediaPlayer.
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        MyVideoView.this.mediaPlayer = null;
                        progressAnimator.cancel();
                        playlistListener.onPlaylistEnd();
                    } else {
                        mediaPlayer.reset();
                        prepareVideo();
                    }
                }
            }
        });
        textureView = new TextureView(context);
        // The pivot is at the top-left, so scaling grows from the corner that panX and panY
        // position.
        textureView.setPivotX(0);
        textureView.setPivotY(0);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface is bound before preparing. A URI set earlier through setInitialVideo
                // starts playing here, because prepareVideo did nothing until isAvailable became
                // true.
                mediaPlayer.setSurface(new Surface(surface));
                prepareVideo();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Skipped when the player has already been released at the end of the playlist.
                // Returning true tells the TextureView that nothing more will render into this
                // texture.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    surface.release();
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        addView(textureView);
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView);
        Resources resources = getResources();
        buttonPadding = resources.getDimensionPixelSize(R.dimen.image_button_padding);
        buttonSize = resources.getDimensionPixelSize(R.dimen.image_button_size);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // scaleStart and spanStart are captured when the pinch begins, so scale comes from the
            // ratio of the current span to the starting span instead of building up event by
            // event. Example: scale 1.5 and span 200 to 300 gives 2.25.
            float scaleStart, spanStart;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaleStart = scale;
                spanStart = detector.getCurrentSpan();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Converts the focus point into video coordinates under the old scale and pan,
                // then recomputes the pan so that the same video point stays under the fingers.
                // Example: focus 500, pan -100, scale 2 gives content 300; at the new scale 3, pan
                // becomes 500 − 900 = −400.
                float focusX = detector.getFocusX(),
                        focusY = detector.getFocusY(),
                        lastContentFocusX = (focusX - panX) / scale,
                        lastContentFocusY = (focusY - panY) / scale;
                scale = scaleStart * (detector.getCurrentSpan() / spanStart);
                // Don't let a pinch cross the fit-to-view scale in one gesture
                if (scaleStart > fitScale)
                    scale = Math.max(scale, fitScale);
                if (scaleStart < fitScale)
                    scale = Math.min(scale, fitScale);
                panX = focusX - lastContentFocusX * scale;
                panY = focusY - lastContentFocusY * scale;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // onSingleTapConfirmed fires only after double taps are ruled out, so each
                // confirmed tap flips the bars once.
                controlsVisible = !controlsVisible;
                animateControls();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                // Any touch stops a running fling. Returning true makes onTouchEvent claim
                // ACTION_DOWN, so the view receives the rest of the gesture for scrolls and
                // flings.
                flingAnimator.cancel();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                // The distance is the previous point minus the current one, so subtracting it
                // moves the video with the finger. onTouchEvent then clamps the result through
                // applyTransform.
                panX -= distanceX;
                panY -= distanceY;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                // Converts px/s into a starting speed in px per ms. Example: 4000 px/s gives 3
                // px/ms. At a decay of 0.0025 per ms, the fling lasts about 3 / 0.0025 = 1200 ms.
                flingSpeed = 0.00075f * (float) Math.hypot(velocityX, velocityY);
                flingAngle = (float) Math.atan2(velocityY, velocityX);
                flingAnimator.start();
                return true;
            }
        });

        flingAnimator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                // Each frame moves the video by speed × deltaTime along the fling angle.
                // applyTransform stops it at the edges, then the speed drops linearly until it
                // goes negative.
                float dx = (float) (flingSpeed * deltaTime * Math.cos(flingAngle)),
                        dy = (float) (flingSpeed * deltaTime * Math.sin(flingAngle));
                panX += dx;
                panY += dy;
                applyTransform();
                invalidate();
                flingSpeed -= 0.0025f * deltaTime;
                if (flingSpeed < 0)
                    animation.cancel();
            }
        });
        // Inflated without a parent and attached below with addView. Their sizes are set in
        // onMeasure.
        topBarLayout = (LinearLayout) View.inflate(context, R.layout.insert_video_top, null);
        title = topBarLayout.findViewById(R.id.titleBar);
        controlsLayout = (LinearLayout) View.inflate(context, R.layout.insert_video_controls, null);
        mediaTimer = controlsLayout.findViewById(R.id.mediaSlider);
        mediaTimer.setIsVideoTimer(true);
        playPauseButton = controlsLayout.findViewById(R.id.dialogPlayPause);
        previousButton = controlsLayout.findViewById(R.id.dialogPrevious);
        nextButton = controlsLayout.findViewById(R.id.dialogNext);
        fastRewindButton = controlsLayout.findViewById(R.id.dialogFastRewind);
        fastForwardButton = controlsLayout.findViewById(R.id.dialogFastForward);
        speedSlider = controlsLayout.findViewById(R.id.playSpeed);
        // setPlaybackParams exists only from Android M, so the speed slider is hidden below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            speedSlider.setVisibility(GONE);
        else {
            speedSlider.setTextColor(Color.WHITE);
            speedSlider.setSliderColor(Color.WHITE);
            speedSlider.setValue(1);
            speedSlider.setSliderViewListener(new SliderView.SliderViewListener() {
                @Override
                public void onValueChanged(float value) {
                    // The speed is rounded to two decimals. Pitch follows speed below 1 and stays
                    // at 1 above it. Example: 0.5 gives pitch 0.5, and 1.75 gives pitch 1. In a
                    // fast mode the value is only stored, and restorePlayback applies it later.
                    // While the user has paused, only the label changes, because setting a
                    // non-zero speed on a prepared player starts it. Otherwise the label changes
                    // only after the player accepts the new speed.
                    lastInteractionTime = System.currentTimeMillis();
                    speedValue = roundSpeed(value, 2);
                    pitchValue = Math.min(speedValue, 1);
                    if (!fastForwarding && !fastRewinding)
                        if (pausedByUser)
                            speedSlider.setTitleText("×" + speedValue);
                        else
                            try {
                                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams()
                                        .setSpeed(speedValue)
                                        .setPitch(pitchValue));
                                speedSlider.setTitleText("×" + speedValue);
                            } catch (Exception e) {
                            }
                }

                @Override
                public void onSliderReleased() {

                }
            });
        }
        playIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_play);
        pauseIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_pause);
        playPauseButton.setImageDrawable(pauseIcon);
        // The play/pause button gets an oval background tinted with the theme's primary colour.
        Drawable circleDrawable = new ShapeDrawable(new OvalShape());
        circleDrawable.setColorFilter(ThemeColors.getInstance().primaryColor, PorterDuff.Mode.SRC_IN);
        playPauseButton.setBackground(circleDrawable);
        mediaTimer.setButtonColor(Color.WHITE);
        mediaTimer.setTextColor(Color.WHITE);
        // In a fast mode the button shows the play icon, and a tap leaves that mode through
        // restorePlayback instead of pausing. Resuming from a user pause re-applies speedValue,
        // because slider changes made while paused were only stored.
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasError) {
                    lastInteractionTime = System.currentTimeMillis();
                    if (mediaPlayer.isPlaying() && !fastForwarding && !fastRewinding) {
                        mediaPlayer.pause();
                        playPauseButton.setImageDrawable(playIcon);
                        pausedByUser = true;
                    } else {
                        pausedByUser = false;
                        if (fastRewinding || fastForwarding)
                            restorePlayback();
                        else {
                            mediaPlayer.start();
                            playPauseButton.setImageDrawable(pauseIcon);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams()
                                        .setSpeed(speedValue)
                                        .setPitch(pitchValue));
                        }
                    }
                }
            }
        });
        // Cancelling the fast animators runs their end listeners, which call restorePlayback. stop
        // and reset then take the player to idle, so prepareVideo's isPlaying check passes and
        // setDataSource can be called.
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playlistListener != null) {
                    fastForwardAnimator.cancel();
                    fastRewindAnimator.cancel();
                    videoUri = playlistListener.getNextUri();
                    if (videoUri == null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        progressAnimator.cancel();
                        playlistListener.onPlaylistEnd();
                    } else {
                        playPauseButton.setImageDrawable(pauseIcon);
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        prepareVideo();
                    }
                }
            }
        });
        // Mirrors the next button, but asks the listener for the previous URI. A null result also
        // ends the playlist.
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playlistListener != null) {
                    fastForwardAnimator.cancel();
                    fastRewindAnimator.cancel();
                    videoUri = playlistListener.getPreviousUri();
                    if (videoUri == null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        progressAnimator.cancel();
                        playlistListener.onPlaylistEnd();
                    } else {
                        playPauseButton.setImageDrawable(pauseIcon);
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        prepareVideo();
                    }
                }
            }
        });
        fastForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasError) {
                    // Pressing forward while rewinding halves the rewind rate toward -2, for
                    // example from -8 to -4 to -2. A press at -2 leaves rewind.
                    if (fastRewinding)
                        if (playbackRate < -2)
                            playbackRate /= 2;
                        else {
                            // playbackPosition holds where the last seek step landed. Seeking
                            // there before restorePlayback resumes normal play from that point.
                            mediaPlayer.seekTo(playbackPosition);
                            mediaTimer.setCurrentTime(playbackPosition, false);
                            restorePlayback();
                        }
                    else if (fastForwarding) {
                        // Doubling goes 2, 4, 8 and so on. Below Android M the running seek
                        // animator reads playbackRate on each step, so the new rate applies
                        // without a restart.
                        playbackRate *= 2;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            try {
                                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams()
                                        .setSpeed(playbackRate)
                                        .setPitch(1));
                            } catch (Exception e) {
                                // Speed can't be set on the player, so step through the video by seeking
                                mediaPlayer.pause();
                                lastStepTime = 0;
                                playbackPosition = mediaPlayer.getCurrentPosition();
                                fastForwardAnimator.start();
                            }
                    } else {
                        // Entering fast forward: the rate starts at 2 with pitch held at 1. The
                        // button switches to the play icon, so tapping it returns to normal play.
                        playbackRate = 2;
                        fastForwarding = true;
                        playPauseButton.setImageDrawable(playIcon);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams()
                                    .setSpeed(playbackRate)
                                    .setPitch(1));
                        else {
                            mediaPlayer.pause();
                            lastStepTime = 0;
                            playbackPosition = mediaPlayer.getCurrentPosition();
                            fastForwardAnimator.start();
                        }
                    }
                    // The seek bar's button shows the signed rate, for example ×4 or ×-2.
                    // restorePlayback clears it.
                    if (fastRewinding || fastForwarding)
                        mediaTimer.setButtonText("×" + playbackRate);
                }
            }
        });
        // Mirrors fast forward. Pressing rewind while fast forwarding halves the rate down to 2,
        // and a press at 2 leaves fast forward. While rewinding, each press doubles the backward
        // rate: -2, -4, -8.
        fastRewindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasError) {
                    if (fastForwarding)
                        if (playbackRate > 2) {
                            playbackRate /= 2;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                try {
                                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams()
                                            .setSpeed(playbackRate)
                                            .setPitch(1));
                                    // Once the lower rate is accepted as a real playback speed,
                                    // seek stepping is no longer needed. suppressResume stops the
                                    // cancelled animator's end listener from calling
                                    // restorePlayback, so fast forward continues at the new speed.
                                    if (fastForwardAnimator.isRunning()) {
                                        suppressResume = true;
                                        fastForwardAnimator.cancel();
                                    }
                                } catch (Exception e) {
                                }
                        } else {
                            // Only seek stepping leaves a stepped position to seek to; at native
                            // fast speed the player is already where playback has reached.
                            if (fastForwardAnimator.isRunning()) {
                                mediaPlayer.seekTo(playbackPosition);
                                mediaTimer.setCurrentTime(playbackPosition, false);
                            }
                            restorePlayback();
                        }
                    else if (fastRewinding)
                        playbackRate *= 2;
                    else {
                        playbackRate = -2;
                        fastRewinding = true;
                        playPauseButton.setImageDrawable(playIcon);
                        // Rewind pauses the player and moves back by seeks. lastStepTime is reset
                        // because the new animator's totalTime starts again at 0.
                        mediaPlayer.pause();
                        lastStepTime = 0;
                        playbackPosition = mediaPlayer.getCurrentPosition();
                        fastRewindAnimator.start();
                    }
                    if (fastRewinding || fastForwarding)
                        mediaTimer.setButtonText("×" + playbackRate);
                }
            }
        });
        // Every callback counts as interaction. isPlaying returns true only when the user has
        // paused, and pauses the player again. Otherwise it leaves any fast mode, with
        // suppressResume set so that the cancelled animators do not call restorePlayback, and
        // returns false. onSeekEnd resumes playback itself.
        mediaTimer.setMediaTimerListener(new MediaTimer.MediaTimerListener() {
            @Override
            public boolean isPlaying() {
                lastInteractionTime = System.currentTimeMillis();
                if (pausedByUser) {
                    mediaPlayer.pause();
                    return true;
                } else {
                    if (fastForwarding || fastRewinding) {
                        fastForwarding = false;
                        fastRewinding = false;
                        if (fastForwardAnimator.isRunning()) {
                            suppressResume = true;
                            fastForwardAnimator.cancel();
                        }
                        if (fastRewindAnimator.isRunning()) {
                            suppressResume = true;
                            fastRewindAnimator.cancel();
                        }
                    }
                    return false;
                }
            }

            @Override
            public void onSeek(int position) {
                if (mediaPlayer != null) {
                    lastInteractionTime = System.currentTimeMillis();
                    // Seeks within 2000 ms of the previous one use SEEK_CLOSEST on Android O and
                    // later, which lands on the exact frame. Larger jumps use the default seek.
                    // Example: 10000 to 11500 is exact, while 10000 to 15000 is not.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Math.abs(lastSeekPosition - position) < 2000)
                        mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
                    else
                        mediaPlayer.seekTo(position);
                    // progressAnimator also updates this while playing, so the distance is
                    // measured from the current playback position as well as from earlier seeks.
                    lastSeekPosition = position;
                }
            }

            @Override
            public void onSeekEnd(boolean wasPlaying) {
                lastInteractionTime = System.currentTimeMillis();
                // Re-applies the chosen speed and resumes play, unless the user has paused.
                restorePlayback();
            }


        });
        addView(topBarLayout);
        addView(controlsLayout);
        // Runs every frame. In the error state the seek bar shows the time since errorTime,
        // counting toward the 2000 ms total. Otherwise it acts only while the bars are visible and
        // the player is playing: it hides the bars after controlsHideTime ms without interaction
        // (5000 by default), then moves the seek bar to the playback position.
        progressAnimator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator timeAnimator, long totalTime, long deltaTime) {
                int visibility = controlsLayout.getVisibility();
                if(hasError) {
                    if (visibility == VISIBLE)
                    mediaTimer.setCurrentTime((int) (System.currentTimeMillis() - errorTime), true);
                } else {
                    if (visibility == VISIBLE && mediaPlayer.isPlaying()) {
                        // Fast forwarding at native speed counts as constant interaction, so the
                        // bars and the rate label stay visible.
                        if (fastForwarding)
                            lastInteractionTime = System.currentTimeMillis();
                        if (autoDisappear && controlsVisible && System.currentTimeMillis() - lastInteractionTime > controlsHideTime) {
                            controlsVisible = false;
                            animateControls();
                        }
                        lastSeekPosition = mediaPlayer.getCurrentPosition();
                        mediaTimer.setCurrentTime(lastSeekPosition, false);
                    }
                }
            }
        });

        progressAnimator.start();
        fastForwardAnimator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator timeAnimator, long totalTime, long deltaTime) {
                // This steps through the video by seeking, at most about every 100 ms of animator
                // time. lastStepTime must be reset to 0 before start() because totalTime
                // restarts at 0. For example, at rate 4, 120 ms after the last step the position
                // advances by 120 × 4 = 480 ms.
                if ((totalTime - lastStepTime) > 100) {
                    lastInteractionTime = System.currentTimeMillis();
                    playbackPosition = playbackPosition + (int) (totalTime - lastStepTime) * playbackRate;
                    // Reaching the end seeks to videoDuration and starts the player there.
                    // Cancelling the animator runs its end listener, which calls restorePlayback.
                    if (playbackPosition >= videoDuration) {
                        playPauseButton.setImageDrawable(pauseIcon);
                        mediaPlayer.seekTo(videoDuration);
                        mediaTimer.setCurrentTime(videoDuration, false);
                        mediaPlayer.start();
                        timeAnimator.cancel();
                    } else {
                        // Since the rates are powers of two, 2, 4 and 8 get exact seeks on Android
                        // O and later. Rates of 16 and above use default seeks.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && playbackRate < 10) {
                            mediaPlayer.seekTo(playbackPosition, MediaPlayer.SEEK_CLOSEST);
                        } else
                            mediaPlayer.seekTo(playbackPosition);
                        // Recording the position here lets the next drag on the seek bar measure
                        // its distance from the stepped position.
                        mediaTimer.setCurrentTime(lastSeekPosition = playbackPosition, false);
                        lastStepTime = (int) totalTime;
                    }
                }
            }
        });
        // Any cancel of this animator, from the end of the video, from leaving fast mode or from
        // detach, arrives here. suppressResume skips restorePlayback exactly once and is then
        // cleared.
        fastForwardAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!suppressResume)
                    restorePlayback();
                else
                    suppressResume = false;
            }
        });
        fastRewindAnimator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator timeAnimator, long totalTime, long deltaTime) {
                // Same stepping as fast forward, but with a negative rate. Example: at rate -4, a
                // step 150 ms after the last one moves the position back 600 ms. Reaching 0 seeks
                // to the start and plays from there.
                if ((totalTime - lastStepTime) > 100) {
                    lastInteractionTime = System.currentTimeMillis();
                    playbackPosition = playbackPosition + (int) (totalTime - lastStepTime) * playbackRate;
                    if (playbackPosition <= 0) {
                        playPauseButton.setImageDrawable(pauseIcon);
                        mediaPlayer.seekTo(0);
                        mediaTimer.setCurrentTime(0, false);
                        mediaPlayer.start();
                        timeAnimator.cancel();
                    } else {
                        // Rates of -2, -4 and -8 get exact seeks on Android O and later; -16 and
                        // beyond use default seeks.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && playbackRate > -10) {
                            mediaPlayer.seekTo(playbackPosition, MediaPlayer.SEEK_CLOSEST);
                        } else
                            mediaPlayer.seekTo(playbackPosition);
                        mediaTimer.setCurrentTime(lastSeekPosition = playbackPosition, false);
                        lastStepTime = (int) totalTime;

                    }
                }
            }
        });
        // Same one-time suppressResume handling as the fast forward animator.
        fastRewindAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!suppressResume)
                    restorePlayback();
                else
                    suppressResume = false;
            }
        });
    }

    /**
     * Leaves any fast mode and returns to the user's chosen state. The speed is applied first. A
     * speed of 0 or below pauses the player, because setPlaybackParams treats zero speed as pause.
     */
    private void restorePlayback() {
        mediaTimer.setButtonText(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            try {
                if (!pausedByUser)
                    if (speedValue <= 0)
                        mediaPlayer.pause();
                    else
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams()
                                .setSpeed(speedValue)
                                .setPitch(pitchValue));
            } catch (Exception e) {
            }
        if (fastForwardAnimator.isRunning()) {
            // A stepping animator that is still running means this call is ending a seek mode, and
            // playback then resumes even if the user had paused before it.
            pausedByUser = false;
            fastForwardAnimator.cancel();
        }
        if (fastRewindAnimator.isRunning()) {
            pausedByUser = false;
            fastRewindAnimator.cancel();
        }
        fastForwarding = false;
        fastRewinding = false;
        if (pausedByUser)
            playPauseButton.setImageDrawable(playIcon);
        else {
            playPauseButton.setImageDrawable(pauseIcon);
            // With speedValue at 0 the player stays paused, although the button shows the pause
            // icon.
            if (speedValue > 0)
                mediaPlayer.start();
        }
    }

    /**
     * Clears the error state and any pending retry, then resets speed, pause and fast modes for
     * the new video. Loading happens only when a URI is set, the surface is available and the
     * player is not playing; otherwise the call only resets state. prepare is synchronous and
     * blocks the calling thread.
     */
    private void prepareVideo() {
        hasError = false;
        messageView.removeCallbacks(errorRunnable);
        messageView.setText("");
        mediaTimer.setTouchIsEnabled(true);
        lastInteractionTime = System.currentTimeMillis();
        mediaTimer.setButtonText(null);
        // Each new video starts playing at normal speed and pitch. Any pause, fast forward or
        // rewind from the previous video is dropped.
        speedValue = 1;
        pitchValue = 1;
        pausedByUser = false;
        if (fastRewinding || fastForwarding) {
            if (fastForwardAnimator.isRunning())
                fastForwardAnimator.cancel();
            if (fastRewindAnimator.isRunning())
                fastRewindAnimator.cancel();
            fastForwarding = false;
            fastRewinding = false;
            playPauseButton.setImageDrawable(pauseIcon);
        }
        // The texture stays transparent until onInfo reports that the first frame has rendered.
        textureView.setAlpha(0);
        if (videoUri != null && textureView.isAvailable() && !mediaPlayer.isPlaying()) {
            controlsVisible = true;
            animateControls();
            try {
                // The retriever is opened before the player. A failure in either step shows the
                // same two-second error countdown as onError, and then the next URI is tried.
                mediaMetadataRetriever.setDataSource(getContext(), videoUri);
                mediaPlayer.setDataSource(getContext().getApplicationContext(), videoUri);
                mediaPlayer.prepare();
            } catch (Exception e) {
                if (playlistListener != null && !released) {
                    hasError = true;
                    errorTime = System.currentTimeMillis();
                    messageView.setText(AppSession.getInstance().getString(R.string.unable_display_video));
                    title.setText(filmTitle);
                    mediaTimer.setTotalTime(2000);
                    mediaTimer.setCurrentTime(0, true);
                    mediaTimer.setTouchIsEnabled(false);
                    messageView.postDelayed(errorRunnable, 2000);
                }
                return;
            }
            // A title from metadata replaces filmTitle and is kept for later videos that have no
            // title of their own.
            String newTitle = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (newTitle != null)
                filmTitle = newTitle;
            title.setText(filmTitle);
            // Read after prepare; the fast forward animator uses it to detect the end of the
            // video.
            videoDuration = mediaPlayer.getDuration();
            mediaTimer.setTotalTime(videoDuration);
            mediaPlayer.start();
            // Puts the slider back at 1 to match the speedValue that was reset above.
            speedSlider.setValue(1);
        }
    }

    public float roundSpeed(float speed, int places) {
        // Rounds to 16 significant digits and strips trailing zeros. A non-negative scale is then
        // rounded half-up to the given places; a negative scale, as for whole numbers ending in
        // zero, is kept unchanged. Example: 0.125 gives 0.13, and 20 becomes 2E+1 and is returned
        // as 20.
        BigDecimal speedDecimal = BigDecimal.valueOf(speed).round(new MathContext(16)).stripTrailingZeros();
        return (speedDecimal.scale() >= 0 ? speedDecimal.setScale(places, RoundingMode.HALF_UP)
                : speedDecimal).floatValue();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        flingAnimator.cancel();
        progressAnimator.cancel();
        // suppressResume is set before each cancel. Cancelling an animator that is not running
        // fires no end listener, so the flag may survive the first cancel. Setting it again makes
        // sure the second cancel also finds it set. The MediaPlayer itself is released in
        // onSurfaceTextureDestroyed.
        suppressResume = true;
        fastForwardAnimator.cancel();
        suppressResume = true;
        fastRewindAnimator.cancel();
        messageView.removeCallbacks(errorRunnable);
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
        }
        released = true;
    }

    /**
     * Reports the new state to the listener, then fades both bars in or out over 250 ms. Bars are
     * set to GONE after fading out. Showing them counts as interaction, which restarts the
     * auto-hide timer.
     */
    public void animateControls() {
        if (playlistListener != null)
            playlistListener.onControlsToggled(controlsVisible);
        ViewPropertyAnimator animator;
        if (controlsVisible) {
            lastInteractionTime = System.currentTimeMillis();
            // Starting from alpha 0 makes every fade-in begin fully transparent, even when it
            // interrupts a fade-out.
            controlsLayout.setAlpha(0);
            controlsLayout.setVisibility(VISIBLE);
            // ViewPropertyAnimator keeps settings between animate() calls, so the start delay and
            // listener are reset each time. The listener of null comes before alpha(), which
            // cancels a running hide: that hide's listener would set the bar to GONE.
            controlsLayout.animate()
                    .setListener(null)
                    .alpha(1)
                    .setStartDelay(0)
                    .setDuration(250)
                    .start();
            topBarLayout.setAlpha(0);
            topBarLayout.setVisibility(VISIBLE);
            animator = topBarLayout.animate()
                    .setListener(null)
                    .alpha(1)
                    .setStartDelay(0);
        } else {
            // The end listener hides the bar only after the fade-out finishes.
            controlsLayout.animate()
                    .alpha(0)
                    .setStartDelay(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            controlsLayout.setVisibility(GONE);
                        }
                    })
                    .setDuration(250)
                    .start();

            animator = topBarLayout.animate()
                    .alpha(0)
                    .setStartDelay(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            topBarLayout.setVisibility(GONE);
                        }
                    });
        }
        // The same 250 ms duration is applied to the top bar in either branch.
        animator.setDuration(250)
                .start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both bars are offset by the larger side inset, which centres them within the width that
        // onMeasure gave them.
        int controlsLeft = Math.max(FileManagerBaseActivity.insetLeft, FileManagerBaseActivity.insetRight);
        // The top bar sits below the top inset, with buttonPadding as a gap.
        int topBarTop = FileManagerBaseActivity.insetTop + buttonPadding;
        int topBarLeft = Math.max(FileManagerBaseActivity.insetLeft, FileManagerBaseActivity.insetRight);
        // The controls are laid out so that their bottom edge sits buttonPadding plus insetBottom
        // above the bottom of the view.
        int controlsTop = getMeasuredHeight() - FileManagerBaseActivity.insetBottom - buttonPadding - controlsLayout.getMeasuredHeight();

        if (videoWidth > 0 && videoHeight > 0) {
            // The texture is laid out at the video's native pixel size; its size on screen comes
            // from the scale set in applyTransform.
            textureView.layout(0, 0, videoWidth, videoHeight);
            // A video shown at fit scale stays fitted when the view size changes
            if (scale == fitScale)
                scaleLimitHit = true;
            // fitScale is the largest scale at which the whole video fits in the view. Example: a
            // 1920×1080 video in a 1080×2340 view gives min(0.5625, 2.17) = 0.5625, which is also
            // minScale. A 640×360 video in a 1080×1920 view gives fitScale 1.6875 but minScale 1,
            // so the user can zoom out to native size.
            minScale = Math.min(1.0f, fitScale = Math.min((float) measuredWidth / videoWidth,
                    (float) measuredHeight / videoHeight));
            if (firstLayout || videoSizeChanged || scaleLimitHit)
                scale = fitScale;
        } else {
            // Before the video size is known, the texture fills the view at scale 1.
            textureView.layout(left, top, right, bottom);
            fitScale = 1;
            scale = 1;
        }
        firstLayout = false;
        videoSizeChanged = false;
        scaleLimitHit = false;

        topBarLayout.layout(topBarLeft, topBarTop, topBarLeft + topBarLayout.getMeasuredWidth(), topBarTop + topBarLayout.getMeasuredHeight());
        controlsLayout.layout(controlsLeft, controlsTop, controlsLeft + controlsLayout.getMeasuredWidth(), controlsTop + controlsLayout.getMeasuredHeight());

        // The message view covers the whole view and centres its text.
        messageView.layout(0, 0, messageView.getMeasuredWidth(), messageView.getMeasuredHeight());

        // Re-clamps the pan and recentres the video for the new size and scale.
        applyTransform();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the spec sizes whatever the mode, so it fills the space it is given.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Both bars span the view width minus the larger of the left and right insets on each
        // side. For example, 1080 − 2 × 48 = 984.
        int width = measuredWidth - Math.max(FileManagerBaseActivity.insetLeft, FileManagerBaseActivity.insetRight) * 2;
        // The bars get an exact width and an unspecified height, so each picks its own height from
        // its content.
        topBarLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        controlsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        messageView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    // Clamps the pan to the video's edges and centres the video when it is smaller than the view
    private void applyTransform() {
        scale = Math.max(scale, minScale);
        panX = Math.min(0, panX);
        // On each axis the pan ranges from the view size minus the scaled video size up to 0.
        // Example: a 1920 px wide video at scale 1.5 is 2880 px wide, so in a 1080 px view panX
        // stays between -1800 and 0.
        panX = Math.max(getWidth() - videoWidth * scale, panX);
        // When the scaled video is narrower than the view, the pan is zeroed and offsetX below
        // centres it instead. Example: 1920 × 0.5 = 960 px in a 1080 px view gives offsetX 60.
        if (videoWidth * scale < getWidth())
            panX = 0;
        panY = Math.min(0, panY);
        panY = Math.max(getHeight() - videoHeight * scale, panY);
        if (videoHeight * scale < getHeight())
            panY = 0;
        if (videoWidth * scale < getWidth()) {
            offsetX = (getWidth() - videoWidth * scale) * 0.5f;
        } else offsetX = 0;
        if (videoHeight * scale < getHeight()) {
            offsetY = (getHeight() - videoHeight * scale) * 0.5f;
        } else offsetY = 0;
        textureView.setScaleX(scale);
        textureView.setScaleY(scale);
        focusContentX = (getWidth() * 0.5f - panX) / scale;
        focusContentY = (getHeight() * 0.5f - panY) / scale;
        // With the pivot at 0, the translation is the on-screen position of the video's top-left
        // corner.
        textureView.setTranslationX(offsetX + panX);
        textureView.setTranslationY(offsetY + panY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, the pinch first. The result is true if either one
        // consumed the event, and the transform is clamped after each event.
        boolean ret = scaleDetector.onTouchEvent(event);
        ret |= gestureDetector.onTouchEvent(event);
        applyTransform();
        return ret;
    }

    /**
     * With false, the bars stay visible until the user taps.
     */
    public void setAutoDisappear(boolean autoDisappear) {
        this.autoDisappear = autoDisappear;
    }

    /**
     * Used when a video has no title in its metadata, and shown in the title bar when an error
     * occurs.
     */
    public void setFilmTitle(String filmTitle) {
        this.filmTitle = filmTitle;
    }

    /**
     * If the surface is not ready yet, prepareVideo only resets state. The video then starts from
     * onSurfaceTextureAvailable.
     */
    public void setInitialVideo(Uri uri) {
        videoUri = uri;
        prepareVideo();
    }


    /**
     * A disabled button is dimmed to 30% opacity.
     */
    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
        nextButton.setAlpha(enabled ? 1 : 0.3f);
    }

    public void setPreviousEnabled(boolean enabled) {
        previousButton.setEnabled(enabled);
        previousButton.setAlpha(enabled ? 1 : 0.3f);
    }

    /**
     * Milliseconds without interaction before the bars hide. The check runs in the progress tick
     * only while the video is playing and the bars are visible.
     */
    public void setShowControlsTime(int controlsHideTime) {
        this.controlsHideTime = controlsHideTime;
    }
}
