package cloud.torviria.elgamiditahfid;

/**
 * TrackInfoRefreshRunnable shows the track info dialog with only the
 * title and description of the item.
 */
final class TrackInfoRefreshRunnable
	implements Runnable
{
//-Fields---------------------------------------------------------------------

private
	final Podcast26210   owner;
	final AudioItem		item;

//-Constructors---------------------------------------------------------------

public

TrackInfoRefreshRunnable( Podcast26210 owner, AudioItem item )
{
	super();
	this.owner = owner;
	this.item = item;
}

@Override
public final void run()
{
	this.owner.removeDialog( 3 );
	this.owner.resetTrackInfo();
	// Here the dialog is refreshed before the fields below are set, the reverse of the order in
	// TrackDetailsListener.
	this.owner.refreshTrackInfoDialog();
	this.owner.trackInfoTitle = this.item.title;
	// Artist, album, year and shoutcast are always blank here; only title and description come
	// from the item.
	this.owner.trackInfoArtist = "";
	this.owner.trackInfoAlbum = "";
	this.owner.trackInfoYear = "";
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	this.owner.updateTrackInfoView();
	this.owner.showingTrackInfo = true;
	this.owner.showDialog( 2 );
}// end method

}// end class
