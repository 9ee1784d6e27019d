package cloud.torviria.elgamiditahfid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static cloud.torviria.elgamiditahfid.PlaylistManagerStatus.*;

/**
 * Loads, expands and saves the shared playlist on the IntentService worker thread, one intent at a
 * time, and reports each result as a local broadcast. Every status change is also stored in shared
 * preferences, so other components can read it through getStatus without binding to the service.
 */
public class Podcast26210_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD
		= "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND
		= "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE
		= "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL
		= "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME
		= "cloud.torviria.elgamiditahfid.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= "cloud.torviria.elgamiditahfid.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS
		= "cloud.torviria.elgamiditahfid.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID
		= "cloud.torviria.elgamiditahfid.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID
		= "cloud.torviria.elgamiditahfid.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= "cloud.torviria.elgamiditahfid.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "cloud.torviria.elgamiditahfid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "cloud.torviria.elgamiditahfid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "cloud.torviria.elgamiditahfid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_PREFS
		= "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms. This is the age limit for a load intent that carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY = 86400000L;

	/**
	 * These fields are volatile because ACTION_CANCEL writes them from onStartCommand on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistManagerStatus  status  = UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder	expander;
	private volatile boolean		cancelled;
	private	LocalBroadcastManager	broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance, which is destroyed once its queued
	 * intents are done.
	 */
	private static Playlist		currentPlaylist;

public	Podcast26210_PlaylistManager()
{
	super( "Podcast26210_PlaylistManager" );
}

/**
 * createLoadIntent returns an Intent for starting the
 * PlaylistManager at a public entry point.
 *
 * @param {Context} context
 * @param {String} filename of playlist to load
 * @return {Intent} a new Intent for starting the PlaylistManager
 */
static Intent createLoadIntent( Context context, String filename )
{
	Intent managerIntent
		= new Intent
		(
			ACTION_LOAD,
			null,
			context,
			Podcast26210_PlaylistManager.class
		);

	managerIntent.putExtra( EXTRA_FILENAME, filename );
	// 0 turns off the age check in loadPlaylist, so a saved file of any age is accepted.
	managerIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
	return managerIntent;
}// end method

/**
 * loadPlaylist loads a playlist from file filename and records the
 * status of the load.
 *
 * @param filename of file containing saved playlist
 * @param maxAgeMillisecs maximum age of the saved file;
 * <= 0 for no limit
 * @return {@link Playlist} loaded or <strong>null</strong>
 */
private Playlist loadPlaylist(
	String filename
	,	long maxAgeMillisecs )
{
	Playlist parsedPlaylist = null;
	this.loader
		= new Playlist.PlaylistLoader();

	try
	{
		// The time is taken before the read, so the file age is measured from when the load
		// started.
		long time = System.currentTimeMillis();
		this.loader
			.read
			(
				this
				, filename
			);

		// A cancelled or failed read returns null. onHandleIntent reports the cancellation; a
		// failed read is an ERROR_LOADING, as a read that throws.
		if( this.loader.isCancelled() || this.loader.hasError() )
		{
			if( this.loader.hasError() )
			{
				setStatus( ERROR_LOADING );
			}
			return parsedPlaylist;
		}

		long fileAge = ( time -this.loader.timestamp );

		// A negative age means the file's timestamp is later than now, and it counts as stale just
		// like an old file. Example: limit 86400000 and age 90000000 give STALE and a null result.
		if
		(
			maxAgeMillisecs > 0
			&&
			(
				fileAge < 0
				||
				fileAge > maxAgeMillisecs
			)
		)
		{   //Don't return the playlist
			setStatus( STALE );
		}
		else
		{
			parsedPlaylist
				= this.loader.getPlaylist( this );
			setStatus( FRESH );
			// AudioService learns of the playlist here, before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded( parsedPlaylist );
		}
	}
	catch( FileNotFoundException e )
	{
		// A missing file gets its own status, separate from a read error.
		setStatus( NOT_FOUND );
	}
	catch( IOException e )
	{
		e.printStackTrace();
		setStatus( ERROR_LOADING );
	}

	return parsedPlaylist;
}// end method

