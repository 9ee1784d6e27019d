/*
 * Shows one podcast episode from the shared playlist and drives its playback, download and saved
 * position through two bound services. onStart takes the playlist from
 * Podcast26210_PlaylistManager, shows the track, binds AudioService and AudioCacheService and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so all service work happens between these two calls. Clicks, the
 * options menu and the long-press context menu send intents or direct calls to the services, and
 * the receivers feed state, position and download progress back into the seek bar, time labels,
 * status text and menu items. The field trackIndex, with -1 meaning no track, ties every step to
 * the episode on screen.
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

import cloud.torviria.elgamiditahfid.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for one episode of a playlist from Podcast26210_PlaylistManager. While started, it
 * binds AudioService for playback and AudioCacheService for downloads and saved positions. It also
 * listens to local broadcasts from both services and from the file downloader.
 */
public class Podcast26209_Episode extends AndromoActivity {

	public Podcast26209_Episode() {
	}
	
	// decides whether the parent activity can be reached
	private static AndromoActivity.ParentNavigationHelper navigationHelper = new AndromoActivity.ParentNavigationHelper();

	// shows the share action in the options menu when true
	private boolean 		shareEnabled = false;
	
    /**
     * Episode list taken from the playlist manager or adopted from AudioService; it stays null
     * until onStart or a service connection supplies one, so every method checks it before use.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 before any is shown. showTrack changes
     * it only when the index resolves to an item, and onSaveInstanceState keeps it under "Track"
     * across recreation.
     */
    private int trackIndex = -1;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the control and
     * header layouts.
     */
    private int toolbarColor;
    
    /**
     * Mode used by the play button and the Play context item; onStart replaces this default with
     * the user's preference on every start.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu to allow or hide the
     * download entries.
     */
    private static boolean downloadEnabled = true;

	/**
	 * Set by audioServiceConnection and cleared on disconnect or in onStop; the methods treat null
	 * as not bound and fall back to data saved in the cache service.
	 */
	private AudioService	audioService;
	private AudioServiceReceiver	audioServiceReceiver;
	private FileDownloaderReceiver	fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set by audioCacheServiceConnection and cleared on disconnect or in onStop; without it,
	 * statuses read as NONE and the cache menu items hide.
	 */
	private AudioCacheService	audioCacheService;
	
	/**
	 * All three receivers are registered and unregistered through this manager, so they only see
	 * broadcasts sent inside the app.
	 */
	private LocalBroadcastManager	localBroadcastManager;

	private final Handler handler = new Handler();

    /**
     * Each service has a requested flag, set before bindService so onStart does not bind twice
     * while a connection is pending, and a connected flag, set when the binder arrives. onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBindRequested;
    private boolean serviceConnected;
    private boolean cacheServiceBindRequested;
    private boolean cacheServiceConnected;
    /**
     * Visibility the blink runnable applies to the current-time label on its next tick; the
     * runnable flips it after each tick.
     */
    private boolean timeBlinkVisible;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every updater checks them
	 * before use.
	 */
	private MenuItem		cancelDownloadItem;
	private MenuItem		deleteItem;
	private MenuItem		downloadItem;
	private MenuItem		gotoCurrentTrackItem;

    /**
     * Play and pause are shown one at a time by updatePlayPauseButtons; downloadProgress is looked
     * up on first use.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ProgressBar downloadProgress;
    
    /**
     * Tint for the buttons and text labels; this starting value holds until applyThemeColor
     * replaces it.
     */
    private int themeColor = 0xdfffffff;
    
    /**
     * Views found on first use; onStop clears seekBar and statusText so the next lookup after a
     * restart finds the views again.
     */
    private SeekBar 		seekBar;
    private TextView 		currentTimeText;
    private TextView 		statusText;
    private TextView 		totalTimeText;
    
    /**
     * Container whose click listener updatePlayPauseButtons switches between pausing and playing.
     */
    private View buttonsView;
	
	/**
	 * One instance of each listener, reused whenever updatePlayPauseButtons swaps the container's
	 * click handler.
	 */
	private Podcast26209_Episode.PlayClickListener	playClickListener = new Podcast26209_Episode.PlayClickListener();
	private Podcast26209_Episode.PauseClickListener	pauseClickListener = new Podcast26209_Episode.PauseClickListener();
	
