/*
 * Builds storage locations: an application data path joined from three config values, the
 * app-specific external Downloads directory, and a file inside that directory named after the last
 * component of a given path.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.config.ConfigAccess;

import java.io.File;

public abstract class StorageDirUtil {

    /**
     *SDカードのアプリケーションディレクトリ取得
     */
    public static String getSdDirPath(final Context context) {
        StringBuilder dirPathBuilder = new StringBuilder();
        // No separator is added after this base, so it supplies its own trailing slash; for
        // example, "/mnt/sdcard/" + "app" + "/" + "voice" gives "/mnt/sdcard/app/voice".
        dirPathBuilder.append(ConfigAccess.getInstance(context).getString("dbSdDirName",
                "/mnt/sdcard/"));

        dirPathBuilder.append(ConfigAccess.getInstance(context).getString("sdcardAppDirName", null));
        dirPathBuilder.append("/");
        dirPathBuilder.append(ConfigAccess.getInstance(context).getString("voiceDataDirName", null));

        return dirPathBuilder.toString();
    }

    /**
     * 一時ダウンロードディレクトリの取得.
     */
    public static File getDownloadDir(final Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * 一時ダウンロードファイル取得.
     */
    public static File getDownloadFile(final Context context, final String targetPath) {

        // Empty input, or a path with no separator, yields File("") instead of null, so callers
        // always receive an object.
        File downloadFile = new File("");
        if(TextUtils.isEmpty(targetPath) || targetPath.lastIndexOf(File.separator) == -1) {
            return downloadFile;
        }
        File downloadDir = getDownloadDir(context);
        // Only the name produced by FileUtil.getFileName is kept, so the source directory is
        // dropped and the file is placed directly in the download directory.
        downloadFile = new File(downloadDir, FileUtil.getFileName(targetPath));
        return downloadFile;
    }

}
