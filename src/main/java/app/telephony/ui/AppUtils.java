/*
 * Gathers the app's shared UI and device helpers behind one eagerly created singleton reached
 * through getInstance. Most saved state lives in one private SharedPreferences file from
 * getPreferences; typed get, put and remove wrappers sit under named accessors for dialog tags,
 * counters, flags and the data-migration UUID and count. enqueueDataMigrationTask stores its work
 * UUID there before handing the request to WorkManager. Other methods choose view visibility and
 * display text from ServerSettings flags, check and request runtime permissions by Android version
 * through NetworkSettings, and map string tags to dialog contents for AlertDialogFragment or
 * ProgressDialogFragment. The rest start the speech-to-text service, launch dial and SMS screens,
 * register receivers and trim long TextView text to a line limit.
 */
package app.telephony.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserManager;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jp.norvemex.mb.amcn.R;
import jp.norvemex.mb.amcn.service.SpeechToTextService;
import jp.norvemex.mb.amcn.task.DataMigrationTask;

import app.config.ConfigAccess;
import app.config.ConfigStore;
import app.config.ResourceConfig;
import app.contact.ContactInfo;
import app.model.ServerSettings;
import app.network.SpeechResultCode;
import app.util.DeviceInfoUtil;
import app.util.DownloadModeUtil;
import dialog.AlertDialogFragment;
import dialog.MessageDownloadReceiver;
import dialog.ProgressDialogFragment;
import app.log.Logger;
import app.log.LoggerFactory;
import androidx.work.WorkManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;

public class AppUtils {
    /**
     * Created once when the class loads, so every getInstance call returns this same object; the
     * class has no instance fields, so all state lives in preferences and resources.
     */
    private static final AppUtils instance = new AppUtils();
    /**
     * Public and static, so other classes can log through the same "AppManager" logger.
     */
    public static Logger logger = LoggerFactory.getLogger(AppUtils.class, "AppManager");