	/**
	 * Pauses only when the player holds the episode on screen; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
        }
	}

	/**
	 * Starts the shown episode in the current playMode, which may stream it, play a cached copy or
	 * begin a download.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playMode);
        }
	}

	/**
	 * Finds the seek bar on first use; it returns null when the layout has none, so callers check
	 * the result before touching the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26209_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isParentReachable() { return navigationHelper.isParentReachable(this, "material"); }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return true; }

	/**
	 * Takes AudioService from ServiceBinder's reference; if the reference is already cleared the
	 * method returns and the screen stays marked as not connected.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
	    	ServiceBinder serviceBinder = (ServiceBinder)iBinder;
	    	
	    	audioService = (AudioService)serviceBinder.serviceReference.get();
	    	
	    	if (audioService == null) {
	    		return;
	    	}
	    	
			// Marked connected before the refresh, so updatePlaybackUi can show the live or saved
			// position.
			serviceConnected = true;
			updatePlaybackUi();
			
			// Reconciles our playlist with the service's one. The service gets ours when it has
			// none; when both are the same list the service's object is adopted so current indices
			// agree; a different list is replaced only when it is not preparing, playing or
			// paused, so a list already in use keeps playing.
			if (playlist != null) {
				Playlist remote = audioService.getPlaylist();
				if (remote == null || remote.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;					
				}
				else if (playlist.isSamePlaylist(remote)) {
					playlist = remote;
				}
				else if (!(remote.playbackState == AudioService.PlaybackState.Preparing ||
						remote.playbackState == AudioService.PlaybackState.Playing ||
						remote.playbackState == AudioService.PlaybackState.Paused)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;					
				}
				
				// Menu visibility depends on the playlist just settled.
				supportInvalidateOptionsMenu();
				
				if (audioService != null) {
					// When the service is paused on this very episode the time label starts
					// blinking, the same cue syncWithPlayerState gives for the paused state.
					if (playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							startTimeBlink();
						}
					}
				}
			}
			else {
				// No playlist of our own: the service's list is adopted only when it is non-empty,
				// its player type is 2 and its item class name equals this class name or is a
				// fragment of it; then its current track is shown.
				Playlist remote = audioService.getPlaylist();
				if (remote != null && remote.size() > 0 && audioService.playerType == 2 ) {
					String className = Podcast26209_Episode.this.getClass().getName();
					if (className.equals(remote.itemClassName) || className.contains(remote.classNameFragment)) {
						playlist = remote;
						
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
	    
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
			// Called when the service connection is lost while bound; onStop clears the same
			// fields itself when it unbinds.
			serviceConnected = false;
			audioService = null;
	    }
	};

	/**
	 * Gives access to the cache of download states and saved positions, looked up by episode uri.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
	        audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
			cacheServiceConnected = true;
			
			if (audioCacheService != null) {
				// mergeCache runs before selectCache; onStart repeats the same pair when the
				// connection already exists, and the LOADED branch of the cache receiver reacts to
				// exactly these two file names.
				audioCacheService.mergeCache("audio_cache.dat");
				audioCacheService.selectCache("Podcast26209_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						
						// When the player already holds this episode its live position wins and
						// updatePlaybackUi shows it; only otherwise is the saved position restored
						// onto the seek bar.
						boolean isCurrentTrackLoaded = audioService != null && 
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
								
						if (!isCurrentTrackLoaded) {
							restoreCachedProgress(item.uri);
						}
					}
					// The menu refresh runs now because cache state can finally be read.
					updateCacheMenuItems();
				}
			}
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	    	cacheServiceConnected =false;
	    	audioCacheService = null;
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast26209_activity_title);
		
		// The controls are inflated from a ViewStub; with -1, which is View.NO_ID, the inflated
		// view keeps the id from its own layout instead of taking a new one.
		ViewStub headerStub = findViewById(R.id.music_controls);
		
		if (headerStub != null) {
			headerStub.setLayoutResource(R.layout.episode_controls);
			headerStub.setInflatedId(-1);
			
			if (headerStub.inflate() == null) {
				headerStub.setVisibility(View.GONE);
			}
		}

	    // Long-press on play, pause or their container opens the episode context menu built in
	    // onCreateContextMenu.
	    if (playButton == null) {
			playButton = findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	playButton.setOnClickListener(playClickListener);
	    	registerForContextMenu(playButton);
	    }
	    
	    if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(pauseClickListener);
	    	registerForContextMenu(pauseButton);
	    }

	    if (buttonsView == null) {
	    	buttonsView = findViewById(R.id.buttons);
	    }
	    if (buttonsView != null) {
	    	registerForContextMenu(buttonsView);
	    }
	    	
	    // A recreated screen gets back its track index; onStart then shows it once it has filled
	    // playlist.
	    if (savedInstanceState != null) {
	    	trackIndex = savedInstanceState.getInt("Track");
	    	
	        if (playlist != null && trackIndex != -1) {
	        	showTrack(trackIndex);
	        }
	    }
	    
	    if (playlist != null && trackIndex == -1) {
	    	Intent intent = getIntent();
	    	if (intent != null) {
	    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    		playlist = Podcast26210_PlaylistManager.getCurrentPlaylist();
	    		
		        showTrack(trackIndex);
	    	}
	    }

		// The banner is loaded here and again in onDelayedAdLoad.
		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// This marker value makes applyThemeColor take the color from the toolbar theme.
		applyThemeColor(0xffffffff);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * The value 0xffffffff is a marker meaning resolve the color from the style behind the
	 * toolbar_theme attribute; any other value is used as given. When that attribute is missing
	 * (resId 0) themeColor keeps its previous value. The result tints both button images with
	 * SRC_IN and recolors five text labels.
	 */
	private void applyThemeColor(int color) {
		if (color == 0xffffffff) {
			int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			
			if (resId != 0) {
				themeColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeStyle(this, resId));
			}
		}
		else {
			themeColor = color;
		}
		
