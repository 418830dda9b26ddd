package de.melmemex.flatnote.art;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class contains all settings and is used to store them in the internal Shared Preferences of the
 * application
 * 
 */
public class Settings2
{
	/**
	 * Cache of all setting values. Getters read from it, and setters write to both it and the
	 * preferences.
	 */
	private HashMap<String, Object> values;
	private Context context;
	private SharedPreferences preferences;

	/**
	 * Called after every setter, in order of registration, with the changed key.
	 */
	private ArrayList<SettingsListener> listeners = new ArrayList<>();

	/**
	 * This constructor loads the shared preferences and the default values
	 * @param ctx Activity that calls
	 */
	public Settings2(Context ctx)
	{
		this.context = ctx;
		this.preferences = ctx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// Holds only the keys already stored. Keys missing here are filled in one by one on first
		// read by ensureDefault.
		this.values = (HashMap<String, Object>) preferences.getAll();
		
		// Only a completely empty store counts as the first start.
		if(values.isEmpty()) // First start of the app
		{
			this.initDefaults();
		}
	}
	
	/**
	 * Stores every default that is not yet in the preferences, then replaces the cache with a
	 * fresh default map.
	 */
	private void initDefaults()
	{
		SharedPreferences.Editor editor = preferences.edit();
		HashMap<String, Object> defaults = defaultValues();
		for(Iterator<Map.Entry<String, Object>> iterator = defaults.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry<String, Object> entry = iterator.next();
			String key = entry.getKey();
			Object o = entry.getValue();
			
			if(!preferences.contains(key))
			{
				if(o instanceof Boolean)
					editor.putBoolean(key, (Boolean) o);
				else if(o instanceof Integer)
					editor.putInt(key, (Integer) o);
				else if(o instanceof String)
					editor.putString(key, (String) o);
			}
			
			// Removing through the iterator is allowed while iterating and only empties the local
			// map defaults.
			iterator.remove();
		}
		editor.apply();
		
		// defaultValues() runs again, so the cached FirstLaunchDate can differ by a few
		// milliseconds from the stored one.
		this.values = defaultValues();
	}
	
	private HashMap<String, Object> defaultValues()
	{
		HashMap<String, Object> defaults = new HashMap<>();
		
		// Internal
		defaults.put("FirstLaunchDate", ""+System.currentTimeMillis());
		defaults.put("AlreadyRated", false);
		defaults.put("FirstLaunch", true);
		defaults.put("FirstPaidLaunch", true);
		
		// UI
		defaults.put("DarkSkinEnabled", false);
		defaults.put("TranslucentSkinEnabled", false);
		defaults.put("FixedColorEnabled", false);
		// A color int, so it is stored with putInt and read with getInteger.
		defaults.put("FixedColor", Color.RED);
		defaults.put("TintNavigationBar", false);
		defaults.put("ShowTrackCounter", false);
		defaults.put("ColorNotific", false);
		defaults.put("ColorNotificCompat", false);
		
		// Playback
		defaults.put("GaplessPlayback", true);
		defaults.put("BackResets", false);
		defaults.put("KeepScreenOn", false);
		
		// Music library
		defaults.put("SearchFolders", true);
		defaults.put("PreferFolders", false);
		defaults.put("AlbumArtHQ", false);
		defaults.put("LowMemArtworks", false);
		defaults.put("ForceSquared", false);
		
		defaults.put("DownloadMissing", true);
		defaults.put("DownloadWifiOnly", true);
		defaults.put("DownloadHighres", true);
		// Web service for album art and artist images: token addresses and the search address,
		// to which the query is appended
		defaults.put("AlbumArtTokenUrl", "http://api.example/spotify_token.php");
		defaults.put("ArtistImageTokenUrl", "http://tokens.example/spotify_token.php");
		defaults.put("ArtSearchUrl", "https://api.spotify.com/v1/search");
		defaults.put("SwipeToSkip", true);
		
		defaults.put("AlbumCardsPortrait", 2);
		defaults.put("AlbumCardsLandscape", 4);
		defaults.put("ArtistCardsPortrait", 2);
		defaults.put("ArtistCardsLandscape", 4);
		
		defaults.put("ShowAlbumArtTrackList", true);
		defaults.put("HideContextMenuButton", false);
		defaults.put("SleepTimerFinishPlaying", false);
		defaults.put("ShowAlbumArtLockscreen", true);
		defaults.put("BlurAlbumArtLockscreen", false);
		
		defaults.put("StartOnHeadSetPlug", false);
		defaults.put("StartOnBtConnect", false);
		
		defaults.put("ShowDirectories", false);
		defaults.put("IndiScan", false);
		defaults.put("IgnoreNomedia", false);
		defaults.put("NotifyExternal", true);
		
		defaults.put("Locale", "");
		
		// Equalizer
		defaults.put("VisualizerVisible", false);
		defaults.put("VisualizerBarMode", false);
		defaults.put("VisualizerTransparent", false);
		defaults.put("EQEnabled", false);
		defaults.put("EQBands", 0);
		defaults.put("EQ_PRESET", 0);
		defaults.put("BassBoost", false);
		defaults.put("BassBoostValue", 0);
		defaults.put("Virtualizer", false);
		defaults.put("VirtualizerValue", 0);
		defaults.put("ReverbValue", 0);
		
		// Smartlist
		defaults.put("RecentlyAddedDays", 7);
		defaults.put("MostPlayedLimit", 100);
		defaults.put("MostSkippedLimit", 100);
		
		// Tageditor
		defaults.put("LongPressTagedit", true);
		
		// Other variables
		defaults.put("NowPlayingTheme", "Default");
		defaults.put("LibTab0", 0);
		defaults.put("LibTab1", 1);
		defaults.put("LibTab2", 2);
		defaults.put("LibTab3", 3);

		return defaults;
	}
	
