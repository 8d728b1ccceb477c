/*
 * Resolves typed resource values, letting a flat XML test file override them when the string
 * resource test_config_name exists and the package signature check passes. Each lookup maps the
 * resource id to its entry name, then reopens and reparses the file, looking on storage first and
 * then in assets. It takes the trimmed text stored under that name, and an absent, empty or
 * unparsable value falls back to the packaged resource. No parsed map is kept between calls.
 */
package app.config;

import app.telephony.ui.NetworkSettings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Xml;

import app.util.PackageSignatureUtil;

import app.log.Logger;
import app.log.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceConfig {

	public static Logger logger = LoggerFactory.getLogger(ResourceConfig.class, "ResourceConfigManager");
	private static final ResourceConfig INSTACNCE = new ResourceConfig();

	private ResourceConfig() {
	}

	/**
	 * Each start tag's name is paired with the next text event. For example,
	 * <root>\n<a>1</a>\n</root> yields root→"\n", then a→"1", then null→"\n", because key is reset
	 * after each text event.
	 */
	private Map loadConfigMap(Context context) throws IOException, XmlPullParserException {
		InputStreamReader input = openConfigReader(context);
		if (input == null)
			return null;

		Map map = new HashMap();

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(input);

			String key = null;

			int type = parser.getEventType();

			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				// start element
				case XmlPullParser.START_TAG:
					key = parser.getName();
					break;
				// inner text
				case XmlPullParser.TEXT:
					map.put(key, parser.getText());
					key = null;
					break;
				}

				type = parser.next();
			}
		} finally {
			// Closing in finally releases the stream even when parsing throws, and the parse error
			// still reaches the caller.
			try { input.close(); } catch (IOException e) {
				logger.info("Test Config File Close Failure"); 
			}
		}

		return map;
	}

	private InputStreamReader openConfigReader(Context context) {

		NetworkSettings nwset = NetworkSettings.getInstance();
		Resources resources = context.getResources();
		File dir;
		// The app-specific external files directory is used when NetworkSettings reports external
		// storage; otherwise the root of shared external storage is used.
		if (nwset.isExternalStorage()) {
			dir = context.getExternalFilesDir(null);
		} else {
			dir = Environment.getExternalStorageDirectory();
		}
		String fileName = resources.getString(resources.getIdentifier("test_config_name", "string", context.getPackageName()));
		File config = new File(dir, fileName);

		// A readable file on storage wins over the asset copy, and null tells the loader that
		// neither could be opened.
		if (config.exists()) {
			try {
				return new InputStreamReader(new FileInputStream(config));
			} catch (FileNotFoundException e) {
				logger.error("External File cannot read ： " + e);
			}
		}

		try {
			return new InputStreamReader(context.getAssets().open(fileName));
		} catch (Exception e) {
			logger.error("Any Test Config File does not exist in \"assets\"： " + e);
		}

		return null;
	}

	public static ResourceConfig getInstance() {
		return INSTACNCE;
	}

	private String getConfigValue(Context context, String key) {
		Map keyvalues = null;
		try {
			keyvalues = loadConfigMap(context);

			if (keyvalues == null || keyvalues.isEmpty())
				return null;

			String value = (String) keyvalues.get(key);

			// A key that is not in the file yields null here, so trim throws, and the catch turns
			// that into null, just as it does for parse and I/O errors.
			return value.trim();
		} catch (Exception e) {
			return null;
		} finally {

			if (keyvalues != null) {
				keyvalues.clear();
			}
		}
	}

	private boolean hasTestConfig(Context context) {
		Resources resources = context.getResources();
		// getIdentifier returns 0 when no such string resource exists, so builds without it never
		// read a test file.
		boolean hasConfig = resources.getIdentifier("test_config_name", "string", context.getPackageName()) != 0;
		boolean sigMatched = PackageSignatureUtil.isSignatureMatched();
		return hasConfig && sigMatched;
	}

	public boolean getBoolean(Context context, int resId) {
		Resources resources = context.getResources();

		if (hasTestConfig(context))
			return getConfigBoolean(context, resId);
		else
			return resources.getBoolean(resId);
	}

	/**
	 * The public getConfig methods skip the hasTestConfig gate; without the name resource, the
	 * lookup error is caught in getConfigValue and the packaged value is returned.
	 */
	public boolean getConfigBoolean(Context context, int resId) {
		Resources resources = context.getResources();
		String key = resources.getResourceEntryName(resId);
		String value = getConfigValue(context, key);

		if (!TextUtils.isEmpty(value))
			return Boolean.valueOf(value);
		else
			return resources.getBoolean(resId);
	}

	public float getFloat(Context context, int resId) {
		Resources resources = context.getResources();

		if (hasTestConfig(context)) {
			return getConfigFloat(context, resId);
		} else {
			TypedValue value = new TypedValue();
			resources.getValue(resId, value, true);
			return value.getFloat();
		}
	}

	public float getConfigFloat(Context context, int resId) {
		Resources resources = context.getResources();
		String key = resources.getResourceEntryName(resId);
		String value = getConfigValue(context, key);

		if (!TextUtils.isEmpty(value)) {
			try {
				return Float.valueOf(value);
			} catch (NumberFormatException e) {
				TypedValue resValue = new TypedValue();
				resources.getValue(resId, resValue, true);
				return resValue.getFloat();
			}
		} else {
			TypedValue resValue = new TypedValue();
			resources.getValue(resId, resValue, true);
			return resValue.getFloat();
		}
	}

	public int getInt(Context context, int resId) {
		Resources resources = context.getResources();

		if (hasTestConfig(context))
			return getConfigInt(context, resId);
		else
			return resources.getInteger(resId);
	}

	public int getConfigInt(Context context, int resId) {
		Resources resources = context.getResources();
		String key = resources.getResourceEntryName(resId);
		String value = getConfigValue(context, key);

		if (!TextUtils.isEmpty(value)) {
			try {
				// Integer.valueOf accepts only whole decimal numbers, so "12" gives 12, while
				// "1.5" throws and the packaged integer is returned.
				return Integer.valueOf(value);
			} catch (NumberFormatException e) {
				return resources.getInteger(resId);
			}
		} else {
			return resources.getInteger(resId);
		}
	}

	public String getString(Context context, int resId) {
		Resources resources = context.getResources();

		if (hasTestConfig(context))
			return getConfigString(context, resId);
		else
			return resources.getString(resId);
	}

	public String getConfigString(Context context, int resId) {
		Resources resources = context.getResources();
		String key = resources.getResourceEntryName(resId);
		String value = getConfigValue(context, key);

		if (!TextUtils.isEmpty(value))
			return value;
		else
			return resources.getString(resId);
	}

}
