/*
 * Creates HttpURLConnection objects and downloads a response body into a caller's stream. Callers
 * open a connection with openConnection, pass it to download, and release it with disconnect,
 * which accepts null.
 */
package app.util;

import app.log.Logger;
import app.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP URL接続ユーティリティクラスです。
 */
public abstract class HttpUrlConnectionUtil {

    /** ログ出力用. */
    public static Logger log = LoggerFactory.getLogger(HttpUrlConnectionUtil.class, "HttpUrlConnectionUtil");


    /**
     * HttpURLConnectionオブジェクトを返します。
     *
     * @param urlString URL文字列
     * @return HttpURLConection
     */
    public static HttpURLConnection openConnection(String urlString) {
        try {
            URL url = new URL(urlString);
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            // A malformed URL (MalformedURLException is an IOException) or an open failure returns
            // null; no network request has been made at this point.
            return null;
        }
    }

    /**
     * 接続を切断します。
     * @param con HTTP URL接続
     */
    public static void disconnect(HttpURLConnection con) {
        if (con != null) {
            con.disconnect();
        }
    }

    /**
     * HTTP URL接続でファイルをダウンロードします。
     *
     * @param con HTTP URL接続
     * @param downloadUrl ダウンロードURL
     * @param output ダウンロードしたファイルのOutputStream
     * @return HTTPステータスコード
     * @exception IOException 入出力処理
     */
    public static int download(HttpURLConnection con, String downloadUrl, OutputStream output) throws IOException {

        int status = 0;

        con.setRequestMethod("GET");
        // If connect throws, the try below is never entered and output is left open.
        con.connect();

        try {
            status = con.getResponseCode();
            // Only a 200 response copies the body, in 8192-byte chunks. Any other status, or -1
            // for an invalid response, is returned with nothing written.
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream input = con.getInputStream();

                byte[] buf = new byte[8192];
                int len = 0;
                while ((len = input.read(buf)) != -1) {
                    output.write(buf, 0, len);
                }
            }
        } finally {
            if (output != null) {
                try {
                    // output is closed after the copy or after a failure inside the try; a close
                    // error is only logged.
                    output.close();
                } catch (IOException e) {
                    log.error(e.toString());
                }
            }
        }

        return status;
    }


}
