package jp.norvemex.mb.amcn.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import app.log.Logger;
import app.log.LoggerFactory;
import app.telephony.ui.NetworkSettings;
import app.util.NotificationHelper;
import jp.norvemex.mb.amcn.AppBean;
import jp.norvemex.mb.amcn.stt.SpeechToTextControlTask;
import jp.norvemex.mb.amcn.stt.SpeechToTextManager;

/**
 * Turns queued messages into text in the background. Each start names the process kind in the
 * extra speechToTextProcessKind; a start while a run is going on is queued by
 * SpeechToTextManager, and SpeechToTextControlTask stops the service when the queue is empty.
 */
public class SpeechToTextService extends Service {
    private static final Logger log = LoggerFactory.getLogger(SpeechToTextService.class, "SpeechToTextService");

    /** Notification id and type of the running conversion. */
    private static final int NOTIFY_CONVERTING = 8;

    private SpeechToTextManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new SpeechToTextManager(getApplicationContext(), (AppBean) getApplication());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (NetworkSettings.getInstance().isOreoOrLater()) {
            // The service type is declared where the platform has it (Q and later).
            ServiceCompat.startForeground(this, NOTIFY_CONVERTING, NotificationHelper.buildStatusNotification(this, NOTIFY_CONVERTING, 1),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        int kind = intent == null ? SpeechToTextManager.KIND_SPEECH_TO_TEXT_INITIALIZE
                : intent.getIntExtra(SpeechToTextManager.SPEECH_TO_TEXT_PROCESS_KIND, SpeechToTextManager.KIND_SPEECH_TO_TEXT);
        log.debug("onStartCommand kind=" + kind);
        manager.setIntent(new Intent(this, SpeechToTextService.class));
        if (manager.setSpeechToTextTaskKind(kind) == SpeechToTextManager.TASK_CREATE) {
            new Thread(new SpeechToTextControlTask(getApplicationContext(), manager)).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
