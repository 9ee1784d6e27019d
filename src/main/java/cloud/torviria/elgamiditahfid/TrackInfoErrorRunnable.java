package cloud.torviria.elgamiditahfid;

import android.widget.Toast;

/**
 * TrackInfoErrorRunnable removes the progress dialog and shows an
 * error message when the track info could not be obtained.
 */
final class TrackInfoErrorRunnable
	implements Runnable
{
//-Fields--------------------------------------------------------------------

private
	final Podcast26210   owner;

//-Constructors---------------------------------------------------------------

public

TrackInfoErrorRunnable( Podcast26210 owner )
{
	super();
	this.owner = owner;
}

@Override
public final void run()
{
	// Dialog 3 is removed before the toast. Post this to the UI thread, since it touches dialogs
	// and shows a Toast.
	this.owner.removeDialog( 3 );
	Toast.makeText
	(
		this.owner,
		R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG
	).show();
}// end method
}// end class
