/*
 * Application subclass that, when the process starts, initializes the package-signature helper and
 * the network settings singleton and then writes a banner to the log. It also keeps a process-wide
 * ready flag that other code reads and sets through the static accessors.
 */
package jp.norvemex.mb.amcn;

import app.log.LoggerFactory;
import app.log.Logger;

import android.app.Application;

import app.telephony.ui.NetworkSettings;
import app.util.PackageSignatureUtil;

public class AppBean extends Application {

    public static Logger logger = LoggerFactory.getLogger(AppBean.class, "AppBean");

    /**
     * False until setReady(true) is called; being static, it lasts as long as the process.
     */
    private static boolean ready = false;
    private static int counter = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        PackageSignatureUtil.init(getApplicationContext());
        NetworkSettings.getInstance().init(this);
        logger.info("****************************************");
        logger.info("****************************************");
        logger.info("****************************************");
        logger.info("AppBean.onCreate() Rev.ccdc67cf build at 2025/06/13 11:03:02.43 by builder.example");
    }

    public static boolean getReady() {
        return ready;
    }

    public static void setReady(boolean v) {
        ready = v;
    }
}
