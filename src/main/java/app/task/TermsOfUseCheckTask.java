/*
 * Checks on a background thread whether a configured terms-of-use URL downloads with HTTP 200, and
 * reports the outcome to a listener on the main thread. onPreExecute reads the URL and timeouts
 * from resources, fetchTerms downloads the body into memory, and onPostExecute hands the result
 * on. The body itself is never inspected; only the response code and errors decide the result.
 */
package app.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import jp.norvemex.mb.amcn.R;
import app.util.HttpUrlConnectionUtil;

import app.config.ResourceConfig;

import app.network.OperationResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import app.log.Logger;
import app.log.LoggerFactory;

public class TermsOfUseCheckTask extends AsyncTask<Void, Void, OperationResult> {

    /**
     * ロガー
     */
    public static Logger log = LoggerFactory.getLogger(TermsOfUseCheckTask.class,
            "TermsOfUseCheckTask");
    private TermsOfUseListener listener;
    /**
     * Held weakly so the task does not keep the context alive; if it is already gone in
     * onPreExecute, url stays null and the check reports null.
     */
    private WeakReference contextRef;
    private String url;
    private int connectTimeout;
    private int readTimeout;

    public interface TermsOfUseListener {

        void onTermsResult(OperationResult result);
    }

    public TermsOfUseCheckTask(Context context, TermsOfUseListener listener) {
        this.contextRef = new WeakReference(context);
        this.listener = listener;
    }

    private Context getContext() {
        return (Context) contextRef.get();
    }

    @Override
    protected OperationResult doInBackground(Void... voids) {
        return fetchTerms(voids);
    }

    protected OperationResult fetchTerms(Void... voids) {
        log.debug("START");
        // Null reaches the listener as a third outcome besides success and failure, and is also
        // returned when no connection could be opened.
        if (url == null) {
            return null;
        }

        OperationResult status = OperationResult.RESULT_SUCCESS;

        HttpURLConnection conn = HttpUrlConnectionUtil.openConnection(url);
        if (conn == null) {
            return null;
        }
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int responseCode = HttpUrlConnectionUtil.download(conn, url, out);
            // Any status other than 200, including redirects, counts as failure.
            if (200 != responseCode) {
                status = OperationResult.RESULT_FAILED;
            }
        } catch (IOException | RuntimeException e) {
            status = OperationResult.RESULT_FAILED;
            log.error(e.toString());
        } finally {
            // Runs on every path once the connection was opened, including failures.
            HttpUrlConnectionUtil.disconnect(conn);
            log.debug("END");
        }
        return status;
    }

    @Override
    protected void onPostExecute(OperationResult result) {
        notifyResult(result);
    }

    protected void notifyResult(OperationResult result) {
        listener.onTermsResult(result);
    }

    /**
     * Runs on the main thread before doInBackground, so the fields it sets are in place for
     * fetchTerms.
     */
    @Override
    protected void onPreExecute() {
        ResourceConfig resourceConfig = ResourceConfig.getInstance();
        if (getContext() == null) {
            return;
        }

        Resources resources = getContext().getResources();
        url = resourceConfig.getString(getContext(), R.string.key_terms_url);
        connectTimeout = resources.getInteger(R.integer.connect_timeout);
        readTimeout = resources.getInteger(R.integer.read_timeout);
    }
}
