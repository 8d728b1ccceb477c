/*
 * Converts a date string in the "EEE, d MMM yyyy HH:mm:ss Z" pattern into a 14-digit
 * yyyyMMddHHmmss string in Japan time, returning null when parsing fails. Both formatters are
 * built once per instance and reused by every convert call.
 */
package app.util;

import app.log.Logger;
import app.log.LoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 時間フォーマットの変換ユーティリティクラスです。
 */
public class DateFormatChangeUtil {

    /** ログ出力用. */
    private Logger log = LoggerFactory.getLogger(DateFormatChangeUtil.class, "DateFormatChangeUtil");

    /** インプットフォーマット. */
    private SimpleDateFormat inputFormat;

    /** アウトプットフォーマット. */
    private SimpleDateFormat outputFormat;

    /**
     * コンストラクタ.
     */
    public DateFormatChangeUtil() {

        // Locale.US lets English day and month names parse whatever the device locale is.
        inputFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        outputFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Output is always shifted to Japan time, whatever offset the input carries; for example
        // "Thu, 31 Jul 2014 06:10:18 +0000" becomes "20140731151018". SimpleDateFormat keeps
        // mutable state, so one instance should not be used by several threads at once.
        outputFormat.setTimeZone(TimeZone.getTimeZone("Japan"));
    }

    /**
     * Web上の時間フォーマットの変換を行います。
     * <p>
     * Thu, 31 Jul 2014 15:10:18 +0900　⇒　yyyyMMddHHmmss
     *
     * @param input 時間データ⇒Thu, 31 Jul 2014 15:10:18 +0900　
     *
     * @return 変換後の時間データ. yyyyMMddHHmmss
     */
    public String convert(String input) {

        String returnTime;

        try{
            log.debug("START");

            Date inputDate = inputFormat.parse(input);

            returnTime = outputFormat.format(inputDate);

        }catch (ParseException e){
            log.error("ParseException !!");
            log.error("inputParam=" + input + "=");
            // Unparsable input yields null instead of an exception.
            returnTime = null;
        }finally{
            log.debug("END");
        }
        return returnTime;
    }
}
