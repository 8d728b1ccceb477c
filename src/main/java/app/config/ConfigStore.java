/*
 * Wraps a private SharedPreferences file that is seeded from a bundled asset of the same name when
 * the file does not yet exist. The constructor finishes the copy before opening the preferences,
 * and the typed getters and setters then read and write that file directly.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import app.util.FileUtil;

import app.log.Logger;
import app.log.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class ConfigStore {
	
	private static final Logger logger = LoggerFactory.getLogger(ConfigStore.class, "Config");
	private SharedPreferences prefs = null;

	ConfigStore(Context context, String groupId) {
		try {
			logger.info("START");

			// get the config file
			File file = new File(Environment.getDataDirectory(), "/data/jp.norvemex.mb.amcn/shared_prefs/" + groupId + ".xml");
			if (!file.exists()) {
				try {
					// create dir if not exists
					file.getParentFile().mkdirs();
	
					// create config file from assets
					FileUtil.copyStream(context.getResources().getAssets().open(groupId + ".xml"), new FileOutputStream(file));
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while opening the asset or writing the copy aborts construction
					// with an unchecked exception.
					throw new RuntimeException("config xml load error!");
				}
			}
	
			this.prefs = context.getSharedPreferences(groupId, Context.MODE_PRIVATE);
	
		} finally {
			logger.info("END");
		}
	}

	/**
	 * get all config value  
	 * 
	 * @return key-value map of config values
	 */
	public Map getAll() {
		return prefs.getAll();
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}
	
	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}
	
	public long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}
	
	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		// commit writes synchronously, so the value is on disk when the method returns.
		edit.commit();
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}

}