/**
 * getStatus returns the current status of Podcast26210_PlaylistManager
 * <p>This method retrieves information from the shared
 * preferences of the service.</p>
 *
 * @return {@link PlaylistManagerStatus} the current status
 * of Podcast26210_PlaylistManager
 */
static PlaylistManagerStatus getStatus(
	ContextWrapper context )
{
	PlaylistManagerStatus status
		= PlaylistManagerStatus.UNKNOWN;
	SharedPreferences prefs
		= context
			.getSharedPreferences( STATUS_PREFS, MODE_PRIVATE );

	// UNKNOWN is returned when no status has been stored yet.
	if
	(
		prefs != null
		&&
		prefs.contains( STATUS_KEY )
	)
	{
		// The stored string must be the name of a PlaylistManagerStatus constant; for any other
		// value valueOf throws IllegalArgumentException.
		status
			= PlaylistManagerStatus
				.valueOf
				(
					prefs
						.getString
						(
							STATUS_KEY
							,   UNKNOWN.name()
						)
			);	}
	return status;
}// end method

/**
 * getActionPrefix returns the prefix of the actions and broadcasts
 * of Podcast26210_PlaylistManager
 *
 * @return {@link String} prefixed service name
 */
public static String getActionPrefix ()
{
	// This is the same prefix as the ACTION_ constants. Broadcast actions are this prefix plus a
	// BROADCAST_ suffix, for example "...PlaylistManager.broadcast.ERROR".
	return "cloud.torviria.elgamiditahfid.Podcast26210.PlaylistManager.";
}// end method

/**
 * setCurrentPlaylist replaces the current playlist with playlist
 * @param playlist
 */
static void setCurrentPlaylist( Playlist playlist )
{
	currentPlaylist = playlist;
}// end method

/**
 * savePlaylist saves playlist to filename
 */
private void savePlaylist(
	Playlist playlist
	,   String filename )
{
	// A missing playlist or a null or empty filename becomes ERROR_SAVING without any attempt to
	// write.
	if( playlist == null || filename == null || "".equals( filename ) )
	{
		setStatus( ERROR_SAVING );
		broadcastError( filename, null );
		return;
	}

	setStatus( SAVING );
	this.loader = new Playlist.PlaylistLoader( playlist );

	if( this.loader == null )
	{   //Didn't save the playlist or post the broadcasts.
		return;
	}

	try
	{
		this.loader.write( this, filename );
		setStatus( SAVED );
		broadcastPlaylistSaved( filename );
		return;
	}
	catch( IOException e ){
		e.printStackTrace();
	}

	// Reached only when write throws IOException; a successful write returns above.
	setStatus( ERROR_SAVING );
	broadcastError( filename, null );
}// end method

private void setStatus( PlaylistManagerStatus status )
{
	this.status = status;
	// Each change is saved at once so getStatus in other components sees it. commit blocks until
	// the write finishes, which runs on the worker thread here.
	saveStatus( STATUS_KEY, status );
}// end method

/**
 * broadcastPlaylistSaved broadcasts the save of filename
 */
private void broadcastPlaylistSaved( String filename )
{
	Intent result = new Intent();
	result.setAction( getActionPrefix() + BROADCAST_PLAYLIST_SAVED );
	result.addCategory( Intent.CATEGORY_DEFAULT );
	result.putExtra( EXTRA_FILENAME, filename );
	this.broadcastManager.sendBroadcast( result );
}// end method

/**
 * saveStatus saves a status under name in the shared preferences
 * of the service
 *
 * @param name of shared preference to save
 * @param value of shared preference to save
 * @see Context#getSharedPreferences(String,int)
 */
private void saveStatus( String name, PlaylistManagerStatus value )
{
	SharedPreferences prefs
		= getSharedPreferences( STATUS_PREFS, MODE_PRIVATE );
	SharedPreferences.Editor editor;

	if
	(
		prefs != null
		&&
		( editor = prefs.edit() ) != null
	)
	{
		editor.putString( name, value.name() );
		editor.commit();
	}// end if()
}// end method

