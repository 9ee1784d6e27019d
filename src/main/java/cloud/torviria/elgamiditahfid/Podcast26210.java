/*
 * Shows a podcast's episode list from a Playlist and drives playback, downloads, sharing and
 * ringtone setting through AudioService, AudioCacheService, SetRingtoneService and
 * Podcast26210_PlaylistManager. onCreate either builds the playlist from resource arrays or asks
 * the manager to load it. The manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast then
 * installs the result, syncs it with the audio service and refreshes the list. onStart binds both
 * services and registers four local receivers, and onStop saves, unbinds and unregisters them, so
 * service-backed actions work only between those calls. Context menu entries carry the action in
 * the group id and the row in the item id.
 */
package cloud.torviria.elgamiditahfid;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Podcast26210 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.EpisodeContextMenuListener {

    /**
     * Static, so every instance shares it; buildContextMenu adds the "download and play" and
     * "download" entries only while it is true.
     */
    private static boolean downloadActionEnabled = true;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * the binding between onStop and onDestroy; most playback paths check it for null and silently
     * do nothing without it.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called and before the connection arrives, so a second onStart
     * or playTrackAt does not bind twice; onStop unbinds when either this or audioServiceBound is
     * set.
     */
    private boolean audioServiceBindRequested = false;

    /**
     * Same bound/requested pair as for the audio service, but for AudioCacheService; onStop clears
     * all three cache fields together after unbinding.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * Read by the list adapter, the context menu and PlaylistCacheSyncTask, which runs off the
     * main thread and therefore copies the field once before using it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one task is tracked here; each service connection cancels the previous one before
     * starting a new one, and onStop cancels it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and searched by id in onPrepareDialog and
     * onSaveInstanceState to fill the rows and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Kept so refreshTrackInfoDialog can refill the existing info dialog; it stays null until
     * dialog 2 has been created once.
     */
    private Dialog trackInfoDialog;
    /**
     * Vertical scroll of the info dialog, written to the bundle while the dialog is showing and
     * applied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by showTrackInfoDialog, read by onPrepareDialog for dialog
     * 2 and saved to and restored from the instance state under matching "TrackInfo..." keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched for an item; saved under "GettingTrackInfo" so a
     * recreated activity forces a playlist refresh and can prepare dialog 3 for it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running loader, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; the loader listener clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be read from loader threads; isNewHtml compares a live stream's uri
     * against it, and a match skips the network query and shows empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * Decided in onCreate by Playlist.isExpandable over the track type and file arrays, and kept
     * in the bundle; when true, onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private static AndromoActivity.ParentNavigationHelper navigationHelper = new AndromoActivity.ParentNavigationHelper();

    /**
     * When true, the next refreshList or audio service connection plays track 0 if the service is
     * stopped, or paused on another list; both places reset it afterwards.
     */
    private boolean playFirstOnConnect;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item exists only when needRefreshAction is set; refreshInProgress records
     * that a spinner was asked for before the menu was built, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * True from showTrackInfoDialog until the info dialog's OK or cancel; onPrepareDialog fills
     * the dialog only while it is set, and onCreate uses it to force an immediate playlist reload.
     */
    boolean showingTrackInfo;

    /**
     * Replaced by the manager's broadcasts or built locally in onCreate; onServiceConnected may
     * swap it for the service's instance of the same list so both share current index and state.
     */
    private Playlist playlist;

    private CacheSnapshot cacheSnapshot;

    /**
     * Views looked up lazily from the layout and dropped in onStop so a later lookup finds the
     * current layout's instances.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;

    private int toolbarColor;
    /**
     * -1 means not yet chosen; onCreate fills it from ThemeColorHelper, and the share fallback
     * text uses it for the display name.
     */
    int themeColor = -1;

    /**
     * Holds the ringtone request type 1, 2 or 3, or -1 for none; it and pendingTrackPosition are
     * always set and reset together across the permission dialogs and callbacks.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Created once and reused so repeated shuffle or repeat presses replace the visible text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Last text shown in the title view, saved under "StatusText" and shown again by onCreate
     * after recreation.
     */
    private String statusText;


    /**
     * All start false; they gate the ringtone, notification, alarm and share context actions
     * (groups 1, 2, 3 and 4) and whether the share menu item is shown as an action.
     */
    private boolean ringtoneActionEnabled = false;
    private boolean notificationActionEnabled = false;
    private boolean alarmActionEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    /**
     * Flipped by cursorBlinker on each tick to alternate the current time view between visible and
     * invisible.
     */
    private boolean cursorVisible = false;

    private final Handler mainHandler;
    /**
     * Display rotation recorded when onCreate runs; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * whichever of refreshList or onServiceConnected first has both a playlist and the audio
     * service.
     */
    private int pendingAutoPlayTrack = -1;


    {
        // Handler() binds to the looper of the constructing thread, which for an activity is the
        // main thread, so the runnables posted through it touch views on the UI thread.
        mainHandler = new Handler();
    }

    /**
     * Wraps the play intent as a service PendingIntent; the caller passes a fresh
     * NotificationIdGenerator id as requestCode because PendingIntents with equal intents and the
     * same code are shared, and extras alone do not make them differ.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the manager's action prefix and a non-empty title, plus a
     * PendingIntent that loads "Podcast26210_playlist.json" through the playlist manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("cloud.torviria.elgamiditahfid.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "cloud.torviria.elgamiditahfid.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast26210_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("cloud.torviria.elgamiditahfid.extra.TITLE", title);
        }

        Intent playlistIntent = Podcast26210_PlaylistManager.createLoadIntent(context, "Podcast26210_playlist.json");
        // A new id per call keeps each embedded load PendingIntent distinct, for the same sharing
        // reason as in buildPlayPendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, NotificationIdGenerator.nextId(), playlistIntent, 0);
        intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Builds share text: the title with artist, album and date in parentheses when any of them is
     * present, then a space and the uri; with no title only the uri is used. For title "Ep",
     * artist "A", album "B" and no date it yields "Ep (A, B) " plus the uri, and the whole text is
     * finally passed through the listening_to format.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);

                // Parentheses appear only when at least one of artist, album or date is non-empty;
                // present parts keep the order artist, album, date and are joined by ", ".
                if (haveArtist || haveAlbum || haveDate) {
                    String trackInfo = title + " (";

                    if (haveArtist) {
                        trackInfo += artist;
                        if (haveAlbum)
                            trackInfo += ", " + album;
                        if (haveDate) {
                            // The date string is parsed by DateParser and formatted per the device
                            // locale as an abbreviated date without time.
                            Date parsedDate = DateParser.parse(date);
                            trackInfo += ", " + DateUtils.formatDateTime(this,
                                    parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        trackInfo += album;
                        if (haveDate) {
                            Date parsedDate = DateParser.parse(date);
                            trackInfo += ", " + DateUtils.formatDateTime(this,
                                    parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date parsedDate = DateParser.parse(date);
                        trackInfo += DateUtils.formatDateTime(this,
                                parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackInfo += ")";
                    title = trackInfo;
                }

                // A non-empty title always gains a separating space before the uri, so the shared
                // text always ends with the item's uri.
                if (title.length() > 0)
                    title += " ";
                title += audioItem.uri;

                text = title;
            } else {
                // Without a title the uri alone becomes the text; a null or empty uri leaves it
                // empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }

        // Runs even for a null item or empty text, so callers always get the formatted
        // listening_to string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Second step of the ringtone chain: records the type and row, then checks
     * WRITE_EXTERNAL_STORAGE; when granted it starts the ringtone service at once, otherwise it
     * shows a rationale or requests the permission with the type as request code, so
     * onRequestPermissionsResult can map the code back to a ringtone type.
     */
    private void requestStorageThenSetRingtone(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackPosition = position;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code reuses pendingPermissionRequest, i.e.
                                        // the ringtone type 1, 2 or 3 that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Podcast26210.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later
                                        // permission or settings result does not act on a stale
                                        // row.
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value starts nothing but still clears the pending fields below.
            switch (type) {
                case 1:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Podcast26210_playlist.json" with a maximum age;
     * onCreate passes 0 when restoring track info and 86,400,000 ms (24*60*60*1000, one day)
     * otherwise. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long millisecs) {
        Intent intent = new Intent(
                "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast26210_PlaylistManager.class);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.FILENAME", "Podcast26210_playlist.json");
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * Completion path of every track info loader: clears the task and pending item, then on the
     * main handler removes progress dialog 3, fills the info fields from the item and metadata,
     * and shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // The identity check treats the shared TrackMetadata.empty() instance like
                    // null, so only the item title and description are shown for it.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // A non-empty stream title is appended after a blank line, e.g. "Ep"
                        // followed by two line separators and "Now playing".
                        if (metadata.getStreamTitle().length() > 0)
                            trackInfoTitle += newLine + newLine + metadata.getStreamTitle();

                        // A non-zero online value selects the online status string; zero selects
                        // offline.
                        String status = getString(metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // Five lines joined with the platform line separator: status, current and
                        // unique listeners, peak, maximum and bitrate.
                        shoutcast = status + newLine +
                                listeners + newLine +
                                peakListeners + newLine +
                                maxListeners + newLine +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows for every item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly shown dialog starts at the top; setting showingTrackInfo first lets
                    // onPrepareDialog for dialog 2 fill the rows.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Empties the track info fields before they are filled for another item.
     */
    void resetTrackInfo() {
        // Title and description become null while the other fields become empty strings;
        // onPrepareDialog treats null and empty alike, hiding the row or showing the no-title
        // text.
        trackInfoTitle = null;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = null;
    }

    /**
     * Newly filled track info starts scrolled to the top, as in showTrackInfoDialog.
     */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog from the fields again, as onPrepareDialog does, once it exists.
     */
    void refreshTrackInfoDialog() {
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * "REPEAT_MODE" in the "cloud.torviria.elgamiditahfid.SoundBoardActivity" preferences with a
     * synchronous commit, and shows statusText in the shared toast only when it is non-empty; the
     * options menu passes null and so changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getSharedPreferences("cloud.torviria.elgamiditahfid.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            if (statusText != null && statusText.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id, while back or an
     * outside touch goes to the cancel listener instead, so callers clear their pending state in
     * both places.
     */
    private void showPermissionRationale(String msg,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * False when the cache service is unbound or the name is empty. Only then is the file system
     * checked. The field is read once, because the cache sync calls this off the main thread while
     * onStop may clear it.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getDirectory(), fileName).exists();
    }

    /**
     * True only for a non-null uri that differs from the last one recorded in lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone chain on devices where canWriteSettings is false: OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues with the storage step; cancel clears the pending request.
     */
    private void requestWriteSettingsThenSetRingtone(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackPosition = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri points the settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:cloud.torviria.elgamiditahfid"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same list
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Acts only when both the service and the new playlist exist; the service's current
        // playlist then decides which track stays current before the new list is handed over with
        // player type 2.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();

                // When the service's list neither matches this activity's playlist nor is the same
                // playlist as the new one, nothing is handed over and the service keeps its other
                // list.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept only if its current item is still at that index;
                    // otherwise the current item is searched in the new list by item, then by uri,
                    // and a resulting -1 fails isValidIndex so no index is set.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !audioService.getCurrentItem().isSameAs(currentPlaylist.getItem(trackIndex))) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                        } else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied so the list rows show the real play or
                // pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Records the text for onSaveInstanceState and shows it in the track title view if the layout
     * has one; a missing view is skipped.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Makes trackIndex current, then only when the adapter has an item there and the audio service
     * exists: hands over the playlist with player type 2 and caching on, sends a play intent with
     * the index and resume position, and binds if not bound. Without the service nothing plays,
     * but the current index still moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PodcastListAdapter playlistAdapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null
                ? playlistAdapter.getItem(trackIndex)
                : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", trackIndex);

            // The cache's stored index for the uri is sent as SEEK_TO when 0 or more; the rewind
            // action resets it to 0, so a track resumes where it stopped.
            int seekPosition = -1;
            if (audioCacheService != null) {
                seekPosition = audioCacheService.getIndex(audioItem.uri);
                if (seekPosition >= 0)
                    intent.putExtra("cloud.torviria.elgamiditahfid.extra.SEEK_TO", seekPosition);
            }

            // startService keeps playback running independently of this activity's binding, which
            // onStop releases.
            startService(intent);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Last step of the ringtone chain: checks mounted external storage, a playlist, a valid row, a
     * non-live track and, for TYPE_RINGTONE only, phone hardware, showing a toast for the first
     * failing check; otherwise it sends the item, folder and type to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (playlistItem != null) {
                    if (playlistItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("cloud.torviria.elgamiditahfid.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("cloud.torviria.elgamiditahfid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("cloud.torviria.elgamiditahfid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their names for toasts; any other value throws
     * IllegalArgumentException, and the shown callers pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /*
     * Playlist handling
     */

    private void expandPlaylist() {
        // Sends EXPAND to the playlist manager with the file, title, description and type array
        // ids and the playlist file name, asking it to save after expanding; the result arrives as
        // PLAYLIST_EXPANDED, which stops the spinner started below.
        Intent intent = new Intent(
                "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Podcast26210_PlaylistManager.class);

        // The playlist handed through setCurrentPlaylist is built from folder, load, shuffle,
        // repeat and item class settings only; the track data travels as resource ids in the
        // intent.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast26210/podcast_playlist_1";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "cloud.torviria.elgamiditahfid.Podcast26210_Episode";
        Podcast26210_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26210_track_files);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26210_track_titles);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26210_track_descriptions);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26210_track_types);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.FILENAME", "Podcast26210_playlist.json");
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist and
     * cache, then restores the saved scroll and, once both playlist and service exist, handles a
     * pending auto-play or play-first request.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this,
                    this, this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast26210));
        }
        else {
            PodcastListAdapter playlistAdapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    playlistAdapter.setCache(audioCacheService);
            }
        }

        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                if (pendingAutoPlayTrack >= 0) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(newPlaylist);
                    // Auto-play never interrupts this list while it plays or is paused: it starts
                    // only when the service is stopped or paused on a different list. For
                    // AutoPlayTrack 3 with the service paused on this list nothing plays, yet the
                    // request is still cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                }
                else if (playFirstOnConnect) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(newPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrackAt(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's own preferences, 0 when
     * nothing was saved; it needs the layout manager from onCreate.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible such as for an empty list,
     * plus the playlist's playback state name and current index; onPause calls it every time, so
     * the scroll survives leaving the screen.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only while the service is known and holds the same playlist as this activity; prev/next
     * routing and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSamePlaylist = (
                audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return isSamePlaylist;
    }

    /**
     * Write-settings permission is a runtime check only from API 23 (M); earlier versions always
     * count as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present it expands its action view at once; otherwise it sets
     * refreshInProgress so onCreateOptionsMenu starts it later, and onSaveInstanceState keeps that
     * flag across recreation.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Collapses the refresh action view if it exists and always clears the pending flag; onStop
     * and the manager's expanded and error broadcasts call it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes through
     * setCurrentPlaylist, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast26210_PlaylistManager.class);
        intent.putExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.FILENAME", "Podcast26210_playlist.json");
        Podcast26210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Callbacks
     */

    @Override
    public void onEpisodeSelected(int position) {
        // Negative rows are ignored; the episode screen gets the row as TRACK_INDEX and the
        // playlist through setCurrentPlaylist, and CLEAR_TOP reuses an existing episode activity
        // instead of stacking another.
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast26210_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast26210_PlaylistManager.setCurrentPlaylist(playlist);
        EpisodeStartIntentFactory intentFactory = new EpisodeStartIntentFactory(this, intent);
        // The start goes through AdLoader, which receives a factory rather than the intent and
        // decides when the episode screen is started.
        AdLoader.showInterstitialThenStart(this, intentFactory);
    }

    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu; the item id of every entry is the row and the group id the
        // action that onContextItemSelected switches on. Without a bound cache service only the
        // share entry can appear.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null)
                menu.setHeaderTitle(playlistItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                // needDownload covers downloadable remote items not yet in the cache; every other
                // item goes to the play/pause/stop branch below.
                boolean needDownload = (
                        playlistItem != null &&
                                playlistItem.isDownloadable() &&
                                !playlistItem.isLocal() &&
                                !audioCacheService.isDownloaded(playlistItem.uri));
                if (needDownload) {
                    if (downloadActionEnabled) {
                        CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(playlistItem.uri);
                        // Download entries are offered unless the item is queued, downloading,
                        // downloaded or playing; "download and play" is also withheld while the
                        // item streams.
                        boolean canDownload = (downloadStatus != CacheItem.CacheStatus.QUEUED &&
                                downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                downloadStatus != CacheItem.CacheStatus.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getStatus(playlistItem.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getStatus(playlistItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(playlistItem.uri);
                    // Streaming is offered unless the item already streams, downloads, is
                    // downloaded or plays.
                    boolean canStream = (streamStatus != CacheItem.CacheStatus.STREAMING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    boolean isCurrentTrack = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));

                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    // Stop appears for the current track while playing or paused, with rewind when
                    // the service position is past 0; for other rows rewind appears when the
                    // cache's stored index is above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getIndex(playlistItem.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                } else {
                    boolean isCurrentTrack = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                    // This branch uses the playlist's own playback state rather than asking the
                    // service, e.g. play is hidden only for the current row while that state is
                    // Playing.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if (playbackState != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getIndex(playlistItem.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);

                    if (playlistItem != null && audioCacheService.isDownloaded(playlistItem.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share is independent of the cache service and controlled only by shareEnabled.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /*
     *  Customizing
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26210_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style name.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen; the permission is checked again
        // with canWriteSettings, and only a granted permission with a pending type and row
        // continues to the storage step.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackPosition != -1)
                        requestStorageThenSetRingtone(pendingPermissionRequest, pendingTrackPosition);
                } else {
                    // Returning without permission drops the pending request.
                    pendingPermissionRequest = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the player controls by view id; play, pause and stop need the bound audio
        // service and are ignored without it.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 2;

                    // Plays the playlist's current index, or 0 when there is no playlist, after
                    // handing the playlist to the service.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service; otherwise
                // only the local current index moves and the rows redraw, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.ChangeReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles SEQUENTIAL to SHUFFLE and anything else to SEQUENTIAL, changing only the
                // local playlist, not the service or the stored preferences.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String statusText;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    statusText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    statusText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                    playlist.shuffleMode = shuffleMode;
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText(statusText);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each; without
                // a playlist the mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;

                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means no row, so such items go straight to the superclass; recognized
        // groups return true and unknown groups fall through to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 11:
                    // Download and play: builds a play PendingIntent with a fresh id for this row
                    // and starts an autoplay download, directly through the bound cache service
                    // or, when unbound, through a DOWNLOAD intent with FROM_URI, AUTOPLAY and
                    // AUTOPLAY_INTENT. Live streams and non-downloadable items are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            int notificationId = NotificationIdGenerator.nextId();
                            PendingIntent pendingIntent = buildPlayPendingIntent(
                                    this, playlist, itemId, audioItem.title, notificationId);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: the bound cache service downloads directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY false starts the cache service.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                                intent = null;
                            } else {
                                intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY", false);
                            }

                            if (intent != null)
                                startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed with no effect.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Stream and play share one path; playTrackAt decides between stream and cached
                // file through the service.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    break;

                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds, so a stale menu for another row does nothing.
                    if (audioService != null) {
                        boolean isCurrentTrack = (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        boolean isCurrentTrack = (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Rewind: for the current track the service seeks to 0 and the stored index is
                    // reset; for another row only the stored index in the cache is reset, and the
                    // rows redraw in both cases.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        boolean updateList = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            updateList = true;

                            if (audioCacheService != null)
                                audioCacheService.setIndex(playlist.getUri(itemId), 0);
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getUri(itemId), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            Intent intent = null;
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", audioItem.uri);
                            }

                            if (intent != null)
                                startService(intent);
                        }
                    }
                    break;

                case 1:
                    // Ringtone actions run a chain: write-settings permission first when missing,
                    // then storage permission, then SetRingtoneService. For group 2 on API 23 or
                    // later without write permission: rationale, settings screen,
                    // onActivityResult(50), requestStorageThenSetRingtone(2, row),
                    // TYPE_NOTIFICATION.
                    if (ringtoneActionEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(1, itemId);
                        } else
                            requestWriteSettingsThenSetRingtone(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationActionEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSetRingtone(2, itemId);
                        else
                            requestWriteSettingsThenSetRingtone(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmActionEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSetRingtone(3, itemId);
                        else
                            requestWriteSettingsThenSetRingtone(3, itemId);
                    }
                    break;

                case 6:
                    // Track info: stores the item and shows progress dialog 3, whose
                    // onPrepareDialog starts the loader that finally opens dialog 2.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // describeTrack returns the formatted listening_to text; if that
                                // is empty the app's display name is used instead.
                                String text = describeTrack(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ThemeColorHelper.getDisplayName(this, themeColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the list and layout manager must exist before the playlist is built,
        // because the non-expandable branch calls refreshList, which needs both.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26210_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ThemeColorHelper.getDefaultColor(this);

        boolean needPlaylistRefresh;
        if (savedInstanceState != null) {
            // Reload is forced with a max age of 0 when the info dialog was open or track info was
            // still being fetched.
            needPlaylistRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needPlaylistRefresh;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                needPlaylistRefresh = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            needPlaylistRefresh = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play row from the launching intent, -1 when absent.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstOnConnect = false;
        // When the manager is not loading, an expandable playlist is loaded from its saved file
        // and a fixed one is built from the resource arrays and shown at once.
        if (!Podcast26210_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast26210_track_types,
                    R.array.Podcast26210_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally 86,400,000 ms, so a saved file up to one day old is accepted; 0 when
                // restoring track info.
                long maxAge = (!showingTrackInfo && !needPlaylistRefresh) ? 24*60*60*1000 : 0;
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast26210/podcast_playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this,
                        R.array.Podcast26210_track_files,
                        R.array.Podcast26210_track_titles,
                        R.array.Podcast26210_track_descriptions,
                        R.array.Podcast26210_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "cloud.torviria.elgamiditahfid.Podcast26210_Episode";
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is already loading, no second request is sent; a fresh start only
            // recomputes expandability and the refresh action, and a running expansion shows the
            // spinner again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast26210_track_types,
                        R.array.Podcast26210_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast26210_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Remember rotation at initial activity start
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view and dialog 3 the indeterminate fetch progress; other ids
        // go to the superclass.
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later
                                // onSaveInstanceState does not recreate the dialog.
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
                trackInfoDialog = dialog;
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a loader runs; removeDialog drops the managed
                        // dialog so the next showDialog(3) creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action with the share icon when shareMenuVisible is set
        // and removed otherwise; the refresh item is kept only when needRefreshAction is set and
        // is remembered for the spinner.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner requested before the menu existed, e.g. expansion started during
            // onCreate.
            if (refreshInProgress)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same container as onCreate after the superclass handles the
        // delayed load.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running loader and drops the pending item so no listener reaches a destroyed
        // activity; the service reference goes last because unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Like onPrepareOptionsMenu, "go to current track" requires this playlist to be
                // the service's and to have a current index; otherwise a toast says there is none.
                boolean isSamePlaylist = (playlist != null && audioService != null);
                if (isSamePlaylist)
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = isSamePlaylist ? playlist.getCurrentIndex() : -1;
                if (isSamePlaylist && currentTrack != -1) {
                    Intent intent = new Intent(this, Podcast26210_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast26210_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(intent);
                }
                else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share: {
                String text = "";
                // An active service supplies the now-playing text, unless it equals the no_track
                // string, plus the current item's uri; otherwise describeTrack builds the text
                // from the playlist's current item, and the app display name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0)
                            text = text + " ";
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = describeTrack(audioItem);
                    }
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ThemeColorHelper.getDisplayName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
                // Saves the scroll first so the rebuilt list can restore it after expansion.
                saveListState();
                expandPlaylist();
                break;

            // Shuffle menu items are not handled here and go to the superclass.
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;

            // Repeat items apply the mode silently (no status text) and go to the superclass when
            // there is no playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                    handled = false;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll, playback state and current index for
        // restoreListScroll and later starts.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // The loader depends on the source. A live stream is queried only when its uri differs
            // from lastBadHtml, otherwise empty metadata is shown at once. An asset is
            // opened relative to the playlist folder. Anything else is read as a stream. Every
            // loader finishes through showTrackInfoDialog.
            case 3: {
                // Captured as final so each loader listener shows info for the item that started
                // it, even if the field changes meanwhile.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfoReady(TrackMetadata metadata) {
                                    pendingTrackInfoItem = null;
                                    trackInfoTask = null;
                                    showTrackInfoDialog(item, metadata);
                                }
                            };

                            // Live streams are queried by uri through TrackInfoLoader.
                            TrackInfoLoader task = new TrackInfoLoader(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else
                            showTrackInfoDialog(item, TrackMetadata.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfoReady(TrackMetadata metadata) {
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                                showTrackInfoDialog(item, metadata);
                            }
                        };

                        // Asset paths are resolved under the playlist folder when it is non-empty,
                        // e.g. folder "Podcast26210/podcast_playlist_1" and uri "ep1.mp3" open
                        // "Podcast26210/podcast_playlist_1/ep1.mp3".
                        if (item.isAsset()) {
                            TrackInfoFileLoader task = new TrackInfoFileLoader(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfoDialog(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoStreamLoader task = new TrackInfoStreamLoader(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, e.g. after recreation once a fetch ended, the
                    // progress dialog is just removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            case 2:
                // Each section (artist, album, year, trackInfoShoutcast, description) shows its
                // heading, divider line and text only when the field is non-empty and is GONE
                // otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0)
                            title = getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has handled the
                                // new description text, letting a restored offset take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides "go to current track" unless this playlist is the service's and has a current
        // index; onServiceConnected invalidates the menu so this runs again after binding.
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            Playlist playlist = this.playlist;
            boolean isSamePlaylist = (playlist != null && audioService != null);
            if (isSamePlaylist)
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrack = isSamePlaylist ? playlist.getCurrentIndex() : -1;
            gotoCurrentTrackMenuItem.setVisible(isSamePlaylist && currentTrack != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types from requestStorageThenSetRingtone; a
        // grant starts the matching ringtone type for the stored row.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is always cleared, whether the permission was granted, denied or the
        // code belonged to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: status EXPANDED expands again, SAVED reloads with a
        // one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistManagerStatus status = Podcast26210_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistManagerStatus.SAVED)
                loadPlaylistWithMaxAge(24*60*60*1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate; the scroll offset is captured only while the info
        // dialog is showing, and otherwise onCreate reads the default 0.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding with a START intent creates the audio service for this activity; the cache
        // service is also started so it survives unbinding.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("cloud.torviria.elgamiditahfid.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // An already bound cache service gets the same merge-then-select as on connection, so the
        // shared "audio_cache.dat" entries are merged before this screen's
        // "Podcast26210_cache.dat" is selected.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent(
                    "cloud.torviria.elgamiditahfid.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);

            bindService(intent, audioCacheConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Podcast26210_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts from this process reach
        // them.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.elgamiditahfid.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.elgamiditahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.elgamiditahfid.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.elgamiditahfid.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.elgamiditahfid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.elgamiditahfid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.torviria.elgamiditahfid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // If playlist is expandable and playlist manager isn't active (expanding or saving),
        // just save current playlist
        if (playlistExpandable && !Podcast26210_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was merely requested too, since bindService already registered the
        // connection.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter loses the cache before unbinding so rows stop reading a service this
        // activity no longer holds.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache(null);

        // requestSave gets the reference before it is nulled below; reversing these steps would
        // pass null.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        progressBar = null;

        // Collapses a running refresh spinner, since refreshMenuItem may be stale after the
        // activity becomes visible again.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        // -1 means no primary colour was found, and the previous toolbarColor stays.
        if (primaryColor != -1)
            toolbarColor = primaryColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Play time
     */

    private BlinkTimer cursorBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = cursorVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                cursorVisible = !cursorVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Reads the service position and shows it on the bar and as formatted time; a position of
        // -1 shows "0:00". It re-posts itself every 1000 ms only while the service plays, and
        // stops once playback or the views are gone.
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    progressBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                        currentTimeView = findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                }
                else {
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                        currentTimeView = findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }

                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder. An empty or missing service playlist gets this one;
        // the same list makes the activity adopt the service's instance, keeping its index and
        // state; a different non-empty list is left alone.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSamePlaylist(newPlaylist))
                {
                    playlist = newPlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);
                }

                // Cache status is resynced against the new playback state, replacing any earlier
                // sync.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new PlaylistCacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // Auto-play wins over play-first, and both are cleared once used.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            // Rebuilding the options menu lets onPrepareOptionsMenu show "go to current track" now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Podcast26210_cache.dat");

            // Sync playlist status with the audio service state
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setCacheEnabled(true);
                }
            }

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new PlaylistCacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the snapshot and detaches the cache from the adapter; audioCacheService itself
            // stays set until onStop.
            audioCacheBound = false;
            cacheSnapshot = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes redraw the
     * rows, position changes move the bar and time text with SEEK_POSITION (0 when missing), and
     * errors with a message replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("cloud.torviria.elgamiditahfid.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("cloud.torviria.elgamiditahfid.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("cloud.torviria.elgamiditahfid.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                        currentTimeView = findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("cloud.torviria.elgamiditahfid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("cloud.torviria.elgamiditahfid.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("cloud.torviria.elgamiditahfid.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Status changes redraw the rows; a deletion toasts only when the uri belongs to this
     * playlist; loading either cache file starts a new sync and redraws; errors with a non-empty
     * message are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.torviria.elgamiditahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int trackId = playlist.indexOfUri(fromUri);
                    if (trackId != -1) {
                        Toast.makeText(Podcast26210.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast26210_cache.dat"))) {
                    cacheSyncTask = new PlaylistCacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                    Toast.makeText(Podcast26210.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Background pass over every playlist item that reconciles cache entries with files on disk
     * and, when the audio service exists, with its playback state; it returns whether any entry
     * changed. Cancellation is checked before each item, and onPostExecute redraws only for an
     * uncancelled pass that changed something.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Object> {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // onStop clears the field on the main thread while this may still run.
            final AudioCacheService audioCacheService = Podcast26210.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean autoDownloadEnabled = NetworkChecker.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another list nowPlaying is AudioItem.empty(), and sameAsPlaylist is
                    // false, so no row here counts as the one playing.
                    AudioItem nowPlaying = sameAsPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int ii = 0; ii < trackCount; ii++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(ii);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameAsNowPlaying = audioItem.isSameAs(nowPlaying);

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only while its cached file still
                                // exists. Otherwise it is unpinned and the row is marked changed.
                                if (cacheItem.downloadRequested) {
                                    boolean isValidItem = cachedFileExists(cacheItem.fileName);
                                    if (!isValidItem) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isValidItem = cachedFileExists(cacheItem.fileName);
                                    if (isValidItem)
                                        audioCacheService.setDownloaded(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED items start downloading only with auto download enabled
                                // and only when downloadable and not live.
                                if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    boolean valid = (sameAsPlaylist && sameAsNowPlaying);
                                    if (!valid) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING from the
                            // service while playing, or PAUSED while paused; other states leave
                            // it.
                            if (sameAsPlaylist && sameAsNowPlaying) {
                                if (audioService.isPlaying()) {
                                    boolean streaming = audioService.isStreaming();
                                    audioCacheService.setStatus(uri, streaming ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback-related
                    // statuses are left as they are.
                    int trackCount = playlist.size();
                    for (int ii = 0; ii < trackCount; ii++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(ii);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned entry whose file still exists needs no change, so the
                                // loop moves to the next item.
                                if (cacheItem.downloadRequested) {
                                    boolean isValidItem = cachedFileExists(cacheItem.fileName);
                                    if (isValidItem)
                                        continue;
                                    audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isValidItem = cachedFileExists(cacheItem.fileName);
                                    if (isValidItem)
                                        audioCacheService.setDownloaded(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    changed = true;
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

        @Override
        protected void onPostExecute(Object result) {
            // The result is the boxed boolean returned by doInBackground.
            boolean changed = (boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Loaded and expanded playlists replace the current one with repeat OFF and the previous
         * shuffle mode, are synced with the service and re-handed to it when it held no list or
         * this list; NOT_LOADED falls back to expanding from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean wasPlayingThisList;
            String action = intent.getAction();

            if ("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, because afterwards playlist is already the new list.
                wasPlayingThisList = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while playlist is still the old list, so its shuffle mode carries over to
                // the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast26210_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();
                    // Only the loaded path saves here; expandPlaylist already asked the manager to
                    // save after expanding.
                    savePlaylist();

                    if (wasPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlayingThisList = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast26210_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (wasPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs whether or not a playlist arrived, so the spinner never stays after an
                // expansion reply.
                stopRefreshProgress();
            }
            else if ("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("cloud.torviria.elgamiditahfid.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status string that names
                    // no PlaylistManagerStatus constant; only ERROR_EXPANDING stops the spinner.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
     * result changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.elgamiditahfid.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("cloud.torviria.elgamiditahfid.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
