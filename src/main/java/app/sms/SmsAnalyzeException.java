/*
 * Checked exception with no message or cause, thrown by SmsAnalyzer when an SMS cannot be parsed.
 */
package app.sms;

public class SmsAnalyzeException extends Exception {
}
