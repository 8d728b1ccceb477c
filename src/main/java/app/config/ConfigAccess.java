/*
 * Lazily creates one shared ConfigStore for the process and points preference screens at the same
 * preferences name, so settings edited in the UI and read through the store share one file.
 */
package app.config;

import android.content.Context;
import android.preference.PreferenceFragment;

public abstract class ConfigAccess {

	private static ConfigStore instance;
	
	public static ConfigStore getInstance(Context context) {
		ensureInitialized(context);
		return instance;
	}

	private static synchronized void ensureInitialized(Context context) {
		if (instance == null) {
			instance = new ConfigStore(context, "jp.norvemex.mb.amcn.conf.Config");
		}
	}

	public static void setPreferencesName(PreferenceFragment fragment) {
		ensureInitialized(fragment.getActivity().getApplicationContext());
		fragment.getPreferenceManager().setSharedPreferencesName("jp.norvemex.mb.amcn.conf.Config");
	}
}
