/*
 * Full-screen TV playback screen: it builds its views in code, then creates an ExoPlayer that
 * streams either a bundled test asset (when a fixture name is set) or a subscription route through
 * a custom data source, and shows an auto-hiding control bar over the video. A 500 ms ticker
 * refreshes the clock and progress bar, saves progress every five seconds, records live watch time
 * and rebuilds the JSON metrics shown by Video Info. Player errors are traced, may be retried
 * automatically or lead to a reauthorization prompt, and otherwise end in a retry dialog. The
 * player is released in onStop and rebuilt in onStart at the saved position, so most methods
 * return early or skip work when player is null.
 */
package app.pelrivex.androidtv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PlayerActivity extends Activity
{
    ErrorReporter reporter;
    /**
     * Latest playback metrics as indented JSON, rewritten on every tick and shown by the Video
     * Info dialog; starts as an empty object before the first tick.
     */
    static volatile String metrics = "{}";

    final Handler main = new Handler(Looper.getMainLooper());
    final AudioProbe probe = new AudioProbe();
    ExoPlayer player;
    MediaSession mediaSession;
    PlayerView surface;
    ProgressBar buffering;
    LinearLayout controls;
    TextView title;
    TextView status;
    TextView position;
    PlaybackTimeline timeline;
    Button play;

    MediaStream.Route route;
    String fixture;
    boolean ended = false;
    boolean visible = true;
    boolean failed = false;
    boolean renew = false;
    boolean released = false;
    boolean firstFrame = false;
    AlertDialog playbackError;
    Diagnostics.Trace playbackTrace;
    double sourceOffset = 0;
    double fixturePosition = 0;
    long lastSave = 0;
    long lastTick = 0;
    long lastAuto = 0;
    int automaticAttempts = 0;

    /**
     * Posted five seconds after the last interaction by armHide; it checks the state again when it
     * runs, so controls stay up if playback paused or failed in the meantime.
     */
    final Runnable hide = () ->
    {
        if (player != null && player.isPlaying() && !failed) hideControls();
    };

    /**
     * Reschedules itself every 500 ms, and stops by itself once release has cleared the player, as
     * well as being removed from the handler there.
     */
    final Runnable ticker = new Runnable()
    {
        @Override public void run()
        {
            if (player == null) return;
            tick();
            main.postDelayed(this, 500);
        }
    };

    //region Lifecycle

    @Override public void onCreate(Bundle saved)
    {
        // Presentation must be read before any dp, text or button call, since those helpers scale
        // every size through it.
        super.onCreate(saved);
        presentation = TVPresentation.read(this);
        reporter = new ErrorReporter(this);
        route = AppState.route;
        fixture = AppState.fixture;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);

        surface = new PlayerView(this);
        surface.setUseController(false);
        surface.setKeepContentOnPlayerReset(false);
        surface.setFocusable(true);
        surface.setContentDescription("Video surface");
        frame.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        buffering = new ProgressBar(this);
        buffering.setIndeterminateTintList(ColorStateList.valueOf(MainActivity.ORANGE));
        buffering.setContentDescription("Buffering");
        frame.addView(buffering, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));

        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(dp(35), dp(10), dp(35), dp(10));
        controls.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xb3090d16, 0xfa090d16 }));
        // Title falls back in order: a test label when there is no route, the item title for
        // on-demand detail routes, otherwise the channel title.
        title = text(route == null ? t("Video pipeline test", "视频管线测试") : (route.detail() != null ? route.detail().item().title() : route.channel().title()), 24);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        controls.addView(heading);
        position = text("", 18);
        position.setGravity(Gravity.RIGHT);
        heading.addView(position);
        timeline = new PlaybackTimeline(this);
        timeline.setContentDescription(t("Playback progress", "播放进度"));
        controls.addView(timeline, new LinearLayout.LayoutParams(MATCH_PARENT, dp(5)));
        status = text(t("Buffering…", "正在缓冲…"), 18);
        status.setContentDescription("Playback status");
        controls.addView(status);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        play = button(t("Play / Pause", "播放 / 暂停"), this::toggle);
        play.setContentDescription("Play pause");
        buttons.addView(play);
        // Live routes get channel switching in place of seeking; the next-episode button only
        // appears when the current episode index is not the last one.
        if (route != null && route.live())
        {
            buttons.addView(button(t("Previous channel", "上一频道"), () -> channel(-1)));
            buttons.addView(button(t("Next channel", "下一频道"), () -> channel(1)));
            buttons.addView(button(t("Channels", "频道"), this::channelPicker));
        }
        else
        {
            buttons.addView(button("−30s", () -> seek(globalPosition() - 30)));
            buttons.addView(button("+30s", () -> seek(globalPosition() + 30)));
            buttons.addView(button(t("Jump to", "跳转到"), this::jumpPicker));
            if (route != null && route.detail() != null && route.episode() + 1 < route.detail().episodes().size())
                buttons.addView(button(t("Next episode", "下一集"), this::nextEpisode));
        }
        buttons.addView(button(t("Video Info", "视频信息"), this::info));
        buttons.addView(button(t("Close", "关闭"), () -> finish()));
        android.widget.HorizontalScrollView scroller = new android.widget.HorizontalScrollView(this);
        scroller.addView(buttons);
        controls.addView(scroller);
        TextView hint = text(route != null && route.live()
            ? t("Select: controls · Channel +/−: switch channel", "确认键：控制栏 · 频道加减：切换频道")
            : t("Select: controls · Left / Right: skip 30s when controls are hidden", "确认键：控制栏 · 隐藏控制栏后，左右键跳转 30 秒"), 14);
        hint.setTextColor(0xffb8c2d5);
        controls.addView(hint);
        frame.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(frame);

        // The player is created only after the views exist, because its listeners write into
        // status, buffering and play right away.
        createPlayer();
        play.requestFocus();
    }

    TVPresentation presentation;
    FrameLayout frame;

    int dp(float v) { return presentation.dp(v); }
    /**
     * Returns the English or Chinese string, as chosen by AppState for this context.
     */
    String t(String en, String zh) { return AppState.text(this, en, zh); }

    TextView text(String s, int size)
    {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextColor(Color.WHITE);
        // Text size is scaled by the presentation's layout scale, e.g. 18 at scale 1.5 becomes 27.
        v.setTextSize(size * presentation.layoutScale);
        v.setPadding(dp(6), dp(3), dp(6), dp(3));
        return v;
    }

    Button button(String s, Runnable action)
    {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(16 * presentation.layoutScale);
        b.setMinHeight(dp(40));
        b.setPadding(dp(13), dp(5), dp(13), dp(5));
        b.setBackground(TVPresentation.focus(dp(10), dp(1)));
        // Text turns black while the button is focused and stays white otherwise, so it reads
        // against the focus background.
        b.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_focused }, new int[0] }, new int[] { Color.BLACK, Color.WHITE }));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        p.setMargins(dp(5), dp(3), dp(5), dp(3));
        b.setLayoutParams(p);
        // Every button click also re-arms the auto-hide timer, so the controls stay up for five
        // seconds after each action.
        b.setOnClickListener(v -> { action.run(); armHide(); });
        return b;
    }

    void createPlayer()
    {
        // Clearing released here lets a later release in onStop run again after onStart rebuilds
        // the player.
        released = false;
        AppState.activePlayer = this;
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
        {
            @Override protected void buildAudioRenderers(
                Context context,
                int mode,
                MediaCodecSelector selector,
                boolean decodeOnly,
                AudioSink sink,
                Handler handler,
                AudioRendererEventListener listener,
                ArrayList<Renderer> out)
            {
                // The MP2 renderer is added ahead of the default audio renderers so it is tried
                // first for formats it supports.
                out.add(new MP2Renderer(handler, listener, sink));
                super.buildAudioRenderers(context, mode, selector, decodeOnly, sink, handler, listener, out);
            }

            @Override protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableParams)
            {
                // Float output is turned off and the probe is the only audio processor, so it sees
                // the PCM samples whose count and RMS tick reports.
                return new DefaultAudioSink.Builder(context)
                    .setEnableFloatOutput(false)
                    .setAudioProcessors(new AudioProcessor[] { probe })
                    .build();
            }
        };
        player = new ExoPlayer.Builder(this, renderers)
            .setSeekBackIncrementMs(30000)
            .setSeekForwardIncrementMs(30000)
            .build();
        // Passing true makes the player handle audio focus itself; becoming-noisy handling pauses
        // when the audio output is disconnected.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        surface.setPlayer(player);
        mediaSession = new MediaSession.Builder(this, player).build();
        player.addAnalyticsListener(new AnalyticsListener()
        {
            // Records that at least one video frame reached the surface since the last openAt; the
            // flag goes into error events and metrics.
            @Override public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) { firstFrame = true; }
        });

        player.addListener(new Player.Listener()
        {
            @Override public void onIsPlayingChanged(boolean isPlaying)
            {
                // Keeps the screen awake only while media is actually playing.
                getWindow().getDecorView().setKeepScreenOn(isPlaying);
                if (isPlaying) { status.setText(""); armHide(); }
            }

            @Override public void onPlayWhenReadyChanged(boolean ready, int reason)
            {
                play.setText(t(ready ? "Pause" : "Play", ready ? "暂停" : "播放"));
            }

            @Override public void onPlaybackStateChanged(int playbackState)
            {
                buffering.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                if (playbackState == Player.STATE_BUFFERING) status.setText(t("Buffering…", "正在缓冲…"));
                else if (playbackState == Player.STATE_READY) status.setText("");
                else if (playbackState == Player.STATE_ENDED)
                {
                    ended = true;
                    // Progress is stored as finished when the stream ends, using the global
                    // position rather than the player's own clock.
                    AppState.progress(PlayerActivity.this, route, globalPosition(), true);
                    showControls();
                    status.setText(t("Finished", "播放完毕"));
                }
            }

            @Override public void onPlayerError(PlaybackException error)
            {
                // Attaches this playback's trace while the error events are written, then restores
                // the previous trace once the report is built.
                Diagnostics.Trace previous = Diagnostics.attach(playbackTrace);
                String mode = route == null ? "movie" : route.mode();
                Format video = player.getVideoFormat();
                Format audio = player.getAudioFormat();
                // Numeric keys identify each diagnostic field
                Diagnostics.event("player", mode,
                    24L, error.errorCode,
                    25L, (long) Math.min(Integer.MAX_VALUE, globalPosition() * 1000),
                    26L, Math.min(Integer.MAX_VALUE, player.getTotalBufferedDuration()),
                    27L, firstFrame ? 1L : 0L,
                    28L, automaticAttempts,
                    32L, video == null ? -1L : video.width,
                    33L, video == null ? -1L : video.height,
                    34L, audio == null ? -1L : audio.sampleRate);
                // Codec events are only recorded for formats the player actually selected.
                if (video != null) Diagnostics.event("video_format", Diagnostics.codec(video.sampleMimeType));
                if (audio != null) Diagnostics.event("audio_format", Diagnostics.codec(audio.sampleMimeType));
                String report = Diagnostics.failure(Protocol.error("Playback failed with Media3 error code " + error.errorCode + "."), playbackTrace);
                Diagnostics.attach(previous);
                long now = SystemClock.elapsedRealtime();
                // Automatic attempts count per one-minute window: if the last automatic reopen was
                // over 60 s ago the counter starts again from zero.
                if (now - lastAuto > 60000) automaticAttempts = 0;
                // Authorization failures skip the automatic retries and go straight to the consent
                // prompt, resuming from the current position.
                if (Catalog.authorizationRequired(error))
                {
                    if (AppState.session != null) AppState.session.requireAuthorizationConsent();
                    authorizationPrompt(globalPosition());
                    return;
                }
                // Subscription playback reopens itself at the current position up to two times per
                // window when the error code is below 3000, the Media3 range for unspecified and
                // input/output errors; test fixtures and other codes fall through to the dialog.
                if (fixture == null && route != null && error.errorCode < 3000 && automaticAttempts < 2)
                {
                    automaticAttempts++;
                    lastAuto = now;
                    double resume = globalPosition();
                    status.setText(t("Buffering…", "正在缓冲…"));
                    openAt(resume, false);
                    return;
                }
                failed = true;
                buffering.setVisibility(View.GONE);
                showControls();
                status.setText(t("Playback could not continue. Retry or choose another source.", "播放未能继续，请重试或选择其他片源。"));
                // Only one error dialog is kept; any earlier one is dismissed before the new one
                // replaces it.
                if (playbackError != null) playbackError.dismiss();
                playbackError = new AlertDialog.Builder(PlayerActivity.this)
                    .setTitle(t("Playback interrupted", "播放中断"))
                    .setMessage(status.getText())
                    .setPositiveButton(t("Retry", "重试"), (dialog, choice) -> { automaticAttempts = 0; openAt(globalPosition(), false); })
                    .setNegativeButton(t("Back", "返回"), (dialog, choice) -> finish())
                    .setNeutralButton(t("Send error report", "发送错误报告"), (dialog, choice) -> reporter.send(report))
                    .show();
                Button retry = playbackError.getButton(AlertDialog.BUTTON_POSITIVE);
                Button back = playbackError.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button send = playbackError.getButton(AlertDialog.BUTTON_NEUTRAL);
                // Links the three dialog buttons into a ring for D-pad focus: moving left goes
                // Retry, Back, Send, then back to Retry, and moving right goes the other way
                // round.
                retry.setNextFocusLeftId(back.getId());
                back.setNextFocusLeftId(send.getId());
                send.setNextFocusLeftId(retry.getId());
                retry.setNextFocusRightId(send.getId());
                send.setNextFocusRightId(back.getId());
                back.setNextFocusRightId(retry.getId());
                retry.requestFocus();
            }
        });

        // Starts at the fixture's saved position or the route's offset, so a player rebuilt in
        // onStart resumes where release left off.
        openAt(route == null ? fixturePosition : route.offset(), renew);
        // Removing first keeps a single ticker chain running when createPlayer is called again.
        main.removeCallbacks(ticker);
        main.post(ticker);
    }

    void authorizationPrompt(double resume)
    {
        // Marking the state failed keeps the hide runnable and onBackPressed from hiding the
        // controls behind the prompt.
        failed = true;
        buffering.setVisibility(View.GONE);
        player.pause();
        showControls();
        main.removeCallbacks(hide);
        status.setText(t("Reauthorization required", "需要重新认证"));
        if (playbackError != null) playbackError.dismiss();
        // Declining or cancelling the prompt closes the player; only Reauthorize reopens, with
        // consent set and the automatic counter reset.
        playbackError = new AlertDialog.Builder(this)
            .setTitle(t("Reauthorize this TV?", "重新认证此电视？"))
            .setMessage(t("Your session may have been disconnected because the subscription is being used on another device. Reauthorizing here may stop playback there.", "订阅可能已在其他设备使用，导致此电视断开。重新认证此电视可能会中断另一设备的播放。"))
            .setPositiveButton(t("Reauthorize", "重新认证"), (dialog, choice) -> { automaticAttempts = 0; openAt(resume, true); })
            .setNegativeButton(t("Not now", "暂不认证"), (dialog, choice) -> finish())
            .setOnCancelListener(dismissed -> finish())
            .show();
        // The safer Not now button gets focus first, so a stray Select press does not reauthorize.
        playbackError.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
    }

    /**
     * Reopens playback at the given number of seconds, resetting the failure, end and first-frame
     * flags and clearing any loaded media. explicitConsent is passed to the first data source
     * created for this opening.
     */
    void openAt(double seconds, boolean explicitConsent)
    {
        if (player == null) return;
        // A fresh trace is started for each opening, except that a consented reopen keeps the
        // trace of the failure that led to it.
        if (playbackTrace == null || !explicitConsent) playbackTrace = new Diagnostics.Trace();
        firstFrame = false;
        failed = false;
        ended = false;
        player.stop();
        player.clearMediaItems();
        status.setText(t("Buffering…", "正在缓冲…"));
        buffering.setVisibility(View.VISIBLE);
        if (fixture != null)
        {
            sourceOffset = 0;
            MediaItem media = new MediaItem.Builder()
                .setUri(Uri.parse("asset:///generated/" + fixture))
                .setMimeType(MimeTypes.VIDEO_MP2T)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle("Pelrivex · " + fixture).build())
                .build();
            player.setMediaItem(media);
            player.prepare();
            // The asset is one continuous file, so the offset stays 0 and the start position is
            // reached by seeking inside the player after prepare.
            if (seconds > 0) player.seekTo((long)(seconds * 1000));
            player.play();
        }
        else if (route != null && AppState.session != null)
        {
            // For subscription media the route itself is moved to the target, so the opened stream
            // begins near it and the player starts at zero.
            route = route.seek(seconds);
            // Movies use a base rounded down to a whole percent of the duration: with duration
            // 3600 and offset 1000, 1000/3600 is 0.2777, floored to 0.27, giving a base of 972 s;
            // other modes use the offset as is. globalPosition adds the player's position to this
            // base.
            sourceOffset = route.mode().equals("movie") && route.duration() > 0
                ? Math.floor(route.offset() / route.duration() * 100) / 100 * route.duration()
                : route.offset();
            Catalog.Session session = AppState.session;
            // The session, route and trace are captured in locals so a later change of the fields
            // does not alter the sources built for this opening.
            MediaStream.Route selected = route;
            Diagnostics.Trace selectedTrace = playbackTrace;
            AtomicBoolean consent = new AtomicBoolean(explicitConsent);
            // getAndSet(false) passes the consent flag only to the first data source the factory
            // creates; any later source for the same item gets false.
            DataSource.Factory stream = () -> new SubscriptionDataSource(session, selected, consent.getAndSet(false), selectedTrace);
            MediaItem item = new MediaItem.Builder()
                .setUri(Uri.parse("pelrivex://stream/" + route.mode() + ".ts"))
                .setMimeType(MimeTypes.VIDEO_MP2T)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title.getText()).build())
                .build();
            player.setMediaSource(new ProgressiveMediaSource.Factory(stream).createMediaSource(item));
            player.prepare();
            player.play();
        }
        else
        {
            // Without a fixture, or without both a route and a signed-in session, nothing is
            // loaded and the screen shows a sign-in message.
            failed = true;
            buffering.setVisibility(View.GONE);
            status.setText(t("Sign in before playing subscription media.", "播放订阅内容前请先登录。"));
        }
        armHide();
    }

    //endregion
    //region Playback

    double duration()
    {
        // Prefers the route's known duration; otherwise uses the player's duration in seconds, and
        // 0 when it is still unknown (TIME_UNSET) or there is no player.
        if (route != null && route.duration() > 0) return route.duration();
        return player == null || player.getDuration() == C.TIME_UNSET ? 0 : Math.max(0, player.getDuration() / 1000.0);
    }

    double globalPosition()
    {
        // Position on the whole programme's timeline: the stream's base offset plus the player's
        // position, e.g. a base of 972 and 28.5 s of playback give 1000.5.
        return player == null ? sourceOffset : sourceOffset + Math.max(0, player.getCurrentPosition() / 1000.0);
    }

    void toggle()
    {
        if (player == null) return;
        // After the end, Play restarts from the beginning rather than resuming the ended item.
        if (ended) openAt(0, false);
        else
        {
            if (player.getPlayWhenReady()) player.pause(); else player.play();
            showControls();
        }
    }

    void seek(double target)
    {
        // Live routes cannot seek, and seeking waits until a duration is known so the target can
        // be bounded.
        if (player == null || route != null && route.live()) return;
        double duration = duration();
        if (duration <= 0)
        {
            Toast.makeText(this, t("Waiting for source duration", "正在等待片源时长"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Clamps the target to 0 through duration minus 0.25 s: with duration 100, 130 becomes
        // 99.75 and −10 becomes 0.
        double bounded = Math.max(0, Math.min(duration - 0.25, target));
        // The fixture seeks inside the player, while subscription media is reopened at the new
        // position.
        if (fixture != null) { player.seekTo((long)(bounded * 1000)); ended = false; }
        else openAt(bounded, false);
        showControls();
    }

    void jumpPicker()
    {
        double duration = duration();
        if (duration <= 0) return;
        String[] values = { "0%", "25%", "50%", "75%" };
        new AlertDialog.Builder(this)
            .setTitle(t("Jump to", "跳转到"))
            .setItems(values, (dialog, index) -> seek(duration * index / 4))
            .show();
    }

    void nextEpisode()
    {
        if (route == null || route.detail() == null || route.episode() + 1 >= route.detail().episodes().size()) return;
        // The current episode's progress is saved before the route moves to the next episode,
        // which starts at offset 0.
        AppState.progress(this, route, globalPosition(), ended);
        route = new MediaStream.Route("movie", route.detail(), route.episode() + 1, null, null, 0);
        openAt(0, false);
    }

    void channel(int delta)
    {
        if (route == null || route.channel() == null || AppState.session == null) return;
        java.util.List<Catalog.Channel> list = AppState.session.channels;
        int index = 0;
        // Finds the current channel's index, defaulting to 0 when it is not in the list.
        for (int i = 0; i < list.size(); i++) if (list.get(i).id().equals(route.channel().id())) index = i;
        // Adding the list size before the modulo wraps backwards: index 0 with delta −1 in a list
        // of 5 selects index 4.
        setChannel(list.get((index + delta + list.size()) % list.size()));
    }

    void setChannel(Catalog.Channel channel)
    {
        // Saves progress for the channel being left before replacing the route with a live route
        // for the new one.
        AppState.progress(this, route, globalPosition(), false);
        route = new MediaStream.Route("live", null, 0, channel, null, 0);
        title.setText(channel.title());
        openAt(0, false);
    }

    void channelPicker()
    {
        if (AppState.session == null) return;
        String[] names = new String[AppState.session.channels.size()];
        for (int i = 0; i < names.length; i++) names[i] = AppState.session.channels.get(i).title();
        new AlertDialog.Builder(this)
            .setTitle(t("Channels", "频道"))
            .setItems(names, (dialog, index) -> setChannel(AppState.session.channels.get(index)))
            .show();
    }

    void info()
    {
        new AlertDialog.Builder(this)
            .setTitle(t("Video Info", "视频信息"))
            .setMessage(metrics)
            .setPositiveButton(t("Done", "完成"), null)
            .show();
    }

    /**
     * Formats whole seconds as h:mm:ss with negative values shown as zero, e.g. 3725.9 becomes
     * 1:02:05.
     */
    String clock(double seconds)
    {
        long value = (long) Math.max(0, seconds);
        return String.format(Locale.ROOT, "%d:%02d:%02d", value / 3600, value / 60 % 60, value % 60);
    }

    /**
     * Refreshes the clock and timeline, tracks live watch time, saves progress, ends programmes
     * that passed their duration, and rebuilds the metrics JSON; it is only called from the
     * ticker, which checks for a player first.
     */
    void tick()
    {
        double p = globalPosition();
        double d = duration();
        position.setText(clock(p) + (d > 0 ? " / " + clock(d) : route != null && route.live() ? " · " + t("Live", "直播") : ""));
        timeline.setVisibility(route != null && route.live() ? View.GONE : View.VISIBLE);
        // Progress is in thousandths of the duration, capped at 1000: 900 s of 3600 gives 250; the
        // secondary bar adds the buffered time ahead of the position.
        timeline.setProgress(d > 0 ? (int) Math.min(1000, p / d * 1000) : 0);
        timeline.setSecondaryProgress(d > 0 ? (int) Math.min(1000, (p + player.getTotalBufferedDuration() / 1000.0) / d * 1000) : 0);
        long now = SystemClock.elapsedRealtime();
        // Watch time counts only while playing and after a previous tick, and each tick adds at
        // most 2 s, so a long gap between ticks is not counted in full.
        if (player.isPlaying() && lastTick > 0 && route != null && route.channel() != null)
            AppState.watched(this, route.channel(), Math.min(2, (now - lastTick) / 1000.0));
        lastTick = now;
        // Progress is persisted at most once every five seconds from here; other paths save on
        // end, channel change and release.
        if (now - lastSave >= 5000) { AppState.progress(this, route, p, ended); lastSave = now; }
        // A programme on a live route has a fixed length, so once the position passes it the
        // player pauses and the programme is stored as finished.
        if (route != null && route.programme() != null && p >= route.duration() && !ended)
        {
            ended = true;
            player.pause();
            AppState.progress(this, route, p, true);
            showControls();
        }
        // Any failure while collecting metrics is ignored and the previous metrics text stays in
        // place.
        try
        {
            Format video = player.getVideoFormat();
            Format audio = player.getAudioFormat();
            DecoderCounters v = player.getVideoDecoderCounters();
            DecoderCounters a = player.getAudioDecoderCounters();
            JSONObject o = new JSONObject()
                .put("app", "Pelrivex Android TV " + BuildConfig.VERSION_NAME)
                .put("position", p)
                .put("duration", d)
                .put("playing", player.isPlaying())
                .put("firstFrame", firstFrame)
                .put("videoFrames", v == null ? 0 : v.renderedOutputBufferCount)
                .put("audioBuffers", a == null ? 0 : a.renderedOutputBufferCount)
                .put("audioSamples", probe.samples)
                .put("audioRms", probe.rms());
            if (video != null)
                o.put("resolution", video.width + " × " + video.height)
                    .put("videoCodec", video.sampleMimeType)
                    .put("frameRate", video.frameRate);
            if (audio != null) o.put("audioCodec", audio.sampleMimeType).put("sampleRate", audio.sampleRate);
            metrics = o.toString(2);
        }
        catch (Exception ignored) { }
    }

    //endregion
    //region Controls and lifecycle

    void showControls()
    {
        visible = true;
        controls.setVisibility(View.VISIBLE);
        // Showing the controls always moves focus to Play and restarts the hide timer.
        play.requestFocus();
        armHide();
    }

    void hideControls()
    {
        visible = false;
        controls.setVisibility(View.GONE);
        // Focus goes back to the video surface so D-pad keys reach dispatchKeyEvent while the
        // controls are hidden.
        surface.requestFocus();
    }

    void armHide()
    {
        main.removeCallbacks(hide);
        // The hide timer is only armed while playing, so paused, buffering or failed playback
        // keeps the controls on screen.
        if (player != null && player.isPlaying()) main.postDelayed(hide, 5000);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only key-down events are handled here; key-up and repeats of other kinds go to the
        // default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_BACK) { onBackPressed(); return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seek(globalPosition() + 30); return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_REWIND) { seek(globalPosition() - 30); return true; }
        // On live routes Channel Up and Media Next go to the next channel and Channel Down and
        // Media Previous to the previous one, before the play and D-pad keys are checked.
        if (route != null && route.live() && (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN || key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS))
        {
            channel(key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_MEDIA_NEXT ? 1 : -1);
            showControls();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { toggle(); return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY) { if (player != null) player.play(); return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) { if (player != null) player.pause(); showControls(); return true; }
        // While the controls are hidden, Select, Up and Down only bring them back, and Left and
        // Right seek by 30 s instead of moving focus.
        if (!visible && java.util.Arrays.asList(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN).contains(key))
        { showControls(); return true; }
        if (!visible && key == KeyEvent.KEYCODE_DPAD_LEFT) { seek(globalPosition() - 30); return true; }
        if (!visible && key == KeyEvent.KEYCODE_DPAD_RIGHT) { seek(globalPosition() + 30); return true; }
        // Any other key counts as interaction and keeps the controls up for another five seconds
        // before normal focus handling runs.
        armHide();
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed()
    {
        // Back first hides visible controls; it closes the player when they are already hidden or
        // after a failure.
        if (visible && !failed) hideControls(); else finish();
    }

    /**
     * Releases the player once per creation (guarded by released), saving progress and storing the
     * position in fixturePosition and the route so the next createPlayer resumes there.
     */
    void release()
    {
        if (released) return;
        released = true;
        main.removeCallbacks(ticker);
        main.removeCallbacks(hide);
        if (player != null)
        {
            double p = globalPosition();
            AppState.progress(this, route, p, ended);
            fixturePosition = p;
            if (route != null) route = route.seek(p);
            surface.setPlayer(null);
            // The media session is released before the player it wraps.
            if (mediaSession != null) { mediaSession.release(); mediaSession = null; }
            player.release();
            player = null;
        }
        getWindow().getDecorView().setKeepScreenOn(false);
        if (AppState.activePlayer == this) AppState.activePlayer = null;
    }

    @Override protected void onStop()
    {
        release();
        super.onStop();
    }

    @Override protected void onStart()
    {
        super.onStart();
        // onCreate has already built the player on the first start, so it is only rebuilt after
        // onStop released it.
        if (released) createPlayer();
    }

    @Override protected void onDestroy()
    {
        // The dialog and the reporter are closed before release, which saves the final progress.
        if (playbackError != null) playbackError.dismiss();
        if (reporter != null) reporter.close();
        release();
        super.onDestroy();
    }

    //endregion

    static final class PlaybackTimeline extends View
    {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int played;
        int buffered;

        PlaybackTimeline(Context context)
        {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Redraws only when the value changes, since tick sets both values twice a second.
         */
        void setProgress(int value) { if (played != value) { played = value; invalidate(); } }
        void setSecondaryProgress(int value) { if (buffered != value) { buffered = value; invalidate(); } }

        @Override protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            paint.setColor(0xff273247);
            canvas.drawRoundRect(0, 0, w, h, h / 2, h / 2, paint);
            paint.setColor(0xff657089);
            // Widths scale from 0–1000 to pixels: a value of 250 on an 800 px wide view spans 200
            // px.
            canvas.drawRoundRect(0, 0, buffered * w / 1000f, h, h / 2, h / 2, paint);
            paint.setColor(MainActivity.ORANGE);
            canvas.drawRoundRect(0, 0, played * w / 1000f, h, h / 2, h / 2, paint);
        }
    }
}
