/*
 * Runs start-up work in a fixed order from init. It creates the download directory with a .nomedia
 * marker, opens the database once through DbHelper, registers ContactInfoCache as an observer of
 * contact changes, then dumps config and device details to the debug log. Each step takes the
 * caller's Context. init is the only public entry; the helpers are private.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.ContactsContract;

import app.config.ConfigAccess;
import app.config.ConfigStore;
import app.contact.ContactInfoCache;
import R.DbHelper;
import app.log.Logger;
import app.log.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public abstract class AppInitializer {

    /**
     * Output version information and model information
     *
     * @param context The application context
     */
    private static void outputDebugInfo(Context context) {
        String versionName = DeviceInfoUtil.getVersionName(context);
        String suffix = "-d";
        // Only a build whose version name ends with "-d", such as "1.0-d", logs anything here;
        // "1.0" returns without output.
        if (versionName.endsWith(suffix)) {
            Logger infoOutputLogger = LoggerFactory.getLogger(AppInitializer.class, "AppInitUtil");
            // Config Information
            infoOutputLogger.debug("############### Config Info START ###############");
            ConfigStore config = ConfigAccess.getInstance(context);
            // getAll returns every stored key, and each pair is logged as a KEY and VALUE line.
            Map<String, ?> configAll = config.getAll();
            for (Map.Entry<String, ?> entry : configAll.entrySet()) {
                infoOutputLogger.debug("KEY: " + entry.getKey() + " VALUE: " + entry.getValue());
            }
            infoOutputLogger.debug("############### Config Info END ###############");

            // Device information
            infoOutputLogger.debug("############### Device Info START ###############");
            infoOutputLogger.debug(
                    "NETWORK OPERATOR: " + DeviceInfoUtil.getOperatorNumeric(context));

            infoOutputLogger.debug(
                    "VERSION NAME: " + DeviceInfoUtil.getVersionName(context));
            infoOutputLogger.debug("BOARD: " + Build.BOARD);
            infoOutputLogger.debug("BOOTLOADER: " + Build.BOOTLOADER);
            infoOutputLogger.debug("BRAND: " + Build.BRAND);

            // SUPPORTED_ABIS is an array ordered by preference, so this writes one line per ABI,
            // most preferred first.
            for (String abi : Build.SUPPORTED_ABIS) {
                infoOutputLogger.debug("SUPPORTED_ABI: " + abi);
            }

            infoOutputLogger.debug("DEVICE: " + Build.DEVICE);
            infoOutputLogger.debug("DISPLAY: " + Build.DISPLAY);
            infoOutputLogger.debug("FINGERPRINT: " + Build.FINGERPRINT);
            infoOutputLogger.debug("HARDWARE: " + Build.HARDWARE);
            infoOutputLogger.debug("HOST: " + Build.HOST);
            infoOutputLogger.debug("ID: " + Build.ID);
            infoOutputLogger.debug("MANUFACTURER: " + Build.MANUFACTURER);
            infoOutputLogger.debug("MODEL: " + Build.MODEL);
            infoOutputLogger.debug("PRODUCT: " + Build.PRODUCT);
            // getRadioVersion is a method call that can return null, which string concatenation
            // prints as "null".
            infoOutputLogger.debug("RADIO: " + Build.getRadioVersion());
            infoOutputLogger.debug("TAGS: " + Build.TAGS);
            infoOutputLogger.debug("TIME: " + Build.TIME);
            infoOutputLogger.debug("TYPE: " + Build.TYPE);
            infoOutputLogger.debug("UNKNOWN: " + Build.UNKNOWN);
            infoOutputLogger.debug("USER: " + Build.USER);

            infoOutputLogger.debug("VERSION.CODENAME: " + Build.VERSION.CODENAME);
            infoOutputLogger.debug("VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL);
            infoOutputLogger.debug("VERSION.RELEASE: " + Build.VERSION.RELEASE);
            infoOutputLogger.debug("VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

            infoOutputLogger.debug("############### Device Info END ###############");
        }
    }

    /**
     * Perform various initialization processes
     * Initialize application data.
     *
     * @param context The application context
     */
    public static void init(Context context) {

        Logger logger =
                LoggerFactory.getLogger(AppInitializer.class, "AppInitUtil");
        logger.debug("init START");

        // Initialize directories
        initDirectories(context);

        // DB Initial
        initDatabase(context);

        // cache
        ContentResolver contentResolver = context.getContentResolver();
        // Passing true for notifyForDescendants means changes under any individual contact URI
        // below CONTENT_URI also reach ContactInfoCache, not only changes to the table URI itself.
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, ContactInfoCache.getInstance());

        // Output Information
        outputDebugInfo(context);
    }

    /**
     * Initialize directories.
     *
     * @param context The application context
     */
    private static void initDirectories(Context context) {

        Logger outputLogger =
                LoggerFactory.getLogger(AppInitializer.class, "AppInitUtil");

        // Create the download folder
        File downLoadFile = StorageDirUtil.getDownloadDir(context);
        // The folder must exist before the .nomedia file is created inside it, because
        // createNewFile throws IOException when the parent directory is missing.
        FileUtil.ensureDirectory(downLoadFile);

        // Keep the media scanner out of the download folder
        File mediaFle = new File(downLoadFile, ".nomedia");
        try {
            // The exists check skips creation on later launches; createNewFile would in any case
            // return false rather than throw for an existing file.
            if (!mediaFle.exists()) {
                mediaFle.createNewFile();
            }
        } catch (IOException e) {
            // A failure is only logged, so init goes on to the database step without the marker.
            outputLogger.error(e.toString());
        }
    }

    /**
     * DB Initialization
     *
     * @param context The application context
     */
    private static void initDatabase(Context context) {
        // Called only to open the database; the returned handle is discarded.
        DbHelper.getInstance(context).getReadableDatabase();
    }
}
