/*
 * Keeps a small state machine for message-fetch runs. requestConnect decides whether an auto,
 * immediate or setting-change request starts now, is queued in nextState, cancels a pending
 * timeout task, or raises the cancel flag. onResult consumes each finished run: it counts timeout
 * retries, notifies through ResultNotifier and moves to any queued state. Both methods hold the
 * object monitor and the lock array and return int codes describing the outcome. The service,
 * result intent, result code and reconnect flag are plain holders that callers set and read.
 */
package app.network;

import app.config.ConfigAccess;
import app.log.Logger;
import app.log.LoggerFactory;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ScheduledFuture;

import jp.norvemex.mb.amcn.AppBean;
import jp.norvemex.mb.amcn.vmsconnect.VmsConnectionService;

public class VmsConnectionManager {
    private Logger log = LoggerFactory.getLogger(VmsConnectionManager.class, "VmsConnectionManager");

    /**
     * state is one of the FUNCTION_ constants; nextState is a queued state that onResult switches
     * to, with READY meaning nothing is queued.
     */
    private int state = FUNCTION_READY;
    private int nextState = FUNCTION_READY;
    /**
     * Set only by a setting-change request during RECEIVING_AUTO and cleared at the next onResult.
     */
    private boolean cancelled = false;
    /**
     * Counts consecutive failures of IMMEDIATE_WAITING runs and is compared against maxRetryCount.
     */
    private int failCount = 0;
    private boolean actFlag = false;
    /**
     * Passed to ResultNotifier as its new-message count, while needsReconnect is passed as its
     * force-update flag.
     */
    private int resultCode = 0;
    private boolean needsReconnect = false;
    private ScheduledFuture timeoutTask = null;
    private Context context = null;
    /**
     * Second monitor held together with the object monitor by requestConnect and onResult.
     */
    private final byte lock[] = new byte[0];
    private Intent resultIntent = null;
    private VmsConnectionService vmsService = null;
    private final int maxRetryCount;
    private AppBean appBean;


    /**
     * コンストラクタ
     * 最大リトライ回数を設定から取得
     */
    public VmsConnectionManager(final Context context, AppBean appBean) {
        try {
            log.debug("START");
            this.context = context;
            this.appBean = appBean;
            // Falls back to 2 retries when the config has no value.
            maxRetryCount = ConfigAccess.getInstance(context).getInt(
                    "vmsMaxRetryCount", 2);
        } finally {
            log.debug("END");
        }
    }

    /**
     * Also clears the cancel flag, so a cancellation applies only to the run in progress.
     */
    private void clearTimeoutTask() {
        timeoutTask = null;
        cancelled = false;
    }

    /**
     * Reentrant when called from requestConnect, which already holds this monitor; it has no
     * effect outside RECEIVING_AUTO.
     */
    private synchronized void setCancelled() {
        try {
            log.debug("START");
            if(state == FUNCTION_RECEIVING_AUTO) {
                cancelled = true;
            }
        } finally {
            log.debug("END");
        }
    }

    /**
     * 自動反映の状態を取得.
     *
     * @return 自動反映の状態
     */
    public synchronized int getConnectionStatus() {
        try {
            log.debug("START");
            log.debug("nowState=" + state);
            // Maps IMMEDIATE_WAITING to 0, RECEIVING_AUTO to 3, and READY to 2.
            if(state == FUNCTION_IMMEDIATE_WAITING) {
                return 0;
            } else if(state == FUNCTION_RECEIVING_AUTO) {
                return 3;
            } else {
                return 2;
            }

        } finally {
            log.debug("END");
        }
    }

    /**
     * 結果コードと再接続要否を初期化.
     */
    public void reset() {
        resultCode = 0;
        setReconnect(false);
    }

    /**
     * サービスキャンセル処理.
     *
     * @return サービス処理をキャンセルするかの可否
     */
    public synchronized boolean isCancelled() {
        try {
            log.debug("START");
            log.debug("cancel=" + cancelled);
            return cancelled;
        } finally {
            log.debug("END");
        }
    }

