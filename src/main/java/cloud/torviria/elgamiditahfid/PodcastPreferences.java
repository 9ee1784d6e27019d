/*
 * Hosts the podcast preference screen. onCreate puts a PodcastPreferencesFragment into the
 * podcast_pref_content container and makes the toolbar the action bar with an up arrow, which
 * onOptionsItemSelected answers by finishing. The static getDefaultPlayMode needs only a Context,
 * and reads the play mode kept under DEFAULT_PLAY_MODE in the default shared preferences.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public
class PodcastPreferences
	extends AppCompatActivity
{
//--Data Members-----------------------------------------------------------

	protected Toolbar   toolbar;

/**
 * getDefaultPlayMode retrieves the PlayMode enum from the shared
 * preferences
 * @param context
 * @return the preference value
 */
public static PlayMode getDefaultPlayMode( Context context )
{
	// STREAM is the result when no preference store is returned or the key was never written, as
	// getString then falls back to its name.
	PlayMode playMode = PlayMode.STREAM;
	SharedPreferences globalPrefs =
		PreferenceManager.getDefaultSharedPreferences
		(
			context
		);
	if( globalPrefs != null )
	{
		// valueOf accepts only an exact PlayMode constant name; any other stored string makes it
		// throw IllegalArgumentException instead of falling back to STREAM.
		playMode
			= PlayMode.valueOf
			(
				globalPrefs.getString
				(
					"DEFAULT_PLAY_MODE"
					,   PlayMode.STREAM.name()
				)
			);
	}
	return playMode;
}// end method

//--Override Methods-------------------------------------------------------

@Override
public
void onCreate (
	final Bundle savedInstanceState)
{
	super.onCreate (savedInstanceState);
	setContentView (R.layout.podcast_preferences_layout);

	// replace removes any fragment already in the container, such as one restored after
	// recreation, so only one copy is shown.
	getSupportFragmentManager()
		.beginTransaction()
		.replace
		(
			R.id.podcast_pref_content,
			new PodcastPreferencesFragment()
		).commit();

	toolbar = findViewById( R.id.toolbar );
	if( toolbar != null )
	{
		setSupportActionBar( toolbar );
	}

	ActionBar actionBar = getSupportActionBar();
	if ( actionBar != null )
	{
		actionBar.show();
		actionBar.setDisplayUseLogoEnabled( false );
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setDisplayShowTitleEnabled( true );
		actionBar
			.setTitle
			(
				R.string.options_menu_preferences
			);
	}// end if()
}// end method

@Override
public
boolean onOptionsItemSelected (
	final MenuItem item )
{
	switch (item.getItemId())
	{
		default:
			break;
		// Home is the up arrow enabled above; after finish the call still goes on to super.
		case android.R.id.home:
			finish();
	}// end switch()
	return super.onOptionsItemSelected (item);
}// end method

@Override
public
void onResume ()
{
	super.onResume();
}// end method

@Override
public
void onStart ()
{
	super.onStart();
}// end method

@Override
public
void onStop ()
{
	super.onStop();
}// end method

}// end class
