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
 * The playlist manager of Podcast26209: the twin of Podcast26210_PlaylistManager, with its own
 * action and broadcast prefix, status preferences and current playlist.
 */
public class Podcast26209_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD
		= "cloud.torviria.elgamiditahfid.Podcast26209.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND
		= "cloud.torviria.elgamiditahfid.Podcast26209.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE
		= "cloud.torviria.elgamiditahfid.Podcast26209.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL
		= "cloud.torviria.elgamiditahfid.Podcast26209.PlaylistManager.action.CANCEL";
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
		= "cloud.torviria.elgamiditahfid.Podcast26209.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final long ONE_DAY = 86400000L;

	private volatile PlaylistManagerStatus  status  = UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder	expander;
	private volatile boolean		cancelled;
	private	LocalBroadcastManager	broadcastManager;
	private static Playlist		currentPlaylist;

public	Podcast26209_PlaylistManager()
{
	super( "Podcast26209_PlaylistManager" );
}

static Intent createLoadIntent( Context context, String filename )
{
	Intent managerIntent
		= new Intent
		(
			ACTION_LOAD,
			null,
			context,
			Podcast26209_PlaylistManager.class
		);

	managerIntent.putExtra( EXTRA_FILENAME, filename );
	managerIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
	return managerIntent;
}

private Playlist loadPlaylist(
	String filename
	,	long maxAgeMillisecs )
{
	Playlist parsedPlaylist = null;
	this.loader
		= new Playlist.PlaylistLoader();

	try
	{
		long time = System.currentTimeMillis();
		this.loader
			.read
			(
				this
				, filename
			);

		if( this.loader.isCancelled() || this.loader.hasError() )
		{
			return parsedPlaylist;
		}

		long fileAge = ( time -this.loader.timestamp );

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
		{
			setStatus( STALE );
		}
		else
		{
			parsedPlaylist
				= this.loader.getPlaylist( this );
			setStatus( FRESH );
			AudioService.onPlaylistLoaded( parsedPlaylist );
		}
	}
	catch( FileNotFoundException e )
	{
		setStatus( NOT_FOUND );
	}
	catch( IOException e )
	{
		e.printStackTrace();
		setStatus( ERROR_LOADING );
	}

	return parsedPlaylist;
}

static PlaylistManagerStatus getStatus(
	ContextWrapper context )
{
	PlaylistManagerStatus status
		= PlaylistManagerStatus.UNKNOWN;
	SharedPreferences prefs
		= context
			.getSharedPreferences( STATUS_PREFS, MODE_PRIVATE );

	if
	(
		prefs != null
		&&
		prefs.contains( STATUS_KEY )
	)
	{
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
}

public static String getPrefix ()
{
	return "cloud.torviria.elgamiditahfid.Podcast26209.PlaylistManager.";
}

static void setPlaylist( Playlist playlist )
{
	currentPlaylist = playlist;
}

private void savePlaylist(
	Playlist playlist
	,   String filename )
{
	if( playlist == null || filename == null || "".equals( filename ) )
	{
		setStatus( ERROR_SAVING );
		broadcastError( filename, null );
		return;
	}

	setStatus( SAVING );
	this.loader = new Playlist.PlaylistLoader( playlist );

	if( this.loader == null )
	{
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

	setStatus( ERROR_SAVING );
	broadcastError( filename, null );
}

private void setStatus( PlaylistManagerStatus status )
{
	this.status = status;
	saveStatus( STATUS_KEY, status );
}

private void broadcastPlaylistSaved( String filename )
{
	Intent result = new Intent();
	result.setAction( getPrefix() + BROADCAST_PLAYLIST_SAVED );
	result.addCategory( Intent.CATEGORY_DEFAULT );
	result.putExtra( EXTRA_FILENAME, filename );
	this.broadcastManager.sendBroadcast( result );
}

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
	}
}

private void broadcastError( String filename, String playlistID )
{
	Intent result = new Intent();
	result.setAction( getPrefix() + BROADCAST_ERROR );
	result.addCategory( Intent.CATEGORY_DEFAULT );
	result.putExtra( EXTRA_STATUS, this.status.name() );
	if( filename != null )
		result.putExtra( EXTRA_FILENAME, filename );
	if( playlistID != null )
		result.putExtra( EXTRA_PLAYLIST_ID, playlistID );
	this.broadcastManager.sendBroadcast( result );
}

