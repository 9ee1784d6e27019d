/*
 * Drives a podcast episode list screen: it builds or loads a playlist of episodes, shows it in a
 * RecyclerView through PodcastListAdapter, and passes play, pause, download, ringtone, share and
 * track-info requests to background services. Playback goes through a bound AudioService and
 * downloaded files through a bound AudioCacheService; onStart binds both and registers four local
 * broadcast receivers, and onStop saves, unbinds and unregisters. Playlists come from
 * Podcast26210_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * with broadcasts, while the playlist object itself travels through the manager's static
 * setCurrentPlaylist and getCurrentPlaylist. A CacheSyncTask runs on a worker thread whenever
 * either service connects or a cache file finishes loading, matching each item's cache status to
 * the files on disk and to the playback state. The track info dialog state and the refresh
 * animation flags survive recreation through onSaveInstanceState and onCreate.
 */
package cloud.torviria.elgamiditahfid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is also the adapter's click and context menu listener: onEpisodeSelected opens an
 * episode, and buildContextMenu together with onContextItemSelected form the per-row action menu.
 */
public class Podcast26209 extends AndromoActivity
                              implements View.OnClickListener,
                                         PodcastListAdapter.EpisodeClickListener,
                                         PodcastListAdapter.EpisodeContextMenuListener {

    /**
     * Root folder for this screen's playlist files; onCreate and refreshPlaylist both append
     * "/podcast_playlist_0", giving "Podcast26209/podcast_playlist_0", which onPrepareDialog puts
     * in front of asset uris when opening them.
     */
    private static final String BADGED_CACHE_FOLDER = "Podcast26209";
    /**
     * Cache index file names. The cache service merges LAST_AUDIO_CACHE_FILENAME and then selects
     * AUDIO_CACHE_FILENAME, both on connection and on each later onStart, and a LOADED broadcast
     * naming either file triggers a cache sync.
     */
    private static final String LAST_AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "Podcast26209_cache.dat";
    /**
     * File the playlist manager loads from and saves to; loadPlaylist, refreshPlaylist,
     * savePlaylist and the load intent inside createPlayIntent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Podcast26209_playlist.json";
    /**
     * Item class name stored on each playlist this activity builds itself, in onCreate and in
     * refreshPlaylist alike.
     */
    private static final String AUDIO_ITEM_CONTENT_TYPE = "cloud.torviria.elgamiditahfid.Podcast26209_Episode";

    /**
     * Ids of the managed dialogs: showDialog creates each once through onCreateDialog and refills
     * it in onPrepareDialog on every show, until removeDialog discards the instance so the next
     * show builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Runtime permission request codes. The same values are stored in pendingRequestCode and pick
     * the RingtoneManager type in setRingtoneWithPermission and onRequestPermissionsResult: 1
     * ringtone, 2 notification sound, 3 alarm sound.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Player type set on the audio service before each playback request and sent as the
     * PLAYER_TYPE extra in the start and play intents.
     */
    private static final int PLAYER_TYPE_MULTIPLE = 2;

    /**
     * Context menu group ids. buildContextMenu adds each entry with one of these as its group and
     * the playlist index as its item id, and onContextItemSelected dispatches on the group to
     * choose the action and uses the item id to find the episode.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_RESUME = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Static, so every instance sees the same value; buildContextMenu offers the download entries
     * only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper that isParentReachable asks whether up navigation has a parent to go to.
     */
    private static AndromoActivity.ParentNavigationHelper helper = new AndromoActivity.ParentNavigationHelper();

    /**
     * Last text shown in the status line; kept so onSaveInstanceState can store it under
     * "StatusText" and onCreate can show it again.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding completes
     * asynchronously after onStart, so the playback paths check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound is set when the connection arrives, requested when bindService is called. onStart
     * binds only when both are false, and onStop unbinds when either is true, so a bind still in
     * progress is also undone.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Written on the main thread and read by CacheSyncTask and isCachedFileAvailable on a worker
     * thread, which is why those readers copy it into a local first; onStop sets it to null after
     * unbinding.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All four receivers are registered with this local manager in onStart and removed in onStop,
     * so only broadcasts sent through the app's own LocalBroadcastManager reach them.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is referenced at a time: startCacheSync cancels the previous one, and
     * onStop cancels and drops the last.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View infoDialogView;

    /**
     * Contents of the track info dialog. showTrackInfo sets them, onPrepareDialog reads them, and
     * they are saved and restored under the TrackInfo* keys so a recreated activity can redraw the
     * same dialog; infoScrollY restores the description's scroll offset.
     */
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose info is being fetched, and the task fetching it. pendingItem is saved as
     * "GettingTrackInfo", and onCreate treats a restored one as a track info restore. Both are
     * cleared when a result or an error arrives, and the task is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Volatile because it may be read off the main thread. isDifferentFromLastHtml compares a live
     * stream uri with it, and onPrepareDialog skips the fetch when they are equal; it is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that the manager must expand. It decides
     * between loading a saved playlist and building one on the spot, and onStop and onRestart act
     * on the playlist only while it is true.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoplay track is pending, the first track is played once both the audio
     * service and the playlist are ready; onCreate clears it.
     */
    private boolean resumePending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressRunning means the refresh animation should run even if the menu item does not exist
     * yet; needRefresh keeps the refresh item in the options menu. Both are saved across
     * recreation.
     */
    private boolean progressRunning;
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; its OK button or a cancel clears it, and it is
     * saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It is replaced as a whole when the manager broadcasts a loaded or
     * expanded playlist, or by the service's copy when the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot listData;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;
    /**
     * -1 until onCreate sets the theme default; share uses it to pick a display name when there is
     * no other text.
     */
    int toolbarColor = -1;
    /**
     * The ringtone request waiting for a permission or settings result: a request code and the
     * playlist index it applies to, -1 for none. Each path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Default play mode from PodcastPreferences, read again on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One reused toast, so quick repeat or shuffle taps replace the shown text rather than queue
     * one toast per tap.
     */
    private Toast toast = null;
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * Gates for context menu actions: the ringtone, notification and alarm handlers check their
     * flag before acting, and share is checked both when building and when handling the menu.
     * showShareAction decides whether the options menu keeps its share item as an action.
     */
    private boolean ringtoneActionEnabled = false;
    private boolean notificationActionEnabled = false;
    private boolean alarmActionEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Flip-flop state for blinkTimer: the next tick shows the time view when it is true and hides
     * it when it is false, then inverts it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity object is built on the main thread, so posts run on the main
     * looper; the track info callbacks use it for their dialog work.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int screenRotationIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * by whichever of onServiceConnected or setupAdapter first finds both the service and the
     * playlist ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service. The service instance is read from the binder's
     * reference, and the list is then matched with whatever playlist the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference's get() can yield null, so the block below runs only with a live
            // service and an existing playlist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it: the same playlist is adopted
                // here, a different one is not replaced at this step, though a pending autoplay
                // below still switches it through playTrack. An empty or absent service playlist
                // is replaced by this screen's own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's copy, which carries the playback state.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_MULTIPLE;
                        audioService.setCacheEnabled(isCacheEnabled());
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_MULTIPLE;
                    audioService.setCacheEnabled(isCacheEnabled());
                }
                // Cache statuses are synced now that the playback state can be read. An autoplay
                // index wins over resumePending, and both are consumed here so setupAdapter does
                // not start playback a second time.
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu recomputes whether the go-to-current-track
            // item is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the download cache service. On connection it opens the cache index files,
     * attaches the service to the adapter and starts a status sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The last-used cache file is merged before this screen's cache file is selected;
            // onStart repeats the same pair, in the same order, when the service is already bound.
            cacheService.mergeCache(LAST_AUDIO_CACHE_FILENAME);
            cacheService.selectCache(AUDIO_CACHE_FILENAME);
            // Caching is switched on in the player only when it is playing this very playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter is detached from the cache so its rows stop reading a service that is
            // gone.
            cacheServiceBound = false;
            listData = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick alternates the current time view between shown and hidden. Starting with the flag
     * false, the first tick hides the view and sets the flag, and the second shows it and clears
     * the flag.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and elapsed time, then posts itself again
     * after 1000 ms while audio is playing, so it stops on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 stands for no position. The bar still receives it, but the label shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Used for download-and-play: it is handed to the cache service as the auto-play action of a
     * download. With flags 0, a PendingIntent with the same request code and an equal intent is
     * reused with its old extras. Callers therefore pass a fresh NotificationIdGenerator.nextId()
     * each time.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String title,
                                                 int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * The intent names the track index, the playlist id when a playlist is known, and the playlist
     * manager prefix. It also carries a pending intent that loads PLAYLIST_FILENAME through the
     * playlist manager, which the handler of the play action can fire. That pending intent gets
     * its own request code from NotificationIdGenerator.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        final Intent intent = new Intent("cloud.torviria.elgamiditahfid.audio.action.PLAY",
                                         null,
                                         context,
                                         AudioService.class);
        intent.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", PLAYER_TYPE_MULTIPLE);
        if (playlist != null) {
            intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast26210_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("cloud.torviria.elgamiditahfid.extra.TITLE", title);
        }
        final Intent playlistIntent = Podcast26210_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        final PendingIntent playlistIntentPending = PendingIntent.getService(context,
                                                                             NotificationIdGenerator.nextId(),
                                                                             playlistIntent,
                                                                             0);
        intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYLIST_LOAD_INTENT", playlistIntentPending);
        return intent;
    }

    /**
     * Builds share text as "title (artist, album, date) uri" wrapped in the listening_to string.
     * Missing parts drop out with their commas: title "Ep 1" with only a date gives "Ep 1 (date)
     * uri", and with artist A and album B but no date "Ep 1 (A, B) uri". Without a title the uri
     * alone is used, and with neither the string is formatted with an empty argument. Dates are
     * parsed by DateParser and formatted abbreviated, date only.
     */
    final private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                if (haveArtist || haveAlbum || haveDate) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveDate) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveDate) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveDate) {
                        Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // After a non-empty title this always holds, so a single space always separates
                // the title part from the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                result = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Entry point for applying an episode as a sound. The code and index are stored first because
     * the permission answer arrives later, in onRequestPermissionsResult, which reads the index
     * back. Without WRITE_EXTERNAL_STORAGE it either explains and asks on OK or asks at once; with
     * it, it applies the sound at once and clears the pending pair.
     */
    final private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog appears when the system reports one is due. Its OK requests the
            // permission with the stored code, while Cancel or dismissing it drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener() {

                                      @Override
                                      public void onClick(DialogInterface dialog, int button) {
                                          switch (button) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Podcast26209.this, new String[] { permission }, pendingRequestCode);
                                                  break;
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingItemIndex = -1;
                                                  break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {

                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingItemIndex = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(Podcast26209.this, new String[] { permission }, requestCode);
            }
        } else {
            // Permission already held: the request code is mapped to the RingtoneManager type. An
            // unknown code applies nothing but still clears the pending pair.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to LOAD PLAYLIST_FILENAME, passing the given limit as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the broadcasts that follow:
     * PLAYLIST_LOADED installs the playlist, PLAYLIST_NOT_LOADED falls back to refreshPlaylist.
     * Callers pass 86,400,000 ms, one day, except onCreate while track info is shown or being
     * restored, which passes 0.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Podcast26210_PlaylistManager.class);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Final step of the track info flow, called from a loader callback. It drops the pending task
     * and item, then posts to the main handler so the dialog work runs on the main looper whatever
     * thread invoked the callback; there it removes the progress dialog, fills the trackInfo
     * fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String description = "";
                    // No metadata, or the shared empty instance, gives a title-only dialog: the
                    // shoutcast text stays empty, so onPrepareDialog hides that section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = description;
                        trackInfoArtist = "";
                    } else {
                        // With metadata the title gains the stream title after a blank line, and
                        // the shoutcast text becomes five lines: online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        final String LINE_SEPARATOR = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        description = getString(metadata.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + LINE_SEPARATOR;
                        description += getString(R.string.metadata_current_listeners,
                                                 metadata.currentListeners,
                                                 metadata.uniqueListeners) + LINE_SEPARATOR;
                        description += getString(R.string.metadata_peak_listeners,
                                                 metadata.peakListeners) + LINE_SEPARATOR;
                        description += getString(R.string.metadata_max_listeners,
                                                 metadata.maxListeners) + LINE_SEPARATOR;
                        description += getString(R.string.metadata_bitrate,
                                                 metadata.bitrate);
                        trackInfoShoutcast = description;
                        trackInfoArtist = "";
                    }
                    // Album and year are always blank here, so their sections are hidden; the
                    // description comes from the item and the scroll offset starts again at the
                    // top.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the preference "REPEAT_MODE", stored
     * as the enum name through commit, which writes synchronously. It then shows toastText when
     * given. The menu items pass null, so only the repeat indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("cloud.torviria.elgamiditahfid.SoundBoardActivity",
                                                             Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons, so callers switch on BUTTON_POSITIVE and treat any other
     * button as a refusal; back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks for
     * the file at the service's cache path. The field is read once, because the cache sync calls
     * this off the main thread while onStop may clear it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getDirectory(), fileName).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml, so a null uri also skips the
     * fetch and leads to empty metadata.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * From API 23 on, changing a system sound needs a grant the user gives in Settings. The
     * pending pair is stored, then OK opens the app's write-settings page for a result with
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE; onActivityResult checks again and continues with
     * setRingtoneWithPermission. Refusing clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {

                              @Override
                              public void onClick(DialogInterface dialog, int button) {
                                  switch (button) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:cloud.torviria.elgamiditahfid"));
                                          startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                          break;
                                      default:
                                          pendingRequestCode = -1;
                                          pendingItemIndex = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {

                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingItemIndex = -1;
                              }
                          });
    }

    // Carries the current track and playback state of the service's playlist over to the new one.
    private void replacePlaylistState(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service's playlist does
        // not match the field playlist, state is carried over only if the service playlist is the
        // same one as newPlaylist; otherwise the method returns and the service keeps its
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is preferred. If it is -1, or points at a
                    // different item from the one playing, the playing item is looked up in the
                    // new playlist, first as the same object and then by uri. For example, index
                    // -1 with the playing uri at position 5 of the new list gives 5; an index that
                    // is not valid there leaves the current index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !audioService.getCurrentItem().isSameAs(servicePlaylist.getItem(index))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, and the
                // service is then switched to the new playlist, also when it had none.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_MULTIPLE;
        }
    }

    /**
     * Stores the text for saved state and shows it in the track title view. The view is looked up
     * lazily because playTrack and onStop set the cached reference to null.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the index as current and, when the adapter yields an item and the service is bound,
     * hands the playlist to the service and starts its play action for that index. A stored
     * position of 0 or more from the cache service goes along as SEEK_TO, so a rewound track
     * starts at 0. Without an adapter item or a service nothing starts, though the current index
     * has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_MULTIPLE;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int position = cacheService.getIndex(item.uri);
                if (position >= 0) {
                    intent.putExtra("cloud.torviria.elgamiditahfid.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Makes setStatusText look the title view up again next time.
            titleView = null;
            // When the service is not bound, the same play intent is used to bind, and
            // audioConnection finishes the setup once the connection arrives.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks and then hands off to SetRingtoneService. The checks run in order: external storage
     * mounted, a playlist, a valid index, not a live stream, and for the ringtone type a device
     * with telephony. Each failure shows a long toast and returns; the service's result broadcasts
     * reach SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("cloud.torviria.elgamiditahfid.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("cloud.torviria.elgamiditahfid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("cloud.torviria.elgamiditahfid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                       getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG).show();
    }

    /**
     * Constant true; the service connection passes it to setCacheEnabled.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Localized name of a RingtoneManager type for the error toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Builds an empty playlist template and hands it to the manager through the static setCurrentPlaylist
     * before EXPAND starts; the manager fills it from the four track resource arrays. The path,
     * sort, repeat and detail class match what onCreate uses for a non-expandable playlist. The
     * result comes back as PLAYLIST_EXPANDED, or as an ERROR carrying ERROR_EXPANDING, and both
     * stop the refresh animation.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Podcast26210_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = BADGED_CACHE_FOLDER + "/podcast_playlist_0";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        // getPlayOrder still reads the current playlist at this point, so a refresh keeps the
        // shuffle choice.
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = AUDIO_ITEM_CONTENT_TYPE;
        Podcast26210_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast26209_track_files);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast26209_track_titles);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast26209_track_descriptions);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast26209_track_types);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist and cache to the list, creating the adapter on first use, then
     * restores the scroll position. With a bound service, a pending autoplay index, or
     * resumePending for track 0, starts playback only when the service is stopped or is paused on
     * another playlist, and the pending value is consumed either way. Without a service,
     * onServiceConnected handles it instead.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService,
                                                           R.layout.podcast_list_row_podcast26209));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the test reads: stopped, or paused on a different
                // playlist. A service paused on this playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!resumePending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    /**
     * Shuffle mode comes from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the index saveState stored under "listIndex", or to the top (0) when none was
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, turning -1 (no row fully visible) into 0, and, with a
     * playlist, its playback state name and current index. Runs on each pause and before a refresh
     * so the list comes back to the same place.
     */
    private void saveState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and plays the same playlist as the list; the receivers
     * and the previous and next buttons use it to tell whether the service is playing this
     * screen's episodes.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A new task starts on every call, and the one before it is cancelled, so onStop cancels the
     * only one left. AsyncTask.execute uses the serial executor, so overlapping syncs run one after
     * another, not in parallel.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * True when the device reports a phone type. A missing TelephonyManager also counts as
     * telephony, so only a reported PHONE_TYPE_NONE blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setAsRingtone refuses to run unless this reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view. progressRunning ends up true only when the item is
     * absent, so onCreateOptionsMenu knows to start the animation.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Started once the menu item exists.
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Collapses the item when present and clears the deferred flag, so a later menu rebuild does
     * not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist, so it is set before SAVE
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Podcast26210_PlaylistManager.class);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast26210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the return from the write-settings screen. With the grant and a complete pending
     * pair it re-enters setRingtoneWithPermission, which checks the storage permission next;
     * without the grant the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons and mode indicators. Play hands the playlist to the service and starts
     * from the playlist's current index, or 0 without a playlist; pause and stop only send their
     * actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_MULTIPLE;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", PLAYER_TYPE_MULTIPLE);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to it; otherwise
                // only the local cursor moves and the list is redrawn to mark the new current row,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.ChangeReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder and stores
                // the result on the playlist only; without a playlist the toast still shows but
                // nothing is stored.
                Playlist.ShuffleMode shuffle;
                String toastText;
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffle;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(toastText);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the mode reads as OFF, so a tap still sets ONE_TRACK on the
                // service and in the preferences.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                //
                // Off -> Repeat single -> Repeat all -> Off
                //
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice: the group is the action and the item id is the playlist
     * index. An item id of -1 or an unknown group goes to super. Each handled group returns true
     * even when its checks fail, so the choice is consumed without further effect.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int selection = item.getItemId();
        if (selection != -1) {
            int parentId = item.getGroupId();
            // Ringtone, notification and alarm share one path: the enable flag, then the
            // write-settings grant through requestWriteSettingsPermission when missing, then the
            // storage permission through setRingtoneWithPermission.
            if (parentId == CONTEXT_MENU_GROUP_RINGTONE) {
                if (ringtoneActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, selection);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, selection);
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_NOTIFICATION) {
                if (notificationActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, selection);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, selection);
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_ALARM) {
                if (alarmActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, selection);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, selection);
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_SHARE) {
                if (shareEnabled) {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(selection);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // An empty description falls back to the listening_to text naming the
                            // display name for toolbarColor.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColorHelper.getDisplayName(this, toolbarColor));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_TRACK_INFO) {
                // Stores the item and opens the progress dialog; onPrepareDialog picks the item up
                // and starts a loader for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selection);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY) {
                // Download and play ignores live streams and items that cannot be downloaded. The
                // auto-play PendingIntent gets a fresh request code, as createPlayPendingIntent
                // requires. With the cache service bound the download starts directly; otherwise a
                // DOWNLOAD intent carries the uri, AUTOPLAY true and the PendingIntent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selection);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = NotificationIdGenerator.nextId();
                        PendingIntent intent = createPlayPendingIntent(this,
                                                                       playlist,
                                                                       selection,
                                                                       audioItem.title,
                                                                       requestCode);
                        if (intent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, intent);
                            } else {
                                Intent downloadIntent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY_INTENT",
                                                        intent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_DOWNLOAD) {
                // Plain download applies the same checks; the intent route sends AUTOPLAY false
                // and no play intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selection);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI",
                                            audioItem.uri);
                            intent.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD) {
                // Cancelling needs the bound cache service; there is no intent route for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(selection);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_STREAM || parentId == CONTEXT_MENU_GROUP_PLAY) {
                playTrack(selection);
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_PAUSE_RESUME) {
                // Pause and stop act only when the chosen row is the service's current track in
                // this playlist, the same condition under which buildContextMenu offers them.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.playerType = PLAYER_TYPE_MULTIPLE;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_STOP) {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.playerType = PLAYER_TYPE_MULTIPLE;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_REWIND) {
                // Rewinding the playing track seeks to 0 and resets its stored position; for
                // another track only the stored position is reset, which playTrack later sends as
                // SEEK_TO 0. Without the cache service a track that is not playing is left alone,
                // and the list is redrawn only when something was rewound.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        // Rewind the playing track and its saved position.
                        audioService.playerType = PLAYER_TYPE_MULTIPLE;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setIndex(playlist.getUri(selection), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setIndex(playlist.getUri(selection), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                result = true;
            } else if (parentId == CONTEXT_MENU_GROUP_DELETE) {
                // Deletion goes through the bound service, or through a DELETE intent while
                // unbound; a DELETED broadcast naming a playlist uri then shows the toast in
                // AudioCacheServiceReceiver.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selection);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI",
                                            audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                result = true;
            } else {
                result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the list, restores dialog and refresh state, then gets the playlist one of three
     * ways: loading the saved expanded playlist through the manager, building it from the four
     * track resource arrays, or, when the manager is already loading, waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26209_activity_title);
        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so changes in the adapter
        // need not lay out the parent again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Any saved bundle counts as valid; the keys read here match those written in
        // onSaveInstanceState.
        boolean validSavedState = savedInstanceState != null;
        if (toolbarColor == -1) {
            toolbarColor = ThemeColorHelper.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        if (validSavedState) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a track info fetch was under way, so it counts as a
            // restore even when the dialog itself was not showing.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // These flags bring back the refresh menu item and its spinner once
            // onCreateOptionsMenu runs.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Index of an episode to play once the service and the playlist are ready; -1 when the
            // extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        //
        // Stop by default, don't resume.
        //
        resumePending = false;
        // With the manager idle, an expandable playlist is loaded with a limit of 24*60*60*1000 =
        // 86,400,000 ms, or 0 while track info is shown or being restored; any other playlist is
        // built here at once and attached.
        if (!Podcast26210_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast26209_track_types,
                R.array.Podcast26209_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same folder, load mode, repeat mode and item class as refreshPlaylist uses, so
                // both routes describe the playlist alike.
                builder.folder = BADGED_CACHE_FOLDER + "/podcast_playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this,
                       R.array.Podcast26209_track_files,
                       R.array.Podcast26209_track_titles,
                       R.array.Podcast26209_track_descriptions,
                       R.array.Podcast26209_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.MANUAL;
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = AUDIO_ITEM_CONTENT_TYPE;
                playlist = trackBuilder.build();
                setupAdapter();
            }
        } else {
            // The manager is busy: with no saved state, expandability is worked out again so the
            // refresh item appears, and the loaded playlist arrives by broadcast once onStart
            // registers the receiver. The spinner starts again if an expand is running.
            if (!validSavedState) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Podcast26209_track_types,
                                                           R.array.Podcast26209_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast26210_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume control is for the currently playing sound.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
        // The rotation is recorded once per creation of the activity.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotationIndex = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The track info dialog is inflated empty here and filled by
     * onPrepareDialog; its OK and its cancel both clear showingTrackInfo so it is not restored.
     * Cancelling the progress dialog stops the loader and removes the dialog, so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(Podcast26209.this);
                infoDialogView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and cleared; the cancel itself
                        // dismisses the dialog either way.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fits the inflated menu to this screen: share becomes an always-shown action when
     * showShareAction is set and is removed otherwise, and refresh stays only while needRefresh is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        boolean retVal = true;
        // The item is kept so the refresh animation can be started and stopped later; a start put
        // off while the menu did not exist happens here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, retVal);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info loader and drops the pending item and the service reference before
     * the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions; anything not handled here, including the repeat items chosen without a
     * playlist, goes on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Acts under the same condition onPrepareOptionsMenu uses for visibility: the service
            // plays this playlist and it has a current track. The playlist reaches the episode
            // screen through the static setCurrentPlaylist.
            case R.id.goto_current_track: {
                boolean foundSong = false;
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && index != -1) {
                        Intent intent = new Intent(this, Podcast26209_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast26210_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        foundSong = true;
                    }
                }
                if (!foundSong) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved first so setupAdapter can restore it when the
                // expanded playlist arrives.
                saveState();
                refreshPlaylist();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // With an active service, the share text is the now-playing text wrapped in
                // listening_to, left out when it equals the no_track string, followed by a space
                // and the playing item's uri. Otherwise the playlist's current item goes through
                // describeItem, and when both give nothing the display-name fallback is used.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColorHelper.getDisplayName(this, toolbarColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list and playback position on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
        configChanging = false;
    }

    /**
     * Runs before each show. For the info dialog it copies the trackInfo fields into the view,
     * hiding each section's heading, rule and text when its field is null or empty. For the
     * progress dialog it starts the loader that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleText = infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View trackInfoArtistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                }
                View trackInfoAlbumHeading = infoDialogView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = infoDialogView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setVisibility(View.GONE);
                    }
                }
                View trackInfoYearHeading = infoDialogView.findViewById(R.id.year_heading);
                View trackInfoYearLine = infoDialogView.findViewById(R.id.year_line);
                TextView trackInfoYearText = infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setVisibility(View.GONE);
                    }
                }
                View trackInfoShoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setVisibility(View.GONE);
                    }
                }
                View trackInfoDescriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it takes effect after the new description text
                        // has been laid out.
                        final ScrollView scrollView = infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable r = new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            };
                            scrollView.post(r);
                        }
                    }
                } else {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Reads the item set by the context menu or restored from the bundle. Live streams use
            // TrackInfoLoader unless the uri matches lastBadHtml, in which case empty metadata is
            // shown at once; assets use TrackInfoFileLoader on an asset file descriptor; other
            // uris use TrackInfoStreamLoader. Each started task is kept in pendingTask so a cancel
            // or onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.TrackInfoCallback listener = new TrackInfoTask.TrackInfoCallback() {

                            @Override
                            public void onGettingTrackInfo(String url, boolean inCache) {
                            }

                            @Override
                            public void onGotTrackInfo(String url, TrackMetadata result) {
                                showTrackInfo(item, result);
                            }

                            // Errors are posted to the main handler, which removes the progress
                            // dialog and shows an alert asking to try later.
                            @Override
                            public void onError(String message) {
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Podcast26209.this);
                                            builder.setTitle(R.string.cant_get_track_info).setMessage(R.string.cant_get_track_info_try_later);
                                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.create().show();
                                        }
                                    });
                                }
                            }

                        };
                        TrackInfoLoader task = new TrackInfoLoader(listener);
                        pendingTask = task;
                        String[] url = new String[1];
                        url[0] = item.uri;
                        task.execute(url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.TrackInfoCallback listener = new TrackInfoTask.TrackInfoCallback() {

                        @Override
                        public void onGettingTrackInfo(String url, boolean inCache) {
                        }

                        @Override
                        public void onGotTrackInfo(String url, TrackMetadata result) {
                            showTrackInfo(item, result);
                        }

                        // For items that are not live streams, the error alert names the title and
                        // the uri and adds the loader's message.
                        @Override
                        public void onError(final String message) {
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Podcast26209.this);
                                        builder.setTitle(R.string.track_has_no_title).setMessage(getString(R.string.cant_display_track_info, item.title, item.uri) + "\n" + message);
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.create().show();
                                    }
                                });
                            }
                        }
                    };
                    // Asset uris are relative to the playlist folder: with folder
                    // "Podcast26209/podcast_playlist_0" and uri "ep1.mp3", the path opened is
                    // "Podcast26209/podcast_playlist_0/ep1.mp3". A null or empty folder leaves the
                    // uri as it is.
                    if (item.isAsset()) {
                        TrackInfoFileLoader task = new TrackInfoFileLoader(listener);
                        pendingTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Podcast26209.this);
                                        builder.setTitle(R.string.cant_get_track_info).setMessage(getString(R.string.cant_display_track_info, item.title, item.uri));
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.create().show();
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoStreamLoader task = new TrackInfoStreamLoader(listener);
                        pendingTask = task;
                        String[] url = new String[1];
                        url[0] = item.uri;
                        task.execute(url);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed and an alert says the track could not be found.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            AlertDialog.Builder builder = new AlertDialog.Builder(Podcast26209.this);
                            builder.setTitle(R.string.cant_get_track_info).setMessage(R.string.could_not_find_current_track);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    });
                }
            }
        }
    }

    /**
     * The go-to-current-track item shows only while the service plays this playlist and the
     * playlist has a current index, the same test onOptionsItemSelected uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean isPlayingPlaylist = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isCurrentPlaylist && index != -1) {
                    isPlayingPlaylist = true;
                }
            }
            gotoCurrentTrack.setVisible(isPlayingPlaylist);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a storage permission request from setRingtoneWithPermission: when the first result
     * is a grant, the stored index is applied with the type that matches the request code. The
     * pending state is cleared afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is fetched again according to the
     * manager's status: EXPANDED expands again, SAVED reloads with a one-day limit (1000*60*60*24
     * = 86,400,000 ms), and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistManagerStatus status = Podcast26210_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: the pending track info item, the dialog fields and their
     * scroll offset, which is taken only while the dialog is showing, the refresh flags and the
     * status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            final View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, which bindService alone keeps alive only while bound, then starts
     * and binds the cache service and registers the four local receivers. Each step is guarded by
     * a flag or a null check, so a repeated onStart neither binds nor registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        //
        // Start the playback service.
        //
        if (!audioServiceBound && !audioBindRequested) {
            // Bind to service.
            audioBindRequested = true;
            Intent intent = new Intent("cloud.torviria.elgamiditahfid.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", PLAYER_TYPE_MULTIPLE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            // Bind to service.
            cacheBindRequested = true;
            Intent intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT asks the system to treat it as being as important as this
            // client while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the cache files are selected again in the same order as on first
            // connection.
            if (cacheServiceBound && cacheService != null) {
                cacheService.mergeCache(LAST_AUDIO_CACHE_FILENAME);
                cacheService.selectCache(AUDIO_CACHE_FILENAME);
            }
        }
        //
        // Register to be notified of cache, playback, ringtone and playlist changes.
        //
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.elgamiditahfid.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.elgamiditahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.elgamiditahfid.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.elgamiditahfid.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.elgamiditahfid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.elgamiditahfid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.torviria.elgamiditahfid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in a fixed order: an expandable playlist is saved unless the manager is already
     * saving or expanding, the sync is cancelled, audio is unbound, the adapter is detached from
     * the cache, the cache service is asked to save while its reference is still set, then it is
     * unbound and the receivers are removed. View references are dropped so they are looked up
     * again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast26210_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // Runs before cacheService is cleared below, since it receives the service reference.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 is ignored and the previous value kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Parent activities for up navigation are read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26209_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Opens the episode screen for a row; negative indexes are ignored. FLAG_ACTIVITY_CLEAR_TOP
     * brings back an episode screen already in the task rather than stacking a new one, and the
     * launch goes through AdLoader, which may show an interstitial first.
     */
    @Override
    public void onEpisodeSelected(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast26209_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The playlist reaches Podcast26209_Episode through the static setCurrentPlaylist before the
        // screen is started.
        Podcast26210_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitialThenStart(this,
               new EpisodeStartIntentFactory(this, intent));
    }

    /**
     * Builds the per-row menu, using the row index as the item id of each entry. Download and
     * playback entries need the bound cache service; without it only share can be added.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // Remote downloadable episodes not yet downloaded get the download branch, driven
                // by their cache status; local files, downloaded items and items that cannot be
                // downloaded go to the playback branch below.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing, and Download and play is also held back while
                        // streaming. For example, STREAMING offers Download but neither Download
                        // and play nor Stream.
                        boolean queueable =
                            status != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                        if (queueable) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY,
                                         index,
                                         0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD,
                                     index,
                                     0,
                                     R.string.audio_context_menu_download);
                        }
                    }
                    boolean cancellable =
                        cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (cancellable) {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD,
                                 index,
                                 0,
                                 R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
                    // Stream is offered in the other statuses, such as NONE, QUEUED, PAUSED or
                    // STOPPED.
                    boolean streamable =
                        streamStatus != CacheItem.CacheStatus.STREAMING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (streamable) {
                        menu.add(CONTEXT_MENU_GROUP_STREAM,
                                 index,
                                 0,
                                 R.string.audio_context_menu_stream);
                    }
                    // Pause needs the service actually playing this row; Stop also accepts paused
                    // and then adds Rewind when the position is past 0. A row that is not current
                    // gets Rewind only when its stored position is above 0.
                    boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE_RESUME,
                                 index,
                                 0,
                                 R.string.audio_context_menu_pause);
                    }
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_GROUP_STOP,
                                 index,
                                 0,
                                 R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND,
                                     index,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getIndex(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND,
                                 index,
                                 0,
                                 R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    // This branch reads the playlist's own playbackState rather than asking the
                    // service. Play is offered unless this row is current and Playing, Pause while
                    // Playing or Preparing, Stop unless Stopped, and Delete only for a downloaded
                    // file.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY,
                                 index,
                                 0,
                                 R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE_RESUME,
                                     index,
                                     0,
                                     R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_GROUP_STOP,
                                     index,
                                     0,
                                     R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND,
                                     index,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getIndex(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND,
                                 index,
                                 0,
                                 R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(CONTEXT_MENU_GROUP_DELETE,
                                 index,
                                 0,
                                 R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE,
                         index,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.elgamiditahfid.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("cloud.torviria.elgamiditahfid.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists produced by the manager. LOADED and EXPANDED both take the manager's
     * current playlist, set repeat to OFF, keep the shuffle mode, carry over playback state and
     * refresh the list; only LOADED saves again, since EXPANDED is requested with
     * SAVE_AFTER_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one, and then the service is switched to the
                // new object as well.
                boolean wasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the previous playlist's shuffle mode carries over.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loaded = Podcast26210_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistState(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MULTIPLE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is expanded from the resources
                // instead.
                refreshPlaylist();
            } else if ("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist expanded = Podcast26210_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistState(playlist);
                    setupAdapter();
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MULTIPLE;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned into the enum with valueOf; only ERROR_EXPANDING has
                // an effect, stopping the spinner that refreshPlaylist started.
                String statusStr = intent.getStringExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistManagerStatus status =
                        PlaylistManagerStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts: status changes redraw the list, deleting a playlist item
     * shows a toast, and loading either cache file resyncs and redraws.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "cloud.torviria.elgamiditahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int itemIndex = playlist.indexOfUri(fromUri);
                        if (itemIndex != -1) {
                            Toast.makeText(Podcast26209.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.LOADED".equals(action)) {
                // Only this screen's two cache files matter; a LOADED broadcast for another file
                // name is ignored.
                String fileName = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(LAST_AUDIO_CACHE_FILENAME) ||
                        fileName.equals(AUDIO_CACHE_FILENAME)) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast26209.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Playback broadcasts are ignored unless the service is playing this screen's playlist, so
     * playback from another playlist does not move this seek bar or status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("cloud.torviria.elgamiditahfid.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.elgamiditahfid.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("cloud.torviria.elgamiditahfid.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("cloud.torviria.elgamiditahfid.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /**
     * Brings the cache status of each playlist item in line with the
     * downloaded files and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Walks the playlist, stopping early once cancelled, and returns whether any status
         * changed so onPostExecute can skip a redraw that is not needed.
         */
        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean changed = false;
            // onStop clears the field on the main thread while this may still run.
            final AudioCacheService cacheService = Podcast26209.this.cacheService;
            if (playlist != null && cacheService != null) {
                // When the network check reports cellular, queued items that are downloadable and
                // not live streams are passed to download below.
                boolean cellular = NetworkChecker.isCellularConnected();
                if (audioService != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // When the service plays a different playlist, the empty item stands in, so
                    // the current-item checks below compare against it rather than against a track
                    // of another playlist.
                    if (currentPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean inCache = cacheService.hasItem(fromUri);
                            if (inCache) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                if (cacheItem.downloadRequested) {
                                    // A requested download counts as present only with the file
                                    // at its cache path. Otherwise the downloaded flag is
                                    // cleared.
                                    boolean isItemDownloaded = isCachedFileAvailable(cacheItem.fileName);
                                    if (!isItemDownloaded) {
                                        //
                                        // We want it downloaded, but we
                                        // couldn't find the file.
                                        //
                                        cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Without a requested download, a DOWNLOADED status is checked
                                    // against disk: a present file confirms it through
                                    // setDownloaded(true), a missing one resets it to NONE, and
                                    // both count as a change.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean isItemDownloaded = isCachedFileAvailable(cacheItem.fileName);
                                        if (isItemDownloaded) {
                                            cacheService.setDownloaded(fromUri, true);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (cellular &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                           status == CacheItem.CacheStatus.STREAMING) {
                                    // Rows marked playing or streaming that are not the service's
                                    // current track are set to STOPPED.
                                    if (!currentPlaylist ||
                                        !isCurrentItem) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (currentPlaylist &&
                                isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = null;
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                    cacheService.setStatus(fromUri, status);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and playback
                    // statuses are left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            boolean inCache = cacheService.hasItem(fromUri);
                            if (inCache) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                if (cacheItem.downloadRequested) {
                                    boolean isItemDownloaded = isCachedFileAvailable(cacheItem.fileName);
                                    if (!isItemDownloaded) {
                                        //
                                        // We want it downloaded, but we
                                        // couldn't find the file.
                                        //
                                        cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean isItemDownloaded = isCachedFileAvailable(cacheItem.fileName);
                                        if (isItemDownloaded) {
                                            cacheService.setDownloaded(fromUri, true);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged result leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
