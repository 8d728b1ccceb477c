/*
 * Reads device and SIM details through TelephonyManager and PackageManager: the network operator
 * code, the line number, the SIM state, and the app's version code and name. getDeviceSummary
 * concatenates three of these values, and waitForSimState polls getSimState while it reports
 * unknown. TelephonyManager permission failures propagate to the caller, except in
 * getPhoneNumberSafe, which catches SecurityException.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.config.ResourceConfig;
import app.log.Logger;
import app.log.LoggerFactory;

import jp.norvemex.mb.amcn.R;

/**
 * デバイス情報を取得するユーティリティクラスです。
 */
public abstract class DeviceInfoUtil {

    /** ログ出力用. */
    public static Logger log = LoggerFactory.getLogger(DeviceInfoUtil.class, "DeviceInfoUtil");


    /**
     * デバイスIDを取得します。
     * @param context コンテキスト
     * @return デバイスID
     */
    public static String getDeviceId(Context context) {
        // Returns null, so getDeviceSummary starts with the four characters "null", which
        // StringBuffer.append writes for a null String.
        return null;
    }

    /**
     * 【MCC + MNC】を取得します。
     * @param context コンテキスト
     * @return 【MCC + MNC】(5〜6桁の数字文字列)
     */
    public static String getOperatorNumeric(Context context){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        log.debug("OpereatorNumeric:" + telephonyManager.getNetworkOperator());
        // getNetworkOperator is queried twice, once for the log and once for the result.
        return telephonyManager.getNetworkOperator();
    }

    /**
     * デバイス情報を取得します。
     * @param context コンテキスト
     * @return デバイス情報
     */
    public static String getDeviceSummary(Context context) {
        StringBuffer sb = new StringBuffer();
        // No separators are added between the parts; for example a null id, "12345" and "1.2" give
        // "null123451.2".
        sb.append(getDeviceId(context));
        sb.append(getOperatorNumeric(context));
        sb.append(getVersionName(context));
        return sb.toString();
    }

    /**
     * 電話番号を取得します。
     * @param context コンテキスト
     * @return 電話番号
     */
    public static String getPhoneNumber(Context context) {
        ResourceConfig cfg = ResourceConfig.getInstance();
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumberFromCard = tm.getLine1Number();
        String localNetworkPrefix = cfg.getString(context, R.string.local_network_prefix);
        // When the first three characters of the line number equal the configured prefix, they are
        // replaced by a single "0", so a 13-character number becomes 11 characters. Null and ""
        // pass through unchanged. A non-empty number shorter than three characters makes substring
        // throw StringIndexOutOfBoundsException.
        if (!TextUtils.isEmpty(phoneNumberFromCard) && localNetworkPrefix.equals(phoneNumberFromCard.substring(0, 3))) {
            phoneNumberFromCard = "0" + phoneNumberFromCard.substring(3);
        }
        return phoneNumberFromCard;
    }

    /**
     *  SimStateを取得します。
     * @param context コンテキスト
     * @return SimState
     */
    public static int getSimState(Context context){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        log.debug("SimState:" + telephonyManager.getSimState());
        return telephonyManager.getSimState();
    }

    /**
     * 電話番号を安全に取得します。
     * @param context コンテキスト
     * @return 電話番号(取得前に例外が発生した場合は、null)
     */
    public static String getPhoneNumberSafe(Context context){
        String phoneNumber = null;
        try {
            // Only SecurityException is caught; any other exception, such as one from substring in
            // getPhoneNumber, still propagates.
            phoneNumber = getPhoneNumber(context);
        } catch (java.lang.SecurityException e) {
            phoneNumber = null;
        }
        return phoneNumber;
    }

    /**
     * 電話番号を取得します(取得出来ない時は、"0")。
     * @param context コンテキスト
     * @return 電話番号(取得出来ない時は、"0")
     */
    public static String getPhoneNumberOrDefault(Context context) {
        // Calls getPhoneNumber directly, so a SecurityException propagates from here; null and an
        // empty string both become "0".
        String phoneNumber = getPhoneNumber(context);
        if (!TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        } else {
            return "0";
        }
    }

    /**
     * バージョンコードを取得します。
     * @param context コンテキスト
     * @return バージョンコード（取得出来ない場合 ０）
     */
    public static int getVersionCode(Context context) {
        try {
            log.debug("START");
            int versionCode = 0;
            try {
                PackageManager packageManager = context.getPackageManager();
                // Flags of 0 are enough because only versionCode is read; a NameNotFoundException
                // leaves the result at 0.
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // 取得失敗、ログは出力しない。
            }
            return versionCode;
        } finally {
            log.debug("END");
        }
    }

    /**
     * バージョン名を取得します。
     * @param context コンテキスト
     * @return バージョン名（取得出来ない場合 空文字）
     */
    public static String getVersionName(Context context) {
        try {
            log.debug("START");
            String versionName = "";
            try {
                PackageManager packageManager = context.getPackageManager();
                // On NameNotFoundException the result stays "".
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // 取得失敗、ログは出力しない。
            }
            return versionName;
        } finally {
            log.debug("END");
        }
    }
    
    /**
     *  SIMカードの状態をチェックします。
     * @param context コンテキスト
     * @param waitTime 待ち時間(ms)
     * @param retryCount リトライ数   
     * @return　SimState
     */
    public static int waitForSimState(Context context , long waitTime, int retryCount) {
        log.debug("START");

        // If the first read is not UNKNOWN, the method returns it at once without sleeping.
        int simState = DeviceInfoUtil.getSimState(context);

        if (simState == TelephonyManager.SIM_STATE_UNKNOWN) {
            // Polls at most retryCount times and stops early once the state is no longer UNKNOWN;
            // with retryCount 0 there is no poll, but the single wait below still happens.
            for (int i = 0; i < retryCount && simState == TelephonyManager.SIM_STATE_UNKNOWN; i++) {
                try {
                    log.debug("SimState is UNKNOWN. sleep " + waitTime + "ms.");
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    // An interrupt is logged, kept on the thread, and ends the polling.
                    log.error(e.toString());
                    Thread.currentThread().interrupt();
                    break;
                }
                simState = DeviceInfoUtil.getSimState(context);
            }
            try {
                // One more wait follows polling even when the state became known (an interrupt
                // skips it). Worst case, the caller blocks (retryCount + 1) × waitTime, e.g. 3
                // retries at 500 ms block for 2000 ms.
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                log.error(e.toString());
                Thread.currentThread().interrupt();
            }
            
        }
        
        log.debug("END");
        // The result may still be UNKNOWN once the retries run out.
        return simState;
    }
}
