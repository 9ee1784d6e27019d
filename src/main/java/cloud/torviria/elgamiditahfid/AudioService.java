/*
 * onStartCommand, the playlist receiver and the MediaPlayer callbacks all drive playback. Every
 * state change goes through setState, which copies it into the playlist and broadcasts it. play
 * always releases the old MediaPlayer before it makes a new one, and the prepared flag guards
 * every call that needs a prepared player. The cache service is bound in onCreate; until it
 * connects, cacheService is null and each track plays from its uri.
 */
package cloud.torviria.elgamiditahfid;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the playlist it is given with MediaPlayer: an asset from the playlist's asset
 * folder, a downloaded episode from its cache file, anything else from its uri. It is started with
 * the PLAY, PAUSE, STOP, PREV and NEXT actions, bound by the screens, and reports what it does as
 * local broadcasts. A PLAY for a playlist it does not hold, as a download-then-play PendingIntent
 * sends, fires the intent's playlist load and plays once the playlist manager has loaded it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
                                                    MediaPlayer.OnCompletionListener,
                                                    MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "cloud.torviria.elgamiditahfid.audio.action.";
    private static final String BROADCAST_PREFIX = "cloud.torviria.elgamiditahfid.broadcast.";
    private static final String EXTRA_PREFIX = "cloud.torviria.elgamiditahfid.extra.";
    /**
     * The name uses the playlist manager's prefix, not EXTRA_PREFIX, because it is read from that
     * manager's broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "cloud.torviria.elgamiditahfid.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used to move playlist-manager callbacks from their worker threads onto the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The running instance, for the playlist managers' static calls; used on the main thread only.
     */
    private static AudioService instance;

    /**
     * The PLAYER_TYPE of the screens that play through this service.
     */
    public int playerType;
    /**
     * The index of the loaded track in the playlist, or -1.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next releasePlayer. Position, duration, seek and resume check
     * it because MediaPlayer does not accept them before preparation.
     */
    private boolean prepared;
    /**
     * These describe the source chosen by the last play and are not cleared on release, so their
     * getters also require a player.
     */
    private boolean streaming;
    private boolean playingFromCache;
    private boolean cacheEnabled = true;
    private boolean playWhenReady = true;
    /**
     * In milliseconds; 0 starts the track from the beginning.
     */
    private int seekOnPrepared;

    /**
     * The play request held while its playlist loads. pendingPlaylistId also decides which loaded
     * playlist is kept, and pendingTitle replaces the now-playing text in the meantime.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private String pendingTitle;
    /**
     * Set by onPlaylistLoaded for the pending id. The receiver acts only once it is set, so a
     * manager broadcast that comes before the matching callback is ignored.
     */
    private Playlist loadedPlaylist;
    private BroadcastReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, play cannot use the cache and streams even downloaded episodes.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it loaded.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The work runs on the main thread, where instance and the pending fields are used.
        // instance is checked inside the Runnable because the service may be destroyed before it
        // runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    // Only a playlist whose id matches the waiting request is kept for it; every
                    // loaded playlist still goes to keepInStep.
                    if (loaded != null && loaded.id != null && loaded.id.equals(instance.pendingPlaylistId)) {
                        instance.loadedPlaylist = loaded;
                    }
                    instance.keepInStep(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it expanded. It serves
     * a waiting play request as a loaded playlist does.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Binding ties the cache service's lifetime to this service. BIND_AUTO_CREATE creates it
        // when needed, and onDestroy releases the connection.
        bindService(new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player and the receiver go before instance is cleared, so a playlist callback posted
        // earlier that runs afterwards finds no instance and does nothing.
        releasePlayer();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // PLAYER_TYPE carries over: a request without it keeps the previous value.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        if (action.equals(getPlayAction())) {
            // Without TRACK_INDEX the playlist's current index is played again, or 0 when there is
            // no playlist, which play then ignores.
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            int seekTo = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // An id that differs from the held playlist defers the play. No id, or the same id,
            // plays from the current playlist at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, trackIndex, seekTo);
            } else {
                play(trackIndex, seekTo);
            }
        } else if (action.equals(getPauseAction())) {
            // PAUSE works as a toggle: Playing pauses and reports the position, Paused resumes,
            // and in Preparing or Stopped it does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition(player.getCurrentPosition());
            } else if (state == PlaybackState.Paused && prepared) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction())) {
            // play runs only when the move succeeds; a false result leaves playback as it is.
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Keeps the request until the playlist manager named by PLAYLIST_MANAGER_PREFIX broadcasts
     * that it loaded or expanded the playlist, and fires the load that PLAYLIST_LOAD_INTENT carries.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int trackIndex, int seekTo) {
        // A newer request replaces an older one: its receiver is unregistered below and any
        // playlist already loaded for it is dropped.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        pendingSeekTo = seekTo;
        pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        loadedPlaylist = null;
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                // The broadcast's PLAYLIST_ID must match the playlist passed in by
                // onPlaylistLoaded. Any other playlist from the same manager is ignored and the
                // receiver stays registered.
                if (loadedPlaylist != null && loadedPlaylist.id.equals(loaded.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    broadcastManager.unregisterReceiver(this);
                    playlistReceiver = null;
                    pendingPlaylistId = null;
                    pendingTitle = null;
                    setPlaylist(loadedPlaylist);
                    // setPlaylist comes first, so play checks the index against the newly loaded
                    // list.
                    play(pendingTrackIndex, pendingSeekTo);
                }
            }
        };
        String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        // Action names are built from the sender's prefix: prefix P gives P +
        // "broadcast.PLAYLIST_LOADED". A request without the extra makes the prefix "null".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        // The category is required because every sender adds CATEGORY_DEFAULT, and a filter
        // without it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                // The load is fired only after the receiver is registered, so an early answer
                // still reaches it.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                broadcastError(e.toString());
            }
        }
        // Tells the screens to read getNowPlayingText again, which now returns pendingTitle.
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
    }

    /**
     * A playlist that a manager loaded or expanded again replaces the one being played, if it is
     * the same podcast's; the loaded track keeps its place.
     */
    private void keepInStep(Playlist newPlaylist) {
        // The reference test skips the playlist already in use; isSamePlaylist decides whether the
        // new one stands for the same podcast.
        if (playlist != null && newPlaylist != null && newPlaylist != playlist && playlist.isSamePlaylist(newPlaylist)) {
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.playbackState = state;
            setPlaylist(newPlaylist);
            // setPlaylist has found the loaded track again by uri. Setting the new list's current
            // index to it keeps the list's cursor on that track; -1 is passed when the list no
            // longer holds it.
            newPlaylist.setCurrentIndex(currentTrackIndex);
        }
    }

    private void play(int trackIndex, int seekTo) {
        // An invalid index leaves the current player untouched.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The old player is released first, so there is never more than one MediaPlayer.
        releasePlayer();
        // Compared before currentTrackIndex is overwritten. Playing the same index again, such as
        // a resume with SEEK_TO, sends no TRACK_CHANGED.
        boolean trackChanged = trackIndex != currentTrackIndex;
        playlist.setCurrentIndex(trackIndex);
        currentTrackIndex = trackIndex;
        currentItem = playlist.getItem(trackIndex);
        if (trackChanged) {
            Intent changed = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
            changed.putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex);
            broadcast(changed);
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
        }
        seekOnPrepared = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        playingFromCache = false;
        try {
            String uri = currentItem.uri;
            if (currentItem.isAsset()) {
                // Assets live inside the APK, so they are opened as a descriptor with an offset
                // and a length. The descriptor can be closed once setDataSource has taken it.
                AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else if (cacheEnabled && cacheService != null && cacheService.isDownloaded(uri) && new File(cacheService.getPath(uri)).exists()) {
                player.setDataSource(cacheService.getPath(uri));
                playingFromCache = true;
            } else {
                player.setDataSource(uri);
                // Only network tracks count as streaming; a local path played from its uri does
                // not.
                streaming = currentItem.isDownloadable();
            }
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once; onPrepared or onError comes later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.toString());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The seek comes before start, so playback begins at the requested position.
        if (seekOnPrepared > 0) {
            mediaPlayer.seekTo(seekOnPrepared);
        }
        if (playWhenReady) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * At the end of a track the playlist moves on as its repeat mode says; at the end of the
     * playlist playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        broadcastError("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so whoever holds it can read the state without the service.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // currentItem is Parcelable; it is null until a track has been loaded.
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        intent.putExtra(EXTRA_PREFIX + "FILE", currentItem.uri);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Each broadcast carries CATEGORY_DEFAULT, so it matches receivers whose filters name that
        // category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The loaded track keeps its place if the new playlist holds it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Example: the loaded track was at index 3 and is at 0 in a refreshed list, so
        // currentTrackIndex becomes 0, and a later PLAY of index 0 counts as the same track.
        currentTrackIndex = newPlaylist != null && currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
    }

    /**
     * Whether a downloaded episode is played from its cache file rather than from the network.
     */
    public void setCacheEnabled(boolean enabled) {
        // Read in play, so it takes effect on the next track; the loaded track keeps its source.
        cacheEnabled = enabled;
    }

    /**
     * Whether a prepared track starts playing at once.
     */
    public void setPlayWhenReady(boolean start) {
        // Read in onPrepared, so it applies from the next preparation.
        playWhenReady = start;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * @return the loaded track, or AudioItem.empty() when there is none
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        // While a request waits for its playlist, the requested title is shown instead of the
        // loaded track.
        if (pendingTitle != null) {
            return pendingTitle;
        }
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingFromCache() {
        return player != null && playingFromCache;
    }

    /**
     * @return the position in milliseconds, or -1 when no track is prepared
     */
    public int getPosition() {
        // -1 also covers Preparing and Stopped.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in milliseconds, or -1 when no track is prepared
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is ignored, not stored; the broadcast reports the requested
        // position.
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    /**
     * onStartCommand compares actions with these strings, so senders must use exactly these, each
     * being ACTION_PREFIX plus a name such as PLAY.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