		ImageView buttonImage = findViewById(R.id.play);
		if (buttonImage != null) {
			buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		buttonImage = findViewById(R.id.pause);
		if (buttonImage != null) {
			buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves both backgrounds unchanged.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
			layout = findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		
		// The text color is applied even without a swatch; since -1 and 0xffffffff are the same
		// int, a textColor with that value also falls back to the theme color.
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate under the same "Track" key.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);

			Playlist newList = Podcast26210_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				playlist = newList;
			}
			
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}		
	}

	/**
	 * Fills the detail view for one index and makes it the shown track. Nothing changes when there
	 * is no playlist or getItem gives null for the index. After the text fields it refreshes, in
	 * order, status, download bar, seek range, saved position, menus and play state.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            
            if (item != null) {
            	this.trackIndex = trackIndex;
            	
            	String title = item.title;							
            	String artist = null;
            	String description = item.description;
            	String date = "";
            	
            	// A date DateParser can read is shown relative to now, in abbreviated form with
            	// minute resolution; an unreadable date is shown as given, and an empty one leaves
            	// the label hidden.
            	if (item.date != null && item.date.length() > 0) {
            		Date dateObj = DateParser.parse(item.date);
            		Date now = new Date();
            		if (dateObj != null) {
            			date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            		}
            		else {
            			date = item.date;
            		}
            	}

            	TextView titleView = findViewById(R.id.title_text);
            	if (titleView != null) {
            		titleView.setText(title);
            	}

            	String trackString;
            	TextView trackTextView = findViewById(R.id.track_text);
            	// The label counts from 1: index 2 in a list of 5 formats x_of_y with 3 and 5.
            	if (this.trackIndex != -1 && playlist != null) {
            		trackString = getString(R.string.x_of_y,
            				this.trackIndex + 1,
            				playlist.size());
            		
   					if (trackTextView != null) {
   						trackTextView.setText(trackString);
   						trackTextView.setVisibility(View.VISIBLE);
   					}
            	}
            	else {
            		if (trackTextView != null) {
            			trackTextView.setVisibility(View.GONE);
            		}
            	}
            		   					
            	TextView dateText = findViewById(R.id.date_text);
            	if (date != null && date.length() > 0) {
            		if (dateText != null) {
            			dateText.setText(date);
            			dateText.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
    				if (dateText != null) {
    					dateText.setVisibility(View.GONE);
    				}
            	}
            	
            	TextView textView = findViewById(R.id.description_text);
            	if (textView != null) {
            		// A null description shows the no_description string instead.
            		textView.setText(description == null ? getString(R.string.no_description) : description);
            	}
            	
            	TextView artistHeadingView = findViewById(R.id.artist_heading);
            	View artistLineView = findViewById(R.id.artist_line);
            	textView = findViewById(R.id.artist_text);

            	// With no artist text the heading, the divider line and the text are all hidden.
            	if (artist != null && artist.length() > 0) {
            		if (artistHeadingView != null) { artistHeadingView.setVisibility(View.VISIBLE); }
            		if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
            		if (textView != null) {
            			textView.setText(artist);
            			textView.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (artistHeadingView != null) { artistHeadingView.setVisibility(View.GONE); }
            		if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
            		if (textView != null) { textView.setVisibility(View.GONE); }
            	}

            	updateCacheStatus(item.uri);

            	// The download bar stays only while this episode is downloading; any other status,
            	// or no cache service, hides it.
            	if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
            		hideProgressBar();
            	}
            	
				// A known duration sets the total label and the seek range, so a duration of 90
				// gives a maximum of 90000. With zero or less both keep their previous values
				// until updatePlaybackUi reads the player's duration.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
            	// After the maximum, so a saved position past the old maximum is not cut down.
            	restoreCachedProgress(item.uri);
            	
            	// Menus and play state come last because they depend on the trackIndex set above.
            	updateGotoCurrentTrackItem();
            	updateCacheMenuItems();
            	syncWithPlayerState();
            }
		}
	}
    /**
     * The jump item is visible only when the service holds our playlist and a track other than the
     * shown one is current; the menu is invalidated only when visibility really changes.
     */
    private void updateGotoCurrentTrackItem() {
    	if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean mustMakeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			
			if (isVisible != mustMakeVisible) {
				gotoCurrentTrackItem.setVisible(mustMakeVisible);
				supportInvalidateOptionsMenu();
			}
		}
    }
    /**
     * Keeps the three cache items right between menu rebuilds. Without a cache service or playlist
     * all three hide. Otherwise download shows for a cacheable file that is not cached and
     * canDownload allows, cancel while that file is downloading, delete once it is cached. Changes
     * are collected so the menu is invalidated at most once per call, and not at all when nothing
     * changed.
     */
    private void updateCacheMenuItems() {
    	if (audioCacheService == null || playlist == null) {
    		boolean changesMade = false;

    		if (downloadItem != null) {
    			if (downloadItem.isVisible()) {
    				downloadItem.setVisible(false);
    				changesMade = true;
    			}
    		}
    		if (cancelDownloadItem != null) {
    			if (cancelDownloadItem.isVisible()) {
    				cancelDownloadItem.setVisible(false);
    				changesMade = true;
    			}
    		}
    		if (deleteItem != null) {
    			if (deleteItem.isVisible()) {
    				deleteItem.setVisible(false);
    				changesMade = true;
    			}
    		}
    		
    		if (changesMade) {
				supportInvalidateOptionsMenu();
    		}
    	}
    	else {
    		String currentUri = getCurrentFile();
    			
			AudioItem item = playlist.getItem(trackIndex);

			boolean canCache = item != null && item.isCacheable();
			// isDownloaded is asked only for cacheable items; others count as not cached.
			boolean isCached = canCache ? audioCacheService.isDownloaded(currentUri) : false;
			
			boolean changesMade = false;
			
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean mustBeVisible = canCache && !isCached && canDownload(currentUri);
				
				if (isVisible != mustBeVisible) {
					downloadItem.setVisible(mustBeVisible);
					changesMade = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean mustBeVisible = canCache && !isCached && isDownloading(currentUri);
				
				if (isVisible != mustBeVisible) {
					cancelDownloadItem.setVisible(mustBeVisible);
					changesMade = true;
				}
			}
			
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean mustBeVisible = canCache && isCached;
				
				if (isVisible != mustBeVisible) {
					deleteItem.setVisible(mustBeVisible);
					changesMade = true;
				}
			}

			if (changesMade) {
				supportInvalidateOptionsMenu();
			}
		}
    }
	
    /**
     * False without a cache service; otherwise true for every status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR let a new download start.
     */
    private boolean canDownload(String currentUri) {
    	if (audioCacheService == null) {
    		return false;
    	}

    	CacheStatus status = audioCacheService.getStatus(currentUri);

    	return !(status == CacheStatus.QUEUED || 
    				status == CacheStatus.DOWNLOADING ||
    				status == CacheStatus.DOWNLOADED ||
    				status == CacheStatus.PLAYING);
    }
    
	/**
	 * Null and empty uris never match, so a broadcast cannot match when no episode is shown.
	 */
	private boolean isCurrentFile(String uri) {
		return (uri != null) && (uri.length() > 0) &&
			(uri.equals(getCurrentFile()));
	}
	
	private boolean isDownloading(String currentUri) {
    	if (audioCacheService == null) {
    		return false;
    	}

    	return audioCacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares with the playlist's own current index only; isPlayingCurrentTrack also checks that
	 * the service holds this playlist.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex; 
	}
	
	/**
	 * True only when the service holds the same playlist and its current index is the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Used for the cancel entries, so a queued download can be cancelled as well as a running one.
	 */
	private boolean isQueuedOrDownloading(String currentUri) {
		if (audioCacheService == null) {
    		return false;
		}

		CacheStatus status = audioCacheService.getStatus(currentUri);
    	return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	
    /**
     * True when the bound service holds our playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Acts only when bound and the player holds this episode. The cache status is set to PAUSED
	 * before the PAUSE intent goes out; the service's STATE_CHANGED broadcast then updates the
	 * buttons.
	 */
	private void pausePlayback() {
		if (!(audioService == null || playlist == null ||
				!isPlayingCurrentTrack())) {

			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}

			startService(new Intent("cloud.torviria.elgamiditahfid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
   
	/**
	 * Chooses how to start the shown episode. Local or broken items play directly; live streams
	 * and non-cacheable items stop here; without a cache service a toast is shown. A downloaded
	 * file plays, in STREAM mode the file plays too, and otherwise a download starts after checks
	 * for a free status, a non-empty uri and mounted storage. Each play path saves the bar
	 * position in the cache and sends it as SEEK_TO, so playback resumes where the bar stands.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// Given before any PLAY intent, so the TRACK_INDEX sent refers to this playlist in the
		// service.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;			
			audioService.setPlayWhenReady(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		
		if (item == null) {
			return;
		}
		
		if (item.isLocal() || item.isBroken()) {
			Intent intent = new Intent("cloud.torviria.elgamiditahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", trackIndex);
			int seekBarProgress = getSeekProgress();
			intent.putExtra("cloud.torviria.elgamiditahfid.extra.SEEK_TO", seekBarProgress);
			if (audioCacheService != null) {
				audioCacheService.setIndex(item.uri, seekBarProgress);
			}
			updateStatusText(CacheStatus.PLAYING);
			intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
			startAudioService(intent);
			
			return;
		}
		if (item.trackType.isLiveStream() || !item.isCacheable()) {
			return;
		}

		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioCacheService.isDownloaded(item.uri)) {
			Intent intent = new Intent("cloud.torviria.elgamiditahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
			int seekBarProgress = getSeekProgress();
			intent.putExtra("cloud.torviria.elgamiditahfid.extra.SEEK_TO", seekBarProgress);
			audioCacheService.setIndex(item.uri, seekBarProgress);
			// The status reads STREAMING only when the service is already on this file and
			// streaming it, else PLAYING.
			updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING));
			startAudioService(intent);
			
			return;
		}
		
		if (playMode == PlayMode.STREAM) {
			Intent intent = new Intent("cloud.torviria.elgamiditahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
			int seekBarProgress = getSeekProgress();
			intent.putExtra("cloud.torviria.elgamiditahfid.extra.SEEK_TO", seekBarProgress);
			audioCacheService.setIndex(item.uri, seekBarProgress);
			
			// Mirror of the downloaded case: PLAYING when the service already plays this file from
			// cache, STREAMING otherwise.
			updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING));
			
			startAudioService(intent);
			
			return;
		}

		if (!canDownload(item.uri)) {
			return;
		}
		
		String uriToDownload = item.uri;
		
		if (uriToDownload == null || uriToDownload.length() <= 0) {
			return;
		}
		
		if (!NetworkChecker.isExternalStorageMounted()) {
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			return;
		}
		
		// The position is stored before the download is requested, so a later play resumes from
		// the bar's place.
		audioCacheService.setIndex(item.uri, getSeekProgress());
		
		// A false return means the download did not start, reported with a toast.
		if (!audioCacheService.download(uriToDownload, true)) {
			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * startService keeps AudioService running after onStop unbinds; a bind is added only when no
	 * connection exists, and an existing one refreshes the bar and buttons at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updatePlaybackUi();
		}
	}

	/**
	 * Gives 0 when the layout has no seek bar, so SEEK_TO and the saved index then get 0.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else {
			return 0;
		}
	}

	/**
	 * Reports NONE when no cache service is bound, so showTrack hides the download bar in that
	 * case.
	 */
	private CacheStatus getCacheStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		else {
			return CacheStatus.NONE;
		}
	}
    
	@Override
	public void onStart() {
		super.onStart();

        if (playlist == null) {
        	playlist = Podcast26210_PlaylistManager.getCurrentPlaylist();
        }
        
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read on each start so a change made in PodcastPreferences applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("cloud.torviria.elgamiditahfid.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 2);
		    
		    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceConnected && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;

			Intent intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceConnected) {
			if (audioCacheService != null) {
				audioCacheService.mergeCache("audio_cache.dat");
				audioCacheService.selectCache("Podcast26209_cache.dat");
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("cloud.torviria.elgamiditahfid.broadcast.STATE_CHANGED");

			intentFilter.addAction("cloud.torviria.elgamiditahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("cloud.torviria.elgamiditahfid.broadcast.POSITION_CHANGED");
			intentFilter.addAction("cloud.torviria.elgamiditahfid.broadcast.TRACK_CHANGED");
			intentFilter.addAction("cloud.torviria.elgamiditahfid.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.DOWNLOADED");
			
			intentFilter.addAction("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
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
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		
		// With no binder yet this returns early; the connection callbacks refresh the UI once the
		// services arrive.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
	
		AudioCacheService.requestSave(this, audioCacheService);
		
		if (serviceConnected || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
	        serviceBindRequested = false;
			audioService = null;
		}
		
		if (cacheServiceConnected || cacheServiceBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheServiceConnected = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropped here; the lazy lookups find the views again after a restart.
		statusText = null;
		seekBar = null;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int newTrackIndex = playlist.getCurrentIndex();

				gotoCurrentTrackItem.setVisible(isPlaylistActive && newTrackIndex != -1 &&
						newTrackIndex != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
        
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		else {
			String currentUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			boolean canCache = item != null && item.isCacheable();
			boolean isCached = canCache ? audioCacheService.isDownloaded(currentUri) : false;
			
			if (downloadItem != null) {
				downloadItem.setVisible(canCache && !isCached && canDownload(currentUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCache && !isCached && isQueuedOrDownloading(currentUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(canCache && isCached);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
		// Without a bound cache service the same download is requested through a DOWNLOAD intent
		// with AUTOPLAY false.
		case R.id.download: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			}
			else {
				Intent intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				
				intent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", getCurrentFile());
				intent.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
 		}
		// Cancelling needs the bound service; when unbound the selection does nothing.
		case R.id.cancel_download: {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
 		}
		case R.id.delete: {
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			}
			else {
				Intent intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}

			return true;
 		}
		
		// STOP goes out only when the service holds our playlist, so another list playing
		// elsewhere is left alone.
		case R.id.stop: {
			if (isPlaylistActive()) {
				startService(new Intent("cloud.torviria.elgamiditahfid.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
		    return true;
		}
		// Seeks the service to 0 and saves 0 for the service's current item; the bar and label
		// reset only when that item is the episode on screen.
		case R.id.rewind: {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setIndex(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		// Shows the playlist's current track; toasts explain a missing playlist or a current index
		// of -1.
		case R.id.goto_current_track: {
			int message = 0;

			if (playlist == null) {
				message = R.string.error_no_playlist;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return true;
			}
				
			int newTrackIndex = playlist.getCurrentIndex();
			if (newTrackIndex == -1) {
				message = R.string.no_current_track;
			}
			else {
				showTrack(newTrackIndex);
				return true;
			}
			
			if (message != 0) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}

			return true;
		}
 		// Builds "title (artist, album, date) uri", leaving out empty parts and any date
 		// DateParser cannot read. With only an album it reads "title (album) uri"; with only an
 		// unreadable date, "title () uri". Without a playlist the screen title is shared, and with
 		// no item an empty text goes into listening_to.
 		case R.id.share: {
	        
	        String title = getTitle().toString();
	        if (playlist != null) {
	        	String shareText = "";
	        	AudioItem audioItem = playlist.getItem(trackIndex);
	        	if (audioItem != null) {
	        		String itemTitle = audioItem.title;
	        		String artist = audioItem.artist;
	        		String album = audioItem.album;
	        		String path = audioItem.uri;
	        		String date = audioItem.date;
	        
	        		boolean hasArtist =  (artist != null && artist.length() > 0);
	        		boolean hasAlbum = (album != null && album.length() > 0);
	        		boolean hasDate = date != null && date.length() > 0;
	        
	        		if (hasArtist || hasAlbum|| hasDate) {
	        			itemTitle += " (";
	        	
	        			if (hasArtist) {
	        				itemTitle += artist;
	        				if (hasAlbum) {
	        					itemTitle += ", " + album;
	        				}
	        				if (hasDate) {
	        					Date shareDate = DateParser.parse(date);
	        					if (shareDate != null) {
	        						itemTitle += ", " + DateUtils.formatDateTime(this,
	        								shareDate.getTime(), 
	        								DateUtils.FORMAT_SHOW_DATE | 
	        								DateUtils.FORMAT_ABBREV_ALL);
	        					}
	        				}
	        			}
	        			else if (hasAlbum) {
	        				itemTitle += album;
	        				if (hasDate) {
	        					Date shareDate = DateParser.parse(date);
	        					if (shareDate != null) {
	        						itemTitle += ", " + DateUtils.formatDateTime(this,
	        								shareDate.getTime(), 
	        								DateUtils.FORMAT_SHOW_DATE | 
	        								DateUtils.FORMAT_ABBREV_ALL);
	        					}
	        				}
	        			}
	        			else if (hasDate) {
	        				Date shareDate = DateParser.parse(date);
	        				if (shareDate != null) {
	        					itemTitle += DateUtils.formatDateTime(this,
	        							shareDate.getTime(), 
	        							DateUtils.FORMAT_SHOW_DATE | 
	        							DateUtils.FORMAT_ABBREV_ALL);
	        				}
	        			}

	        			itemTitle += ")";
	        		}
			
	        		itemTitle += " ";
	        		shareText = itemTitle + path;
	        	}
	        	title = shareText;
	        }
	        
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
		    startActivity(sendIntent);
		    
			return true;
		}
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
	    
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo anchorInfo) {
		super.onCreateContextMenu(contextMenu, v, anchorInfo);
		
		if (contextMenu == null) {
			return;
		}
		
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);

		boolean canCache = item != null && item.isCacheable();
		boolean isCached = canCache ? audioCacheService.isDownloaded(getCurrentFile()) : false;

		if (!canCache || isCached) {
			if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
				}				
				
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		else {
			// Download and Download-and-play appear together, and only when a new download may
			// start.
			if (downloadEnabled && canDownload(getCurrentFile())) {
				addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			String currentFile = getCurrentFile();
				
    		CacheStatus status;
			// Streaming is offered unless the file is already streaming, downloading, downloaded,
			// playing or paused; the status is read once into status and reused for each
			// comparison.
			boolean canStream = audioCacheService != null &&
					( status = audioCacheService.getStatus(currentFile)) != CacheStatus.STREAMING &&
					status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING &&
					status != CacheStatus.PAUSED;
			
			if (canStream) {
				addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
			}
			
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
			}
			
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
			}
		}

		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
		}
			
		if (audioCacheService.isDownloaded(getCurrentFile())) {
			addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds each id at most once, so an item already in the menu is not duplicated.
	 */
	private static void addMenuItemIfAbsent(ContextMenu contextMenu, int itemId, int titleResourceId) {
		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(0, itemId, 0, titleResourceId);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids 11 to 19 must match those added in onCreateContextMenu; keep the two in step.
		switch (item.getItemId()) {
		// A pending intent for this track, with a fresh notification id, goes with the download
		// request, as AUTOPLAY_INTENT when sent by intent.
		case 11: {		// Download and play
			if (playlist == null) {
				return true;
			}
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null) {
				return true;
			}
			
			int notificationId = NotificationIdGenerator.nextId();
			PendingIntent pendingIntent = Podcast26209.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);

			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
			}
			else {
				Intent intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", getCurrentFile());
				intent.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY", true);
				intent.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY_INTENT", pendingIntent);
				
				startService(intent);
			}
			// break reaches the final return true, the same result as the cases that return
			// directly.
			break;
		}
		case 12: {		// Download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			}
			else {
				Intent intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", getCurrentFile());
				intent.putExtra("cloud.torviria.elgamiditahfid.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
 		}
		case 13: {		// Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
 		}
		
		case 14: {		// Stream
			startPlayback(PlayMode.STREAM);
			break;
		}
		case 15: {		// Play
			startPlayback(playMode);
			break;
		}
		case 16: {		// Pause
			// Only the player holding this episode is paused; otherwise the selection does
			// nothing.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		}
		case 17: {		// Stop
			// Same guard as the Stop options item, so another playlist keeps playing.
			if (isPlaylistActive()) {
				Intent intent = new Intent("cloud.torviria.elgamiditahfid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		case 18: {		// Rewind
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setIndex(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
 		}
		case 19: {		// Delete
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			}
			else {
				Intent intent = new Intent("cloud.torviria.elgamiditahfid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
 		}
		default:
			return super.onContextItemSelected(item);
		}
	    
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish runs before the default back handling.
		finish();

		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Every branch except LOADED acts only when the broadcast uri equals the shown episode, and
	 * missing or empty uris are dropped first.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		  public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

		    if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.LOADED".equals(action)) {
		    	String fileName = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FILENAME");
		    	if (fileName != null) {
		    		// Only the two cache files this screen merges and selects trigger a menu
		    		// refresh.
		    		if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast26209_cache.dat")) {
    					updateCacheMenuItems();
		    		}
		    	}
		    	
		    	return;
		    }
		    
		    if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
		    	String fromUri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
		    		return;
		    	}

		    	if (fromUri.equals(getCurrentFile())) {
		    		updateCacheMenuItems();
		    	}

		    	return;
    		}
		    
		    if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
		    		"cloud.torviria.elgamiditahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
				
				if ((fileName == null) || (fileName.length() <= 0)) {
		    		return;
		    	}
				// Besides the UI, DOWNLOADED is written back through setCacheStatus, with the
				// player position when bound.
				if (fileName.equals(getCurrentFile())) {
    				hideProgressBar();
    				updateCacheMenuItems();
    				updateStatusText(CacheStatus.DOWNLOADED);
					setCacheStatus(fileName, CacheStatus.DOWNLOADED);
				}
		    	
				return;
    		}

		    if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
				
				if ((fileName == null) || (fileName.length() <= 0)) {
		    		return;
		    	}
				if (fileName.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						// The deleted message stays 4500 ms; then the text shows PLAYING or PAUSED
						// from the player, or else the cache status of the episode shown at that
						// time, and the menu refreshes.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheStatus.PLAYING);
			                		}
									else if (audioService.isPaused()) {
										updateStatusText(CacheStatus.PAUSED);
			                		}
									else if (audioCacheService != null) {
			                			updateStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
			                	}
			                	else if (audioCacheService != null) {
			                		updateStatusText(audioCacheService.getStatus(getCurrentFile()));
			                	}
								updateCacheMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast26209_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
		    	
				return;
    		}
		    if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
				
				if ((fileName == null) || (fileName.length() <= 0)) {
		    		return;
		    	}
				if (fileName.equals(getCurrentFile())) {
					updateStatusText(CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
		    	
				return;
    		}
		    if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
				
				if ((fileName == null) || (fileName.length() <= 0)) {
		    		return;
		    	}
				if (fileName.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.ERROR_MESSAGE");
					
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatusText(CacheStatus.ERROR);
					}

					updateCacheMenuItems();
				}
		    	
				return;
    		}

		    if ("cloud.torviria.elgamiditahfid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		    	String uri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FILE");
		    	if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
			    	String statusString = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.STATUS");
			    	if (statusString != null) {
			    		// Enum.valueOf throws IllegalArgumentException for a name CacheStatus does
			    		// not define.
			    		CacheStatus status = CacheStatus.valueOf(statusString);
	    				updateStatusText(status);
	    				updateCacheMenuItems();
			    	}
		    	}
		    	
		    	return;
    		}
		    
  		}		
	}
		
	/**
	 * Turns playback broadcasts into UI changes for the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
		  public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

		    if ("cloud.torviria.elgamiditahfid.broadcast.STATE_CHANGED".equals(action)) {
		    	String state = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.STATE");
		    	int playerType = intent.getIntExtra("cloud.torviria.elgamiditahfid.extra.PLAYER_TYPE", 0);
		    	AudioItem currentItem = intent.getParcelableExtra("cloud.torviria.elgamiditahfid.extra.CURRENT_ITEM");
		    	
		    	// State for another player type, another track or a different item resets the bar,
		    	// shows play and stops blinking, since it does not describe this episode.
		    	if (playerType != 2 || playlist == null || currentItem == null || 
		    			playlist.getCurrentIndex() != trackIndex ||
		    			!currentItem.isSameAs(playlist.getCurrentItem())) {
		    		resetSeekBar();
		    		updatePlayPauseButtons(false);
		    		stopTimeBlink();
		    		
		    		return;
		    	}
		    	
		    	updatePlaybackState(AudioService.PlaybackState.valueOf(state));
		    	
		    	// Playing may follow a track change, so the jump item's visibility is checked
		    	// again.
		    	if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
	            	updateGotoCurrentTrackItem();
		    	}
		    	return;
    		}
		    
		    if ("cloud.torviria.elgamiditahfid.broadcast.POSITION_CHANGED".equals(action)) {
		    	String uri = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FILE");
		    	
		    	// Positions for other files are ignored; ours move the bar and label and are saved
		    	// as the resume position.
		    	if (isCurrentFile(uri)) {
		    	    int seconds = intent.getIntExtra("cloud.torviria.elgamiditahfid.extra.SEEK_POSITION", 0);
		    		if (getSeekBar() != null) {
				    	seekBar.setProgress(seconds);
				    	setCurrentTime(TimeFormatter.formatTime(seconds));
					}

				    if (audioCacheService != null) {
				    	audioCacheService.setIndex(uri, seconds);
				    }
				}
				return;
    		}

		    if ("cloud.torviria.elgamiditahfid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
    		}
		    if ("cloud.torviria.elgamiditahfid.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("cloud.torviria.elgamiditahfid.extra.TRACK_INDEX", -1);
				
				// Follows the player to its new track; an unchanged index needs no refresh.
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
				
		    	return;
    		}
		    
		    if ("cloud.torviria.elgamiditahfid.broadcast.ERROR".equals(action)) {
		    	// The error status is shown only while the service is bound.
		    	if (audioService != null) {
			    	updateStatusText(CacheStatus.ERROR);
		    	}
				return;
    		}

  		}
    }

	// toggles the current time label on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies the flag and then flips it, so starting from false the first tick
		// hides the label and the next shows it.
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Started when playback is paused on the shown episode.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Cancels only once the time label has been found, and leaves the label visible so the blink
	 * never ends with it hidden.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.cancel();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every 1000 ms through the seek bar while the service plays; a pause, a stop
	 * or a lost binding ends the loop without another post. Bar and label move only when the
	 * service is on the shown episode, and a position of 0 or less shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
	    	if (seekBar == null || audioService == null) {
	    		return;
			}
	
	    	if (audioService.isPlaying() || audioService.isPaused()) {
	    		boolean updateCurrentTime = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
		    			audioService.currentTrackIndex == trackIndex;
		    	
		    	if (updateCurrentTime) {
		    		int currentPosition = audioService.getPosition();
		    		
		    		if (currentPosition > 0) {
		            	seekBar.setProgress(currentPosition);
		            	setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
		    		else {
		            	seekBar.setProgress(0);
		            	setCurrentTime("0:00");
		    		}
		    	}
	            	
		    	if (audioService.isPlaying()) {
	            	seekBar.postDelayed(this, 1000);
		    	}
	    	}
		}
	};

	/**
	 * Applies a state from STATE_CHANGED that already concerns this episode. Playing refreshes the
	 * bar and prefers a real cache status over PLAYING; Paused blinks; Stopped resets the bar;
	 * Preparing shows buffering only for a cacheable episode not yet downloaded.
	 */
	private void updatePlaybackState(AudioService.PlaybackState state) {
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

    	if (state == AudioService.PlaybackState.Playing) {
    		updatePlaybackUi();
    		stopTimeBlink();
    		updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
    		return;
    	}
    	
    	if (state == AudioService.PlaybackState.Paused) {
    		startTimeBlink();
    		updateStatusText(CacheStatus.PAUSED);
    		return;
    	}

    	if (state == AudioService.PlaybackState.Stopped) {
    		resetSeekBar();
    		
    		stopTimeBlink();

    		updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
    		return;
    	}

    	if (state == AudioService.PlaybackState.Preparing) {
    		stopTimeBlink();
    		
    		if (playlist != null) {
    			AudioItem item = playlist.getItem(trackIndex);
    			
    			if (item != null && item.isCacheable() &&
    					(audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
    				setStatusMessage(getString(R.string.buffering));
    			}
    		}
    	}
    }
	
	/**
	 * A cache status other than NONE wins, so DOWNLOADED stays DOWNLOADED; NONE, or no cache
	 * service, gives preferredStatus, such as PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String uri, CacheStatus preferredStatus) {
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
		if (status != CacheStatus.NONE) {
			return status;
		}
		return preferredStatus;
	}

	/**
	 * The label resets even when the layout has no seek bar.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Reads state from the bound service instead of waiting for a broadcast, so a newly shown
	 * track gets the right buttons and status at once. Pause shows only when this episode is
	 * loaded and playing.
	 */
	private void syncWithPlayerState() {
		if (audioService == null) {
			return;
		}
		
		boolean isCurrentTrack = isPlayingCurrentTrack();
		updatePlayPauseButtons(isCurrentTrack && audioService.isPlaying());
		
    	AudioService.PlaybackState state = audioService.getPlaybackState();
    	// The player is busy with another track: this one shows its own cache state.
    	if (!isCurrentTrack && state != AudioService.PlaybackState.Stopped) {
    		updatePlaybackUi();
    		stopTimeBlink();
    		updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
    		return;
    	}
    	if (state == AudioService.PlaybackState.Playing) {
    		updatePlaybackUi();
        	stopTimeBlink();
        	updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
    		
    		return;
    	}
    	if (state == AudioService.PlaybackState.Paused) {
    		startTimeBlink();
        	updateStatusText(CacheStatus.PAUSED);
    		return;
    	}
    	if (state == AudioService.PlaybackState.Stopped) {
    		resetSeekBar();
            
        	stopTimeBlink();
        	updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
    		return;
    	}
    	
    	if (state == AudioService.PlaybackState.Preparing) {
    		stopTimeBlink();
    		
    		if (playlist != null) {
    			AudioItem item = playlist.getItem(trackIndex);
    			
    			if (item != null && item.isCacheable() &&
    					(audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
    				setStatusMessage(getString(R.string.buffering));
    			}
    		}
    	}
	}
	
	/**
	 * STOPPED and READY clear the text; any other status shows its own label.
	 */
	private void updateStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status == CacheStatus.STOPPED || status == CacheStatus.READY ? 
					"" : status.getLabel(this));
		}
	}
    
	/**
	 * Shows pause while playing and play otherwise, and makes a tap on the container do the action
	 * of the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
	    if (playButton == null) {
	    	playButton = findViewById(R.id.play);
	    }
	    if (pauseButton == null) {
	    	pauseButton = findViewById(R.id.pause);
	    }
	    if (buttonsView == null) {
	    	buttonsView = findViewById(R.id.buttons);
	    }

    	if (buttonsView != null) {
    		buttonsView.setOnClickListener(isPlaying? pauseClickListener : playClickListener);
    	}

	    if (playButton != null) {
	    	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	    }
	    if (pauseButton != null) {
	    	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	    }
    }
	
	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}
	
	/**
	 * With a bound player the status is stored together with its position; position -1 marks no
	 * player here, and then only the status is stored.
	 */
	private void setCacheStatus(String fileName, CacheStatus status) {
		if (fileName == null || audioCacheService == null || playlist == null) {
			return;
		}
		
		int position = audioService != null ? audioService.getPosition() : -1;
		if (position != -1) {
			audioCacheService.setIndexAndStatus(fileName, position, status);
		}
		else {
			audioCacheService.setStatus(fileName, status);
		}
	}

	/**
	 * Without a cache service the status text is left unchanged.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * Always looks the seek bar up again. When the service has prepared the shown episode, range,
	 * position and labels come from the player, and progressUpdater starts if it plays; otherwise
	 * the bar shows the saved cache position or 0. A new change listener is installed on each
	 * call, and the buttons are set last.
	 */
	private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
        	return;
        }

		boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
    			audioService.currentTrackIndex == trackIndex;
    	
		if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());

    		int currentPosition = audioService.getPosition();
    		if (currentPosition > 0) {
            	seekBar.setProgress(currentPosition);
            	setCurrentTime(TimeFormatter.formatTime(currentPosition));
			}
    		else {
            	seekBar.setProgress(0);
            	setCurrentTime("0:00");
    		}
            
    		int totalTime = audioService.getDuration();
    		if (totalTime > 0) {
    			setTotalTime(TimeFormatter.formatTime(totalTime));
			}
    		else {
    			setTotalTime("0:00");
    		}
    		
		 	if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
        }
		else {
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;

			if (audioCacheService != null && currentItem != null) {
				int position = audioCacheService.getIndex(currentItem.uri);
				if (position > 0) {
	            	seekBar.setProgress(position);
	            	setCurrentTime(TimeFormatter.formatTime(position));
				}
	    		else {
	            	seekBar.setProgress(0);
	            	setCurrentTime("0:00");
	    		}
			}
			else {
				seekBar.setProgress(0);
			}
		}

    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	// Only user drags act. The player seeks only when it holds this episode, but the
            	// label and the saved position follow the drag in every case, so a later play
            	// starts from there.
            	if (!fromUser || audioService == null) {
            		return;
            	}
            	
            	boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            			audioService.currentTrackIndex == trackIndex;
            	
               	if (isCurrentTrack) {
                	audioService.seekTo(progress);
            	}

                setCurrentTime(TimeFormatter.formatTime(progress));
                
				if (audioCacheService != null) {
					audioCacheService.setIndex(getCurrentFile(), progress);
				}
            }
        });

		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

	/**
	 * Uri of the shown episode, or an empty string when none resolves; the receivers drop empty
	 * uris before comparing with it.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		
		return "";
	}

	/**
	 * Hides the download bar; it comes back only through setDownloadProgress.
	 */
	private void hideProgressBar() {
		if (downloadProgress == null) {
        	downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}		
	}
	
	/**
	 * The bar shows only while current is below max: 40 of 100 is visible, 100 of 100 hidden.
	 */
	private void setDownloadProgress(int current, int max) {
		if (downloadProgress == null) {
        	downloadProgress = findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null) {
        	downloadProgress.setMax(max);
        	downloadProgress.setProgress(current);
        	
        	downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Only a saved position above 0 moves the bar; otherwise the bar keeps its value.
	 */
	private void restoreCachedProgress(String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getIndex(uri);
			if (position > 0 && getSeekBar() != null) {
            	seekBar.setProgress(position);
            	setCurrentTime(TimeFormatter.formatTime(position));
			}
		}
	}
	
	/**
	 * Handles progress, cancel and error broadcasts from the downloader, for the shown episode
	 * only; missing or empty uris are dropped first.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		  public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

		    if ("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
				
				if ((fileName == null) || (fileName.length() <= 0)) {
		    		return;
		    	}
				
				if (fileName.equals(getCurrentFile())) {
	                long bytesDownloaded = intent.getLongExtra("cloud.torviria.elgamiditahfid.extra.PROGRESS_BYTES", 0);
	                long totalBytes = intent.getLongExtra("cloud.torviria.elgamiditahfid.extra.TOTAL_BYTES", 0);
	                
	                // With a known total the text reads x of y and the bar advances; with an
	                // unknown total only the downloaded size is shown and the bar is left as it
	                // was.
	                if (totalBytes > 0) {
	    				setStatusMessage(TimeFormatter.formatBytes(context,
	    						bytesDownloaded, totalBytes,
	    						context.getString(R.string.downloading_x_of_y_bytesize)));
	    				setDownloadProgress(TimeFormatter.bytesToProgress(bytesDownloaded), TimeFormatter.bytesToProgress(totalBytes));
	                }
	                else {
	    				setStatusMessage(TimeFormatter.formatBytes(context,
	    						bytesDownloaded,
	    						context.getString(R.string.downloading_x_bytesize)));
	                }
				
					updateCacheMenuItems();

				}
				
				return;
    		}

		    if ("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
				
				if ((fileName == null) || (fileName.length() <= 0)) {
		    		return;
		    	}
				
				if (fileName.equals(getCurrentFile())) {
					updateStatusText(CacheStatus.CANCELLED);
					hideProgressBar();
					updateCacheMenuItems();
				}
				return;
    		}
		    if ("cloud.torviria.elgamiditahfid.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.FROM_URI");
				
				if ((fileName == null) || (fileName.length() <= 0)) {
		    		return;
		    	}
				
				if (fileName.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("cloud.torviria.elgamiditahfid.extra.ERROR_MESSAGE");
					
					// A message carried by the broadcast takes the place of the generic ERROR
					// label.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatusText(CacheStatus.ERROR);
					}

					hideProgressBar();
					updateCacheMenuItems();
				}
				return;
    		}
		}
    }

}
