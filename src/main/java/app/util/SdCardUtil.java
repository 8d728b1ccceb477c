/*
 * Checks external storage. isSdMounted compares the storage state with MEDIA_MOUNTED.
 * getAvailableSize multiplies block size by available blocks for the app's download directory.
 * hasEnoughSpace compares that figure with a requested size.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import app.log.Logger;
import app.log.LoggerFactory;

public abstract class SdCardUtil {
    private static Logger log = LoggerFactory.getLogger(SdCardUtil.class, "SDcardUtil");

    /**
     * SDカードにファイルサイズ分の空き容量があるかを確認.
     */
    public static boolean hasEnoughSpace(Context context, long fileSize) {
        try {
            log.debug("START");
            long sdcardSize = getAvailableSize(context);
            log.debug("File size = " + fileSize);
            log.debug("Storage size = " + sdcardSize);

            // Equal sizes pass. When storage is unmounted the available size is 0, so any positive
            // size fails while a size of 0 still passes.
            if (sdcardSize < fileSize) {
                return false;
            } else {
                return true;
            }
        } finally {
            log.debug("END");
        }
    }

    /**
     * SDカードが有効かの確認.
     */
    public static boolean isSdMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * SDの空き容量の取得.
     */
    public static long getAvailableSize(Context context) {
        try {
            log.debug("START");
            if (!SdCardUtil.isSdMounted()) {
                // An unmounted card is reported as 0 bytes free rather than an error.
                return 0;
            }

            String downloadPath = StorageDirUtil.getDownloadDir(context).getAbsolutePath();
            StatFs statFs = new StatFs(downloadPath);

            log.debug("BlockSize=" + statFs.getBlockSizeLong());
            log.debug("AvailableBlocks=" + statFs.getAvailableBlocksLong());

            // For example, 4096-byte blocks with 1000 available give 4,096,000 bytes; both values
            // are longs, so large volumes do not overflow int.
            return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        } finally {
            log.debug("END");
        }
    }
}
