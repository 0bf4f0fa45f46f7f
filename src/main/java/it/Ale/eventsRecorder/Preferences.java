/*
 * Settings screen built from the preferences XML resource. It enables or disables the quality,
 * bitrate and gain settings to match the recording format, using the same table when the screen
 * opens and whenever the format changes. It shows the current marker name, place and format as
 * summaries. Several entries open web pages when tapped.
 */
package it.Ale.eventsRecorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import it.Ale.eventsRecorderFree.R;

public class Preferences extends PreferenceActivity{
	
	private ListPreference typePreference;
	private ListPreference qualityPreference;
	private ListPreference bitratePreference;
	private ListPreference gainPreference;
	private EditTextPreference markerNamePreference;
	private EditTextPreference placePreference;
	
	/**
	 * One listener serves the format, marker-name and place preferences and tells them apart by
	 * key. Returning true lets the new value be stored.
	 */
	private OnPreferenceChangeListener preferenceChangeListener = new OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			
			// The format checks run for the type preference alone.
			if (preference.getKey().equals("type") && newValue.toString().equals("Amr")){
				qualityPreference.setEnabled(false);
				bitratePreference.setEnabled(false);
				gainPreference.setEnabled(false);
			}			
			
			if (preference.getKey().equals("type") && newValue.toString().equals("Wav")){
				qualityPreference.setEnabled(true);
				bitratePreference.setEnabled(false);
				gainPreference.setEnabled(true);
			}
			
			if (preference.getKey().equals("type") && newValue.toString().equals("Mp3")){
				qualityPreference.setEnabled(true);
				bitratePreference.setEnabled(true);
				gainPreference.setEnabled(true);
			}
			
			if (preference.getKey().equals("defaultMarkerName")){
				markerNamePreference.setSummary(newValue.toString());
			}
			
			if (preference.getKey().equals("place")){
				placePreference.setSummary(newValue.toString());
			}
			
			if (preference.getKey().equals("type")){
				// This shows the stored value, while onResume shows the list entry label, so the
				// two differ wherever an entry's label differs from its value.
				typePreference.setSummary(newValue.toString());
			}
			
			return true;
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The casts below need the XML to define these keys with these preference types;
		// findPreference returns null for a key the XML lacks.
		addPreferencesFromResource(R.xml.preferences);
		
		Preference twitter = findPreference("dev_twt");
		Preference facebook = findPreference("facebook");
		Preference googlePlus = findPreference("googleplus_page");
		Preference faq = findPreference("faq");
		Preference policy = findPreference("policy");
		
		typePreference = (ListPreference) findPreference("type");
		qualityPreference = (ListPreference) findPreference("quality");
		gainPreference = (ListPreference) findPreference("gain");
		bitratePreference = (ListPreference) findPreference("bitrate");
		markerNamePreference = (EditTextPreference) findPreference("defaultMarkerName");
		placePreference = (EditTextPreference) findPreference("place");
		
		typePreference.setOnPreferenceChangeListener(preferenceChangeListener);
		markerNamePreference.setOnPreferenceChangeListener(preferenceChangeListener);
		placePreference.setOnPreferenceChangeListener(preferenceChangeListener);
		
		typePreference.setOnPreferenceChangeListener(preferenceChangeListener);
		
		// Applies the enable table to the stored format when the screen opens, since the listener
		// only runs on changes. Any value other than these three leaves the three settings as the
		// XML declares them.
		if (typePreference.getValue().equals("Amr")){
			qualityPreference.setEnabled(false);
			bitratePreference.setEnabled(false);
			gainPreference.setEnabled(false);
		}		
		
		if (typePreference.getValue().equals("Wav")){
			qualityPreference.setEnabled(true);
			bitratePreference.setEnabled(false);
			gainPreference.setEnabled(true);
		}
		
		if (typePreference.getValue().equals("Mp3")){
			qualityPreference.setEnabled(true);
			bitratePreference.setEnabled(true);
			gainPreference.setEnabled(true);
		}
		
		// Each time the screen is created, a fixed text is written under key place in a separate
		// preferences file that is also named place.
		SharedPreferences placePrefs = getSharedPreferences("place", MODE_PRIVATE);
	
		SharedPreferences.Editor editor = placePrefs.edit();
		editor.putString("place", "The preference has been clicked");
		editor.commit();
		
		// Each link preference opens its page with ACTION_VIEW in whatever app handles web links,
		// and returns true to mark the click as handled.
		twitter.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("http://twitter.com/#!/example_dev");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
		});
		
		facebook.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("http://www.facebook.com/example.app.page");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
		});
		
		googlePlus.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("https://plus.google.com/u/0/b/000000000000000000000/000000000000000000000/posts");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
		});
		
		faq.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("http://www.developer-site.example/eventsrecorder/faq_android.html");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
		});
		
		policy.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("http://www.developer-site.example/policies/policy_eventsrecorder.html");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
		});
		
		
	}

	@Override
	protected void onResume() {
		// Summaries are refreshed each time the screen comes back; the format shows its display
		// entry rather than its stored value.
		markerNamePreference.setSummary(markerNamePreference.getText());
		typePreference.setSummary(typePreference.getEntry());
		placePreference.setSummary(placePreference.getText());
		super.onResume();
	}
}
