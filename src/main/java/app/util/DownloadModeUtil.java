/*
 * Decides from the roaming type and settings whether voice data downloads automatically, and
 * whether speech-to-text conversion is on. A new RoamingChecker supplies the roaming type on each
 * call. International roaming reads AppUtils's global setting, home and domestic roaming read the
 * "localDownloadKind" config value (default true), and any other type gives false. Speech-to-text
 * needs three things in turn: a resource switch, a recorded consent of AGREED, and the
 * "localSpeechToText" config value, which defaults to true.
 */
package app.util;

import android.content.Context;

import app.config.ConfigAccess;
import app.config.ResourceConfig;
import app.log.Logger;
import app.log.LoggerFactory;
import app.telephony.ui.AppUtils;

import jp.norvemex.mb.amcn.R;

/**
 * Holds only static methods; being abstract, it cannot be instantiated directly.
 */
public abstract class DownloadModeUtil {

    /** ログ出力用. */
    public static Logger log = LoggerFactory.getLogger(DownloadModeUtil.class, "DownloadModeUtil");

    /**
     * 圏別ダウンロード設定情報を取得します。
     * @param context コンテキスト
     * @return 圏別ダウンロード設定有効・無効(true:有効 / false:無効)
     */
    public static boolean isLocalDownloadEnabled(Context context) {
        // Stays false for any roaming type other than GLOBAL, LOCAL or NONE. Exceptions from the
        // lookups are not caught; the try only pairs the START and END logs.
        boolean result = false;
        // 取得出来ない場合、無効とする。
        try {
            log.debug("START");

            AppUtils appUtils = AppUtils.getInstance();
            RoamingChecker roamingChecker = new RoamingChecker();
            RoamingChecker.RoamingType roamingType = roamingChecker.getRoamingType(context);
            if (roamingType.equals(RoamingChecker.RoamingType.GLOBAL)) {
                // 国際ローミング時
                result = appUtils.isGlobalDownloadKind(context);
            } else if (roamingType.equals(RoamingChecker.RoamingType.LOCAL)
                    || roamingType.equals(RoamingChecker.RoamingType.NONE)) {
                // ホーム、国内ローミング時
                result = ConfigAccess.getInstance(context).getBoolean("localDownloadKind", true);
            }

            return result;
        } finally {
            log.debug("END");
        }
    }

    /**
     * 音声テキスト化変換設定情報を取得します。
     * @param context コンテキスト
     * @return 音声テキスト化変換設定有効・無効(true:有効 / false:無効)
     */
    public static boolean isSpeechToTextEnabled(Context context) {
        boolean sttEnabled = false;
        // 取得出来ない場合、無効とする。
        try {
            log.debug("START");

            // STT設定可否を取得します。
            if (!isSpeechToTextAgreed(context)) {
                // Without agreement the config value is never read, so its default of true cannot
                // turn conversion on.
                return false;
            }

            sttEnabled = ConfigAccess.getInstance(context).getBoolean("localSpeechToText", true);

            return sttEnabled;

        } finally {
            log.debug("END");
        }
    }

    /**
     * STT設定の可否を取得します。
     * @param context コンテキスト
     * @return STT設定の可否(true:可能 / false:不可)
     */
    public static boolean isSpeechToTextAgreed(Context context) {
        // 取得出来ない場合、無効とする。
        try {
            log.debug("enableSpeechToText START");
            boolean isAgreed = false;
            ResourceConfig cfg = ResourceConfig.getInstance();
            boolean speechToText = cfg.getBoolean(context, R.bool.enable_speech_to_text);

            // With the resource switch off, consent is not checked and false is returned.
            if (speechToText) {
                isAgreed = (ConsentAgreement.getSttAgreementState(context) == ConsentAgreement.SttAgreementState.AGREED);
            }

            return isAgreed;

        } finally {
            log.debug("enableSpeechToText END");
        }
    }

    /**
     * ダウンロードモードを取得します。
     * @param context コンテキスト
     * @return ダウンロードモード
     */
    public static DownloadMode getDownloadMode(Context context) {
        // Makes the same decision as isLocalDownloadEnabled, mapped so that true becomes AUTO and
        // false becomes MANUAL, including for unknown roaming types.
        boolean result = false;
        // 取得出来ない場合、無効とする。
        try {
            log.debug("START");

            AppUtils appUtils = AppUtils.getInstance();
            RoamingChecker roamingChecker = new RoamingChecker();
            RoamingChecker.RoamingType roamingType = roamingChecker.getRoamingType(context);
            if (roamingType.equals(RoamingChecker.RoamingType.GLOBAL)) {
                // 国際ローミング時
                result = appUtils.isGlobalDownloadKind(context);
            } else if (roamingType.equals(RoamingChecker.RoamingType.LOCAL)
                    || roamingType.equals(RoamingChecker.RoamingType.NONE)) {
                // ホーム、国内ローミング時
                result = ConfigAccess.getInstance(context).getBoolean("localDownloadKind", true);
            }

            return result ? DownloadMode.AUTO : DownloadMode.MANUAL;
        } finally {
            log.debug("END");
        }
    }

    /**
     * ダウンロードモード
     */
    public enum DownloadMode {
        /** 自動ダウンロード設定 */
        AUTO,
        /** 手動ダウンロード設定 */
        MANUAL,
    }
}
