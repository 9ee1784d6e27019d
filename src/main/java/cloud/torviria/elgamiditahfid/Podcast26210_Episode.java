/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it through two services: an audio player service and an audio cache
 * service. onStart picks up the playlist and track index, binds both services and registers three
 * process-local broadcast receivers. onStop saves the cache, unbinds the services, unregisters the
 * receivers and nulls the service fields. loadTrack fills the views for trackIndex. After that,
 * syncWithService, the receivers and the service connection callbacks keep the play buttons, seek
 * bar, blinking time text, status text and menu items in step with what the services report.
 * Commands go straight to a bound service when one is available; otherwise they are sent as action
 * intents through startService.
 */
package cloud.torviria.elgamiditahfid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail activity showing a single podcast episode.
 *
 * Displays title, description, track progress, status text, and a seek bar
 * with play/pause/stop controls. Supports caching and download via context
 * and options menu items.
 */
public class Podcast26210_Episode extends AndromoActivity {

   /**
    * Playlist index of the episode on screen, with -1 meaning none is loaded. loadTrack changes it
    * only when the playlist has an item at the requested index. onSaveInstanceState stores it
    * under "Track" so onCreate can read it back after a configuration change.
    */
   private int trackIndex = -1;
   /**
    * Read in onCreateOptionsMenu. When false the share item is removed from the inflated menu;
    * when true it is pinned to the action bar with a share icon.
    */
   private boolean showShareItem = false;

   /**
    * Starts as STREAM and is replaced in every onStart by the preference from PodcastPreferences.
    * The play button and the Play context item pass it to startPlayback, while the Stream context
    * item always passes STREAM.
    */
   private PlayMode playMode = PlayMode.STREAM;

   /**
    * Static, so one value is shared by every instance of this activity. It gates the download and
    * cancel choices in the context menu, and all three download-related items in
    * onPrepareOptionsMenu.
    */
   private static boolean downloadEnabled = true;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it, such
    * as the delayed status refresh after a delete, run on the UI thread.
    */
   private final Handler handler = new Handler();

   // Controls
   private ImageButton playButton, pauseButton;
   /**
    * Looked up lazily through getSeekBar, resetSeekProgress or updateSeekBar. onStop sets it back
    * to null so the next lookup after a restart finds the view again.
    */
   private SeekBar seekBar;
   /**
    * Cached on first use by setStatusText, updateStatusText, setCurrentTime and setTotalTime. Only
    * statusText is cleared in onStop.
    */
   private TextView statusText, currentTimeText, totalTimeText;
   /**
    * Byte progress bar for downloads, looked up on the first progress broadcast or on the first
    * hideDownloadProgress call.
    */
   private ProgressBar downloadProgress;
   /**
    * Menu item references captured in onCreateOptionsMenu. They stay null until the options menu
    * exists, so every helper that toggles them checks for null first. Changing their visibility
    * outside onPrepareOptionsMenu is followed by supportInvalidateOptionsMenu.
    */
   private MenuItem goToCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;

   // Playlist
   private Playlist playlist;

   // Audio service
   private AudioService audioService;
   /**
    * audioServiceBound becomes true only after onServiceConnected obtains a non-null service.
    * audioBindRequested records that bindService has been called, which stops onStart from binding
    * twice while a connection is still pending. onStop unbinds when either flag is set and then
    * resets both.
    */
   private boolean audioServiceBound;
   private boolean audioBindRequested;

   // Audio cache service
   private AudioCacheService audioCacheService;
   /**
    * Same pair of flags as for the audio service, for the cache connection. cacheServiceBound is
    * also what decides whether onStart only re-merges and re-selects the cache files instead of
    * binding again.
    */
   private boolean cacheServiceBound;
   private boolean cacheBindRequested;

   /**
    * Set in onCreate. The three receivers are registered on it in onStart and unregistered in
    * onStop, so they only receive broadcasts sent inside this app process while the activity is
    * started.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Each receiver field is non-null exactly while that receiver is registered. onStart creates
    * and registers one only when its field is null, and onStop unregisters it and nulls the field.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   /**
    * Static helper shared by all instances; isParentReachable delegates to it.
    */
   private static AndromoActivity.ParentNavigationHelper navigationHelper = new AndromoActivity.ParentNavigationHelper();
   /**
    * Flipped by the statusBlinker runnable on every tick, so the current-time text alternates
    * between visible and invisible.
    */
   private boolean statusBlinkVisible;

   /**
    * Starting text color, kept when applyColorTheme(-1) finds no toolbar theme attribute.
    * Otherwise it is overwritten by the theme color or by the swatch text color.
    */
   private int textColor = -536870913;

   /**
    * Last vibrant swatch color, painted behind the controls and the episode header.
    */
   private int toolbarColor;

   /**
    * Container around the play and pause buttons. updatePlayButtons swaps its click listener, so a
    * tap anywhere on it plays or pauses, and onCreate registers it for the context menu.
    */
   private View buttonsView;


