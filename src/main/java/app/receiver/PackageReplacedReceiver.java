package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.telephony.ui.AppUtils;

/**
 * After the app itself was updated, hands the move of the downloaded files to WorkManager.
 */
public class PackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            AppUtils.getInstance().enqueueDataMigrationTask(context);
        }
    }
}
