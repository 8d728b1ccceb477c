/*
 * Supplies one process-wide scheduled executor with a single thread, so scheduled speech-to-text
 * tasks run one at a time.
 */
package jp.norvemex.mb.amcn.stt;

import app.network.SpeechResultCode;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SpeechToTextThreadPool
{
    private static final SpeechToTextThreadPool instance = new SpeechToTextThreadPool();
    private ScheduledExecutorService service = null;


    private SpeechToTextThreadPool()
    {
        service = Executors.newScheduledThreadPool(1);
    }

    public static SpeechToTextThreadPool getInstance()
    {
        return instance;
    }

    public ScheduledFuture<SpeechResultCode> schedule(
            Callable<SpeechResultCode> task_, long limitTime)
    {
        // limitTime is the delay in milliseconds before the task starts, not a limit on how long
        // it runs.
        return service.schedule(task_, limitTime, TimeUnit.MILLISECONDS);
    }
}
