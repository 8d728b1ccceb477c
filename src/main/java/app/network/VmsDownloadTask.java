/*
 * Downloads voice messages from an IMAP inbox over a mobile network connection, saves each
 * message's second body part as a .amr file, records it in a database and flags the server copy
 * for deletion. call() runs runTask(), which checks storage, asks MobileNetworkConnector to
 * connect with this object as listener, and then runs downloadMessages(), which opens the store
 * through openStore(). The listener methods set the shared connected flag, and runTask reads it
 * right after the connect call returns. The constructor must have loaded the host, credentials and
 * paired mail property settings before call() runs. Results go back through the callback: an
 * active flag, a downloaded count and a reconnect request.
 */
package app.network;

import app.telephony.ui.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.util.DateFormatChangeUtil;
import app.util.DeviceInfoUtil;
import app.util.DownloadModeUtil;
import app.util.FileUtil;
import app.util.PrimaryIOException;
import app.util.SdCardUtil;
import app.util.StorageDirUtil;

import app.config.ConfigAccess;
import app.config.ConfigStore;
import app.config.ResourceConfig;

import dialog.MessageDownloadReceiver;

import R.DbManager;

import app.log.Logger;
import app.log.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import jp.norvemex.mb.amcn.R;

/**
 * Task whose result is a SpeechResultCode; it also serves as its own network listener, so
 * connection outcome reaches runTask through the connected field.
 */
public class VmsDownloadTask implements Callable<SpeechResultCode>, MobileNetworkConnector.NetworkChangeListener {

    private Logger log = LoggerFactory.getLogger(VmsDownloadTask.class, "VmsConnectionTask");
    /**
     * When true, cancellation is checked, progress is broadcast and counts are saved; when false,
     * runTask also requires local download to be enabled.
     */
    private boolean interactive;
    private VmsConnectionManager callback = null;
    private Context context = null;
    private ConfigStore settings = null;
    private String host = null;
    private int port = 0;
    private String user = null;
    private String phoneNumber = null;
    private String password = null;
    /**
     * Written only by onSuccess and onFailure; stays false if neither has been called when runTask
     * checks it.
     */
    private boolean connected = false;

    /**
     * Each property/value pair below is read from ConfigStore and becomes one entry in openStore.
     * A missing key leaves null, and Properties (a Hashtable) throws NullPointerException on null
     * keys or values, which runTask turns into RESULT_CONNECTION_ERROR.
     */
    private String socketFactoryProperty = null;
    private String socketFactoryValue = null;
    private String starttlsProperty = null;
    private String starttlsValue = null;
    private String authLoginProperty = null;
    private String authLoginValue = null;
    private String authPlainProperty = null;
    private String authPlainValue = null;
    private String fetchSizeProperty = null;
    private String fetchSizeValue = null;
    private String connectionTimeoutProperty = null;
    private String connectionTimeoutValue = null;
    private String ioTimeoutProperty = null;
    private String ioTimeoutValue = null;

