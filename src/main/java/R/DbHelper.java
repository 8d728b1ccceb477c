/*
 * Builds the app's SQLite databases from SQL scripts stored as assets, keeping one cached helper
 * per database name. Creating a database runs every file under sql/create. Upgrading runs the
 * files under sql/drop and then the create scripts again, and each of those passes runs in its own
 * transaction.
 */
package R;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger;
import app.log.LoggerFactory;
import app.util.FileStreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DbHelper extends SQLiteOpenHelper {

    private static final Logger logger = LoggerFactory.getLogger(DbHelper.class, "DBHelper");

    private Context context;

    /**
     * Keyed by database name. The helper built on the first request is reused afterwards, along
     * with the Context it was first given.
     */
    private static Map instances = new HashMap();

    public DbHelper(Context context, String name) {
        super(context, name, null, 1);
        this.context = context;
    }

    public static synchronized DbHelper getInstance(Context context) {
        return getNamedInstance(context, "amcn.db");
    }

    public static synchronized DbHelper getNamedInstance(Context context, String name) {
        if(instances.containsKey(name)) {
            return (DbHelper)instances.get(name);
        }
        DbHelper helper = new DbHelper(context, name);
        instances.put(name, helper);
        return helper;
    }

    /**
     * Runs every asset file in scriptDir, in the order AssetManager.list returns them, inside one
     * transaction. If a statement fails or a file can't be read, setTransactionSuccessful is
     * skipped and none of the scripts' changes are kept. A statement must not contain '/' itself,
     * because that character is the separator.
     */
    public void runScripts(SQLiteDatabase db, String scriptDir) {
        try {
            logger.info("START");
            db.beginTransaction();

            AssetManager assetManager = context.getResources().getAssets();
            String[] fileList = assetManager.list(scriptDir);
            for (String fileName : fileList) {
                InputStream queriesInputStream = assetManager.open(scriptDir + "/" + fileName);
                FileStreamUtil fileStreamUtil = new FileStreamUtil(queriesInputStream, "UTF-8");
                String queriesString = fileStreamUtil.readAll();
                // statements in each script file are separated by '/'
                String[] queries = queriesString.split("/");
                // Each piece from the split is run as its own statement. For example, "CREATE
                // TABLE A(x);/CREATE TABLE B(y);" gives two execSQL calls.
                for (String query : queries) {
                    db.execSQL(query);
                }
            }

            db.setTransactionSuccessful();
        } catch (IOException e) {
            logger.error(e.toString());
            // Thrown on, so the database is not taken as created without its tables.
            throw new SQLException(e.toString(), e);
        } finally {
            db.endTransaction();
            logger.info("END");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            logger.info("START");
            runScripts(db, "sql/create");
        } finally {
            logger.info("END");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            logger.info("START");
            // Dropping first lets the create scripts rebuild the tables from nothing, so stored
            // rows are not carried across an upgrade.
            runScripts(db, "sql/drop");
            onCreate(db);
        } finally {
            logger.info("END");
        }
    }

}
