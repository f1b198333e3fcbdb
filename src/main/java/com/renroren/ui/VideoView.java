/*
 * Plays a single video on a TextureView through a MediaPlayer, sizes itself to the video's aspect
 * ratio, and pauses and resumes with the host lifecycle. setSource gives the player a resource Uri
 * and reads the video's width and height for onMeasure. Playback needs the surface: startPlayback
 * called before onSurfaceTextureAvailable only sets startWhenReady, and the surface callback
 * starts playback later. Preparation is either synchronous through prepareMedia or asynchronous
 * inside startPlayback, and the prepared flag records which has happened. When the surface is
 * destroyed the player is released, and getPlayer later builds a new one with the stored source.
 */
package com.renroren.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.renroren.util.ResourceUtils;
import com.renroren.util.ViewUtils;
import com.bridemex.radarbot.R;

import java.io.IOException;

public class VideoView extends TextureView implements TextureView.SurfaceTextureListener, LifecycleObserver {

    private MediaPlayer player;
    private boolean looping;
    /**
     * Used for measuring until readVideoSize finds a positive width and height.
     */
    private float aspectRatio = 4f / 3f;

    private int videoWidth;
    private int videoHeight;

    /**
     * Starts as the XML autoResume value and is later overwritten by onPause with whether the
     * video was playing.
     */
    private boolean resumeOnForeground;
    private Lifecycle lifecycle;
    private boolean surfaceReady;
    private boolean startWhenReady;
    private boolean prepared;
    private Uri source;
    private Surface surface;

    /**
     * Creates the player lazily. In edit mode createPlayer returns early, so this can return null
     * there.
     */
    private MediaPlayer getPlayer() {
        if (player == null) {
            synchronized (this) {
                createPlayer();
            }
        }
        return player;
    }

    /**
     * If a metadata value is missing or not a number, the exception is swallowed and the sizes
     * keep their earlier values (0 at first), so the ratio stays unchanged. For example, 1920 by
     * 1080 gives a ratio of about 1.778.
     */
    private void readVideoSize(MediaMetadataRetriever retriever) {
        try {
            videoWidth = Integer.parseInt( retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt( retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception ignored) {
        }

        if (videoWidth > 0 && videoHeight > 0) {
            aspectRatio = (float)videoWidth / (float)videoHeight;
        }

        // Triggers a new measure pass, so onMeasure uses the new ratio.
        requestLayout();
        invalidate();
    }

    private void releasePlayer() {
        if (player != null) {
            synchronized (this) {
                try {
                    player.release();
                } catch (Exception ignored) {
                }
                // The next getPlayer call creates a fresh player, which has to be prepared again.
                player = null;
                prepared = false;
            }
        }
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setSurfaceTextureListener(this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VideoView);
        try {
            setLooping(a.getBoolean(R.styleable.VideoView_videoLooping, false));

            int sourceRid = a.getResourceId(R.styleable.VideoView_videoSource, 0);

            resumeOnForeground = a.getBoolean(R.styleable.VideoView_videoAutoResume, false);

            // A source is set only for a non-zero resource id. With autoResume it is also prepared
            // synchronously during inflation, so startPlayback can start it directly.
            if (sourceRid != 0) {
                setSource(sourceRid);
                if (resumeOnForeground) {
                    prepareMedia();
                }
            }
        } finally {
            a.recycle();
        }
    }

    private void createPlayer() {
        if (isInEditMode()) {
            return;
        }

        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Looping is done by hand. On completion the player seeks to 0 and starts again
                // once the seek finishes. This listener stays installed, so later seeks also
                // restart playback until seekToStart(true) replaces it.
                if (looping) {
                    mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    mp.seekTo(0);
                }
            }
        });
        // A player made again after releasePlayer gets the source that setSource gave.
        if (source != null) {
            try {
                player.setDataSource(getContext(), source);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares on the calling thread and sets prepared, so a later startPlayback calls start()
     * directly. It uses the field, so a player must already exist, as it does after setSource.
     */
    public void prepareMedia() {
        try {
            player.prepare();
            prepared = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while playing. With pause true, a one-time listener removes itself and pauses on
     * the first frame. With pause false, playback continues from the start.
     */
    public void seekToStart(boolean pause) {
        if (getPlayer().isPlaying()) {
            if (pause) {
                player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        mp.setOnSeekCompleteListener(null);
                        mp.pause();
                    }
                });
            }
            player.seekTo(0);
        }
    }

    /**
     * There are three cases: surface ready and prepared, start now; surface ready but not
     * prepared, prepare asynchronously and start in the callback; no surface yet, defer until
     * onSurfaceTextureAvailable.
     */
    public void startPlayback() {
        if (surfaceReady) {
            if (prepared) {
                player.start();
            } else {
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                        mp.start();
                    }
                });
                player.prepareAsync();
            }
        } else {
            startWhenReady = true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode()) {
            return;
        }

        // Registers as an observer when a lifecycle is found for this view, so that onPause and
        // onResume follow the host. Detaching removes it again.
        lifecycle = ViewUtils.getLifecycle(this);
        if (lifecycle != null) {
            lifecycle.addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode()) {
            return;
        }

        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int finalHeight, finalWidth;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The box is fitted to the ratio. For example, 2000 by 900 at 4/3 gives 2.22 > 1.33, so
        // the height stays 900 and the width becomes 1200. 1080 by 1920 at 16/9 keeps the width
        // 1080 and gives a height of 607. A height of 0 with a positive width gives an infinite
        // ratio, so the result is 0 by 0.
        if ((double)width / (double)height > aspectRatio) {
            finalHeight = height;
            finalWidth = (int)(finalHeight * aspectRatio);
        } else {
            finalWidth = width;
            finalHeight = (int)(finalWidth / aspectRatio);
        }

        // The incoming modes are kept and only the sizes are replaced, so the parent's constraints
        // still decide how the sizes are treated.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, widthMode);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, heightMode);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // Pauses only a player that is really playing and records that, so onResume restarts
        // exactly what onPause stopped.
        resumeOnForeground = player != null && player.isPlaying();
        if (resumeOnForeground) {
            player.pause();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // Restarts at most once per pause and clears the flag. Exceptions from start() are
        // ignored.
        if (resumeOnForeground) {
            try {
                player.start();
            } catch (Exception e) {
            }
            resumeOnForeground = false;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        // Set before startPlayback is called below, so the deferred call does not defer again.
        surfaceReady = true;

        surface = new Surface(surfaceTexture);
        // May create a new player after an earlier release, with the stored source already applied
        // by createPlayer.
        getPlayer().setSurface(surface);

        if (startWhenReady) {
            startPlayback();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        surfaceReady = false;
        // Once the surface is gone, the player and the surface are released and the surface flag
        // is cleared. Later calls get a new player with the same source.
        releasePlayer();
        surface.release();
        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public void setAutoStart(boolean autoStart) {

    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * A zero resource id is ignored. The Uri is stored only after the player accepts it, so an
     * IOException leaves both the source and the video size unset.
     */
    public void setSource(int sourceRid) {
        if (sourceRid == 0) {
            return;
        }

        try {
            Uri uri = ResourceUtils.getResourceUri(getContext(), sourceRid);
            getPlayer().setDataSource(getContext(), uri);
            source = uri;

            // A separate retriever reads the width and height from the same Uri, and it is
            // released once they have been read.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), uri);

            readVideoSize(retriever);
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