    /**
     * Decides whether a speech-to-text error code is one of the codes listed in the
     * stt_impossible_convert_error_code_list array resource. The array is read again on every
     * call, so a changed resource applies without a cache. The match is an exact String.equals, so
     * letter case and whitespace must agree; for example, a code listed as "E01" does not match
     * "e01".
     */
    private boolean isImpossibleConversionError(Context context, String errorCode) {
        logger.debug("confirmErrorCodeToConvertToImpossibleConversion errorCode = " + errorCode);

        //sttの変換不可のエラーコード値
        List<String> errorCodes = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.stt_impossible_convert_error_code_list)));
        // The copy into an ArrayList only provides contains(); the list is not changed or kept
        // after this call.
        boolean result = errorCodes.contains(errorCode);

        logger.debug("result = " + result);
        return result;
    }

    /**
     * Private, so the only instance is the one held in the instance field.
     */
    private AppUtils() {

    }

    public static AppUtils getInstance() {
        return instance;
    }

    /**
     * Reads from the shared file chosen by getPreferences, so a key written by
     * putBooleanPreference is read back here; the default is returned when the key is absent.
     */
    public boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Picks the permission list for the running Android version. The newest check runs first and
     * the first match returns, so a device that passes both checks gets only the Tiramisu list;
     * older devices fall back to required_permissions.
     */
    public String[] getRequiredPermissions(Context context) {
        // NetworkSettings supplies the version checks that this class uses throughout.
        NetworkSettings networkSettings = NetworkSettings.getInstance();
        if (networkSettings.isTiramisuOrLater()) {
            return context.getResources().getStringArray(R.array.required_permissions_from_android_tiramisu);
        }
        if (networkSettings.isSOrLater()) {
            return context.getResources().getStringArray(R.array.required_permissions_from_android_s);
        }
        return context.getResources().getStringArray(R.array.required_permissions);
    }

    /**
     * Returns defaultValue when the key is absent; a stored value of another type makes
     * SharedPreferences.getInt throw ClassCastException.
     */
    public int getIntPreference(Context context, String key, int defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Renders message as HTML in the TextView. Nougat and later use the two-argument Html.fromHtml
     * with FROM_HTML_MODE_LEGACY; older versions only have the one-argument form. The log text
     * names another method, but the message logged is the one being set.
     */
    public void setMessageHtml(TextView textView, String message) {
        logger.debug("setMultilineEllipsize message = " + message);

        if (NetworkSettings.getInstance().isNougatOrLater()) {
            textView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));

        } else {
            textView.setText(Html.fromHtml(message));
        }
    }

    /**
     * Decides whether the action view shows, with three checks in order: no speech-to-text consent
     * hides it, flags "1" to "4" hide it, and a MESSAGE_EXISTS count of 0 hides it. Only when all
     * three pass is View.VISIBLE returned. For example, with consent given, flag "5" and
     * MESSAGE_EXISTS of 2, the result is VISIBLE.
     */
    public int getActionVisibility(Context context, ServerSettings serverSetting) {
        //設定画面のSTT利用状況により、
        //STTの利用が同意されていない場合
        if (!DownloadModeUtil.isSpeechToTextAgreed(context)) {
            // The consent check comes first, so without consent the server flags are never read.
            return View.GONE;
        }

        // Flags "1" to "4" hide this view, the opposite of getTextVisibility. The literal is on the
        // left of equals, so a null flag simply matches none.
        if ("1".equals(serverSetting.getSpeechToTextFlag()) ||
                "2".equals(serverSetting.getSpeechToTextFlag()) ||
                "4".equals(serverSetting.getSpeechToTextFlag()) ||
                "3".equals(serverSetting.getSpeechToTextFlag())) {
            return View.GONE;
        }

        //リトライ回数が0の場合
        if (serverSetting.getMessageExists() == 0) {
            return View.GONE;
        }

        return View.VISIBLE;
    }

    /**
     * Mirrors getActionVisibility for the text view: same consent check first, but flags "1" to
     * "4" show the view instead of hiding it. With consent, flag "2" and MESSAGE_EXISTS 0 the
     * result is VISIBLE, while flag "0" with MESSAGE_EXISTS 0 gives GONE.
     */
    public int getTextVisibility(Context context, ServerSettings serverSetting) {
        //設定画面のSTT利用状況により、
        //STTの利用が同意されていない場合
        if (!DownloadModeUtil.isSpeechToTextAgreed(context)) {
            // Without consent the text is hidden whatever the flag, so the flag branch below never
            // shows it.
            return View.GONE;
        }

        if ("1".equals(serverSetting.getSpeechToTextFlag()) ||
                "2".equals(serverSetting.getSpeechToTextFlag()) ||
                "4".equals(serverSetting.getSpeechToTextFlag()) ||
                "3".equals(serverSetting.getSpeechToTextFlag())) {
            // These flags always show the view here, even when MESSAGE_EXISTS is 0.
            return View.VISIBLE;
        }

        //リトライ回数が0の場合
        if (serverSetting.getMessageExists() == 0) {
            return View.GONE;
        }

        return View.VISIBLE;
    }

    /**
     * Hides the player only when both counts are zero; either one non-zero shows it. For example,
     * VOICE_REQUEST 0 and MESSAGE_EXISTS 1 gives VISIBLE. No consent check is made here, unlike
     * the two methods above.
     */
    public int getPlayerVisibility(ServerSettings serverSetting) {
        //タイムアウト回数とリトライ回数が0の場合
        if (serverSetting.getVoiceRequest() == 0 &&
                serverSetting.getMessageExists() == 0) {
            return View.GONE;
        }

        return View.VISIBLE;
    }

    /**
     * Turns a caller address into display text. Null or empty gives the "unknown" label; the three
     * special values "publictel", "restrictednumber" and "unknown" get their own labels; otherwise
     * the contact's display name wins when present, else the raw address. For example, address
     * "0312345678" with a null contact returns "0312345678" itself.
     */
    public String getDisplayName(Context context, ContactInfo contact, String address) {
        Resources resources = context.getResources();

        // An empty address is handled before the special values, so the contact is never read for
        // it.
        if (!TextUtils.isEmpty(address)) {
            if ("publictel".equals(address)) {
                return resources.getString(R.string.lbl_display_name_public);
            }

            if ("restrictednumber".equals(address)) {
                return resources.getString(R.string.lbl_display_name_restrict);
            }

            if ("unknown".equals(address)) {
                return resources.getString(R.string.lbl_display_name_unknown);
            }

            // The special values are checked before the contact, so a contact stored under
            // "publictel" still shows the public label.
            if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
                return contact.getDisplayName();

            } else {
                return address;
            }

        } else {
            return resources.getString(R.string.lbl_display_name_unknown);
        }
    }

    /**
     * Returns defaultValue, which may be null, when the key is absent.
     */
    public String getStringPreference(Context context, String key, String defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Reads this app's own versionCode from PackageManager.
     */
    public int getAppVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            // versionCode is the int field; it does not carry the upper bits of a long version
            // code.
            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            logger.error(e.toString());

            // On lookup failure the largest int is returned, so any comparison of the form "stored
            // code < current code" treats the current version as newest.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Reads the saved data-migration work id written by enqueueDataMigrationTask through
     * setSavedUuid. An absent or empty value gives null, so callers must handle null before using
     * it.
     */
    public UUID getSavedUuid(Context context) {
        String uuidString = AppUtils.getInstance().getStringPreference(
                context,
                context.getResources().getString(R.string.key_data_migration_uuid),
                ""
        );
        if (TextUtils.isEmpty(uuidString)) {
            return null;
        }

        // UUID.fromString throws IllegalArgumentException if the stored text is not in UUID form.
        return UUID.fromString(uuidString);
    }

    /**
     * Every preference helper in this class goes through here, so they all share the single file
     * named by key_default_setting; MODE_PRIVATE keeps it readable only by this app.
     */
    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getResources().getString(R.string.key_default_setting), Context.MODE_PRIVATE);
    }

    /**
     * Reads the tag stored under key_tel_number_a; it is null when nothing is saved or after
     * clearSavedDeleteDialogTag.
     */
    public String getSavedDeleteDialogTag(Context context) {
        return AppUtils.getInstance().getStringPreference(
                context,
                context.getResources().getString(R.string.key_tel_number_a),
                null
        );
    }

    /**
     * Pairs with setSavedDownloadDialogTag and notifyAction, which stores a tag here while the
     * download receiver is unregistered; null means none is waiting.
     */
    public String getSavedDownloadDialogTag(Context context) {
        return AppUtils.getInstance().getStringPreference(
                context,
                context.getResources().getString(R.string.key_tel_number_b),
                null
        );
    }

    /**
     * Returns 0 when no total has been saved or after clearSavedTotalCount.
     */
    public int getSavedTotalCount(Context context) {
        return AppUtils.getInstance().getIntPreference(
                context,
                context.getResources().getString(R.string.key_count_a),
                0
        );
    }

    /**
     * Defaults to true, so before setSavedFlagA is first called this reads as set.
     */
    public boolean getSavedFlagA(Context context) {
        return AppUtils.getInstance().getBooleanPreference(
                context,
                context.getResources().getString(R.string.key_flag_a),
                true
        );
    }

    /**
     * Defaults to false, so an absent key reads as "no migration running".
     */
    public boolean getSavedMigrationRunning(Context context) {
        return AppUtils.getInstance().getBooleanPreference(
                context,
                context.getResources().getString(R.string.key_flag_b),
                false
        );
    }

    /**
     * Stays false until setFirstRunDone writes true; this class has no method that writes it back
     * to false.
     */
    public boolean isFirstRunDone(Context context) {
        return AppUtils.getInstance().getBooleanPreference(
                context,
                context.getResources().getString(R.string.key_first_run_done),
                false
        );
    }

    /**
     * True once the saved migration count reaches the count_data_migration_limit resource. For
     * example, with a limit of 3, counts 0 to 2 return false and 3 or more return true; the count
     * only grows through incrementMigrationCount.
     */
    public boolean hasReachedLimit(Context context) {
        return context.getResources().getInteger(R.integer.count_data_migration_limit)
                <= getMigrationCount(context);
    }

    /**
     * permission_array holds the permissions that hasAllPermissions skips, through
     * isPermissionInList.
     */
    public String[] getPermissionArray(Context context) {
        return context.getResources().getStringArray(R.array.permission_array);
    }

    /**
     * Reports whether a notification with this id is showing. Marshmallow and later scan the
     * active notifications; earlier versions return true without checking, and a null
     * NotificationManager returns false.
     */
    public boolean hasActiveNotification(Context context, int notificationId) {
        if (NetworkSettings.getInstance().isMarshmallowOrLater()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

                boolean ret = false;
                // The loop does not stop at the first match; the result is the same, it just scans
                // every entry. A matching id from any tag counts, because only getId is compared.
                for (StatusBarNotification notification : activeNotifications) {
                    if (notification.getId() == notificationId) {
                        ret = true;
                    }
                }

                return ret;

            } else {
                return false;
            }

        } else {
            // Before Marshmallow getActiveNotifications is not available, so the answer is fixed
            // at true.
            return true;
        }
    }

    /**
     * Treats null, empty and the three special values also handled by getDisplayName as not
     * callable. For example, "restrictednumber" gives false and "09012345678" gives true; no digit
     * format check is made.
     */
    public boolean isValidPhoneNumber(String phoneNumber) {
        return !TextUtils.isEmpty(phoneNumber)
                && !"unknown".equals(phoneNumber)
                && !"publictel".equals(phoneNumber)
                && !"restrictednumber".equals(phoneNumber);
    }

    public boolean isNonZero(int value) {
        return value != 0;
    }

    /**
     * apply() writes memory at once and disk later, so a following get sees the new value even
     * before the file is written.
     */
    public void putStringPreference(Context context, String key, String value) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Same apply pattern as putStringPreference; the value is read back with getBooleanPreference.
     */
    public void putBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Same apply pattern as putStringPreference; the value is read back with getIntPreference.
     */
    public void putIntPreference(Context context, String key, int value) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Removing the key instead of writing 0 makes getSavedDeletedCount fall back to its default of
     * 0.
     */
    public void clearSavedDeletedCount(Context context) {
        removePreference(context, context.getResources().getString(R.string.key_count_b));
    }

    /**
     * Stores the tag under key_tel_number_a; a null tag makes the SharedPreferences editor remove
     * the key.
     */
    public void setSavedDeleteDialogTag(Context context, String dialogTag) {
        putStringPreference(context, context.getResources().getString(R.string.key_tel_number_a), dialogTag);
    }

    /**
     * Also written by notifyAction when no download receiver is registered.
     */
    public void setSavedDownloadDialogTag(Context context, String dialogTag) {
        putStringPreference(context, context.getResources().getString(R.string.key_tel_number_b), dialogTag);
    }

    /**
     * Stored under key_count_b and read by getSavedDeletedCount.
     */
    public void setSavedDeletedCount(Context context, int count) {
        putIntPreference(context, context.getResources().getString(R.string.key_count_b), count);
    }

    /**
     * Writes the key whose absent value reads as true in getSavedFlagA.
     */
    public void setSavedFlagA(Context context, boolean save_A) {
        putBooleanPreference(context, context.getResources().getString(R.string.key_flag_a), save_A);
    }

    /**
     * Together with getSavedMigrationRunning this marks a data migration in progress across
     * restarts of the app.
     */
    public void setSavedMigrationRunning(Context context, boolean running) {
        putBooleanPreference(context, context.getResources().getString(R.string.key_flag_b), running);
    }

    /**
     * Stored under key_count_c and read by getSavedDownloadedCount.
     */
    public void setSavedDownloadedCount(Context context, int count) {
        putIntPreference(context, context.getResources().getString(R.string.key_count_c), count);
    }

    /**
     * Stored under key_count_a and read by getSavedTotalCount.
     */
    public void setSavedTotalCount(Context context, int count) {
        putIntPreference(context, context.getResources().getString(R.string.key_count_a), count);
    }

    /**
     * After removal getSavedTotalCount returns its default of 0.
     */
    public void clearSavedTotalCount(Context context) {
        removePreference(context, context.getResources().getString(R.string.key_count_a));
    }

    /**
     * After removal getSavedDownloadDialogTag returns null.
     */
    public void clearSavedDownloadDialogTag(Context context) {
        removePreference(context, context.getResources().getString(R.string.key_tel_number_b));
    }

    /**
     * After removal getSavedDeleteDialogTag returns null.
     */
    public void clearSavedDeleteDialogTag(Context context) {
        removePreference(context, context.getResources().getString(R.string.key_tel_number_a));
    }

    /**
     * Only ever writes true.
     */
    public void setFirstRunDone(Context context) {
        putBooleanPreference(context, context.getResources().getString(R.string.key_first_run_done), true);
    }

    /**
     * Resets the count that hasReachedLimit compares, so the next check starts again from 0.
     */
    public void clearMigrationCount(Context context) {
        removePreference(context, context.getResources().getString(R.string.key_data_migration_count));
    }

    /**
     * Returns 0 when unset or after clearSavedDeletedCount.
     */
    public int getSavedDeletedCount(Context context) {
        return getIntPreference(context, context.getResources().getString(R.string.key_count_b), 0);
    }

    /**
     * True only when both config values allow it: localDownloadKind (default true) must be true
     * and glovalDownloadKind (default false) must be true. The key names are used as they stand.
     * For example, local false and global true gives false.
     */
    public boolean isGlobalDownloadKind(Context context) {
        boolean isGlobalDownloadKind = ConfigAccess.getInstance(context).getBoolean("glovalDownloadKind", false);
        boolean isLocalDownloadKind = ConfigAccess.getInstance(context).getBoolean("localDownloadKind", true);
        if (!isLocalDownloadKind) return false;
        return isGlobalDownloadKind;
    }

    /**
     * Returns 0 when unset or after clearSavedDownloadedCount.
     */
    public int getSavedDownloadedCount(Context context) {
        return getIntPreference(context, context.getResources().getString(R.string.key_count_c), 0);
    }

    /**
     * After removal getSavedDownloadedCount returns 0.
     */
    public void clearSavedDownloadedCount(Context context) {
        removePreference(context, context.getResources().getString(R.string.key_count_c));
    }

    /**
     * Adds one to the saved migration count: it reads the current value through getMigrationCount,
     * with 0 when absent, and writes the sum back. From no saved value the first call stores 1.
     */
    public void incrementMigrationCount(Context context) {
        Resources resources = context.getResources();
        // The read and the write are two separate preference calls, so the count moves by exactly
        // one only when calls are made one after another.
        int dataMigrationCount = getMigrationCount(context) + 1;

        logger.debug("CntDataMigration cnt = " + dataMigrationCount);

        AppUtils.getInstance().putIntPreference(
                context,
                resources.getString(R.string.key_data_migration_count),
                dataMigrationCount
        );
    }

    /**
     * Defaults to 0, which also covers the state after clearMigrationCount.
     */
    public int getMigrationCount(Context context) {
        return AppUtils.getInstance().getIntPreference(
                context,
                context.getResources().getString(R.string.key_data_migration_count),
                0
        );
    }

    /**
     * The value is stored as text; getSavedUuid parses it back with UUID.fromString.
     */
    public void setSavedUuid(Context context, String uuid) {
        AppUtils.getInstance().putStringPreference(context, context.getResources().getString(R.string.key_data_migration_uuid), uuid);
    }

    /**
     * True when every given permission is either listed in permission_array or granted. Before
     * Marshmallow permissions are granted at install, so true is returned at once. A null or empty
     * array also gives true.
     */
    public boolean hasAllPermissions(Context context, String... permissions) {
        NetworkSettings networkSettings = NetworkSettings.getInstance();
        context.getResources();
        if (!networkSettings.isMarshmallowOrLater()) {
            return true;
        }

        if (permissions != null) {
            for (String permission : permissions) {
                // Permissions in permission_array are skipped here and never count as missing,
                // even when not granted.
                if (!isPermissionInList(context, permission)) {
                    if (!isPermissionGranted(context, permission)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Asks the system for the required permissions that are not yet granted, with request code
     * 400, which the activity's permission result callback receives. Returns true only when a
     * request was made; false means none are missing or the version is older than Marshmallow.
     */
    public boolean requestMissingPermissions(Activity activity) {
        if (!NetworkSettings.getInstance().isMarshmallowOrLater()) {
            return false;
        }

        List<String> needed = new ArrayList<>();
        // Uses the application context for the checks while the request goes through the activity,
        // because requestPermissions is an Activity method.
        for (String permission : getRequiredPermissions(activity.getApplicationContext())) {
            if (!isPermissionGranted(activity.getApplicationContext(), permission)) {
                needed.add(permission);
            }
        }

        // Requesting an empty array is skipped so that no permission dialog or callback comes for
        // nothing.
        if (0 == needed.size()) {
            return false;
        }

        activity.requestPermissions(needed.toArray(new String[needed.size()]), 400);

        return true;
    }

    /**
     * Uses the version-specific list from getRequiredPermissions, so entries also found in
     * permission_array still pass without being granted.
     */
    public boolean hasAllRequiredPermissions(Context context) {
        return hasAllPermissions(context, getRequiredPermissions(context));
    }

    /**
     * Linear search of permission_array by exact string match; a null permission throws
     * NullPointerException from equals.
     */
    public boolean isPermissionInList(Context context, String permission) {
        for (String p : getPermissionArray(context)) {
            if (permission.equals(p)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only this app's own grant state through the context.
     */
    public boolean isPermissionGranted(Context context, String permission) {
        return context.checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before Tiramisu, posting notifications needs no runtime grant, so true is returned; from
     * Tiramisu on the permission named by the resource must be granted.
     */
    public boolean hasPostNotificationPermission(Context context) {
        if (NetworkSettings.getInstance().isTiramisuOrLater()) {
            Resources resources = context.getResources();
            return isPermissionGranted(context, resources.getString(R.string.permission_post_notification));

        } else {
            return true;
        }
    }

    /**
     * Compares the serial number of the running user with 0, the serial of the device's primary
     * user, so any other user or profile gives false.
     */
    public boolean isPrimaryUser(Context context) {
        UserManager userManager =
                (UserManager) context.getSystemService(Context.USER_SERVICE);
        final long myUserHandleKey =
                userManager.getSerialNumberForUser(android.os.Process.myUserHandle());

        return myUserHandleKey == 0;
    }

    /**
     * A removed key makes each getter fall back to its default; the change is saved with apply.
     */
    public void removePreference(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Starts SpeechToTextService with the process kind in the "speechToTextProcessKind" extra.
     * From Oreo on it must go through startForegroundService, and the service must then call
     * startForeground soon after starting or the system stops it; earlier versions use
     * startService.
     */
    public void startSpeechToTextService(Context p_context, int p_process_kind) {
        Intent service = new Intent(p_context, SpeechToTextService.class);
        service.putExtra("speechToTextProcessKind", p_process_kind);

        if (NetworkSettings.getInstance().isOreoOrLater()) {
            p_context.startForegroundService(service);
        } else {
            p_context.startService(service);
        }
    }

    /**
     * Maps a dialog tag to its title, message, buttons, extra bundle and flags, then shows it
     * through showDialog. Defaults are the default title, no message, an OK button and no negative
     * button; a tag that matches nothing is shown with those defaults. The tag is also the
     * fragment tag, so the same string later finds the dialog.
     */
    public DialogFragment buildDialogForTag(Activity activity,
                                            String tag) {
        // Read only by the permission_confirm branch, which picks its message by Android version.
        NetworkSettings networkSettings = NetworkSettings.getInstance();

        Resources resources = activity.getResources();
        String title = resources.getString(R.string.dlg_title_default);
        String message = null;
        String txtPositive = resources.getString(R.string.btn_ok);
        String txtNegative = null;
        // Left null except for terms_of_use, the only branch that puts a footer message in the
        // bundle.
        Bundle extraParams = null;
        // Set to true by the branches whose dialog uses a custom layout instead of only title and
        // message.
        boolean needsLayout = false;
        // Passed straight to setCancelable in showDialog; branches that set it to true call
        // setCancelable(true).
        boolean blockCancel = false;

        // 利用規約 更新後初回メッセージ表示 (ダイアログ)
        if ("terms_of_use_update".equals(tag)) {
            // The update notice only changes title and message and keeps the single OK button.
            title = resources.getString(R.string.dlg_title_terms_of_user_update);
            message = resources.getString(R.string.dlg_terms_of_user_update_first);
        } else {
            if ("terms_of_use".equals(tag)) {
                // 利用規約確認(ダイアログ)
                title = resources.getString(R.string.dlg_title_terms_of_use);
                // The negative button is added only here and in the other branches that set
                // txtNegative, so most tags show a single button.
                txtPositive = resources.getString(R.string.btn_ok_disagree); // 同意する
                txtNegative = resources.getString(R.string.btn_disagree); // 同意しない
                // The footer text travels in the extra bundle under "param_footer_message" for the
                // custom layout to read.
                extraParams = new Bundle();
                extraParams.putString("param_footer_message",
                        resources.getString(R.string.terms_of_use_footer_text));
                // No message is set here, so this dialog relies on the custom layout for its body.
                needsLayout = true;
            } else {
                if ("terms_of_use_get_failed".equals(tag)) {
                    // 利用規約取得エラー (ダイアログ)
                    title = resources.getString(R.string.dlg_title_error);
                    // Error-style tags keep the default OK button and change only the title and
                    // message.
                    message = resources.getString(R.string.dlg_terms_of_use_get_failed);
                } else {
                    // Keeps the default title and the OK button; only the message changes.
                    if ("not_owner".equals(tag)) {
                        // シングルユーザ(ゲストユーザ, セカンダリ、デバイスオーナー以外)でアプリを実行、アプリの利用をブロック (ダイアログ)
                        message = resources.getString(R.string.dlg_mode_not_owner);
                    } else if ("app_forced_update".equals(tag)) {
                        // アプリ 強制アップデート許可(ダイアログ)
                        message = resources.getString(R.string.dlg_app_forced_update);
                    } else {
                        if ("app_update".equals(tag)) {
                            // アプリ アップデート許可(ダイアログ)
                            message = resources.getString(R.string.dlg_app_update);
                            // Cancel is added next to the default OK.
                            txtNegative = resources.getString(R.string.btn_cancel);
                            // This and the other branches that set the flag make
                            // setCancelable(true) in showDialog.
                            blockCancel = true;
                        } else {
                            if ("permission_confirm".equals(tag)) {
                                // 権限の許可依頼(ダイアログ)
                                if (networkSettings.isTiramisuOrLater()) {
                                    // Tiramisu and later get a separate message, in line with the
                                    // Tiramisu permission list from getRequiredPermissions.
                                    message = resources.getString(R.string.dlg_permission_confirm_for_tiramisu);
                                } else {
                                    message = resources.getString(R.string.dlg_permission_confirm);
                                }
                                // The positive button text becomes btn_allow; no negative button
                                // is added.
                                txtPositive = resources.getString(R.string.btn_allow);
                            } else {
                                if ("permission_refusal".equals(tag)) {
                                    // 権限の拒否(ダイアログ)
                                    message = resources.getString(R.string.dlg_permission_refusal);
                                } else {
                                    if ("permission_permanent_refusal".equals(tag)) {
                                        // 権限の常時拒否時(ダイアログ)
                                        message = resources.getString(R.string.dlg_permission_permanent_refusal);
                                        // Adds a cancel button next to OK for the permanent
                                        // refusal case.
                                        txtNegative = resources.getString(R.string.btn_cancel);
                                    } else {
                                        if ("get_message".equals(tag)) {
                                            // メッセージの再取得確認(ダイアログ)
                                            message = resources.getString(R.string.getting_message);
                                            // Shows the getting_message text with the default
                                            // title and OK button.
                                            blockCancel = true;
                                        } else {
                                            if ("play_not_voice".equals(tag)) {
                                                // 非文字voiceメッセージの確認(ダイアログ)
                                                title = resources.getString(R.string.lbl_non_messaging);
                                                // Title and message both change for this tag, and
                                                // the flag below is set.
                                                message = resources.getString(R.string.confirm_play_not_voice);
                                                blockCancel = true;
                                            } else {
                                                if ("message_download_cancel_auto".equals(tag)) {
                                                    // 自動ダウンロードモードの場合、ダウンロード取消しを行う場合のメッセージ
                                                    title = resources.getString(R.string.dlg_title_error);
                                                    // Uses the error title with the auto download cancel
                                                    // message.
                                                    message = resources.getString(R.string.dlg_message_download_cancel_auto);
                                                } else {
                                                    if ("get_message_success_zerol".equals(tag)) {
                                                        // ボイスメール取得 成功 0件
                                                        title = resources.getString(R.string.lbl_app_info);
                                                        // The tag text is used as it stands; it selects the
                                                        // information dialog for zero results.
                                                        message = resources.getString(R.string.dlg_get_message_success_zerol);
                                                    } else {
                                                        if ("get_message_error_network".equals(tag)) {
                                                            // ボイスメール取得 失敗 通信エラー
                                                            title = resources.getString(R.string.dlg_title_error);
                                                            // Network failure message with the error title and a
                                                            // single OK.
                                                            message = resources.getString(R.string.dlg_get_message_error_network);
                                                        } else {
                                                            if ("get_message_error_auth".equals(tag)) {
                                                                // ボイスメール取得 失敗 認証エラー
                                                                title = resources.getString(R.string.dlg_title_error);
                                                                // Authentication failure message with the error
                                                                // title and a single OK.
                                                                message = resources.getString(R.string.dlg_get_message_error_auth);
                                                            } else {
                                                                if ("get_message_error_ups".equals(tag)) {
                                                                    // ボイスメール取得 失敗 UPSのエラー
                                                                    title = resources.getString(R.string.dlg_title_error);
                                                                    // Only this error tag offers yes and no buttons and
                                                                    // a custom layout.
                                                                    message = resources.getString(R.string.dlg_get_message_error_ups);
                                                                    txtPositive = resources.getString(R.string.btn_yes);
                                                                    txtNegative = resources.getString(R.string.btn_no);
                                                                    needsLayout = true;
                                                                } else {
                                                                    if ("get_message_error_sd".equals(tag)) {
                                                                        // ボイスメール取得 失敗
                                                                        title = resources.getString(R.string.dlg_title_error);
                                                                        // Error title with a single OK; no negative button
                                                                        // is set.
                                                                        message = resources.getString(R.string.dlg_get_message_error_sd);
                                                                    } else {
                                                                        if ("confirm_one_delete".equals(tag)) {
                                                                            // 単体メッセージの削除確認

                                                                            message = resources.getString(R.string.dlg_delete_message_one_confirm);
                                                                            // Yes and no replace OK for confirming the delete of
                                                                            // one message.
                                                                            txtPositive = resources.getString(R.string.btn_yes);
                                                                            txtNegative = resources.getString(R.string.btn_no);
                                                                        } else {
                                                                            if ("error_delete_db".equals(tag)) {
                                                                                // DBエラー

                                                                                title = resources.getString(R.string.dlg_title_error);
                                                                                // Error title and message only; the OK button stays.
                                                                                message = resources.getString(R.string.dlg_error_delete_db);
                                                                            } else {
                                                                                if ("error_delete_file".equals(tag)) {
                                                                                    // ファイル削除エラー

                                                                                    title = resources.getString(R.string.dlg_title_error);
                                                                                    // Error title and message only; the OK button stays.
                                                                                    message = resources.getString(R.string.dlg_error_delete_file);
                                                                                } else {
                                                                                    if ("no_select".equals(tag)) {
                                                                                        //未選択

                                                                                        title = resources.getString(R.string.dlg_title_error);
                                                                                        // Error title with the message for no selection.
                                                                                        message = resources.getString(R.string.dlg_no_select);
                                                                                    } else {
                                                                                        if ("confirm_delete".equals(tag)) {
                                                                                            // 複数メッセージの削除確認

                                                                                            message = resources.getString(R.string.dlg_confirm_delete);
                                                                                            // Same yes and no pair as confirm_one_delete, with
                                                                                            // the message for several messages.
                                                                                            txtPositive = resources.getString(R.string.btn_yes);
                                                                                            txtNegative = resources.getString(R.string.btn_no);
                                                                                        } else {
                                                                                            if ("complete_delete".equals(tag)) {
                                                                                                // 複数メッセージの削除完了
                                                                                                message = resources.getString(R.string.lbl_app_info);
                                                                                            } else {
                                                                                                if ("download_global".equals(tag)) {
                                                                                                    // グローバルDownload 確認(ダイアログ)
                                                                                                    title = resources.getString(R.string.dlg_title_download_global);
                                                                                                    // No message is set, so the custom layout supplies
                                                                                                    // the body.
                                                                                                    txtPositive = resources.getString(R.string.btn_yes);
                                                                                                    txtNegative = resources.getString(R.string.btn_no);
                                                                                                    blockCancel = true;
                                                                                                    needsLayout = true;
                                                                                                } else {
                                                                                                    // Both tags share one branch and so get the same
                                                                                                    // dialog contents.
                                                                                                    if ("terms_of_use_stt".equals(tag) ||
                                                                                                            "terms_of_use_full".equals(tag)) {
                                                                                                        // 利用規約確認(ダイアログ)
                                                                                                        title = resources.getString(R.string.dlg_title_terms_of_use);
                                                                                                        // A null positive text is passed on to the builder,
                                                                                                        // unlike the default OK.
                                                                                                        txtPositive = null;
                                                                                                        needsLayout = true;
                                                                                                    } else {
                                                                                                        if ("data_migration_failed".equals(tag)) {
                                                                                                            // データ移行失敗
                                                                                                            title = resources.getString(R.string.dlg_title_error);
                                                                                                            // Error title with the migration failure message and
                                                                                                            // OK.
                                                                                                            message = resources.getString(R.string.dlg_data_migration_failed);
                                                                                                        } else {
                                                                                                            if ("auto_revoke_invalid".equals(tag)) {
                                                                                                                // データ移行のとき、自動リセットが有効な場合
                                                                                                                title = resources.getString(R.string.label_auto_revoke_confirmation);
                                                                                                                message = resources.getString(R.string.dlg_auto_revoke_invalid);
                                                                                                                // Two buttons: one to open settings and one to go
                                                                                                                // on.
                                                                                                                txtPositive = resources.getString(R.string.btn_open_settings);
                                                                                                                txtNegative = resources.getString(R.string.btn_move_next);
                                                                                                                needsLayout = true;
                                                                                                            } else {
                                                                                                                if ("error_auto_revoke_not_changed_invalid".equals(tag)) {
                                                                                                                    // データ移行時の自動リセット設定変更チェック
                                                                                                                    title = resources.getString(R.string.dlg_title_error);
                                                                                                                    // Error title with the message for an unchanged
                                                                                                                    // auto-revoke setting.
                                                                                                                    message = resources.getString(R.string.dlg_error_auto_revoke_not_changed_invalid);
                                                                                                                } else {
                                                                                                                    if ("not_start_because_data_migration_executing".equals(tag)) {
                                                                                                                        // データ移行中のアプリ再起動時
                                                                                                                        title = resources.getString(R.string.dlg_title_data_migration_restart);
                                                                                                                        message = resources.getString(R.string.dlg_not_start_due_to_data_migration);
                                                                                                                        // The single button text is btn_close_app; no
                                                                                                                        // negative button is added.
                                                                                                                        txtPositive = resources.getString(R.string.btn_close_app);
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every branch, including an unmatched tag, ends here with whatever values it set.
        return showDialog(activity,
                tag,
                title,
                message,
                txtPositive,
                txtNegative,
                extraParams,
                blockCancel,
                needsLayout);
    }

    /**
     * Same as showDialog but also sets a target fragment with request code 0, so the dialog can
     * hand its result back to that fragment. The tag is set on both the builder and the fragment
     * manager.
     */
    public DialogFragment showDialogWithFragment(Activity activity,
                                                 String tag,
                                                 String title,
                                                 String message,
                                                 String txtPositive,
                                                 String txtNegative,
                                                 Bundle extraParams,
                                                 boolean blockCancel,
                                                 boolean needsLayout,
                                                 Fragment targetFragment) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveText(txtPositive);
        builder.setNegativeText(txtNegative);
        builder.setExtraParams(extraParams);
        builder.setCustomLayout(needsLayout);
        builder.setTag(tag);
        // Request code 0 is fixed, so a target fragment that hosts several of these dialogs tells
        // them apart by tag, not by code.
        builder.setTargetFragment(targetFragment, 0);

        DialogFragment dialog = builder.build();
        // blockCancel is passed unchanged, so true here makes the dialog cancelable and false
        // makes it not cancelable.
        dialog.setCancelable(blockCancel);
        // Uses the platform FragmentManager, matching the android.app.DialogFragment type; the tag
        // lets findFragmentByTag locate the dialog later.
        dialog.show(activity.getFragmentManager(), tag);

        return dialog;
    }

    /**
     * Builds an AlertDialogFragment from the given values and shows it under tag. Null strings are
     * passed to the builder as they are; buildDialogForTag relies on this for missing messages and
     * buttons.
     */
    public DialogFragment showDialog(Activity activity,
                                     String tag,
                                     String title,
                                     String message,
                                     String txtPositive,
                                     String txtNegative,
                                     Bundle extraParams,
                                     boolean blockCancel,
                                     boolean needsLayout) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveText(txtPositive);
        builder.setNegativeText(txtNegative);
        builder.setExtraParams(extraParams);
        builder.setCustomLayout(needsLayout);
        builder.setTag(tag);

        DialogFragment dialog = builder.build();
        // blockCancel is passed unchanged to setCancelable, as in showDialogWithFragment.
        dialog.setCancelable(blockCancel);
        dialog.show(activity.getFragmentManager(), tag);

        return dialog;
    }

    /**
     * Maps a progress tag to its title and shows it. Only message_downloading gets a cancel
     * button; message and extra bundle are always null, and blockCancel stays false, so every such
     * dialog is shown with setCancelable(false). An unknown tag shows a dialog with a null title.
     */
    public DialogFragment showProgressDialog(Activity activity, String tag) {
        logger.debug("showProgressDialog tag:" + tag);

        Resources resources = activity.getResources();

        String title = null;
        String message = null;
        String negative = null;
        Bundle extraBundle = null;
        boolean blockCancel = false;

        // プログレスダイアログ 表示
        if ("deleting".equals(tag)) {
            title = resources.getString(R.string.dlg_deleting);
        } else if ("message_downloading".equals(tag)) {
            // メッセージの取得中プログレス表示
            title = resources.getString(R.string.message_downloading);
            negative = resources.getString(R.string.btn_prog_cancel);
        } else if ("message_download_cancel".equals(tag)) {
            // ダウンロードの取消しプログレス表示
            title = resources.getString(R.string.dlg_message_download_cancel);
        } else if ("data_migration_in_progress".equals(tag)) {
            // データ移行中プログレス表示
            title = resources.getString(R.string.dlg_data_migration_in_progress);
        }

        // The tag also names the fragment, so the caller can find and dismiss it later by the same
        // string.
        return showProgressDialogWithParams(activity,
                tag,
                title,
                message,
                negative,
                extraBundle,
                blockCancel);
    }

    /**
     * Builds and shows a ProgressDialogFragment; unlike showDialog there is no positive button or
     * custom layout option.
     */
    public DialogFragment showProgressDialogWithParams(Activity activity,
                                                       String tag,
                                                       String title,
                                                       String message,
                                                       String txtNegative,
                                                       Bundle extraBundle,
                                                       boolean blockCancel) {

        ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeText(txtNegative);
        builder.setExtraBundle(extraBundle);

        DialogFragment dialog = builder.build();
        // As in the other show methods, the flag is passed to setCancelable unchanged.
        dialog.setCancelable(blockCancel);
        dialog.show(activity.getFragmentManager(), tag);

        return dialog;
    }

    /**
     * Marshmallow and later resolve the color against the context theme; older versions use the
     * one-argument getColor that ignores the theme.
     */
    public int getThemedColor(Context context, int resId) {
        NetworkSettings networkSettings = NetworkSettings.getInstance();
        Resources resources = context.getResources();

        if (networkSettings.isMarshmallowOrLater()) {
            return resources.getColor(resId, context.getTheme());
        } else {
            return resources.getColor(resId);
        }
    }

    /**
     * Wraps the bitmap in a RoundedBitmapDrawable; setCircular(true) makes it draw as a circle.
     */
    public Drawable getRoundedBitmapDrawable(Context context, Bitmap bitmap) {
        RoundedBitmapDrawable roundedBitmap =
                RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        roundedBitmap.setCircular(true);

        return roundedBitmap;
    }

    /**
     * Chooses the text shown for a message from its speech-to-text flag: "1" and "2" show the
     * convert string, "4" the decoding string, "3" the server message text, and any other flag,
     * including null, shows an empty string. It never returns null.
     */
    public String getMessageText(Context context, ServerSettings serverSetting) {
        String displayMessage = "";
        Resources resources = context.getResources();

        if ("1".equals(serverSetting.getSpeechToTextFlag()) ||
                "2".equals(serverSetting.getSpeechToTextFlag())) {
            displayMessage = resources.getString(R.string.convert);

        } else if ("4".equals(serverSetting.getSpeechToTextFlag())) {
            displayMessage = resources.getString(R.string.decoding);

        } else {
            // Flag "3" shows the message text as is, with null or empty becoming "". Any other
            // flag gives "".
            if ("3".equals(serverSetting.getSpeechToTextFlag())) {
                displayMessage = serverSetting.getMessageText();

                // Turns a null message text into "", keeping the result non-null.
                if (TextUtils.isEmpty(displayMessage)) {
                    displayMessage = "";
                }
            }
        }

        logger.debug("Display Message = " + displayMessage);

        return displayMessage;
    }

    /**
     * Returns a color resource id, not a color value; state 0 gives the normal item color and any
     * other state, such as 1 or -1, the bold one.
     */
    public int getTextColorForState(int state) {
        int resId;
        if (state == 0) {
            resId = R.color.message_list_text_item;
        } else {
            resId = R.color.message_list_text_item_bold;
        }

        return resId;
    }

    /**
     * Builds a one-time DataMigrationTask request and queues it with WorkManager.
     */
    public void enqueueDataMigrationTask(Context context) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DataMigrationTask.class);

        WorkRequest request = builder.build();

        // データ移行のUUIDを保存
        AppUtils.getInstance().setSavedUuid(context, request.getId().toString());
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * The mask and the value are the same flag, so only the light status bar bit is set and other
     * appearance bits stay as they are. WindowInsetsController exists from Android 11 on.
     */
    public void setLightStatusBar(Activity activity) {

        activity.getWindow().getInsetsController().setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public void notifyAction(Context context, String action, String dialogTag, int id) {
        // With no receiver registered, the dialog tag is saved for refreshDialog to pick up
        // later. Otherwise only the action is broadcast and the tag is not sent.
        if (!MessageDownloadReceiver.getInstance().isReceiverRegistered()) {

            // レシーバー未登録の場合は、ダイアログのタグを保存しておく
            AppUtils.getInstance().setSavedDownloadDialogTag(context, dialogTag);

        } else {
            // レシーバー登録済みの場合は、アクションをブロードキャストする
            Intent intent = new Intent();
            intent.setAction(action);
            // The intent carries the action only, no extras, so receivers get no tag or id from
            // it.
            context.sendBroadcast(intent);
        }
    }

    /**
     * Reads the configured ellipsize line count and clamps it into the min and max resources. For
     * example, with min 2 and max 5, a configured 7 becomes 5, 1 becomes 2 and 3 stays 3.
     */
    public int getEllipsizeLineCount(Context context) {
        ResourceConfig resourceConfig = ResourceConfig.getInstance();
        Resources resources = context.getResources();

        int ellipsize = resourceConfig.getInt(context, R.integer.ellipsize_line_count);
        int ellipsizeMin = resources.getInteger(R.integer.ellipsize_line_count_min);
        int ellipsizeMax = resources.getInteger(R.integer.ellipsize_line_count_max);

        if (ellipsize < ellipsizeMin) {
            ellipsize = ellipsizeMin;
        }

        // The max check runs after the min check, so if the resources ever had min above max the
        // result would be max.
        if (ellipsize > ellipsizeMax) {
            ellipsize = ellipsizeMax;
        }

        return ellipsize;
    }

    /**
     * Returns null when the TextView fits within getEllipsizeLineCount lines. Otherwise it returns
     * the text cut to about that many lines, ending with the append_string resource wrapped in a
     * font tag. The result contains HTML markup, so it needs an HTML-aware setter such as
     * setMessageHtml. The TextView must already be laid out, because getLayout returns null before
     * layout.
     */
    public String getMultilineEllipsizedText(Context context, TextView textView, TextUtils.TruncateAt where) {
        logger.debug("getMultilineEllipsize START");

        String changeMessage = null;
        AppUtils instance = AppUtils.getInstance();
        Resources resources = context.getResources();

        logger.debug("line count = " + textView.getLineCount());

        int defaultLineCount = instance.getEllipsizeLineCount(context);
        if (defaultLineCount < textView.getLineCount()) {
            float ellipsizeWidth = 0;
            // Adds up the widths of the first lines so TextUtils.ellipsize can treat them as one
            // long line; for two lines of 300 and 280 pixels the width is 580.
            for (int i = 0; i < defaultLineCount; i++) {
                ellipsizeWidth += textView.getLayout().getLineMax(i);
            }

            CharSequence ellipsizeText =
                    TextUtils.ellipsize(
                            textView.getText(),
                            textView.getPaint(),
                            ellipsizeWidth,
                            where
                    );

            logger.debug("ellipsizedText = " + ellipsizeText);

            // 全角文字は半角2文字分として数える
            String appendString = resources.getString(R.string.append_string);
            int appendCount = 0;
            for (char appendChar : appendString.toCharArray()) {
                // getBytes() uses the default charset, UTF-8 on Android, so ASCII characters are
                // one byte and count as one half-width unit, while any other character counts as
                // two.
                int byteLength = String.valueOf(appendChar).getBytes().length;
                if (byteLength < 2) {
                    appendCount++;
                } else {
                    appendCount += 2;
                }
            }

            logger.debug("replaceLength = " + appendCount);

            // cntWord counts characters to drop from the end; cntHalfWidthCharacters tracks their
            // width in half-width units.
            int cntWord = 0;
            int cntHalfWidthCharacters = 0;
            char[] ellipsizeCharArray = ellipsizeText.toString().toCharArray();
            // Walks backward until the removed width covers appendCount. For example, with
            // appendCount 3 and a text ending in "a…", the "…" counts 2 and then "a" counts 1, so
            // 3 is reached with cntWord 2. Index 0 is never counted, so at least one character
            // always remains.
            for (int j = ellipsizeCharArray.length - 1; j > 0; j--) {
                int byteLength = String.valueOf(ellipsizeCharArray[j]).getBytes().length;
                if (byteLength < 2) {
                    cntHalfWidthCharacters++;
                } else {
                    cntHalfWidthCharacters += 2;
                }

                cntWord++;

                logger.debug("cntWord = " + cntWord);
                logger.debug("cntHalfWidthCharacters = " + cntHalfWidthCharacters);

                if (appendCount <= cntHalfWidthCharacters) {
                    break;
                }
            }

            // Removes the cntWord counted characters from the end of the ellipsized text.
            String displayMessage = ellipsizeText.toString().substring(0, ellipsizeCharArray.length - cntWord);

            // The colored append string is added after the cut text as an HTML font tag.
            changeMessage = displayMessage + "<font color=#536DFE>" + appendString + "</font>";

            logger.debug("changeMessage = " + changeMessage);

            logger.debug("getMultilineEllipsize END");
        }

        return changeMessage;
    }

    /**
     * Maps an error code to one of two result codes: codes listed in the impossible-conversion
     * array give the impossible conversion error, and every other code, including null, gives the
     * unconverted error.
     */
    public SpeechResultCode getConvertErrorCode(Context context, String convertErrorCode) {
        if (isImpossibleConversionError(context, convertErrorCode)) {
            return SpeechResultCode.RESULT_SPEECH_TO_TEXT_CONVERT_TO_IMPOSSIBLE_CONVERSION_ERROR;
        } else {
            return SpeechResultCode.RESULT_SPEECH_TO_TEXT_CONVERT_TO_UNCONVERTED_ERROR;
        }
    }

    /**
     * Opens the dialer with the number filled in; ACTION_DIAL does not place the call. NEW_TASK is
     * needed when the context is not an Activity.
     */
    public void dialPhone(Context context, String phone) {
        logger.debug("START");
        // The finally block only logs END; an exception from startActivity, such as no app
        // handling the intent, still reaches the caller.
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } finally {
            logger.debug("END");
        }
    }

    /**
     * Opens a messaging app for the number through an "sms:" URI; as in dialPhone, startActivity
     * exceptions reach the caller after the END log.
     */
    public void sendSms(Context context, String phone) {
        logger.debug("START");
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // CLEAR_TOP is set together with NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Uri uri = Uri.parse("sms:" + phone);
            intent.setData(uri);

            context.startActivity(intent);

        } finally {
            logger.debug("END");
        }
    }

    /**
     * Versions that need an explicit export flag get RECEIVER_EXPORTED, so the receiver also gets
     * broadcasts from other apps; older versions use the two-argument registerReceiver.
     */
    public void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        NetworkSettings networkSettings = NetworkSettings.getInstance();
        if (networkSettings.isReceiverExportFlagRequired()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Reports whether the app is exempt from automatic permission reset. From Android S on the
     * answer comes from isAutoRevokeWhitelisted; on older versions it is fixed at true.
     */
    public boolean isAutoRevokeInvalid(Context context) {
        NetworkSettings networkSettings = NetworkSettings.getInstance();
        PackageManager packageManager = context.getPackageManager();

        boolean isAutoRevokeInvalid = true;
        if (networkSettings.isSOrLater()) {
            isAutoRevokeInvalid = packageManager.isAutoRevokeWhitelisted();
        }

        logger.info("isAutoRevokeInvalid = " + isAutoRevokeInvalid);
        return isAutoRevokeInvalid;
    }

    /**
     * Compares the device's current phone number with the one saved in config when the terms were
     * agreed. Returns true only when both are non-empty and differ; if either is missing it
     * returns false. For example, "0901" against a saved "0802" gives true, and an empty current
     * number gives false.
     */
    public boolean hasPhoneNumberChanged(Context context) {
        ConfigStore config = ConfigAccess.getInstance(context);
        String keyPhoneNumberChanged
                = AppUtils.getInstance()
                .getStringPreference(context, "sim_change_phone_number", null);

        // DeviceInfoUtil.getPhoneNumberSafe supplies the current number; an empty result makes the
        // method return false below.
        String configeUserPhoneNo = DeviceInfoUtil.getPhoneNumberSafe(context);
        //利用規約同意時の電話番号
        String consentAgreementUserPhoneNo =
                config.getString("consentAgreementUserPhoneNumber", null);

        if (!TextUtils.isEmpty(configeUserPhoneNo) && !TextUtils.isEmpty(consentAgreementUserPhoneNo)) {
            // A plain String.equals, so the same number written in a different format, such as
            // with a country code, counts as changed.
            return !configeUserPhoneNo.equals(consentAgreementUserPhoneNo);
        }

        return false;
    }
}