    public VmsDownloadTask(Context context, VmsConnectionManager callback, boolean interactive) {
        try {
            log.debug("START");

            ResourceConfig resourceConfig = ResourceConfig.getInstance();

            this.context = context;
            this.callback = callback;
            this.interactive = interactive;
            settings = ConfigAccess.getInstance(context);
            host = resourceConfig.getString(context, R.string.vmsconnectionServer);
            port = resourceConfig.getInt(context, R.integer.vmsconnectionPort);

            user = resourceConfig.getString(context, R.string.vmsconnectionUser);

            // An empty user resource falls back to the device phone number or its default.
            if (TextUtils.isEmpty(user)) {
                user = DeviceInfoUtil.getPhoneNumberOrDefault(context);
            }

            // Used as the owner key for both the duplicate check and the saved record.
            phoneNumber = DeviceInfoUtil.getPhoneNumberSafe(context);
            password = resourceConfig.getString(context, R.string.vmsconnectionPassword);

            // An empty password resource falls back to a device summary string.
            if (TextUtils.isEmpty(password)) {
                password = DeviceInfoUtil.getDeviceSummary(context);
            }

            ConfigStore configStore = ConfigAccess.getInstance(context);

            socketFactoryProperty = configStore.getString("vmsconnectionSocketFactory", null);
            socketFactoryValue = configStore.getString("vmsconnectionSocketFactoryValue", null);
            log.debug("socket : " + socketFactoryProperty + " = " + socketFactoryValue);

            starttlsProperty = configStore.getString("vmsconnectionStarttls", null);
            starttlsValue = configStore.getString("vmsconnectionStarttlsValue", null);
            log.debug("starttls : " + starttlsProperty + " = " + starttlsValue);

            authLoginProperty = configStore.getString("vmsconnectionAuthLogin", null);
            authLoginValue = configStore.getString("vmsconnectionAuthLoginValue", null);
            log.debug("authLogin : " + authLoginProperty + " = " + authLoginValue);

            authPlainProperty = configStore.getString("vmsconnectionAuthPlain", null);
            authPlainValue = configStore.getString("vmsconnectionAuthPlainValue", null);
            log.debug("authPlain = " + authPlainProperty + " : " + authPlainValue);

            fetchSizeProperty = configStore.getString("vmsconnectionFetchSize", null);
            fetchSizeValue = configStore.getString("vmsconnectionFetchSizeValue", null);
            log.debug("fetchsize = " + fetchSizeProperty + " : " + fetchSizeValue);

            connectionTimeoutProperty = configStore.getString("vmsconnectionConnectionTimeout", null);
            connectionTimeoutValue = configStore.getString("vmsconnectionConnectionTimeoutValue", null);
            log.debug("connectiontimeout = " + connectionTimeoutProperty + " : " + connectionTimeoutValue);

            ioTimeoutProperty = configStore.getString("vmsconnectionIOTimeout", null);
            ioTimeoutValue = configStore.getString("vmsconnectionIOTimeoutValue", null);
            log.debug("timeout = " + ioTimeoutProperty + " : " + ioTimeoutValue);

        } finally {
            log.debug("END");
        }
    }

    /**
     * Compares the part's reported size with free SD space. javax.mail returns -1 from getSize
     * when the size is unknown, and that case passes the check.
     */
    private boolean hasEnoughStorage(Context context, BodyPart bodypart) throws MessagingException {
        try {
            log.debug("START");

            long vmFile = bodypart.getSize();
            long sDcard = SdCardUtil.getAvailableSize(context);

            log.debug("VM= " + vmFile);
            log.debug("SD= " + sDcard);

            return sDcard >= vmFile;
        } finally {
            log.debug("END");
        }
    }

