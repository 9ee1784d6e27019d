package cloud.torviria.elgamiditahfid;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preferences and, while resumed, keeps each ListPreference's summary in step with its
 * value.
 */
public
class PodcastPreferencesFragment
	extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	// Declare a member to store the ListPreference
	private ListPreference playModePreference;

public
	PodcastPreferencesFragment()
	{
		super();
	}// end constructor

@Override
public
	final void a ()
	{
		if( this.a == null )
		{
			throw
				new RuntimeException(
					"This should be called after super.onCreate.");
		}

		final PreferenceScreen screen
			= this.a.a( d_3, b() );
		final PreferenceManager manager = this.a;
		boolean attached;

		// Replace the manager's current preference screen
		if( screen != manager.c )
		{
			if( manager.c != null )
			{
				manager.c.l();
			}
			manager.c = screen;
			attached = true;
		}
		else
		{
			attached = false;
		}

		if( attached && screen != null )
		{
			b = true;

			if( c && !e.hasMessages( 1 ) ){
				e.obtainMessage( 1 ).sendToTarget();
			}
		}// end if()

		// Get reference to the ListPreference
		playModePreference = (ListPreference)b().c( "DEFAULT_PLAY_MODE" );
	}// end method

@Override
public
	void onPause()
	{
		super.onPause();
		// Unregister the listener whenever a key changes
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		// Paired with registration in onResume, so no callbacks arrive while paused.
		if( preferences != null )
		{
			preferences.unregisterOnSharedPreferenceChangeListener( this );
		}
	}// end method

@Override
public
	void onResume()
	{
		// The summary is set here because changes made while paused trigger no callback.
		super.onResume();
		// Set up a listener whenever a key changes
		// Get description from value:
		playModePreference.a
		(
			(CharSequence) playModePreference.f().toString()
		);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		if( preferences != null )
		{
			preferences.registerOnSharedPreferenceChangeListener( this );
		}
	}// end method

@Override
public
	void onSharedPreferenceChanged(
		SharedPreferences sharedPreferences
		,   String key )
	{
		// Show current value in preferences:
		Preference preference = a( key );

		// A preference that is null or is not a ListPreference is ignored.
		if( preference instanceof ListPreference )
		{
			ListPreference listPref = (ListPreference) preference;
			preference
				.a
				(
					listPref.f()
				);
		}// end if()
	}// end method
}// end class
