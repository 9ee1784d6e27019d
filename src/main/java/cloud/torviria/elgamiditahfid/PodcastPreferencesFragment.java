package cloud.torviria.elgamiditahfid;

import android.content.SharedPreferences;
import android.os.Bundle;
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
	final void onCreatePreferences ( Bundle savedInstanceState, String rootKey )
	{
		if( getPreferenceManager() == null )
		{
			throw
				new RuntimeException(
					"This should be called after super.onCreate.");
		}

		final PreferenceScreen screen
			= getPreferenceManager().inflateFromResource( getPreferenceManager().getContext(), R.xml.podcast_preferences, getPreferenceScreen() );

		// Replace the manager's current preference screen
		setPreferenceScreen( screen );

		// Get reference to the ListPreference
		playModePreference = (ListPreference)findPreference( "DEFAULT_PLAY_MODE" );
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
		playModePreference.setSummary
		(
			playModePreference.getEntry().toString()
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
		Preference preference = findPreference( key );

		// A preference that is null or is not a ListPreference is ignored.
		if( preference instanceof ListPreference )
		{
			ListPreference listPref = (ListPreference) preference;
			preference
				.setSummary
				(
					listPref.getEntry()
				);
		}// end if()
	}// end method
}// end class
