/*
 * Downloads a JSON document from a configured URL on a background thread and compares two version
 * codes in it with the installed app's version code, reporting a forced update, an optional update
 * or no update to a listener. onPreExecute reads the URL, timeouts and the two JSON key names from
 * resources; fetchUpdateResult downloads the body and, only on HTTP 200, passes it as UTF-8 to
 * parseUpdateResult. Network, parse and missing-key errors collapse to RESULT_NO_UPDATE, while a
 * connection that cannot be opened gives null.
 */
package app.task;

import jp.norvemex.mb.amcn.R;
import app.telephony.ui.AppUtils;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import app.util.HttpUrlConnectionUtil;

import app.config.ResourceConfig;

import app.network.UpdateResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.log.LoggerFactory;

public class UpdateCheckTask extends AsyncTask<Void, Void, UpdateResult> {

    /**
     * ロガー
     */
    public static Logger log = LoggerFactory.getLogger(UpdateCheckTask.class,
            "AppUpdateCheckTask");
    private UpdateCheckListener listener;
    private WeakReference contextRef;
    private String url;
    private int connectTimeout;
    private int readTimeout;
    /**
     * JSON key of the latest version code, read from resources in onPreExecute.
     */
    private String versionCodeKey;
    /**
     * JSON key of the lowest version code the app may run, below which the update is forced.
     */
    private String forcedVersionCodeKey;

    public interface UpdateCheckListener {

        void onUpdateResult(UpdateResult result);
    }

    public UpdateCheckTask(Context context, UpdateCheckListener listener) {
        this.contextRef = new WeakReference(context);
        this.listener = listener;
    }

    /**
     * Returns RESULT_NO_UPDATE when the context is gone, the JSON is malformed, or a key is
     * missing or not an integer, since getInt throws JSONException.
     */
    private UpdateResult parseUpdateResult(String jsonStr) {
        AppUtils appUtils = AppUtils.getInstance();
        UpdateResult status = UpdateResult.RESULT_NO_UPDATE;

        Context context = getContext();
        if (context == null) {
            log.debug("No Context object. status = RESULT_NO_UPDATE");
            return status;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int uvc = jsonObject.getInt(versionCodeKey);
            int fuvc = jsonObject.getInt(forcedVersionCodeKey);
            int appVersionCode = appUtils.getAppVersionCode(context);
            log.debug("uvc :" + uvc);
            log.debug("fuvc :" + fuvc);
            log.debug("appVersionCode :" + appVersionCode);
            // Forced wins: with fuvc 5 and uvc 7, app 4 gives a forced update, app 5 or 6 an
            // optional update, and app 7 no update.
            if (fuvc > appVersionCode) {
                status = UpdateResult.RESULT_FORCED_UPDATE;
            } else if (uvc > appVersionCode && appVersionCode >= fuvc) {
                status = UpdateResult.RESULT_UPDATE;
            }
        } catch (JSONException e) {
            status = UpdateResult.RESULT_NO_UPDATE;
            log.error(e.toString());
        }

        return status;
    }

    private Context getContext() {
        return (Context) contextRef.get();
    }

    @Override
    protected UpdateResult doInBackground(Void... voids) {
        return fetchUpdateResult(voids);
    }

    protected UpdateResult fetchUpdateResult(Void... voids) {
        log.debug("START");

        UpdateResult status = UpdateResult.RESULT_NO_UPDATE;

        // A connection that cannot be opened yields null instead of RESULT_NO_UPDATE.
        HttpURLConnection conn = HttpUrlConnectionUtil.openConnection(url);
        if (conn == null) {
            return null;
        }
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int responseCode = HttpUrlConnectionUtil.download(conn, url, out);
            // Non-200 responses keep the default RESULT_NO_UPDATE without parsing the body.
            if (200 == responseCode) {
                status = parseUpdateResult(out.toString("UTF-8"));
            }
        } catch (IOException | RuntimeException e) {
            status = UpdateResult.RESULT_NO_UPDATE;
            log.error(e.toString());
        } finally {
            HttpUrlConnectionUtil.disconnect(conn);
            log.debug("END");
        }
        return status;
    }

    @Override
    protected void onPostExecute(UpdateResult result) {
        notifyResult(result);
    }

    /**
     * The listener must be non-null; the result passed to it may be null.
     */
    protected void notifyResult(UpdateResult result) {
        listener.onUpdateResult(result);
    }

    @Override
    protected void onPreExecute() {
        ResourceConfig resourceConfig = ResourceConfig.getInstance();
        if (getContext() == null) {
            return;
        }

        Resources resources = getContext().getResources();
        url = resourceConfig.getString(getContext(), R.string.key_update_url);
        connectTimeout = resources.getInteger(R.integer.connect_timeout);
        readTimeout = resources.getInteger(R.integer.read_timeout);
        versionCodeKey = resources.getString(R.string.key_version_code);
        forcedVersionCodeKey = resources.getString(R.string.key_forced_version_code);
    }
}
