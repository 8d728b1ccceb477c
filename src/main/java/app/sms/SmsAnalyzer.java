/*
 * Parses a multi-line SMS into a five-digit code, a caller number or caller category, a date
 * string and a flag saying whether a message is attached. The constructor does all the work: it
 * joins the fragments, splits them on newlines, then decides the flag from the first line, which
 * fixes how many lines are expected and where the year bits sit. Date, phone number and code are
 * then parsed in that order into fields that the getters only read. Several fields are runs of
 * half-width and full-width spaces read as binary, and the label texts it recognises come from
 * ConfigStore.
 */
package app.sms;

import android.content.Context;

import app.log.Logger;
import app.log.LoggerFactory;

import app.config.ConfigAccess;
import app.config.ConfigStore;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsAnalyzer {
    private Logger logger = LoggerFactory.getLogger(SmsAnalyzer.class, "SmsAnalyze");

    private ConfigStore config = null;
    /**
     * Newline-separated lines of the joined SMS: index 0 holds the flag label, 1 and 4 the code
     * bits, 2 the date, 3 the phone field, and 5 or 7 the year bits.
     */
    private String[] parts = null;
    private boolean messageFlag = false;
    private String phoneNumber = null;
    private String date = null;
    private String code = null;

    /**
     * Throws SmsAnalyzeException when the flag label is unrecognised, the line count is wrong or
     * the code bits are invalid; a bad date or phone field does not throw but leaves date null or
     * phoneNumber set to a category string.
     */
    public SmsAnalyzer(String[] msgs, Context context) throws SmsAnalyzeException {
        try {
            logger.debug("START");
            config = ConfigAccess.getInstance(context);
            String joined = "";
            for (String line : msgs) {
                logger.debug("message : " + line);
                // Fragments are joined with no separator, so line breaks must come from the text
                // itself.
                joined = joined.concat(line);
            }
            parts = splitMessage(joined);
            // Must run before checkPartCount and parseDate, since both read messageFlag.
            checkMessageFlag();
            // The parse methods read fixed indexes up to 7 or 5, so this count check keeps them
            // within the array.
            if (!checkPartCount()) {
                throw new SmsAnalyzeException();
            }
            parseDate();
            parsePhoneNumber();
            parseCode();
        } finally {
            logger.debug("END");
        }
    }

    // Half-width spaces encode 1, full-width spaces encode 0
    private String normalizeBits(String bits) throws SmsAnalyzeException {
        try {
            logger.debug("START");
            logger.debug("origin:" + bits);
            bits = bits.replaceAll(" ", "1").replaceAll("　", "0");
            // Any character left besides the digits means the field held something other than the
            // two space kinds, so the field is rejected; an empty string also fails the +
            // quantifier.
            if (!Pattern.compile("^[1|0]+$").matcher(bits).matches()) {
                throw new SmsAnalyzeException();
            }
            return bits;
        } finally {
            logger.debug("END");
        }
    }

    /**
     * A value shaped MM/dd HH:mm:ss has its slash, space and colons removed, giving the ten digits
     * MMddHHmmss; any other layout yields null.
     */
    private String extractDate() {
        String dateStr = parts[2];
        if (Pattern.compile("\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}").matcher(dateStr).matches()) {
            return Pattern.compile("\\s|:|/").matcher(dateStr).replaceAll("");
        }
        return null;
    }

    private String[] splitMessage(String original) {
        try {
            logger.debug("START");
            // Each line goes through a UCS-2 round trip; if the encoding is unsupported the error
            // is only logged and the line is kept unchanged.
            String[] split = original.split("\n");
            for (int ii = 0; ii < split.length; ii++) {
                try {
                    split[ii] = new String(split[ii].getBytes("UCS-2"), "UCS-2");
                } catch (UnsupportedEncodingException e) {
                    logger.error("EncodingException");
                }
            }
            return split;
        } finally {
            logger.debug("END");
        }
    }

    private boolean checkPartCount() {
        // Eight lines when a message is attached, six otherwise.
        return messageFlag ? parts.length == 8 : parts.length == 6;
    }

    private void parseCode() throws SmsAnalyzeException {
        try {
            logger.debug("START");
            // parts[1] gives the first two digits and parts[4] the last three: bits "111" and
            // "1010" give 7 and 10, padded to "07" and "010", so code becomes "07010".
            int code1 = Integer.parseInt(normalizeBits(parts[1]), 2);
            int code2 = Integer.parseInt(normalizeBits(parts[4]), 2);
            code = padNumber(code1, 2) + padNumber(code2, 3);
            // A value too wide for its slot, such as 100 in the two-digit half, makes the code
            // longer than five characters and is rejected.
            if (code.length() != 5) {
                throw new SmsAnalyzeException();
            }
        } catch (NumberFormatException e) {
            throw new SmsAnalyzeException();
        } finally {
            logger.debug("END");
        }
    }

    private void checkMessageFlag() throws SmsAnalyzeException {
        try {
            logger.debug("START");
            // Configured label texts are used as regular expressions, each anchored to the whole
            // line and joined as Japanese or English alternatives.
            Matcher matcher = Pattern
                    .compile("^" + config.getString("hasmessageFlagJapanese", null) + "$|^"
                            + config.getString("hasmessageFlagEnglish", null) + "$")
                    .matcher(parts[0]);
            if (matcher.find()) {
                messageFlag = true;
            } else if (Pattern
                    .compile("^" + config.getString("nomessageFlagJapanese", null) + "$|^"
                            + config.getString("nomessageFlagEnglish", null) + "$")
                    .matcher(parts[0]).find()) {
                messageFlag = false;
            } else {
                // A first line matching neither label set aborts the whole parse.
                logger.error("Cannot judge that the call has message ");
                throw new SmsAnalyzeException();
            }
        } finally {
            logger.debug("END");
        }
    }

    private void parsePhoneNumber() {
        try {
            logger.debug("START");
            String part = parts[3];
            Matcher matcher = Pattern.compile("TEL:(\\+?\\d+$)").matcher(part);
            if (matcher.matches() && (matcher.groupCount() > 0)) {
                logger.debug("Get phone number");
                phoneNumber = matcher.group(1);
                return;
            }
            if (Pattern.compile("^" + config.getString("restrictednumberFlagJapanese", null) + "$|^"
                    + config.getString("restrictednumberFlagEnglish", null) + "$").matcher(part).find()) {
                logger.debug("Restricted number");
                phoneNumber = "restrictednumber";
                return;
            } else if (Pattern
                    .compile("^" + config.getString("publictelFlagJapanese", null) + "$|^"
                            + config.getString("publictelFlagEnglish", null) + "$")
                    .matcher(part).find()) {
                logger.debug("Public phone");
                phoneNumber = "publictel";
                return;
            } else if (Pattern
                    .compile("^" + config.getString("unknownFlagJapanese", null) + "$|^"
                            + config.getString("unknownFlagEnglish", null) + "$")
                    .matcher(part).find()) {
                logger.debug("unknown");
                phoneNumber = "unknown";
            }
            // Reached when neither the number pattern nor the restricted-number or public-phone
            // labels matched.
            phoneNumber = "unknown";
            logger.error("Cannot judge phone number from");
        } finally {
            logger.debug("END");
        }
    }

    private void parseDate() {
        try {
            logger.debug("START");
            String dateStr = extractDate();
            String year = parseMonth();
            if ((dateStr == null) || (year == null)) {
                date = null;
                return;
            }
            // The year value n becomes 2000 + n and is prefixed to the ten date digits.
            date = (Integer.parseInt(year) + 2000) + dateStr;
        } finally {
            logger.debug("END");
        }
    }

    /**
     * Reads the bits from the last line (index 7 with a message, 5 without) and returns their
     * value in decimal, or null when the field is empty, longer than 7 characters, not binary, or
     * outside 1 to 98.
     */
    private String parseMonth() {
        String monthBits = messageFlag ? parts[7] : parts[5];
        if ((monthBits.length() <= 0) || (monthBits.length() > 7)) {
            return null;
        }
        int month;
        try {
            month = Integer.parseInt(normalizeBits(monthBits), 2);
            if ((month <= 0) || (month >= 99)) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        } catch (SmsAnalyzeException e) {
            return null;
        }
        return String.valueOf(month);
    }

    /**
     * Left-pads with zeros to the given length; a longer value is returned whole, so padNumber(5,
     * 3) gives "005" and padNumber(1234, 3) gives "1234".
     */
    private String padNumber(int number, int length) {
        String value = String.valueOf(number);
        length -= value.length();
        if (length <= 0) {
            return value;
        }
        if (length == 1) {
            return String.valueOf('0').concat(value);
        }
        char[] padArray = new char[length];
        for (int ii = 0; ii < length; ii++) {
            padArray[ii] = '0';
        }
        return new String(padArray).concat(value);
    }

    /**
     * Five-digit code; it is always set once the constructor has returned without throwing.
     */
    public String getCode() {
        try {
            logger.debug("START");
            return code;
        } finally {
            logger.debug("END");
        }
    }

    public boolean getMessageFlag() {
        try {
            logger.debug("START");
            return messageFlag;
        } finally {
            logger.debug("END");
        }
    }

    /**
     * Either the digits from the TEL: field or one of "restrictednumber", "publictel" or
     * "unknown".
     */
    public String getPhoneNumber() {
        try {
            logger.debug("START");
            return phoneNumber;
        } finally {
            logger.debug("END");
        }
    }

    /**
     * Four-digit year followed by MMddHHmmss, or null when either part could not be parsed.
     */
    public String getDate() {
        try {
            logger.debug("START");
            return date;
        } finally {
            logger.debug("END");
        }
    }
}