    /**
     * @return 結果コード
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * @return 結果インテント
     */
    public Intent getResultIntent() {
        return resultIntent;
    }

    /**
     * @return state
     */
    public int getState() {
        return state;
    }

    public VmsConnectionService getVmsService() {
        return vmsService;
    }

    public boolean needsReconnect() {
        return needsReconnect;
    }

    /**
     * 自動反映の待ちのタスクがあるか
     *
     */
    public boolean hasPendingTimeout() {
        // Not synchronized itself. The check is true only while waiting with a task set and
        // actFlag false, so a true actFlag keeps the task from being cancelled.
        if(state == FUNCTION_IMMEDIATE_WAITING && timeoutTask != null && actFlag == false) {
            return true;
        }

        return false;
    }

    /**
     * actFlagを設定
     *
     */
    public synchronized void setActFlag(boolean flag) {
        actFlag = flag;
    }

    /**
     * 自動反映のコネクション接続要求
     *
     */
    public synchronized int requestConnect(int kindOfConnection) {
        synchronized (lock) {
            try {
                log.debug("START");
                log.debug("kind=" + kindOfConnection);
                log.debug("nowState=" + state);
                log.debug("nextState=" + nextState);
                log.debug("actFlag=" + actFlag);

                // A setting change never alters state here: it only flags cancellation of a
                // running RECEIVING_AUTO (returns 0), and otherwise returns 2.
                if(kindOfConnection == KIND_OF_CONNECTION_SETTING_CHANGE) {
                    if(getState() == FUNCTION_RECEIVING_AUTO) {
                        setCancelled();
                        return 0;
                    } else {
                        return 2;
                    }
                }

                if(kindOfConnection == KIND_OF_CONNECTION_IMMEDIATE) {
                    // From READY an immediate request starts RECEIVING_AUTO at once and returns 1.
                    if(state == FUNCTION_READY) {
                        state = FUNCTION_RECEIVING_AUTO;
                        return 1;
                    }

                    // The pending task is cancelled with interruption and RECEIVING_AUTO is
                    // queued, returning 3; in any other state the request is dropped with 0.
                    if(hasPendingTimeout()) {
                        timeoutTask.cancel(true);
                        nextState = FUNCTION_RECEIVING_AUTO;
                        return 3;

                    } else {
                        return 0;
                    }
                } else if(kindOfConnection == KIND_OF_CONNECTION_AUTO) {
                    // From READY an auto request starts IMMEDIATE_WAITING and returns 1.
                    if(state == FUNCTION_READY) {
                        state = FUNCTION_IMMEDIATE_WAITING;
                        return 1;
                    }

                    // An already queued immediate request takes precedence, so the auto request is
                    // dropped.
                    if(nextState == FUNCTION_RECEIVING_AUTO) {
                        return 0;
                    }

                    if(hasPendingTimeout()) {
                        timeoutTask.cancel(true);
                    }
                    // The auto request is queued even while the current run continues, after any
                    // pending timeout task is cancelled.
                    nextState = FUNCTION_IMMEDIATE_WAITING;
                    return 0;

                } else {
                    log.error("Not kind");
                    return 0;
                }

            } finally {
                log.debug("END");
            }
        }
    }

    public void setResultCode(int code) {
        resultCode = code;
    }

    public void setReconnect(boolean isNeedsReconnect) {
        needsReconnect = isNeedsReconnect;
    }

    public void setResultIntent(Intent in) {
        resultIntent = in;
    }

    public synchronized void setTimeoutTask(ScheduledFuture timeoutTask) {
        try {
            log.debug("START");
            this.timeoutTask = timeoutTask;
        } finally {
            log.debug("END");
        }
    }

