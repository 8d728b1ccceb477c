/*
 * Collects the body of every SMS part in the broadcast and hands them to SmsAnalyzer. A parse
 * failure or a false message flag ends the handling. For a notification, the record keyed by this
 * phone's number, the date, the code and the caller is updated if it exists and inserted if not.
 * Then VmsConnectionService is started in the foreground with the automatic connection kind.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import R.DbHelper;
import R.McnWriteManager;
import app.log.Logger;
import app.log.LoggerFactory;
import app.network.VmsConnectionManager;
import app.sms.SmsAnalyzeException;
import app.sms.SmsAnalyzer;
import app.util.DeviceInfoUtil;
import jp.norvemex.mb.amcn.vmsconnect.VmsConnectionService;

/**
 * Receives the voice-mail server's notification SMS. A notice of a new message records its caller
 * and starts an automatic download; any other SMS is left alone.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(SmsReceiver.class, "SmsReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // One body per PDU part, in order, so a multi-part message reaches the analyzer as an
        // array.
        String[] bodies = new String[messages.length];
        for (int i = 0; i < messages.length; i++) {
            bodies[i] = messages[i].getMessageBody();
        }
        SmsAnalyzer sms;
        try {
            sms = new SmsAnalyzer(bodies, context);
        } catch (SmsAnalyzeException e) {
            logger.debug("not a voice-mail notification");
            return;
        }
        if (!sms.getMessageFlag()) {
            return;
        }

        String localNumber = DeviceInfoUtil.getPhoneNumberSafe(context);
        McnWriteManager writer = new McnWriteManager(DbHelper.getInstance(context));
        // A repeated notice with the same key updates the existing record instead of inserting a
        // second one.
        if (writer.existsRecord(localNumber, sms.getDate(), sms.getCode(), sms.getPhoneNumber())) {
            writer.updatePhoneNumberFrom(localNumber, sms.getDate(), sms.getCode(), sms.getPhoneNumber());
        } else {
            writer.insertRecord(localNumber, sms.getDate(), sms.getCode(), sms.getPhoneNumber(), true);
        }

        Intent download = new Intent(context, VmsConnectionService.class);
        download.putExtra("connectionkind", VmsConnectionManager.KIND_OF_CONNECTION_AUTO);
        // A service started this way must call startForeground soon after it starts, or the
        // platform stops the app.
        context.startForegroundService(download);
    }
}
