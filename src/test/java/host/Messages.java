package host;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import R.DbHelper;
import R.DbManager;
import R.McnWriteManager;
import app.util.StorageDirUtil;

/** Messages as the app holds them after a notification SMS and a download. */
public final class Messages {

    private Messages() {
    }

    /**
     * A downloaded message recorded at date (yyyyMMddHHmmss) whose recording says words; caller
     * is the number the notification SMS named, or null. Returns its file.
     */
    public static File downloaded(Context context, String caller, String date, int millis, String words) throws Exception {
        File file = new File(StorageDirUtil.getDownloadDir(context), date + "AB123.amr");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Amr.message(millis, words.getBytes()));
        }
        if (caller != null) {
            new McnWriteManager(DbHelper.getInstance(context)).insertRecord(Host.PHONE_NUMBER, date, "AB123", caller, false);
        }
        DbManager.saveRecord(context, Host.PHONE_NUMBER, date, "AB123", "1", file.getPath());
        return file;
    }
}