private void broadcastError( String filename, String playlistID )
{
	Intent result = new Intent();
	result.setAction( getActionPrefix() + BROADCAST_ERROR );
	result.addCategory( Intent.CATEGORY_DEFAULT );
	// One BROADCAST_ERROR action covers load, expand and save failures, so receivers tell them
	// apart by this status.
	result.putExtra( EXTRA_STATUS, this.status.name() );
	if( filename != null )
		result.putExtra( EXTRA_FILENAME, filename );
	if( playlistID != null )
		result.putExtra( EXTRA_PLAYLIST_ID, playlistID );
	this.broadcastManager.sendBroadcast( result );
}// end method

static Playlist getCurrentPlaylist()
{
	return currentPlaylist;
}// end method

static boolean isExpanding( ContextWrapper context )
{
	return getStatus( context ) == PlaylistManagerStatus.EXPANDING;
}// end method

static boolean isLoading( ContextWrapper context )
{
	PlaylistManagerStatus status = getStatus( context );
	// EXPANDING also counts as loading.
	return status == PlaylistManagerStatus.LOADING ||
		status == PlaylistManagerStatus.EXPANDING;
}// end method

static boolean isSavingOrExpanding( ContextWrapper context )
{
	PlaylistManagerStatus status = getStatus( context );
	return status == PlaylistManagerStatus.SAVING ||
		status == PlaylistManagerStatus.EXPANDING;
}// end method

@Override
public void onCreate ()
{
	super.onCreate();
	// Created here because the service has no usable Context before onCreate.
	this.broadcastManager = LocalBroadcastManager.getInstance( this );
}// end method

@Override
public void onDestroy ()
{
	// A loader that is saving is left alone, so a write in progress is not cancelled.
	if( this.status != SAVING && this.loader != null && ( this.loader.isPending() || this.loader.isRunning() ) )
	{
		this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	}

	if( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) )
	{
		this.expander.cancel();
	}

	super.onDestroy();
}// end method