	/**
	 * Stores the default for a key that is not yet in the preferences and puts the default into
	 * the cache. A key with no default caches null, so the getter then returns null.
	 */
	private void ensureDefault(String name)
	{
		SharedPreferences.Editor editor = preferences.edit();
		Object value = defaultValues().get(name);
		
		if(!preferences.contains(name))
		{
			if(value instanceof Boolean)
				editor.putBoolean(name, (Boolean) value);
			else if(value instanceof Integer)
				editor.putInt(name, (Integer) value);
			else if(value instanceof String)
				editor.putString(name, (String) value);
		}
		editor.apply();
		values.put(name, value);
	}
	
	/**
	 * Returns the value of the Boolean with the given name
	 * @param name
	 * @return Value
	 */
	public Boolean getBoolean(String name)
	{
		if(values.get(name) == null)
			ensureDefault(name);

		// While the license status is anything other than 1337, these keys read as false whatever
		// is stored. The setters still store the user's value.
		if(MediaUtils.getLicenseStatus(context) != 1337) // Disable options of the free version
		{
			switch(name)
			{
			case "DarkSkinEnabled":
			case "TranslucentSkinEnabled":
			case "FixedColor":
			case "VisualizerVisible":
			case "PreferFolders":
			case "BlurAlbumArtLockscreen":
			case "ShowDirectories":
			case "IgnoreNomedia":
				return false;
			}
		}
		
		return (Boolean)values.get(name);
	}
	
	/**
	 * Returns the value of the String with the given name
	 * @param name
	 * @return Value
	 */
	public String getString(String name)
	{
		if(values.get(name) == null)
			ensureDefault(name);
		
		return (String) values.get(name);
	}
	
	/**
	 * Returns the value of the Integer with the given name
	 * @param name
	 * @return Value
	 */
	public Integer getInteger(String name)
	{
		if(values.get(name) == null)
			ensureDefault(name);
		
		return (Integer) values.get(name);
	}
	
	/**
	 * Sets the boolean value with the corresponding name
	 * @param name Name
	 * @param value Value
	 */
	public void setBoolean(String name, Boolean value)
	{	
		// The cache is updated before listeners run, so they read the new value. apply writes to
		// disk in the background.
		this.values.put(name, value);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(name, value);
		editor.apply();
		
		for(int i = 0; i < listeners.size(); i++)
			listeners.get(i).onSettingChanged(name);
	}
	
	/**
	 * Sets the integer value with the corresponding name
	 * @param name Name
	 * @param value Value
	 */
	public void setInteger(String name, Integer value)
	{	
		this.values.put(name, value);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(name, value);
		editor.apply();
		
		for(int i = 0; i < listeners.size(); i++)
			listeners.get(i).onSettingChanged(name);
	}
	
	/**
	 * Sets the string value with the corresponding name
	 * @param name Name
	 * @param value Value
	 */
	public void setString(String name, String value)
	{	
		this.values.put(name, value);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(name, value);
	    editor.apply();
	    
	    for(int i = 0; i < listeners.size(); i++)
			listeners.get(i).onSettingChanged(name);
	}

	/**
	 * Adds a SettingsListener to this settings
	 * @param l SettingsListener
	 */
	public void addListener(SettingsListener l)
	{
		listeners.add(l);
	}

	/**
	 * Removes a SettingsListener from the Settings
	 * @param l SettingsListener
	 */
	public void removeListener(SettingsListener l)
	{
		listeners.remove(l);
	}

	/**
	 * This interface is a listener for the Settings. It calls the method onSettingChanged everytime a Setting has changed
	 *
	 */
	public interface SettingsListener
	{
		/**
		 * Calls this method everytime a setting has changed
		 * @param name Name of the setting which has changed.
		 */
		void onSettingChanged(String name);
	}
}