    /**
     * Walks every inbox message in order. Each one either gets flagged deleted and skipped, or
     * gets downloaded, recorded and flagged. Any early return still reaches the finally block,
     * which expunges what was flagged so far and reports the count.
     */
    private SpeechResultCode downloadMessages(File voiceFile) {
        MessageDownloadReceiver messageDownloadReceiver = MessageDownloadReceiver.getInstance();
        Store store = null;
        Folder folder = null;
        AppUtils mAppUtils = AppUtils.getInstance();

        Intent intentRequest = new Intent();

        int downloadCount = 0;
        try {
            log.debug("START");

            // openStore returns null only when no IMAP provider is found.
            store = openStore();
            if (store == null) {
                return SpeechResultCode.RESULT_ERROR;
            }

            log.debug("Connection Start");

            store.connect(host, port, user, password);

            log.debug("Open Folder");

            folder = store.getFolder("INBOX");
            // Read-write mode is needed so DELETED flags can be set and then expunged by
            // close(true).
            folder.open(Folder.READ_WRITE);

            log.debug("Get Message");

            Message[] items = folder.getMessages();


            // The total-count broadcast goes out only while the receiver is registered, but the
            // saved total and dialog tag are stored either way so progress can be restored later.
            if (interactive) {
                if (messageDownloadReceiver.isReceiverRegistered()) {
                    intentRequest.setAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_MESSAGE_DOWNLOAD_READY");
                    intentRequest.putExtra("total_message_count", items.length);
                    context.sendBroadcast(intentRequest);
                }

                mAppUtils.setSavedTotalCount(context, items.length);
                mAppUtils.setSavedDownloadDialogTag(context, "message_downloading");
            }

            int msgSize = items.length;

            log.debug("get message is = " + msgSize);

            for (int i = 0; i < msgSize; i++) {

                // Cancellation is checked before each message; returning here keeps earlier
                // downloads and deletions.
                if (interactive && callback.isCancelled()) {
                    log.debug("call cancel");
                    return SpeechResultCode.RESULT_CONNECTION_CANCEL;
                }

                String chId;
                String date;

                log.debug("check message = " + i);

                Message msg = items[i];
                long uid = ((UIDFolder) folder).getUID(msg);
                log.debug("uid = " + uid);
                // A uid of -1 ends the whole run with a connection error rather than skipping this
                // one message.
                if (uid == -1) {
                    log.error("get uid failure");
                    return SpeechResultCode.RESULT_CONNECTION_ERROR;
                }

                String[] chInfo = msg.getHeader("x-msinfo");
                // Messages without this header, or whose first value is not exactly six
                // characters, are removed from the server without downloading.
                if (chInfo == null || chInfo[0].length() != 6) {
                    log.debug("Repetition Delete start(ChanelNo empty)");
                    msg.setFlag(Flags.Flag.DELETED, true);
                    log.debug("Repetition Delete end");
                    continue;
                } else {
                    // channel id: first two and last three characters of the header value
                    String msInfo = chInfo[0];
                    // For a value ABCDEF this gives ABDEF; the result is always five characters
                    // because of the length check above.
                    chId = msInfo.substring(0, 2) + msInfo.substring(msInfo.length() - 3);
                }

                log.debug("chId = " + chId);

                DateFormatChangeUtil dateFormatChangeUtil = new DateFormatChangeUtil();
                // A missing Date header, or one that converts to an empty string, also leads to
                // deletion without download.
                String[] dateInfo = msg.getHeader("Date");
                if (dateInfo == null) {
                    log.debug("Repetition Delete start(Date empty)");
                    msg.setFlag(Flags.Flag.DELETED, true);
                    log.debug("Repetition Delete end");
                    continue;
                } else {
                    date = dateFormatChangeUtil.convert(dateInfo[0]);
                }

                if (TextUtils.isEmpty(date)) {
                    log.debug("Repetition Delete start(Date change error)");
                    msg.setFlag(Flags.Flag.DELETED, true);
                    log.debug("Repetition Delete end");
                    continue;
                }
                log.debug("date = " + date);

                // The database is keyed by phone number, converted date and channel id; a match
                // means this voice was already saved, so only the server copy is removed.
                boolean existVoice = DbManager.existsVoiceRecord(context, phoneNumber, date, chId);
                log.debug("existVoice = " + existVoice);

                if (existVoice) {
                    log.debug("Repetition Delete start(Data Exist)");
                    msg.setFlag(Flags.Flag.DELETED, true);
                    log.debug("Repetition Delete end");
                    continue;
                }
                log.debug("Download start");

                // Only the second body part (index 1) is saved; the first part is ignored.
                Multipart multipart = (Multipart) msg.getContent();
                BodyPart part = multipart.getBodyPart(1);

                // One temp file is reused for every message. A leftover copy is deleted first; if
                // that fails, it is only logged, because the FileOutputStream below overwrites it
                // anyway.
                File tmpFile = new File(voiceFile, "tmp.amr");
                if (tmpFile.exists()) {
                    if (!tmpFile.delete()) {
                        log.debug("delete tmp file failure");
                    }
                }

                // Not enough space stops the whole run, leaving already-saved messages in place.
                if (!hasEnoughStorage(context, part)) {
                    return SpeechResultCode.RESULT_SD_CAPACITY_ERROR;
                }

                // A second cancellation check, made just before the slow stream copy starts.
                if (interactive && callback.isCancelled()) {
                    return SpeechResultCode.RESULT_CONNECTION_CANCEL;
                }
                InputStream is = part.getInputStream();
                log.debug("OutputStream");

                FileOutputStream fos = new FileOutputStream(tmpFile);
                log.debug("copy start");

                try {
                    FileUtil.copyStream(is, fos);
                } catch (PrimaryIOException streamreadException) {
                    log.error("StreamReadException =" + streamreadException.toString());
                    return SpeechResultCode.RESULT_CONNECTION_ERROR;
                }


                // The final name is the converted date followed by chId, so a duplicate check that
                // passed means the name was not recorded before.
                String fileName = date + chId + ".amr";
                File target = new File(voiceFile, fileName);
                // A failed move throws, so the message is neither recorded nor flagged and stays
                // on the server for a later run.
                if (!FileUtil.moveFile(tmpFile, target, true)) {
                    throw new IOException("Rename error:" + date + chId + ".amr");
                }

                log.debug("FileName=" + target.getPath());
                log.debug("change file path start");

                // The stored path is rebuilt from the download directory, which is the same
                // directory runTask passed in as voiceFile.
                String downloadPath = StorageDirUtil.getDownloadDir(context).getAbsolutePath() + "/";

                String changeFileName = downloadPath + fileName;

                log.debug("DB insert FileName=" + changeFileName);
                log.debug("change file path end");


                log.debug("db update start");
                // The record is saved before the message is flagged, so a message is removed from
                // the server only after its file and row exist.
                DbManager.saveRecord(context, phoneNumber, date, chId, String.valueOf(uid), changeFileName);

                log.debug("Download end");

                log.debug("dl complete Delete start");
                msg.setFlag(Flags.Flag.DELETED, true);
                log.debug("dl complete Delete end");
                // Counts only real downloads; messages deleted as invalid or duplicate are not
                // included.
                downloadCount++;

                if (interactive) {
                    if (messageDownloadReceiver.isReceiverRegistered()) {
                        Intent intentProgress = new Intent("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_MESSAGE_DOWNLOAD");
                        context.sendBroadcast(intentProgress);
                    }

                    // The saved downloaded count is read and incremented once per message, so it
                    // grows by one for each successful download.
                    int savedCount = mAppUtils.getSavedDownloadedCount(context);
                    mAppUtils.setSavedDownloadedCount(context, savedCount + 1);
                    mAppUtils.setSavedDownloadDialogTag(context, "message_downloading");
                }
            }

            log.debug("Get Message Final");
            return SpeechResultCode.RESULT_SUCCESS;
        } catch (AuthenticationFailedException e) {
            log.error("AuthenticationFailedException=" + e.toString());
            if (e.getMessage().contains(settings.getString("upsAuthErrorMessage", null))) {
                return SpeechResultCode.RESULT_UPS_NO_MEMBER_ERROR;
            } else {
                return SpeechResultCode.RESULT_CERTIFICATION_ERROR;
            }
        } catch (MessagingException e) {
            log.error("MessagingException=" + e.toString());
            // A timeout is recognised only through the nested exception; every other messaging
            // failure counts as a connection error.
            if (e.getNextException() != null && e.getNextException() instanceof SocketTimeoutException) {
                log.error("MessagingException(Next)=" + e.getNextException().toString());
                return SpeechResultCode.RESULT_TIMEOUT;
            } else {
                return SpeechResultCode.RESULT_CONNECTION_ERROR;
            }
        } catch (IOException e) {
            log.error("IOException=" + e.toString());

            return SpeechResultCode.RESULT_SD_IO_ERROR;
        } finally {
            log.debug("Close Connection");

            if (folder != null) {
                try {
                    // close(true) expunges every message flagged DELETED in this session,
                    // including those flagged before an early return. Close errors are logged and
                    // swallowed so the store still gets closed.
                    folder.close(true);
                } catch (Throwable t) {
                    log.error("folder.close Throwable=" + t.getMessage());
                }
            }

            if (store != null) {
                try {
                    store.close();
                } catch (Throwable t) {
                    log.error("store.close Throwable=" + t.getMessage());
                }
            }
            log.debug("downloadCount = " + downloadCount);
            // Runs on every exit path, so partial downloads are reported even when the result is
            // an error or a cancel.
            if (downloadCount > 0) {
                callback.setResultCode(downloadCount);
            }

            log.debug("END");
        }
    }


