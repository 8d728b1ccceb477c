package jp.norvemex.mb.amcn.task;

import app.log.Logger;
import app.log.LoggerFactory;

import app.telephony.ui.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.DataMigrationUtil;
import app.util.NotificationHelper;

import androidx.work.WorkManager;

/**
 * DataMigrationTask
 * Worker that runs the data migration.
 */
public class DataMigrationTask extends Worker
{
    private static Logger logger = LoggerFactory.getLogger(DataMigrationTask.class, "DataMigrationTask");

    private BroadcastReceiver shutdownReceiver;

    private class ShutdownReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context_, Intent intent_)
        {

            AppUtils appUtils = AppUtils.getInstance();
            String action = intent_.getAction();

            logger.debug("onReceive action = " + action);

            // Only the shutdown action is handled. The migration-running flag is cleared, the work
            // with the saved UUID is cancelled, and this receiver unregisters itself.
            if (Intent.ACTION_SHUTDOWN.equals(action))
            {
                appUtils.setSavedMigrationRunning(context_, false);
                if (appUtils.getSavedUuid(context_) != null)
                {
                    // A cancel failure is only logged, so unregistering below still happens.
                    try
                    {
                        WorkManager.getInstance(context_)
                                .cancelWorkById(appUtils.getSavedUuid(context_));
                    }
                    catch (Exception e)
                    {
                        logger.error(e.toString(), e);
                    }
                }
                try
                {
                    // Nulling the field keeps the finally block in doWork, on the worker thread,
                    // from unregistering a second time, which would throw IllegalArgumentException.
                    synchronized (DataMigrationTask.this)
                    {
                        context_.unregisterReceiver(shutdownReceiver);
                        shutdownReceiver = null;
                    }
                }
                catch (Exception e)
                {
                    logger.error(e.toString(), e);
                }
            }

        }
    }

    public DataMigrationTask(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork()
    {
        logger.info("doWork START");

        AppUtils appUtils = AppUtils.getInstance();
        // Registered before migration starts so a shutdown during migration is caught.
        shutdownReceiver = new ShutdownReceiver();

        IntentFilter shutDownFilter = new IntentFilter();
        shutDownFilter.addAction(Intent.ACTION_SHUTDOWN);
        appUtils.registerReceiverCompat(getApplicationContext(), shutdownReceiver, shutDownFilter);

        try
        {
            setForegroundAsync(NotificationHelper
                    .buildForegroundInfo(getApplicationContext(), 11));

            // true returns Result.success() and false returns Result.failure(). An exception from
            // migrateOnUpdate propagates after the finally block runs.
            boolean resultRet = DataMigrationUtil.migrateOnUpdate(getApplicationContext());
            if (resultRet)
            {
                return ListenableWorker.Result.success();
            }
            else
            {
                return ListenableWorker.Result.failure();
            }
        }
        finally
        {
            // Runs on success, failure and exception alike, so the migration-running flag is always
            // cleared when doWork ends.
            appUtils.setSavedMigrationRunning(getApplicationContext(), false);
            synchronized (this)
            {
                if (shutdownReceiver != null)
                {
                    getApplicationContext().unregisterReceiver(shutdownReceiver);
                    shutdownReceiver = null;
                }
            }

            logger.info("doWork END");
        }
    }
}
