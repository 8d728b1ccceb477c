package jp.norvemex.mb.amcn.vmsconnect;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import app.log.Logger;
import app.log.LoggerFactory;
import app.network.SpeechResultCode;
import app.network.TaskScheduler;
import app.network.VmsConnectionManager;
import app.network.VmsDownloadTask;
import app.telephony.ui.AppUtils;
import app.telephony.ui.NetworkSettings;
import app.util.DownloadModeUtil;
import app.util.NotificationHelper;
import jp.norvemex.mb.amcn.AppBean;
import jp.norvemex.mb.amcn.stt.SpeechToTextManager;

/**
 * Fetches the voice messages from the IMAP server. A bound activity asks for an immediate
 * download (startRequest) or cancels it (stopRequest); a start with the extra connectionkind set
 * to VmsConnectionManager.KIND_OF_CONNECTION_AUTO runs an automatic download. Each run is a
 * VmsDownloadTask on TaskScheduler; VmsConnectionManager.onResult decides what runs next. Messages
 * a run saved while speech to text is on are handed to SpeechToTextService.
 */
public class VmsConnectionService extends Service {
    private static final Logger log = LoggerFactory.getLogger(VmsConnectionService.class, "VmsConnectionService");

    /** Notification id and type of the running download. */
    private static final int NOTIFY_DOWNLOADING = 14;

    /** Delay before a timed-out automatic run is tried again. */
    private static final long RETRY_DELAY = 5000L;

    public class LocalBinder extends Binder {
        public VmsConnectionService getService() {
            return VmsConnectionService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private VmsConnectionManager manager;
    private volatile Future<SpeechResultCode> running;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new VmsConnectionManager(getApplicationContext(), (AppBean) getApplication());
        manager.setVmsService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (NetworkSettings.getInstance().isOreoOrLater()) {
            // The service type is declared where the platform has it (Q and later).
            ServiceCompat.startForeground(this, NOTIFY_DOWNLOADING, NotificationHelper.buildStatusNotification(this, NOTIFY_DOWNLOADING, 0),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        int kind = intent == null ? -1 : intent.getIntExtra("connectionkind", -1);
        if (kind == VmsConnectionManager.KIND_OF_CONNECTION_AUTO) {
            startRequest(kind, this);
        } else if (manager.getState() == VmsConnectionManager.FUNCTION_READY) {
            // Started only to be bound: nothing runs until a request arrives.
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Asks for a download of the given kind. Returns false when the request was dropped because
     * another download is running.
     */
    public boolean startRequest(int kind, VmsConnectionService service) {
        int result = manager.requestConnect(kind);
        log.debug("startRequest kind=" + kind + " result=" + result);
        if (result == 1) {
            schedule(0L);
        } else if (running != null && running.isCancelled()) {
            // The request took the place of a waiting run, which now ends without running.
            onTaskEnd(SpeechResultCode.RESULT_CONNECTION_CANCEL);
        }
        return result != 0;
    }

    /**
     * Cancels the running download and returns once it has ended.
     */
    public void stopRequest(int kind, VmsConnectionService service) {
        manager.requestConnect(kind);
        Future<SpeechResultCode> task = running;
        if (task != null) {
            try {
                task.get();
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                log.debug("stopRequest " + e);
            }
        }
    }

    private void schedule(long delay) {
        final boolean interactive = manager.getState() == VmsConnectionManager.FUNCTION_RECEIVING_AUTO;
        manager.reset();
        ScheduledFuture<SpeechResultCode> future = TaskScheduler.getInstance().schedule(
                new Callable<SpeechResultCode>() {
                    @Override
                    public SpeechResultCode call() {
                        SpeechResultCode code = new VmsDownloadTask(getApplicationContext(), manager, interactive).call();
                        onTaskEnd(code);
                        return code;
                    }
                }, delay);
        running = future;
        if (!interactive) {
            manager.setTimeoutTask(future);
        }
    }

    private void onTaskEnd(SpeechResultCode code) {
        // Messages saved while speech to text is on wait in its queue to be converted.
        if (manager.getResultCode() > 0 && DownloadModeUtil.isSpeechToTextEnabled(this)) {
            AppUtils.getInstance().startSpeechToTextService(this, SpeechToTextManager.KIND_SPEECH_TO_TEXT);
        }
        int next = manager.onResult(code);
        log.debug("onResult " + code + " next=" + next);
        if (next == 1) {
            schedule(RETRY_DELAY);
        } else if (next == 0 || next == 3) {
            schedule(0L);
        } else {
            running = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }
}