    /**
     * Writes the configured pairs into the JVM-wide system properties, so they persist for the
     * whole process and later runs reuse them. getStore only creates the IMAP store; it does not
     * connect.
     */
    private Store openStore() {
        try {
            log.debug("START");

            Properties props = System.getProperties();

            props.put(socketFactoryProperty, socketFactoryValue);
            props.put(starttlsProperty, starttlsValue);
            props.put(authLoginProperty, authLoginValue);
            props.put(authPlainProperty, authPlainValue);
            props.put(fetchSizeProperty, fetchSizeValue);
            props.put(connectionTimeoutProperty, connectionTimeoutValue);
            props.put(ioTimeoutProperty, ioTimeoutValue);

            Session session = Session.getInstance(props, null);
            return session.getStore("imap");
        } catch (NoSuchProviderException e) {
            log.error("NoSuchProviderException=" + e.toString());
            return null;
        } finally {
            log.debug("END");
        }
    }

    /**
     * Checks run in order: SD mounted, download directory exists or is created, download mode
     * allowed, mobile network connected, not cancelled. Only after all of them pass are messages
     * downloaded.
     */
    private SpeechResultCode runTask() {
        MobileNetworkConnector connector = null;

        try {
            log.debug("START");

            // Paired with setActFlag(false) in call's finally block, which runs even on early
            // returns here.
            callback.setActFlag(true);

            SpeechResultCode call = null;

            if (!SdCardUtil.isSdMounted()) {
                log.debug("sd card unmounted");

                return SpeechResultCode.RESULT_SD_UNMOUNTED_ERROR;
            }

            File voiceFile = StorageDirUtil.getDownloadDir(context);

            if (!voiceFile.isDirectory()) {
                // A directory that is missing and cannot be created throws; the catch below turns
                // this into RESULT_CONNECTION_ERROR.
                if (!voiceFile.mkdirs()) {
                    log.debug("create voice data dir NG");
                    throw new IOException("create voice data dir NG");
                }
            }

            // Automatic runs stop here when local download is turned off.
            if (!interactive && !DownloadModeUtil.isLocalDownloadEnabled(context)) {
                log.debug("call setting change");
                return SpeechResultCode.RESULT_SETTING_CHANGE;
            }

            // The timeout value comes from an integer resource and is passed unchanged to the
            // connector.
            int connectiontimeout = context.getResources().getInteger(R.integer.vmsconnectionConnectionProhibitedTime);

            connector = MobileNetworkConnector.getInstance();
            connector.connectMobileNetwork(context, connectiontimeout, this);

            if (!connected) {
                return SpeechResultCode.RESULT_CONNECTION_ERROR;
            }

            if (interactive && callback.isCancelled()) {
                log.debug("call cancel");
                return SpeechResultCode.RESULT_CONNECTION_CANCEL;
            }

            call = downloadMessages(voiceFile);

            log.debug("result=" + call);

            return call;
        } catch (Throwable e) {
            log.error("Throwable=" + e.getMessage());
            e.printStackTrace();
            return SpeechResultCode.RESULT_CONNECTION_ERROR;
        } finally {
            // The network is released on every exit path once a connector has been obtained.
            if (connector != null) {
                connector.disconnectMobileNetwork(context);
            }

            log.debug("END");
        }
    }

    @Override
    public void onSuccess() {
        connected = true;

    }

    @Override
    public void onFailure() {
        connected = false;

    }

    @Override
    public synchronized SpeechResultCode call() {

        try {
            SpeechResultCode code = runTask();
            if ((code == SpeechResultCode.RESULT_SUCCESS) && (DbManager.resetGetVoiceRequests(context) > 0)) {
                callback.setReconnect(true);
            }
            return code;
        } finally {
            callback.setActFlag(false);
        }
    }
}
