package cloud.torviria.elgamiditahfid;

/**
 * TrackDetailsListener fills in and shows the track info dialog of
 * Podcast26210 once the details of an AudioItem are known.
 */
final class TrackDetailsListener
	implements TrackDetailsCallback
{
//-Data Members---------------------------------------------------------------

	final Podcast26210   owner;
	final AudioItem      item;

//-Constructors---------------------------------------------------------------

public

TrackDetailsListener( Podcast26210 owner, final AudioItem item )
{
	super();
	this.owner = owner;
	this.item = item;
}

// TrackDetailsCallback methods:

@Override
public final void onDetails( TrackDetails details )
{
	// Dialog 3 is removed first so it is gone before dialog 2 is shown below.
	this.owner.removeDialog( 3 );
	this.owner.resetTrackInfo();
	this.owner.trackInfoTitle = this.item.title;

	// Null details still show the dialog, with artist, album and year set to empty strings.
	if( details != null )
	{
		this.owner.trackInfoArtist = details.artist;
		this.owner.trackInfoAlbum = details.album;
		this.owner.trackInfoYear = details.year;
	}
	else
	{
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
	}

	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	this.owner.updateTrackInfoView();
	// Set before refreshTrackInfoDialog and showDialog so both run with showingTrackInfo already
	// true.
	this.owner.showingTrackInfo = true;
	this.owner.refreshTrackInfoDialog();
	this.owner.showDialog( 2 );
}// end method

}// end class