@Override
protected void onHandleIntent( Intent intent )
{
	if( intent == null )
	{
		return;
	}

	final String action = intent.getAction();

	if( ACTION_LOAD.equals( action ) )
	{
		setStatus( LOADING );
		final String filename = intent.getStringExtra( EXTRA_FILENAME );
		final long maxAgeMillisecs =
			intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS ,  ONE_DAY );
		Playlist playlist = null;

		if( filename != null && !"".equals(  filename ) )
		{   // Try to load the playlist:
			playlist = loadPlaylist( filename ,  maxAgeMillisecs );
		}
		else
		{   // Error loading.
			setStatus( ERROR_LOADING );
			broadcastError( filename, null );
			return;
		}

		// Cancellation is checked after the load and overrides the result: a playlist that did
		// load is discarded and currentPlaylist is not updated.
		if( this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled() )
		{   // Cancelled while loading.
			setStatus( CANCELLED_LOADING );
			broadcastError( filename, null );
			return;
		}

		if( playlist != null )
		{
			if( playlist != null )
			{
				Intent result = new Intent();
				result.setAction
				(
					getActionPrefix() + BROADCAST_PLAYLIST_LOADED
				);
				result.addCategory( Intent.CATEGORY_DEFAULT );
				// currentPlaylist changes only after a load that succeeded and was not cancelled.
				currentPlaylist = playlist;
				result.putExtra( EXTRA_FILENAME, filename );
				result.putExtra
				(
					Podcast26210_PlaylistManager.EXTRA_PLAYLIST_ID
					,   playlist.id
				);
				this.broadcastManager.sendBroadcast( result );
			}

			return;
		} // end if()

		// Did not load the requested file.
		Intent result = new Intent();
		result.setAction
		(
			getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED
		);
		result.addCategory( Intent.CATEGORY_DEFAULT );
		// Receivers use this status to tell STALE, NOT_FOUND and ERROR_LOADING apart.
		result.putExtra( Podcast26210_PlaylistManager.EXTRA_STATUS, this.status.name() );
		result.putExtra( Podcast26210_PlaylistManager.EXTRA_FILENAME, filename );
		this.broadcastManager.sendBroadcast( result );
		return;
	}
	// else expand the current bare playlist from resource arrays:

	else if( ACTION_EXPAND.equals( action ) )
	{
		setStatus( EXPANDING );
		// Expanding needs the bare playlist left by an earlier load or setCurrentPlaylist; without
		// one the intent fails at once.
		Playlist bare = Podcast26210_PlaylistManager.getCurrentPlaylist();
		String playlistID = null;
		Playlist playlist = null;

		if( bare != null )
		{
			playlistID = bare.id;
		}
		else
		{
			setStatus( ERROR_EXPANDING );
			broadcastError( null, null );
			return;
		}

		// All four resource ids must be supplied. The default 0 is not a valid resource, and
		// getStringArray throws Resources.NotFoundException for it.
		int filesRes = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
		int titlesRes = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
		int descriptionsRes =
			intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
		int trackTypesRes =
			intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
		String expandedPlaylistFileName =
			intent.getStringExtra( EXTRA_FILENAME );
		// The saving step runs only when EXTRA_SAVE_AFTER_EXPANDING is true and the filename is
		// not empty. A null filename passes this test, and savePlaylist then rejects it.
		final boolean savePlaylist =
			!"".equals( expandedPlaylistFileName )
			&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

		if( this.cancelled )
		{   // Cancelled before received by this service.
			setStatus( CANCELLED_EXPANDING );
			broadcastError( null, bare.id );
			return;
		}
		else if( bare != null )
		{
			Resources res = getResources();

			if( res != null )
			{
				this.expander
					= new Playlist.PlaylistBuilder
					(
						bare.id
						,   bare.name
					);

				if( this.expander != null )
				{
					final String[] files =
						res.getStringArray( filesRes );
					final String[] titles =
						res.getStringArray( titlesRes );
					final String[] descriptions =
						res.getStringArray( descriptionsRes );
					final String[] trackTypeCodes =
						res.getStringArray( trackTypesRes );
					// Metadata is copied from the bare playlist; only the tracks come from the
					// resource arrays.
					this.expander.description = bare.description;
					this.expander.author = bare.author;
					this.expander.category = bare.category;
					this.expander.image = bare.image;
					playlist =
						this.expander
							.addTracks( files, titles, descriptions, trackTypeCodes )
							.build();
				}// end if()
			}// end if()
		}// end if()

		// Checked after build, so a cancel during addTracks discards the result.
		if( this.expander != null && this.expander.isCancelled() )
		{   // Cancelled while expanding.
			setStatus( CANCELLED_EXPANDING );
			broadcastError( null, playlistID );
			return;
		}

		if( playlist != null )
		{
			setStatus( EXPANDED );
			AudioService.onPlaylistExpanded( playlist );

			if( playlist != null )
			{
				Intent result = new Intent();
				result.setAction
				(
					getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED
				);
				result.addCategory( Intent.CATEGORY_DEFAULT );
				currentPlaylist = playlist;
				result.putExtra
				(
					EXTRA_PLAYLIST_ID
					,   playlist.id
				);
				this.broadcastManager.sendBroadcast( result );
			}// end if()

			// The save runs after the EXPANDED broadcast, so receivers hear about the expansion
			// before SAVED or a save error.
			if( savePlaylist )
			{
				savePlaylist( playlist, expandedPlaylistFileName );
			}

			return;
		}// end if()

		// Did not expand the requested file.
		setStatus( ERROR_EXPANDING );
		broadcastError( null, playlistID );
		return;
	}// end if()

	if( ACTION_SAVE.equals( action ) )
	{
		setStatus( SAVING );
		final String filename = intent.getStringExtra( EXTRA_FILENAME );
		// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
		savePlaylist( getCurrentPlaylist(), filename );
	}// end if()
}// end method

@Override
public int onStartCommand( Intent intent, int flags, int startID )
{
	if( intent != null )
	{
		final String action = intent.getAction();
		if( ACTION_CANCEL.equals( action ) )
		{
			// Handled here on the main thread, not queued, so the cancel reaches a load or
			// expansion already running in onHandleIntent.
			this.cancelled = true;
			if( this.loader != null ){
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if( this.expander != null ) {
				this.expander.cancel();
			}
			stopSelf(); // Stops the service.
		}// end if()
	}// end if()
	// Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent; no
	// branch there matches CANCEL.
	return super.onStartCommand( intent, flags, startID );
}// end method
}// end class
