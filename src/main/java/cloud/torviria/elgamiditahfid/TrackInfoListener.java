package cloud.torviria.elgamiditahfid;

/**
 * TrackInfoListener receives the results of a TrackInfoLoader request
 * for one AudioItem of Podcast26210.
 */
final class TrackInfoListener
    implements TrackInfoLoader.Listener
{

private

	final Podcast26210 owner;
	final AudioItem item;

public

TrackInfoListener( Podcast26210 owner, final AudioItem item )
{
	super();
	this.owner = owner;
	this.item = item;
}

// TrackInfoLoader.Listener methods:

@Override
public final void onMetadata( TrackMetadata metadata )
{
	// The owner builds the dialog; this listener only pairs the metadata with the item it was
	// created for.
	this.owner.showTrackInfoDialog( this.item, metadata );
}

@Override
public final void onError( String request, int responseCode )
{
	// Only a missing status page or an answer that is no status line marks the stream as bad
	if( responseCode == TrackInfoLoader.ERROR_NO_STATUS_PAGE
		|| responseCode == TrackInfoLoader.ERROR_NOT_A_STATUS_LINE )
	{
		// Any other code leaves lastBadHtml as it was.
		this.owner.lastBadHtml = request;
	}// end if()
}// end method

}// end class