   /**
    * These overrides give the base activity fixed settings: the analytics title and type, no
    * custom window color, parent class names from a string array, detail-activity mode, parent
    * reachability and an enabled toolbar.
    */
   @Override
   protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast26210_activity_title); }

   @Override
   protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

   @Override
   public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

   @Override
   protected boolean isDetailActivity() { return true; }

   /**
    * Delegates to the shared helper, passing the "material" string along with this activity.
    */
   @Override
   protected boolean isParentReachable() { return navigationHelper.isParentReachable(this, "material"); }

   @Override
   protected boolean isToolbarEnabled() { return true; }


   /**
    * Override back press action for detail activities
    */
   @Override
   public void onBackPressed() {
      // finish marks the activity to close, so the base back handling that follows runs on an
      // activity that is already finishing.
      finish();

      super.onBackPressed();
   }


   /**
    * Build the context menu available on this activity.
    * This tries to follow the logic of the options menu.
    *
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      if(menu == null) {
         return;
      }

      // A header is set even when no items follow, for example while the services are not yet
      // bound.
      menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Items are added only when the cache service is bound and a playlist is set; otherwise this
      // method adds nothing beyond the header.
      if(audioCacheService != null && playlist != null) {
         AudioItem audioItem = playlist.getItem(trackIndex);
         // First case: a cacheable episode with no downloaded copy. It can get download, cancel,
         // stream, pause and stop choices, but never Play (15); starting it means choosing Stream
         // or Download and play.
         if(audioItem!= null && audioItem.isCacheable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
            // Download and play
            if(downloadEnabled && canDownload(getCurrentFileUri())) {
               addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
               addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Cancel is offered while the file is QUEUED or DOWNLOADING. A queued file can
            // therefore show Cancel without the download items, because canDownload rejects
            // QUEUED.
            if(isQueuedOrDownloading(getCurrentFileUri())) {
               addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            
            // The URI of the displayed episode, or "" when no item is loaded.
            final String fromUri = getCurrentFileUri();

            // Stream
            boolean streamItemVisible = true;
            // Stream is hidden once the cache reports STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
            // or PAUSED. NONE and any other status leave it shown.
            if(audioCacheService != null) {
               CacheItem.CacheStatus cs = audioCacheService.getStatus(fromUri);// Streaming or downloading
               if(cs == CacheItem.CacheStatus.STREAMING ||cs == CacheItem.CacheStatus.DOWNLOADING ||
                     cs == CacheItem.CacheStatus.DOWNLOADED || cs == CacheItem.CacheStatus.PLAYING || cs == CacheItem.CacheStatus.PAUSED ) {
                  streamItemVisible = false;
               }
            }

            if(streamItemVisible) {
               addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause
            if(isCurrentTrackPlaying() && audioService.isPlaying()) {
               // isCurrentTrackPlaying is evaluated first and is false whenever audioService is
               // null, so audioService.isPlaying is only reached with a bound service.
               addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            // Stop
            if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
               // Stop appears for the displayed track whether the player is playing or paused; a
               // stopped player gets no Stop.
               addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
         } else if(audioService == null) {
            // Play
            if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
               // With no audio service bound, isCurrentTrackPlaying is false, the condition
               // short-circuits to true, and Play is always offered.
               addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
         } else {
            if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
               // Bound service with a local, non-cacheable or already downloaded episode: Play is
               // offered unless this track is the one the service is playing right now.
               addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }

            // Pause
            if(isCurrentTrackPlaying() && audioService.isPlaying()) {
               addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            // Stop
            if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
               addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
         }

         // Rewind depends only on the seek bar being past 0, whichever track the service holds.
         // The handler below only acts when the service has this playlist.
         if(seekBar != null) {
            if(seekBar.getProgress() > 0) {
               addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
         }


         // Delete depends only on the cache holding a downloaded copy, independent of the branches
         // above.
         if(audioCacheService.isDownloaded(getCurrentFileUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
         }
      }
   }// onCreateContextMenu


   /**
    * Add this context menu item if it is not already present.
    */
   private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
      // Adds the item in group 0 with order 0 only when no item with that id is in the menu yet,
      // so an id already present keeps its existing entry.
      MenuItem m = menu.findItem(id);
      if(m == null) {// only if this context menu item is not already set
         menu.add(0, id, 0, resourceId);
      }
   }


   /**
    * Handle context menu item selection
    *
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Returns true for the ids handled here; the result of the base class is returned for any
      // other id.
      boolean ret = true;
      
      Intent i;
      int id = item.getItemId();
      // The numeric ids match those that onCreateContextMenu passes to addMenuItem: 11 to 19, with
      // 14 being Stream and 15 Play.
      switch(id) {
         case 11: // Download and play
            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);

               if(audioItem != null) {
                  // A fresh notification id and a pending intent that plays this track, built with
                  // the playlist, index and title, are handed to the cache service together with
                  // the autoplay flag.
                  int notificationId = NotificationIdGenerator.nextId();
                  PendingIntent autoPlayIntent = Podcast26210.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);

                  // With a bound cache service the request goes straight to it. Otherwise the same
                  // request is sent as a DOWNLOAD intent carrying the URI, the autoplay flag and
                  // the pending intent, and startService starts the service if it is not running.
                  if(audioCacheService != null) {
                     audioCacheService.startDownload(getCurrentFileUri(), false, true, autoPlayIntent);
                  } else {
                     i = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     i.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", getCurrentFileUri());
                     i.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY", true);
                     i.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY_INTENT", autoPlayIntent);
                     startService(i);
                  }
               }
            }
            break;

         case 12: // Download
            // Plain download without autoplay. Download and play passes the pending intent, while
            // this one passes only false as its second argument.
            if(audioCacheService != null) {
               audioCacheService.download(getCurrentFileUri(), false);
            }
            else {
               i = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               i.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", getCurrentFileUri());
               i.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY", false);
               startService(i);
            }
            break;

         case 13: // Cancel download
            // Cancelling needs a bound cache service; without one this choice does nothing.
            if(audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFileUri());
            }
            break;

         case 15: // Play
            // Play follows the preferred mode, so in download mode it may start a download instead
            // of playback; Stream below always streams.
            startPlayback(playMode);
            break;

         case 14: // Stream
            startPlayback(PlayMode.STREAM);
            break;

         case 16: // Pause
            // Pause is requested only when the service is on this playlist and on the displayed
            // track.
            if(isCurrentTrackPlaying()) {
               pausePlayback();
            }
            break;

         case 17: // Stop
            // Stop needs only the service to hold this playlist, whichever of its tracks is
            // current, and goes out as a STOP intent to the audio service.
            if(isPlaylistPlaying()) {
               i = new Intent("cloud.torviria.elgamiditahfid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(i);
            }
            break;

         case 18: // Rewind: set position to beginning of current track
            // Rewind seeks the service's current track to 0 and stores 0 as the saved position of
            // the playlist's current item. The seek bar and time are reset only if the displayed
            // track is the one in the service, so rewinding while another track of this playlist
            // plays leaves this screen as it is.
            if(isPlaylistPlaying()) {
               audioService.seekTo(0);

               // Update cache
               if(audioCacheService != null) {
                  if(playlist != null) {
                     AudioItem audioItem = playlist.getCurrentItem();
                     if(audioItem != null) {
                        audioCacheService.setIndex(audioItem.uri, 0);
                     }
                  }
               }

               if(getSeekBar() != null) {
                  if(isCurrentTrackPlaying()) {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }
            }
            break;

         case 19: // Delete
            if(audioCacheService != null) {
               audioCacheService.deleteCachedFile(getCurrentFileUri());
            }
            else {
               i = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               i.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", getCurrentFileUri());
               startService(i);
            }
            break;

         default:
            ret = super.onContextItemSelected(item);
            break;
      }

      return(ret);
   }// onContextItemSelected


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must be set before onStart, which registers the receivers on it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast26210_activity_title);

      // The controls layout is inflated into the stub; NO_ID leaves the inflated view with the id
      // from its own layout. If inflation yields nothing, the stub is hidden.
      ViewStub stub = findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.episode_controls);
         stub.setInflatedId(View.NO_ID);
         View contentView = stub.inflate();
         if(contentView == null) {
            stub.setVisibility(View.GONE);
         }

      }

      // Buttons are looked up here or lazily in updatePlayButtons. Registering them and their
      // container for the context menu makes a long press open the menu built in
      // onCreateContextMenu.
      if(playButton == null) {
         playButton = findViewById(R.id.play);
      }
      
      if(playButton != null) {
         playButton.setOnClickListener(playClickListener);

         // Context menu
         registerForContextMenu(playButton);
      }

      if(pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }

      if(pauseButton != null) {
         pauseButton.setOnClickListener(pauseClickListener);

         // Context menu
         registerForContextMenu(pauseButton);
      }
      
      if(buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }

      if(buttonsView != null) {
         registerForContextMenu(buttonsView);
      }

      // Restores the index saved in onSaveInstanceState. loadTrack runs here only if a playlist is
      // already set; otherwise onStart sees trackIndex != -1 and loads it there.
      if(savedInstanceState != null) {
         trackIndex = savedInstanceState.getInt("Track");
         if(playlist != null && trackIndex != -1) {
            loadTrack(trackIndex);
         }
      }


      // Fallback for a launch intent when a playlist exists but no track is loaded yet. The
      // playlist is refreshed from the manager before loading TRACK_INDEX, and -1 loads nothing.
      if(playlist != null && trackIndex == -1) {
         Intent i = getIntent();
         if(i != null) {
            int index = i.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast26210_PlaylistManager.getCurrentPlaylist();

            loadTrack(index);
         }
      }

      // Ads
      AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

      // Always change the volume of music
      Podcast26210_Episode.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Apply default colors
      applyColorTheme(-1);
   }
   

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean ret = true;

      MenuInflater mi = getMenuInflater();
      mi.inflate(R.menu.podcast_episode_options_menu, menu);

      // Kept so that later state changes can show or hide these items without rebuilding the menu.
      goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      // Share
      if(showShareItem) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         // With sharing off the item is removed entirely rather than hidden, so
         // onOptionsItemSelected never receives R.id.share.
         menu.removeItem(R.id.share);
      }

      // The base class gets the inflater and the menu, and its result is what this method returns.
      ret = super.onCreateOptionsMenu(mi, menu, true);

      return(ret);
   }// onCreateOptionsMenu
   

   @Override
   public void onDelayedAdLoad() {
      // Loads the banner into the same container as onCreate once the base class signals a delayed
      // ad load.
      super.onDelayedAdLoad();
      // Ads
      AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
   }
   

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * Called when new intent arrives at this activity
    * Will update the track name.
    */
   @Override
   public void onNewIntent(Intent intent) {
      if(intent != null) {
         // setIntent makes later getIntent calls, such as the one in onStart, see this intent's
         // TRACK_INDEX instead of the launch intent's.
         setIntent(intent); // Update intent for this activity

         // Update playlist
         Playlist _playlist = Podcast26210_PlaylistManager.getCurrentPlaylist();
         // The manager's playlist replaces the current one only when it returns a non-null
         // playlist; otherwise the old one is kept.
         if(_playlist != null) {
            playlist = _playlist;
         }

         int index = intent.getIntExtra("TRACK_INDEX", -1);
         // -1 means the intent names no track, and the episode on screen stays.
         if(index != -1) {
            loadTrack(index);
         }
      }
   }// onNewIntent
   
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean ret = true;
      // Used only by the share case, where it falls back to the activity title.
      String title = "";

      Intent i;
      int id = item.getItemId();
      switch(id) {

         // Preferences
         case R.id.preferences:
            i = new Intent(this, PodcastPreferences.class);
            startActivity(i);
            break;


         case R.id.goto_current_track:
            if(playlist != null) {
               // Jumps the view to the playlist's current index. -1 means the playlist has no
               // current item and is reported with a toast, just like a missing playlist.
               int currentIndex = playlist.getCurrentIndex();
               if(currentIndex != -1) {
                  loadTrack(currentIndex);
               }
               else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.cancel_download:
            // Like the context menu, cancelling needs a bound cache service.
            if(audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFileUri());
            }
            break;

         case R.id.download:
            if(audioCacheService != null) {
               audioCacheService.download(getCurrentFileUri(), false);
            }
            else {// In this case, AudioCacheService can retrieve the parameters from the received Intent object
               i = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               i.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", getCurrentFileUri());
               i.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY", false);
               startService(i);
            }
            break;

         case R.id.delete:
            if(audioCacheService != null) {
               audioCacheService.deleteCachedFile(getCurrentFileUri());
            }
            else {
               i = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               i.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", getCurrentFileUri());
               startService(i);
            }
            break;

         case R.id.stop:
            // Same STOP path as context item 17: it is sent only while the service holds this
            // playlist.
            if(isPlaylistPlaying()) {
               i = new Intent("cloud.torviria.elgamiditahfid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(i);
            }
            break;

         case R.id.rewind: // Set position to beginning of current track
            if(isPlaylistPlaying()) {
               // Same steps as context item 18: seek the service to 0, save 0 for the playlist's
               // current item, and reset the seek bar only if the displayed track is the one in
               // the service.
               audioService.seekTo(0);

               // Update cache
               if(audioCacheService != null) {
                  if(playlist != null) {
                     AudioItem audioItem = playlist.getCurrentItem();
                     if(audioItem != null) {
                        audioCacheService.setIndex(audioItem.uri, 0);
                     }
                  }
               }

               if(getSeekBar() != null) {
                  if(isCurrentTrackPlaying()) {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }
            }
            break;

         case R.id.share:
            // The shared text is the episode title, an optional parenthesised list of author,
            // album and date, then a space and the episode URI, all placed in the listening_to
            // string. Without a playlist the activity title is used instead; with a playlist but
            // no item at trackIndex, title becomes "".
            title = getTitle().toString();
            String shareTitle = "";
            boolean hasAuthor = false;
            boolean hasAlbum = false;
            boolean hasDate = false;
            if(playlist != null) {
               // Worked example: author "Ann", empty album and a parseable date give "Title (Ann,
               // <formatted date>) <uri>". Album "Vol 2" with no author and no date gives "Title
               // (Vol 2) <uri>".
               AudioItem audioItem = playlist.getItem(trackIndex);
               if(audioItem != null) {
                  shareTitle = audioItem.title;
                  String author = audioItem.artist;
                  String album = audioItem.album;
                  String date = audioItem.date;

                  if(author != null && author.length() > 0) {
                     hasAuthor = true;
                  }

                  if(album != null && album.length() > 0) {
                     hasAlbum = true;
                  }

                  if(date != null && date.length() > 0) {
                     hasDate = true;
                  }

                  // The parenthesis opens as soon as any field is present, so an unparseable date
                  // with no author or album still yields "Title () <uri>".
                  if(hasAuthor || hasAlbum || hasDate) {
                     shareTitle += " (";
                     if(hasAuthor) {
                        shareTitle += author;

                        if(hasAlbum) {
                           shareTitle += ", " + album;
                        }

                        if(hasDate) {
                           // A date that DateParser cannot parse is skipped, leaving only the
                           // parts before it. Parsed dates are formatted as an abbreviated date
                           // with no time.
                           Date d = DateParser.parse(date);
                           if(d != null) {
                              shareTitle += ", " + DateUtils.formatDateTime (this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                           }
                        }
                     }
                     else {
                        if(hasAlbum) {
                           shareTitle += album;

                           if(hasDate) {
                              Date d = DateParser.parse(date);
                              if(d != null) {
                                 shareTitle += ", " + DateUtils.formatDateTime (this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                              }
                           }
                        }
                     }

                     // Date only
                     if(!hasAuthor && !hasAlbum && hasDate) {
                        // With only a date, it follows the opening parenthesis directly, with no
                        // leading comma.
                        Date d = DateParser.parse(date);
                        if(d != null) {
                           shareTitle += DateUtils.formatDateTime (this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                     }

                     shareTitle += ")";
                  }

                  // The URI is added even when no metadata was added, so the text is at least the
                  // title, a space and the URI.
                  shareTitle += " ";
                  shareTitle += audioItem.uri;
               }
               title = shareTitle;
            }

            // Sent as plain-text ACTION_SEND through startActivity directly, without a chooser.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

            startActivity(shareIntent);
            break;

         default:
            ret = super.onOptionsItemSelected(item);
            break;
      }

      return(ret);
   }// onOptionsItemSelected


   @Override
   public void onPause() {
      super.onPause();
   }



   /**
    * Set the menu items to visible/hidden
    * This code is very similar to onCreateContextMenu().
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean ret = true;

      if(goToCurrentTrackItem != null) {
         // Go to current track is shown only when the service holds this playlist, that playlist
         // has a current index, and the index differs from the displayed one. Without a service or
         // playlist it is hidden.
         if(playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            goToCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
         }
         else {
            goToCurrentTrackItem.setVisible(false);
         }
      }

      // The download-related items need downloading to be enabled, a bound cache service and a
      // playlist; if any of these is missing, all three are hidden.
      if(downloadEnabled && audioCacheService != null && playlist != null) {

         // Download item
         boolean remote = false;
         String fileUri = getCurrentFileUri();

         // Download
         AudioItem audioItem = playlist.getItem(trackIndex);
         // remote means a cacheable episode with no downloaded copy. Download and cancel can only
         // show for such an episode.
         if(audioItem != null && audioItem.isCacheable() && !audioCacheService.isDownloaded(fileUri)) {
            remote = true;

         }
         
         if(downloadItem != null) {
            downloadItem.setVisible(remote && canDownload(fileUri));
         }
         
         if(cancelDownloadItem != null) {
            // Cancel shows while the file is QUEUED or DOWNLOADING.
            cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(fileUri));
         }

         if(deleteItem != null) {
            // Delete shows for a cacheable item whose file the cache reports as downloaded.
            deleteItem.setVisible(audioItem != null && audioItem.isCacheable() && audioCacheService.isDownloaded(fileUri));
         }
      }
      else {
         if(downloadItem != null) {
            downloadItem.setVisible(false);
         }

         if(cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(false);
         }

         if(deleteItem != null) {
            deleteItem.setVisible(false);
         }
      }


      // The base class runs after the items are adjusted, and its result is returned.
      ret = super.onPrepareOptionsMenu(menu);

      return(ret);
   }


   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // The track index was already read from the bundle in onCreate, so nothing more is restored
      // here.
      super.onRestoreInstanceState(savedInstanceState);

   }


   @Override
   public void onResume() {
      super.onResume();
   }


   /**
    * Save the onscreen state - for rotations
    * 
    * @param outState - Bundle where state is saved
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // -1 is stored when no track is loaded, and onCreate then restores -1 and loads nothing.
      outState.putInt("Track", trackIndex);
   }


   /**
    * Restore the playlist and displayed track, bind the services and register the broadcast receivers.
    *
    */
   @Override
   public void onStart() {
      super.onStart();

      // Restore playlist
      if(playlist == null) {
         // The manager is asked only when this instance has no playlist, so a playlist set by
         // onNewIntent or by the service connection is kept.
         playlist = Podcast26210_PlaylistManager.getCurrentPlaylist();
      }

      if(playlist != null) {


         // Do not restore the displayed playlist if a new track number is sent as a result of this activity being started
         // from an intent
         int index = -1;
         // An index that is already set, whether restored or loaded earlier, wins over the intent.
         // TRACK_INDEX is read only when trackIndex is still -1.
         if(trackIndex != -1) {
            // Activity was restored by Android OS
            index = trackIndex;
            loadTrack(index);
         }
         else {
            Intent i = getIntent();
            if(i != null) {
               index = i.getIntExtra("TRACK_INDEX", -1);
               if(index != -1) {
                  loadTrack(index);
               }
            }
         }
      }

      // Determine play mode
      playMode = PodcastPreferences.getDefaultPlayMode(this);

      // Audio service
      if(!audioServiceBound && !audioBindRequested) {
         // The flag is set before bindService so that another onStart before the connection
         // callback does not bind a second time.
         audioBindRequested = true;

         // PLAYER_TYPE 2 is the value this activity uses everywhere for its own playback.
         // AudioServiceReceiver ignores state changes that carry any other player type.
         Intent i = new Intent("cloud.torviria.elgamiditahfid.audio.action.START", null, getApplicationContext(), AudioService.class);
         i.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
         bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Audio cache service
      if(!cacheServiceBound && !cacheBindRequested) {
         // Set before starting and binding, so a repeated onStart does not bind twice while the
         // connection is pending.
         cacheBindRequested = true;

         // Start the service
         Intent i = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         // The cache service is started as well as bound, so it is not destroyed just because
         // onStop unbinds it. BIND_IMPORTANT raises the bound service's importance while this
         // activity is bound.
         startService(i);

         bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if(cacheServiceBound && audioCacheService != null) {
         // When the service is already bound, audio_cache.dat is merged and Podcast26210_cache.dat
         // selected again, in the same order as the connection callback does on first bind.
         audioCacheService.mergeCache("audio_cache.dat");
         audioCacheService.selectCache("Podcast26210_cache.dat");
      }

      // State changed broadcast receiver
      if(audioServiceReceiver == null) {
         // The actions added here must match the ones compared in AudioServiceReceiver.onReceive.
         // An action left out of the filter is never delivered to the receiver.
         IntentFilter intentFilter = new IntentFilter("cloud.torviria.elgamiditahfid.broadcast.STATE_CHANGED");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.broadcast.POSITION_CHANGED");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.broadcast.TRACK_CHANGED");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if(audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      
      // FileDownloader broadcasts
      if(fileDownloaderReceiver == null) {
         // Download progress, completion, cancel and error broadcasts. The receiver compares only
         // PROGRESS, CANCELLED and ERROR.
         IntentFilter intentFilter = new IntentFilter("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.DOWNLOADED");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.PROGRESS");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.CANCELLED");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         fileDownloaderReceiver = new FileDownloaderReceiver();
         if(fileDownloaderReceiver != null) {
            broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
         }
      }
      
      // AudioCacheService broadcasts
      if(audioCacheServiceReceiver == null) {
         
         
         // The cache service actions handled by AudioCacheServiceReceiver. DOWNLOADED and
         // ALREADY_IN_CACHE share one branch there.
         IntentFilter intentFilter = new IntentFilter("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DELETED");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.CANCELLED");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.ERROR");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.LOADED");
         intentFilter.addAction("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADING");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if(audioCacheServiceReceiver != null) {
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
         }
      }
      
      // Runs last so the seek bar reflects the loaded track. With no audio service bound yet it
      // does nothing, and the connection callback calls it again once bound.
      updateSeekBar();
   }// onStart

   
   /**
    * Stop and release services and broadcast receiver when activity is stopped
    *
    */
   @Override
   public void onStop() {
      super.onStop();

      // Release cache
      AudioCacheService.requestSave(this, audioCacheService);

      // Audio service
      if(audioServiceBound || audioBindRequested) {
         // unbind the service
         unbindService(audioConnection);
         // Clearing both flags lets the next onStart bind again. audioService is nulled by hand
         // because an explicit unbind does not trigger onServiceDisconnected.
         audioServiceBound = false;
         audioBindRequested = false;
         audioService = null;
      }

      // Cache service
      if(cacheServiceBound || cacheBindRequested) {
         // unbind the service
         unbindService(cacheConnection);
         // Same reset for the cache connection; after this, getCacheState returns NONE and the
         // menu helpers hide the download items.
         cacheServiceBound = false;
         cacheBindRequested = false;
         audioCacheService = null;
      }

      // State changed broadcast receiver
      if(audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if(fileDownloaderReceiver != null) {
         broadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }
      
      if(audioCacheServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      // Dropping the cached views makes the next lookup after onStart find them again.
      statusText = null;
      seekBar = null;
   }

   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
      // -1 means the swatch produced no vibrant color. The backgrounds are then left unchanged,
      // but the text color is still applied.
      if(vibrantColor != -1) {
         toolbarColor = vibrantColor;

         LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
         if(musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(toolbarColor);
         }

         LinearLayout mainContentLayout = findViewById(R.id.episode_header);
         if(mainContentLayout != null) {
            mainContentLayout.setBackgroundColor(toolbarColor);
         }
      }

      // Passing -1 here makes applyColorTheme fall back to the toolbar theme color.
      applyColorTheme(textColor);
   }// onToolbarSwatchReady
   

   /**
    * Apply the text color to the controls, taking it from the toolbar theme if none is given.
    */
   private void applyColorTheme(int textColorArg) {
      // -1 asks for the color of the toolbar theme attribute. If that attribute resolves to 0, the
      // previous textColor stays in use.
      if(textColorArg == -1) {
         final int colorResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
         if(colorResId != 0) {
            final String colorThemeValue = ThemeUtils.resolveThemeStyle(this, colorResId);
            textColor = ThemeUtils.resolveColor(colorThemeValue);
         }
      }
      else {
         textColor = textColorArg;
      }

      // The same color tints the play and pause icons, where SRC_IN keeps each icon's shape and
      // replaces its colors, and it colors the five text views below.
      ImageView playIv = findViewById(R.id.play);
      if(playIv != null) {
         playIv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseIv = findViewById(R.id.pause);
      if(pauseIv != null) {
         pauseIv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }

      TextView currentTimeTv = findViewById(R.id.time_current);
      if(currentTimeTv != null) {
         currentTimeTv.setTextColor(textColor);
      }

      TextView statusTextTv = findViewById(R.id.status_text);
      if(statusTextTv != null) {
         statusTextTv.setTextColor(textColor);
      }

      TextView totalTimeTv = findViewById(R.id.time_total);
      if(totalTimeTv != null) {
         totalTimeTv.setTextColor(textColor);
      }

      TextView trackTextTv = findViewById(R.id.track_text);
      if(trackTextTv != null) {
         trackTextTv.setTextColor(textColor);
      }

      TextView dateTextTv = findViewById(R.id.date_text);
      if(dateTextTv != null) {
         dateTextTv.setTextColor(textColor);
      }
   }// applyColorTheme
   

   @Override
   protected void setContentView() {
      // Supplies the activity layout when the base class asks for it.
      setContentView(R.layout.audio_episode_main);// Activity content
   }
   

   /**
    * Audio service Broadcast receiver
    * Update the play button, seek bar and status when the playback state changes.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // STATE_CHANGED carries the state name, the player type and the service's current item.
         if("cloud.torviria.elgamiditahfid.broadcast.STATE_CHANGED".equals(action)) {

            String sAudioState = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.STATE");

            // 0 is the default when the extra is missing, and it never matches the player type 2
            // used by this activity.
            int playerType = intent.getIntExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 0);

            AudioItem ai = intent.getParcelableExtra("cloud.torviria.elgamiditahfid.extra.CURRENT_ITEM");

            // Only update for this player and the displayed track
            if(playerType == 2 && playlist != null && ai != null
                  && playlist.getCurrentIndex() == trackIndex
                  && ai.isSameAs(playlist.getCurrentItem())) {

               // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
               // constant, and NullPointerException when the STATE extra is missing.
               AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(sAudioState);

               // Show "pause" while playing, "play" otherwise
               updatePlayButtons(audioState == AudioService.PlaybackState.Playing);

               if(audioState == AudioService.PlaybackState.Playing) {
                  // Playing: the seek bar is refreshed, which also schedules the progress updater,
                  // and the time blinks. The status shows the cache state, falling back to PLAYING
                  // when the cache reports NONE or no cache service is bound.
                  updateSeekBar();

                  startStatusBlink();

                  // Update status
                  CacheItem.CacheStatus cacheStatus = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                  updateStatusText(cacheStatus);
               }
               else if(audioState == AudioService.PlaybackState.Paused) {
                  // Stop blinking
                  stopStatusBlink();

                  // Update status
                  updateStatusText(CacheItem.CacheStatus.PAUSED);
               }
               else if(audioState == AudioService.PlaybackState.Stopped) {
                  // Reset seekbar
                  resetSeekProgress();

                  // Start blinking
                  startStatusBlink();

                  // Stopped uses the same fallback rule, and updateStatusText shows an empty
                  // status for a STOPPED result.
                  CacheItem.CacheStatus cacheStatus = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                  updateStatusText(cacheStatus);
               }
               else if(audioState == AudioService.PlaybackState.Preparing) {
                  // Start blinking
                  startStatusBlink();

                  // Preparing shows buffering only for cacheable episodes that are not downloaded.
                  // Otherwise the previous status text stays.
                  if(playlist != null) {
                     AudioItem audioItem = playlist.getItem(trackIndex);
                     if(audioItem != null) {
                        if(audioItem.isCacheable()) {
                           // Show buffering if the file is not cached
                           if(audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
                              // Update status
                              setStatusText(getString(R.string.buffering));
                           }
                        }
                     }
                  }
               }

               // The go-to-track item is refreshed only for the Playing state.
               if (AudioService.PlaybackState.valueOf(sAudioState) == AudioService.PlaybackState.Playing) {
                  updateGoToTrackItem();
               }

            }
            else {
               // Another player or track
               resetSeekProgress();
               // Any state change not for this player type and the displayed track, including one
               // for another track of this playlist, puts this screen in an idle state: zero
               // progress, play button and a blinking time.
               updatePlayButtons(false);
               startStatusBlink();

            }
         }
         else if("cloud.torviria.elgamiditahfid.broadcast.POSITION_CHANGED".equals(action)) {
            // Position broadcasts name the file in the FILE extra. Positions for other files are
            // ignored.
            String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FILE");

            if(isCurrentFile(fromUri)) {
               // Update seekbar
               int seekPosition = intent.getIntExtra("cloud.torviria.elgamiditahfid.extra.SEEK_POSITION", 0);
               if(getSeekBar() != null) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.formatTime(seekPosition));
               }

               // Update seek position even when not playing
               if(audioCacheService != null) {
                  // The saved position follows the broadcast even while paused or stopped, so
                  // reopening the episode restores it.
                  audioCacheService.setIndex(fromUri, seekPosition);
               }
            }
         }
         else if("cloud.torviria.elgamiditahfid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Not visible in this activity
         }
         else if("cloud.torviria.elgamiditahfid.broadcast.TRACK_CHANGED".equals(action)) {
            // Update track position
            int newTrackIndex = intent.getIntExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", -1);
            // A different index makes this screen follow the service to the new track. A missing
            // extra gives -1, which is passed on to loadTrack.
            if(newTrackIndex != trackIndex) {
               // Load new track
               loadTrack(newTrackIndex);
            }
         }
         else if("cloud.torviria.elgamiditahfid.broadcast.ERROR".equals(action)) {
            
            // The error status is shown only while the audio service is bound.
            if(audioService != null) {
               updateStatusText(CacheItem.CacheStatus.ERROR);
            }
         }
      }
   }// AudioServiceReceiver


   /**
    * FileDownloader broadcast receiver
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         // Every FileDownloader branch acts only when FROM_URI is non-empty and equals the
         // displayed episode's URI.
         if ("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.PROGRESS".equals(action)) {
            
            String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {// current file
               long progressBytes = intent.getLongExtra("cloud.torviria.elgamiditahfid.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("cloud.torviria.elgamiditahfid.extra.TOTAL_BYTES", 0L);

               // With a known total, the status shows progress of total, and both byte counts go
               // through bytesToProgress so the bar's max and progress share the same scale. The
               // bar hides itself once progress reaches the total.
               if(totalBytes> 0L) {
                  setStatusText(
                    TimeFormatter.formatBytes(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize))
                  );

                  // ProgressBar
                  int progressInt = TimeFormatter.bytesToProgress(progressBytes);
                  // The bar takes int values, so both counts are converted the same way before
                  // setMax and setProgress.
                  int totalBytesInt = TimeFormatter.bytesToProgress(totalBytes);

                  if(downloadProgress == null) {
                     downloadProgress = findViewById(R.id.download_progress);
                  }

                  // Update total progress bar
                  if(downloadProgress != null) {
                     downloadProgress.setMax(totalBytesInt);
                     downloadProgress.setProgress(progressInt);
                     downloadProgress.setVisibility(progressInt < totalBytesInt ? View.VISIBLE : View.GONE);
                  }
               }
               else {// Total size unknown
                  // A total of 0 or less means the size is unknown, so only the bytes received so
                  // far are shown and the bar is left as it was.
                  setStatusText(
                    TimeFormatter.formatBytes(
                    context, progressBytes,
                    context.getString(R.string.downloading_x_bytesize)
                    )
                  );
               }

               // Update menu items
               updateMenuItems();
            }
         }
         else if("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // Cancel and error both hide the progress bar and refresh the menu.
            String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {// current file

               // Update status
               updateStatusText(CacheItem.CacheStatus.CANCELLED);

               hideDownloadProgress();

               // Update menu
               updateMenuItems();
            }
         }
         else if("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {// current file
               // A non-empty error message from the downloader is shown in place of the generic
               // ERROR label.
               String errorMessage = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.ERROR_MESSAGE");
               if(errorMessage != null && errorMessage.length() > 0) {
                  // Update status
                  setStatusText(context.getString(R.string.error_message, errorMessage));
               }
               else {
                  updateStatusText(CacheItem.CacheStatus.ERROR);
               }

               hideDownloadProgress();

               // Update menu
               updateMenuItems();
            }
         }

      }// onReceive

   }// FileDownloaderReceiver


   /**
    * AudioCacheService broadcast receiver
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // LOADED refreshes the menu only for the two cache files this activity merges and
         // selects; any other file name is ignored.
         if("cloud.torviria.elgamiditahfid.AudioCache.broadcast.LOADED".equals(action)) {// Cache file loaded
            String filename = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FILENAME");

            // These names must match the files passed to mergeCache and selectCache in onStart and
            // in the connection callback.
            if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast26210_cache.dat"))) {
               updateMenuItems();
            }
         }
         else if("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADING".equals(action)) {// Download started
            String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");// Source uri of the download

            if(fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFileUri())) {// Current file
                  updateMenuItems();
               }
            }
         }
         else if("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.torviria.elgamiditahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {// File download ended successfully
            // An already cached file is treated like a finished download: progress hidden, menu
            // refreshed, status DOWNLOADED.
            String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");// Source uri of the download

            if(fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFileUri())) {// Current file
                  hideDownloadProgress();

                  // Update menu
                  updateMenuItems();

                  // Update status
                  updateStatusText(CacheItem.CacheStatus.DOWNLOADED);


                  // Source uri
                  if(fromUri != null) {
                     if(audioCacheService != null && playlist != null) {// Prevents NullPointerExceptions
                        // With the audio service bound, the player's current position is stored
                        // together with the DOWNLOADED status. Without the service curPos is -1
                        // and only the status is set.
                        int curPos = audioService != null ? audioService.getPosition() : -1;
                        if(curPos != -1) {
                           // Set seek position and download status complete in the cache object
                           audioCacheService.setIndexAndStatus(fromUri, curPos, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else {
                           // Set download status complete in the cache object
                           audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                     }
                  }
               }
            }// if fromUri != null
         }// if downloaded
         else if("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");// Source uri of the download
            if(fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFileUri())) {// Current file
                  // Update status and menu
                  setStatusText(context.getString(R.string.status_deleted));
                  // After a delete, the deleted message stays for 4500 ms. The runnable then shows
                  // the real status: PLAYING or PAUSED from the player, otherwise the cache's
                  // status for this file, and it refreshes the menu.
                  if(handler != null) {
                     handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                           // Update status
                           if (audioService != null) {
                              // The player state is read as it is when the runnable runs, not for
                              // this file in particular, and the service fields may have been
                              // nulled by onStop by then.
                              if (audioService.isPlaying()) {
                                 updateStatusText(CacheItem.CacheStatus.PLAYING);
                              } else if (audioService.isPaused()) {
                                 updateStatusText(CacheItem.CacheStatus.PAUSED);
                              } else {// Stopped?
                                 if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                 }
                              }
                           }
                           else if(audioCacheService != null) {
                              updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                           }

                           // Update menu
                           updateMenuItems();
                        }

                     }, 4500);
                  }

                  // Toast
                  Toast.makeText(Podcast26210_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            }
         }
         else if("cloud.torviria.elgamiditahfid.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Cache cancel has no progress bar to hide, unlike the downloader's cancel branch.
            String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");// Source uri of the download
            if(fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFileUri())) {// Current file

                  // Update status
                  updateStatusText(CacheItem.CacheStatus.CANCELLED);

                  // Update menu
                  updateMenuItems();
               }
            }
         }
         else if("cloud.torviria.elgamiditahfid.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");// Source uri of the download
            if(fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFileUri())) {// Current file
                  // As in the downloader receiver, a non-empty message replaces the generic ERROR
                  // label.
                  String errorMessage = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.ERROR_MESSAGE");
                  if(errorMessage != null && errorMessage.length() > 0) {
                     // Update status
                     setStatusText(context.getString(R.string.error_message, errorMessage));
                  }
                  else {
                     updateStatusText(CacheItem.CacheStatus.ERROR);
                  }

                  // Update menu
                  updateMenuItems();
               }
            }
         }
         else if("cloud.torviria.elgamiditahfid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This broadcast names the file in the FILE extra, unlike the FROM_URI extra used by
            // the other cache broadcasts.
            String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FILE");
            if(fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFileUri())) {// Current file
                  String status = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.STATUS");

                  if(status != null) {
                     // valueOf throws IllegalArgumentException for a status name that is not a
                     // CacheStatus constant.
                     CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);

                     // Update status
                     updateStatusText(cacheStatus);

                     // Update menu
                     updateMenuItems();
                  }
               }
            }
         }
      }
   }// AudioCacheServiceReceiver


   // Buttons
   private View.OnClickListener playClickListener = new PlayClickListener();
   /**
    * Created at construction; updatePlayButtons also assigns these same instances to the buttons
    * container.
    */
   private View.OnClickListener pauseClickListener = new PauseClickListener();

   /**
    * Reads playMode at click time, so a preference picked up by a later onStart applies to later
    * clicks.
    */
   final class PlayClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View v) {
         startPlayback(playMode);
      }
   }// PlayClickListener


   /**
    * Pauses only when the service is on the displayed track; otherwise the click does nothing.
    */
   final class PauseClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View v) {
         pausePlayback();
      }
   }// PauseClickListener


   // Audio service interfaces
   private ServiceConnection audioConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {

         // The service is taken from the binder's reference. A null result returns early, which
         // leaves audioServiceBound false.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

         if(audioService == null) {// Prevent NullPointerException
            return;
         }


         audioServiceBound = true;

         // Update
         updateSeekBar();

         // Playlist reconciliation: an empty service gets this playlist, and the same playlist by
         // isSamePlaylist replaces the local object with the service's. A different playlist
         // replaces the service's only when the service is not preparing, playing or paused.
         if(playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
               // Set playlist if there is none in the audio service
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }
            else {
               // After this, playlist is the service's own object, so its current index reflects
               // the service.
               if(playlist.isSamePlaylist(servicePlaylist)) {// If these 2 playlists have the same id
                  playlist = servicePlaylist;
               }
               else {
                  // Check if audio play is playing or preparing
                  if(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused ) {
                     // Do nothing - only one playlist allowed
                  }
                  else {
                     // Set other playlist
                     audioService.setPlaylist(playlist);
                     // Marks the service's playlist as set by this player type, which the
                     // no-playlist branch below checks on later connections.
                     audioService.playerType = 2;
                  }
               }
            }

            // Update menu
            Podcast26210_Episode.this.supportInvalidateOptionsMenu();

            // Update status if paused
            if(audioService != null) {
               // If the service is paused on this very track, which means the same index and the
               // same item, the blinking is stopped.
               if (playlist.getCurrentIndex() == trackIndex) {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     AudioItem audioItem = playlist.getCurrentItem();
                     if (audioItem != null) {
                        if (audioItem.isSameAs(audioService.getCurrentItem())) {
                           stopStatusBlink();
                        }
                     }
                  }
               }
            }
         }
         else {// No playlist yet
            // Try to retrieve playlist from the audio service
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() > 0) {
               // The service's playlist is adopted only if this player type set it and its item
               // class name equals this activity's class name or contains the stored class-name
               // fragment. The service's current index is then loaded.
               if(audioService.playerType == 2) {
                  // See if the className is the same as in the service
                  String activityClassName = Podcast26210_Episode.this.getClass().getName();
                  if(activityClassName.equals(servicePlaylist.itemClassName) || activityClassName.contains(servicePlaylist.classNameFragment)) {
                     playlist = servicePlaylist;
                     loadTrack(playlist.getCurrentIndex());
                  }
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Called when the service goes away unexpectedly, not after unbindService; the bound flag
         // and the reference are cleared.
         audioServiceBound = false;
         audioService = null;
      }
   };

   // Audio cache service interfaces
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // cacheServiceBound is set even if the reference is null. The work below is skipped in
         // that case.
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

         cacheServiceBound = true;
         
         if(audioCacheService != null) {
            // Merge first, then select, the same order as in onStart.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Podcast26210_cache.dat");
            
            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if(audioItem != null) {

                  // Update status
                  updateCacheStatus(audioItem.uri);

                  // The cached position is restored unless the service is on this playlist and on
                  // the displayed track. In that case the position from the service, shown by
                  // updateSeekBar, is left in place.
                  boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                  boolean currentTrackPlaying = samePlaylist && audioService != null && audioService.currentTrackIndex == trackIndex;

                  // Restore seek progress unless the displayed track is the one in the audio service
                  if(audioService == null || !currentTrackPlaying) {
                     restoreSeekProgress(audioItem.uri);
                  }
               }
               // Refreshes the menu once the playlist is known, even when no item is loaded at
               // trackIndex.
               updateMenuItems();
            }
         }

      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         audioCacheService = null;
      }
   };


   /**
    * Mirrors the download part of onPrepareOptionsMenu, but changes an item only when its
    * visibility differs and rebuilds the menu only if something changed. Here cancel follows
    * isDownloading alone.
    */
   private void updateMenuItems() {
      boolean invalidate = false;
      if(audioCacheService != null && playlist != null) {
         String fileUri = getCurrentFileUri();

         boolean remote = false;

         // Download
         AudioItem audioItem = playlist.getItem(trackIndex);
         if(audioItem != null && audioItem.isCacheable() && !audioCacheService.isDownloaded(fileUri)) {
            remote = true;
         }

         // Download item
         if(downloadItem != null) {
            // Comparing with the current visibility means repeated progress broadcasts do not
            // trigger a menu rebuild each time.
            boolean itemVisible = downloadItem.isVisible();
            boolean newItemVisible = remote && canDownload(fileUri);
            if(itemVisible != newItemVisible) {
               downloadItem.setVisible(newItemVisible);
               invalidate = true;
            }
         }

         // Cancel download item
         if(cancelDownloadItem != null) {
            boolean itemVisible = cancelDownloadItem.isVisible();
            boolean newItemVisible = remote && isDownloading(fileUri);
            if(itemVisible != newItemVisible) {
               cancelDownloadItem.setVisible(newItemVisible);
               invalidate = true;
            }
         }

         // Delete item
         if(deleteItem != null) {
            boolean itemVisible = deleteItem.isVisible();
            boolean newItemVisible = audioItem != null && audioItem.isCacheable() && audioCacheService.isDownloaded(fileUri);
            if(itemVisible != newItemVisible) {
               deleteItem.setVisible(newItemVisible);
               invalidate = true;
            }
         }
      }
      else {// audioCacheService is null or playlist is null
         if(downloadItem != null && downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            invalidate = true;
         }
         if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            invalidate = true;
         }
         if(deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            invalidate = true;
         }
      }

      // One rebuild at most per call, however many items changed.
      if(invalidate) {
         supportInvalidateOptionsMenu();
      }
   }// updateMenuItems


   /**
    * Load track in the playlist into views.
    *
    */
   private void loadTrack(int trackIndexArg) {

      // An index with no item in the playlist leaves every view and trackIndex unchanged.
      if(playlist != null) {
         AudioItem audioItem = playlist.getItem(trackIndexArg);

         if(audioItem != null) {

            // trackIndex is updated before the helpers below run, because each of them reads it
            // through getCurrentFileUri or getItem(trackIndex).
            trackIndex = trackIndexArg;
            String newTitle = audioItem.title;
            String desc = audioItem.description;
            String trackDate = "";
            // A parseable date becomes a span relative to now, with minute resolution and
            // abbreviated words. An unparseable date is shown as the raw string, and an empty one
            // hides the date view.
            if(audioItem.date != null && audioItem.date.length() > 0) {
               Date d = DateParser.parse(audioItem.date);
               Date now = new Date();
               if(d != null) {
                  trackDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               }
               else {
                  trackDate = audioItem.date;
               }
            }

            // Track title
            TextView titleTv = findViewById(R.id.title_text);
            if(titleTv != null) {
               titleTv.setText(newTitle);
            }

            // Track number
            TextView trackTv = findViewById(R.id.track_text);

            if(trackIndex != -1 && playlist != null) {
               // The displayed number is 1-based: index 0 of a 12-item playlist is passed to
               // x_of_y as 1 and 12.
               String trackString = getString(R.string.x_of_y, (trackIndex+1), playlist.size());

               if(trackTv != null) {
                  trackTv.setText(trackString);
                  trackTv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(trackTv != null) {
                  trackTv.setVisibility(View.GONE);
               }
            }

            // Date
            TextView dateTv = findViewById(R.id.date_text);
            if(trackDate != null && trackDate.length() > 0) {
               if(dateTv != null) {
                  dateTv.setText(trackDate);
                  dateTv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(dateTv != null) {
                  dateTv.setVisibility(View.GONE);
               }
            }

            // Description
            TextView descTv = findViewById(R.id.description_text);
            if(descTv != null) {
               // A null description shows the no_description string; an empty string is shown as
               // is.
               if(desc == null) {
                  desc = getString(R.string.no_description);
               }
               descTv.setText(desc);
            }

            // Artist
            final TextView artistHeading = findViewById(R.id.artist_heading);
            final View artistLineView = findViewById(R.id.artist_line);
            final TextView artistTextView = findViewById(R.id.artist_text);

            // Artist is always empty here, so the artist views are hidden
            final String artist = "";
            if(artist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLineView != null) {
                  artistLineView.setVisibility(View.VISIBLE);
               }

               if(artistTextView != null) {
                  artistTextView.setText(artist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               // Hide views
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLineView != null) {
                  artistLineView.setVisibility(View.GONE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            // Status text and progress
            updateCacheStatus(audioItem.uri);

            // Progress bar
            CacheItem.CacheStatus cacheStatus = getCacheState(audioItem.uri);
            // The download bar stays only while the cache reports DOWNLOADING. Without a cache
            // service the state is NONE, so the bar is hidden.
            if(cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
               hideDownloadProgress();
            }

            // Seek bar duration
            if(audioItem.duration > 0) {
               // Set duration
               setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
               if(getSeekBar() != null) {
                  // The item's duration is multiplied by 1000 to set the bar's max, so a duration
                  // of 90 gives a max of 90000. The total-time text is formatted from the unscaled
                  // value.
                  seekBar.setMax(audioItem.duration * 1000);
               }
            }

            // Seek progress, after the maximum so that it is not cut down to the old one
            restoreSeekProgress(audioItem.uri);
            
            // Go to current track option menu
            updateGoToTrackItem();
            
            // Update context menu
            updateMenuItems();

            // Update state
            syncWithService();
         }// audioItem != null
      }// playlist != null
   }// loadTrack


   /**
    * Returns false with no cache service, which hides every download choice. NONE, STREAMING,
    * PAUSED and other statuses not listed allow a download.
    */
   private boolean canDownload(String fileUri) {
      boolean ret = false;
      if(audioCacheService != null) {
         CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);

         // Example: a file being streamed reports STREAMING, so it can still be downloaded, while
         // one that is QUEUED cannot.
         ret = cacheStatus != CacheItem.CacheStatus.QUEUED
                 && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                 && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                 && cacheStatus != CacheItem.CacheStatus.PLAYING;
      }

      return(ret);
   }

   /**
    * Only DOWNLOADING counts; QUEUED returns false here.
    */
   private boolean isDownloading(String fileUri) {
      boolean ret = false;
      if(audioCacheService != null) {
         ret = audioCacheService.getStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING;
      }

      return(ret);
   }

   /**
    * Used by the context menu and onPrepareOptionsMenu to decide whether Cancel is offered.
    */
   private boolean isQueuedOrDownloading(String fileUri) {
      boolean ret = false;
      if(audioCacheService != null) {
         CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
         ret = cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
      }

      return(ret);
   }

   /**
    * NONE stands for no cache service bound as well as for no status in the cache.
    */
   private CacheItem.CacheStatus getCacheState(String fromUri) {
      CacheItem.CacheStatus ret = CacheItem.CacheStatus.NONE;
      
      if(audioCacheService != null) {
         ret = audioCacheService.getStatus(fromUri);
      }
      
      return(ret);
   }

   /**
    * Cache status of the file, or the given status if the cache has none.
    */
   private CacheItem.CacheStatus resolveCacheState(String fromUri, CacheItem.CacheStatus defaultStatus) {
      // Example: with no cache service, resolveCacheState(uri, PLAYING) returns PLAYING; with a
      // service that reports DOWNLOADED it returns DOWNLOADED.
      CacheItem.CacheStatus ret;

      if(audioCacheService != null) {
         ret = audioCacheService.getStatus(fromUri);
      }
      else {
         ret = CacheItem.CacheStatus.NONE;
      }

      // Only NONE is replaced by the default; every other status, including ERROR, passes through.
      if(ret != CacheItem.CacheStatus.NONE) {
         return(ret);
      }
      return(defaultStatus);
   }

   /**
    * True when the service holds this playlist, whichever track it is on and whether or not audio
    * is running.
    */
   private boolean isPlaylistPlaying() {
      return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }
   
   /**
    * True if current track in the playlist is the same as the one displayed in this activity
    */
   private boolean isCurrentTrack() {
      // Compares with the playlist's current index, not the service's track index, and is false
      // with no playlist.
      boolean ret = false;
      if(playlist != null) {
         ret = playlist.getCurrentIndex() == trackIndex;
      }
      return(ret);
   }
   
   /**
    * True when the service holds this playlist and its current track index equals the displayed
    * one. It does not check whether audio is running, so callers add isPlaying or isPaused.
    */
   private boolean isCurrentTrackPlaying() {
      return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
   }
    
   /**
    * Empty and null URIs never match, even when getCurrentFileUri also returns "".
    */
   private boolean isCurrentFile(String fromUri) {
      return(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()));
   }
   
   /**
    * 0 when the seek bar view cannot be found, so playback then starts from the beginning.
    */
   private int getSeekProgress() {
      if (getSeekBar() != null) {
         return seekBar.getProgress();
      }
      return(0);
   }


   /**
    * Pause the displayed track if it is the one in the audio service and store the paused status in the cache.
    *
    */
   private void pausePlayback() {
      // Same test as isCurrentTrackPlaying; when it fails, nothing is paused and no status is
      // stored.
      if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
         // Store the paused status in the cache
         if(audioCacheService != null) {
            // The PAUSED status is written to the cache before the PAUSE intent is sent.
            audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
         }

         Intent i = new Intent("cloud.torviria.elgamiditahfid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(i);
      }
   }


   /**
    * Start playing from stream or from cache
    *
    */
   private void startPlayback(PlayMode playModeArg) {

      // i stays null on the paths that send no PLAY intent: the preloaded branch, the download
      // branch, a cache service that is not bound, and an invalid index.
      Intent i = null;

      // Check for null values to prevent NullPointerExceptions
      if(playlist != null && playlist.isValidIndex(trackIndex)) {

         // Set playing playlist on audioService
         if(audioService != null) {
            // The bound service is pointed at this playlist before the PLAY intent goes out, so
            // TRACK_INDEX refers to this playlist. If the service is not bound yet, only the
            // intent carries the request.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);
         }

         AudioItem audioItem = playlist.getItem(trackIndex);

         // A valid index with no item sends nothing.
         if(audioItem == null) {
            // Should never happen
         }
         else if(audioItem.isLocalFile() || audioItem.isAsset()) {
            // Store seek position
            i = new Intent("cloud.torviria.elgamiditahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            i.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", trackIndex);
            i.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
            // The seek bar position, for example 30000 after a restore, is sent as SEEK_TO and
            // also saved as the cached index, so playback starts where the bar shows.
            int seekPosition = getSeekProgress();
            i.putExtra("cloud.torviria.elgamiditahfid.extra.SEEK_TO", seekPosition);
            if(audioCacheService != null) {
               audioCacheService.setIndex(audioItem.uri, seekPosition);
            }

            // Update status
            updateStatusText(CacheItem.CacheStatus.PLAYING);

            startAudioService(i);
         }
         else if(audioItem.isPreloaded()) {
         }
         else if(audioItem.isCacheable()) {// Streaming or download this item to cache

            if(audioCacheService != null) {
               // Downloaded files play from the cache whatever the play mode.
               boolean isCached = audioCacheService.isDownloaded(audioItem.uri);

               if (isCached) {

                  // Playback the downloaded file
                  i = new Intent("cloud.torviria.elgamiditahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                  i.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", trackIndex);
                  i.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
                  int seekPosition = getSeekProgress();
                  i.putExtra("cloud.torviria.elgamiditahfid.extra.SEEK_TO", seekPosition);
                  audioCacheService.setIndex(audioItem.uri, seekPosition);

                  // Keep STREAMING if this file is still being streamed
                  CacheItem.CacheStatus cacheStatus = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                          CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                  // STREAMING is kept only when the service's current item is this file and it is
                  // still streaming; otherwise the status shows PLAYING.
                  updateStatusText(cacheStatus);

                  startAudioService(i);
               } else {
                  // In stream mode an episode that is not downloaded is played from its remote URI
                  // with the same SEEK_TO handling.
                  if (playModeArg == PlayMode.STREAM) {

                     // Start streaming
                     i = new Intent("cloud.torviria.elgamiditahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                     i.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", trackIndex);
                     i.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
                     int seekPosition = getSeekProgress();
                     i.putExtra("cloud.torviria.elgamiditahfid.extra.SEEK_TO", seekPosition);
                     // The bar position is saved before playback starts, as on the other play
                     // paths.
                     audioCacheService.setIndex(audioItem.uri, seekPosition);

                     // Keep PLAYING if this file is already played from a file
                     CacheItem.CacheStatus cacheStatus = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ?
                             CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                     // PLAYING is kept when the service's current item is this file and it is
                     // already playing from the cache; otherwise STREAMING is shown.
                     updateStatusText(cacheStatus);

                     startAudioService(i);
                  } else {
                     // Download mode: nothing plays here. The bar position is saved and a download
                     // is requested with true as its second argument, as long as canDownload
                     // allows it.
                     if (canDownload(audioItem.uri)) {

                        // Download
                        String fileUri = audioItem.uri;
                        if (fileUri != null && fileUri.length() > 0) {
                           // A download needs mounted external storage. A failed start and missing
                           // storage each show their own toast.
                           if (NetworkChecker.isExternalStorageMounted()) {
                              audioCacheService.setIndex(audioItem.uri, getSeekProgress());
                              boolean downloadSuccess = audioCacheService.download(fileUri, true);
                              if (!downloadSuccess) {
                                 Toast.makeText(Podcast26210_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                              }
                           } else {
                              Toast.makeText(Podcast26210_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                           }
                        }
                     }
                  }
               }
            }
            else {
               // Cacheable episodes need a bound cache service; without one the user gets a toast
               // and nothing starts.
               Toast.makeText(Podcast26210_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
         }
         
      }
   }// startPlayback


   /**
    * Start the audio service with the given intent and bind to it if it is not bound yet.
    *
    */
   private void startAudioService(Intent i) {

      // startService delivers the PLAY intent. Binding with the same intent follows only when not
      // yet bound.
      startService(i);

      // audioBindRequested lets onStop unbind even if the connection callback has not run yet.
      if(!audioServiceBound) {
         audioBindRequested = true;

         // Bind the audio service
         bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
         // Audio service is already bound, just update the seek bar
         updateSeekBar();
         
      }
   }


   /**
    * Update seek bar, buttons and status text from the audio service state.
    *
    * Note that audioService is always null outside onStart() -> onStop() interval.
    *
    */
   private void syncWithService() {
      // Does nothing unless the audio service is bound, and expects trackIndex to be set. The play
      // buttons show pause only when the displayed track is the one the service is playing.
      if(audioService != null) {
         boolean isCurrent = isCurrentTrackPlaying();
         boolean isStreaming = isCurrent && audioService.isPlaying();

         // Buttons
         updatePlayButtons(isStreaming);

         AudioService.PlaybackState audioState = audioService.getPlaybackState();

         // When the player is busy with another track, in any state except Stopped, this screen
         // shows that track's cache state, falling back to STOPPED, and stops blinking.
         if(!isCurrent && audioState != AudioService.PlaybackState.Stopped) {
            // The player is busy with another track: this one shows its own cache state.
            updateSeekBar();
            stopStatusBlink();
            updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
         }
         else if(audioState == AudioService.PlaybackState.Playing) {
            // Playing the displayed track: live seek bar and progress updates, a blinking time,
            // and the cache status falling back to PLAYING.
            updateSeekBar();

            startStatusBlink();

            CacheItem.CacheStatus cacheStatus = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            updateStatusText(cacheStatus);
         }
         else if(audioState == AudioService.PlaybackState.Paused) {

            // Stop blinking
            stopStatusBlink();

            // Paused shows the PAUSED label with the blinking stopped.
            updateStatusText(CacheItem.CacheStatus.PAUSED);
         }
         else if(audioState == AudioService.PlaybackState.Stopped) {

            // Reset seek bar and current time text
            resetSeekProgress();

            startStatusBlink();

            // Stopped resets the bar to 0 and shows the cache status; a STOPPED fallback shows as
            // an empty status.
            CacheItem.CacheStatus cacheStatus = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            updateStatusText(cacheStatus);
         }
         else if(audioState == AudioService.PlaybackState.Preparing) {

            // Preparing shows buffering only for a cacheable episode with no downloaded copy, the
            // same rule as in AudioServiceReceiver.
            startStatusBlink();

            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if(audioItem != null) {
                  if(audioItem.isCacheable()) {
                     // Show buffering if the file is not cached
                     if(audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
                        // Update status
                        setStatusText(getString(R.string.buffering));
                     }
                  }
               }
            }
         }
      }// audioService != null
   }// syncWithService


   /**
    * Show / hide the "Go to current episode" menu item.
    */
   private void updateGoToTrackItem() {
      
      // Does nothing until the options menu has been created.
      if(goToCurrentTrackItem != null) {
         boolean itemVisible = goToCurrentTrackItem.isVisible();
         // Visible when the service holds this playlist, a track is loaded, and the playlist's
         // current index differs from the displayed track. The menu is rebuilt only when this
         // value changes.
         boolean menuItemVisible = audioService != null
                 && trackIndex != -1
                 && isPlaylistPlaying()
                 && !isCurrentTrack();
         
         if(itemVisible != menuItemVisible) {
            goToCurrentTrackItem.setVisible(menuItemVisible);
            supportInvalidateOptionsMenu();
         }
      }
   }// updateGoToTrackItem
   

   /**
    * Reset the seek bar and the current time to the start.
    *
    */
   private void resetSeekProgress() {
      // Finds the bar if it is not cached yet. The time text is reset to "0:00" even when no bar
      // exists.
      if(seekBar == null) {
         seekBar = findViewById(R.id.seekbar);
      }

      if(seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }


   /**
    * Update seek bar progress.
    * Set the progress of the seek bar.
    * Set the elapsed time for the element, elapsedTime.
    */
   private void updateSeekBar() {
      // The seek bar is looked up again on every call, replacing the cached reference.
      seekBar = findViewById(R.id.seekbar);

      if(seekBar != null && audioService != null) {
         boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
         boolean correctIndex = audioService.currentTrackIndex == trackIndex;
         // Live values from the service are used only when it is prepared and on this playlist and
         // track. Otherwise the bar shows the position saved in the cache, or 0.
         if(audioService.isPrepared() && samePlaylist && correctIndex) {// Seekbar and current time updates here
            seekBar.setMax(audioService.getDuration());


            // Current time
            String seekString;
            // A position of 0 or less shows "0:00"; a positive one is formatted by TimeFormatter.
            int seek = audioService.getPosition();
            if(seek > 0) {
               seekBar.setProgress(seek);
               seekString = TimeFormatter.formatTime(seek);
            }
            else {
               seekBar.setProgress(0);
               seekString = "0:00";
            }
            setCurrentTime(seekString);
            
            String totalString;
            
            // Total time
            int totalTime =  audioService.getDuration();
            if(totalTime > 0) {
               totalString = TimeFormatter.formatTime(totalTime);
            }
            else {
               totalString = "0:00";
            }
            setTotalTime(totalString);

            // progressUpdater reschedules itself every 1000 ms while playing, so this single post
            // starts the periodic refresh.
            if(audioService.isPlaying()) {
               // Update progress again in 1 second
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
         else {
            AudioItem audioItem = null;
            String seekString = "0:00";
            if(playlist != null) {
               audioItem = playlist.getItem(trackIndex);
            }
            if(audioCacheService != null && audioItem != null) {



               // The saved position is shown only when it is above 0; otherwise the bar goes to 0
               // with "0:00".
               int seek = audioCacheService.getIndex(audioItem.uri);
               if(seek > 0) {
                  seekBar.setProgress(seek);
                  seekString = TimeFormatter.formatTime(seek);
               }
               else {
                  seekBar.setProgress(0);
               }
               setCurrentTime(seekString);
            }
            else {// Should never be the case
               seekBar.setProgress(0);
            }
         }

         // Only user drags act. They seek the service when it is on the displayed track, and they
         // always update the time text and the cache index, so a drag while stopped sets where
         // startPlayback, which reads the bar, will begin.
         seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Programmatic setProgress calls pass fromUser false, so the updates made by the
               // progress updater do not seek the service back.
               if(fromUser && audioService != null) {
                  boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                  boolean correctIndex = audioService.currentTrackIndex == trackIndex;
                  if(samePlaylist && correctIndex) {
                     audioService.seekTo(progress);
                  }
                  String elapsedString = TimeFormatter.formatTime(progress);

                  setCurrentTime(elapsedString);

                  // Update cache
                  if(audioCacheService != null) {
                     audioCacheService.setIndex(getCurrentFileUri(), progress);
                  }
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

         });

         final boolean isDisplayedTrack = samePlaylist && correctIndex;
         final boolean isPlaying = audioService.isPlaying();
         // Pause is shown only while the service is playing the displayed track.
         updatePlayButtons(isPlaying && isDisplayedTrack);

      }// missing seekbar or audio service
   }// updateSeekBar
   

   /**
    * true shows the pause button and makes a tap on the container pause; false shows the play
    * button and makes the tap play.
    */
   private void updatePlayButtons(boolean isPlaying) {
      if(playButton == null) {
         playButton = findViewById(R.id.play);
      }

      if(pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      
      if(buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }

      if(buttonsView != null) {
         // The whole container follows the same state as the visible button.
         buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
      }

      // Play/Pause button
      if(playButton != null) {
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }
      if(pauseButton != null) {
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }// updatePlayButtons


   private void updateStatusText(CacheItem.CacheStatus cacheStatus) {

      // Shares the lazily cached view with setStatusText.
      if(statusText == null) {
         statusText = findViewById(R.id.status_text);
      }

      if(statusText != null) {
         // Do not display "Stopped" and "Ready"
         if(cacheStatus != CacheItem.CacheStatus.STOPPED && cacheStatus != CacheItem.CacheStatus.READY) {
            // STOPPED and READY clear the text; every other status is shown with its own label.
            statusText.setText(cacheStatus.getLabel(this));
         }
         else {
            statusText.setText("");
         }
      }
   }


   /**
    * Set the current time text.
    *
    */
   private void setCurrentTime(String elapsedString) {
      // Cached on first use. startStatusBlink needs this reference, so it does nothing before the
      // first time text has been set.
      if(currentTimeText == null) {
         currentTimeText = findViewById(R.id.time_current);
      }

      if(currentTimeText != null) {
         currentTimeText.setText(elapsedString);
      }
   }


   /**
    * Cached on first use, like the current-time view.
    */
   private void setTotalTime(String totalString) {
      if(totalTimeText == null) {
         totalTimeText = findViewById(R.id.time_total);
      }

      if(totalTimeText != null) {
         totalTimeText.setText(totalString);
      }
   }


   /**
    * Sets free text, such as buffering or error messages, in place of a status label.
    */
   private void setStatusText(String statusString) {

      if(statusText == null) {
         statusText = findViewById(R.id.status_text);
      }

      if(statusText != null) {
         statusText.setText(statusString);
      }
   }


   private void stopStatusBlink() {
      // Cancelling leaves the time text in whichever visibility the last tick set.
      if(statusBlinker != null) {
         statusBlinker.cancel();
      }
   }


   private void startStatusBlink() {
      // Needs currentTimeText to have been looked up; before that nothing starts. The text is made
      // visible as blinking begins.
      if(statusBlinker != null && currentTimeText != null) {
         statusBlinker.start();
         // Make sure that text is always visible
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Returns "" rather than null when no item is loaded. The receivers and isCurrentFile reject
    * empty URIs, so a screen with no track matches no broadcast.
    */
   private String getCurrentFileUri() {

      if(playlist != null) {
         AudioItem i = playlist.getItem(trackIndex);
         if(i != null) {
            return(i.uri);
         }
      }
      
      // Reached with no playlist, or with an index that has no item.
      return("");
   }
   
   private void updateCacheStatus(String fromUri) {
      // Without a cache service the status text is left as it is.
      if(audioCacheService != null) {

         CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);

         // Streaming and download status
         updateStatusText(cacheStatus);
      }
   }

   private void hideDownloadProgress() {
      // Cached on first use, shared with the progress handler of FileDownloaderReceiver.
      if(downloadProgress == null) {
         downloadProgress = findViewById(R.id.download_progress);
      }

      if(downloadProgress != null) {
         downloadProgress.setVisibility(View.GONE);
      }
   }

   /**
    * Update seek bar to the position (seek progress) of the file stored in the cache.
    * This will update the seek bar whenever user changes track (without starting or pausing playback).
    */
   private void restoreSeekProgress(String fromUri) {
      // Needs a bound cache service. A saved position of 0 or less leaves the bar and time text as
      // they were.
      if(audioCacheService != null) {
         int seek = audioCacheService.getIndex(fromUri);
         // Example: a saved index of 65000 sets the bar to 65000 and the time text to
         // TimeFormatter's form of 65000.
         if(seek > 0) {
            if(getSeekBar() != null) {
               seekBar.setProgress(seek);
               setCurrentTime(TimeFormatter.formatTime(seek));
            }
         }
      }
   }


   /**
    * Finds the bar on first use or after onStop cleared it; returns null if the layout has no seek
    * bar.
    */
   private SeekBar getSeekBar() {
      if(seekBar == null) {
         seekBar = findViewById(R.id.seekbar);
      }

      return(seekBar);
   }
   

   /**
    * Status blinker: toggles the current time text
    */
   private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {

      @Override
      public void run() {
         // Each tick flips the visibility. INVISIBLE keeps the text's space in the layout, so
         // nothing around it moves.
         if(currentTimeText != null) {
            currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            statusBlinkVisible = !statusBlinkVisible;
         }
      }
   });


   /**
    * Update current time
    */
   private Runnable progressUpdater = new Runnable() {

      @Override
      public void run() {
         // Runs on the UI thread through seekBar.postDelayed. While paused it updates once and
         // stops rescheduling; while playing it repeats every 1000 ms, even when the service is on
         // another track and only the rescheduling happens.
         if(seekBar != null && audioService != null) {
            if(audioService.isPlaying() || audioService.isPaused()) {
               boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
               boolean correctIndex = audioService.currentTrackIndex == trackIndex;
               if(samePlaylist && correctIndex) {
                  // Same display rule as updateSeekBar: positions of 0 or less show as "0:00".
                  int seek = audioService.getPosition();
                  if(seek > 0) {
                     seekBar.setProgress(seek);
                     setCurrentTime(TimeFormatter.formatTime(seek));
                  }
                  else {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }

               // Stops the chain as soon as playback is paused or stopped; updateSeekBar starts it
               // again.
               if(audioService.isPlaying()) {// Repeat in 1 second
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }

   };
}