static Playlist getPlaylist()
{
	return currentPlaylist;
}

static boolean isExpanding( ContextWrapper context )
{
	return getStatus( context ) == PlaylistManagerStatus.EXPANDING;
}

static boolean isRunning( ContextWrapper context )
{
	PlaylistManagerStatus status = getStatus( context );
	return status == PlaylistManagerStatus.LOADING ||
		status == PlaylistManagerStatus.EXPANDING;
}

static boolean isSaving( ContextWrapper context )
{
	PlaylistManagerStatus status = getStatus( context );
	return status == PlaylistManagerStatus.SAVING ||
		status == PlaylistManagerStatus.EXPANDING;
}

@Override
public void onCreate ()
{
	super.onCreate();
	this.broadcastManager = LocalBroadcastManager.getInstance( this );
}

@Override
public void onDestroy ()
{
	if( this.status != SAVING && this.loader != null && ( this.loader.isPending() || this.loader.isRunning() ) )
	{
		this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	}

	if( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) )
	{
		this.expander.cancel();
	}

	super.onDestroy();
}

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
		{
			playlist = loadPlaylist( filename ,  maxAgeMillisecs );
		}
		else
		{
			setStatus( ERROR_LOADING );
			broadcastError( filename, null );
			return;
		}

		if( this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled() )
		{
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
					getPrefix() + BROADCAST_PLAYLIST_LOADED
				);
				result.addCategory( Intent.CATEGORY_DEFAULT );
				currentPlaylist = playlist;
				result.putExtra( EXTRA_FILENAME, filename );
				result.putExtra
				(
					Podcast26209_PlaylistManager.EXTRA_PLAYLIST_ID
					,   playlist.id
				);
				this.broadcastManager.sendBroadcast( result );
			}

			return;
		}

		Intent result = new Intent();
		result.setAction
		(
			getPrefix() + BROADCAST_PLAYLIST_NOT_LOADED
		);
		result.addCategory( Intent.CATEGORY_DEFAULT );
		result.putExtra( Podcast26209_PlaylistManager.EXTRA_STATUS, this.status.name() );
		result.putExtra( Podcast26209_PlaylistManager.EXTRA_FILENAME, filename );
		this.broadcastManager.sendBroadcast( result );
		return;
	}

	else if( ACTION_EXPAND.equals( action ) )
	{
		setStatus( EXPANDING );
		Playlist bare = Podcast26209_PlaylistManager.getPlaylist();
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

		int filesRes = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
		int titlesRes = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
		int descriptionsRes =
			intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
		int trackTypesRes =
			intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
		String expandedPlaylistFileName =
			intent.getStringExtra( EXTRA_FILENAME );
		final boolean savePlaylist =
			!"".equals( expandedPlaylistFileName )
			&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

		if( this.cancelled )
		{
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
					this.expander.description = bare.description;
					this.expander.author = bare.author;
					this.expander.category = bare.category;
					this.expander.image = bare.image;
					playlist =
						this.expander
							.addTracks( files, titles, descriptions, trackTypeCodes )
							.build();
				}
			}
		}

		if( this.expander != null && this.expander.isCancelled() )
		{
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
					getPrefix() + BROADCAST_PLAYLIST_EXPANDED
				);
				result.addCategory( Intent.CATEGORY_DEFAULT );
				currentPlaylist = playlist;
				result.putExtra
				(
					EXTRA_PLAYLIST_ID
					,   playlist.id
				);
				this.broadcastManager.sendBroadcast( result );
			}

			if( savePlaylist )
			{
				savePlaylist( playlist, expandedPlaylistFileName );
			}

			return;
		}

		setStatus( ERROR_EXPANDING );
		broadcastError( null, playlistID );
		return;
	}

	if( ACTION_SAVE.equals( action ) )
	{
		setStatus( SAVING );
		final String filename = intent.getStringExtra( EXTRA_FILENAME );
		savePlaylist( getPlaylist(), filename );
	}
}

@Override
public int onStartCommand( Intent intent, int flags, int startID )
{
	if( intent != null )
	{
		final String action = intent.getAction();
		if( ACTION_CANCEL.equals( action ) )
		{
			this.cancelled = true;
			if( this.loader != null ){
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if( this.expander != null ) {
				this.expander.cancel();
			}
			stopSelf();
		}
	}
	return super.onStartCommand( intent, flags, startID );
}
}