    public synchronized int onResult(SpeechResultCode resultCode) {
        synchronized (lock) {
            try {
                log.debug("START");
                log.debug("nowState = " + state);
                log.debug("nextState = " + nextState);
                clearTimeoutTask();

                if(resultCode != SpeechResultCode.RESULT_SUCCESS) {

                    // A setting change resets the retry count and either starts the queued
                    // RECEIVING_AUTO (3) or returns to READY (2), with no notification.
                    if(resultCode == SpeechResultCode.RESULT_SETTING_CHANGE) {
                        failCount = 0;

                        if (nextState == FUNCTION_RECEIVING_AUTO) {
                            state = FUNCTION_RECEIVING_AUTO;
                            nextState = FUNCTION_READY;
                            return 3;
                        }

                        state = FUNCTION_READY;
                        nextState = FUNCTION_READY;
                        return 2;
                    }

                    // With nothing queued, the run ends here unless it qualifies for a retry.
                    if(nextState == FUNCTION_READY) {
                        if(state == FUNCTION_IMMEDIATE_WAITING) {
                            failCount++;

                            // Retries (returns 1) only for RESULT_TIMEOUT while failCount ≤
                            // maxRetryCount; with the default 2, the first two timeouts retry and
                            // the third gives up and notifies.
                            if(!(failCount > maxRetryCount || resultCode != SpeechResultCode.RESULT_TIMEOUT)) {
                                return 1;
                            }
                            failCount = 0;
                            state = FUNCTION_READY;

                            // Failures of IMMEDIATE_WAITING are reported without a dialog; other
                            // states use a dialog.
                            ResultNotifier.notifyResult(context, false, resultCode, getResultCode(), needsReconnect());
                        } else {
                            failCount = 0;
                            state = FUNCTION_READY;
                            ResultNotifier.notifyResult(context, true, resultCode, getResultCode(), needsReconnect());
                        }

                        return 2;
                    }

                    // With a state queued, the failure is reported with a dialog and the queued
                    // state starts; 0 means IMMEDIATE_WAITING started and 3 means RECEIVING_AUTO
                    // started.
                    ResultNotifier.notifyResult(context, true, resultCode, getResultCode(), needsReconnect());

                    failCount = 0;
                    state = nextState;
                    nextState = FUNCTION_READY;
                    if(state == FUNCTION_IMMEDIATE_WAITING) {
                        return 0;
                    }

                    return 3;

                } else {
                    // A success is reported without a dialog only for IMMEDIATE_WAITING runs.
                    if(state == FUNCTION_IMMEDIATE_WAITING) {
                        ResultNotifier.notifyResult(context, false, resultCode, getResultCode(), needsReconnect());
                    } else {
                        ResultNotifier.notifyResult(context, true, resultCode, getResultCode(), needsReconnect());
                    }

                    failCount = 0;

                    // The same hand-off to a queued state as on failure, with the same 0 and 3
                    // return values.
                    if(nextState != FUNCTION_READY) {
                        state = nextState;
                        nextState = FUNCTION_READY;
                        if(state == FUNCTION_IMMEDIATE_WAITING) {
                            return 0;
                        }

                        return 3;
                    }

                    state = FUNCTION_READY;
                    nextState = FUNCTION_READY;
                    return 2;
                }

            } finally {
                log.debug("END");
            }
        }
    }

    public void setVmsService(VmsConnectionService service) {
        vmsService = service;
    }

    /**
     * Values of state and nextState.
     */
    public static final int FUNCTION_READY = 0;
    public static final int FUNCTION_RECEIVING_AUTO = 1;
    public static final int FUNCTION_IMMEDIATE_WAITING = 2;

    /**
     * Values accepted by requestConnect; any other value is logged and returns 0.
     */
    public static final int KIND_OF_CONNECTION_AUTO = 0;
    public static final int KIND_OF_CONNECTION_IMMEDIATE = 1;
    public static final int KIND_OF_CONNECTION_SETTING_CHANGE = 2;
}
