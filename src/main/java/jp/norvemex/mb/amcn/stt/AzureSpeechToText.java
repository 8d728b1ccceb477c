/*
 * Turns a downloaded audio file into WAV bytes and posts them to a recognition endpoint, using a
 * bearer token fetched first with a subscription key. The AppBean overload of execute stores the
 * context field that getToken and speechToText both read, obtains a token, converts the file, then
 * runs speechToText. speechToText retries up to the configured azure_max_retry count, fetches a
 * new token after a 401 or 403, and stops at the first non-empty message. The
 * CONTINUE_SPEECH_TO_TEXT marker is returned when a request or its reply gives no usable result. A
 * low-confidence reply becomes the azure_clear resource string.
 */
package jp.norvemex.mb.amcn.stt;

import app.config.ResourceConfig;

import app.log.LoggerFactory;
import app.log.Logger;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import app.util.FileUtil;
import app.util.HttpUrlConnectionUtil;
import app.util.StorageDirUtil;

import app.network.SpeechResultCode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import jp.norvemex.mb.amcn.AppBean;
import jp.norvemex.mb.amcn.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureSpeechToText implements SpeechToText {

    private Logger logger = LoggerFactory.getLogger(AzureSpeechToText.class, "AzureSpeechToText");

    /** Context. */
    private Context context;

    /**
     * Picks the charset parameter from a Content-Type header, matching the charset= prefix
     * case-insensitively. For example, "application/json; charset=utf-8" gives "utf-8", while an
     * empty header, no charset part or an empty value such as "charset=" all give defCharset.
     */
    private String getCharset(String contentType,String defCharset){
        logger.debug("getCharset defaultCharset:" + defCharset);
        if(!TextUtils.isEmpty(contentType)){
            String[] values = contentType.split(";");
            String charset = "";

            // Only the first charset= part is used; the loop breaks as soon as it matches.
            for (String value : values) {
                value = value.trim();
                if(value.toLowerCase().startsWith("charset=")){
                    charset = value.substring("charset=".length());
                    if(TextUtils.isEmpty(charset)){
                        charset = defCharset;
                    }
                    break;
                }
            }
            if (TextUtils.isEmpty(charset)) {
                charset = defCharset;
            }
            return charset;
        }
        return defCharset;
    }

    /**
     * Reads the body from the input stream and falls back to the error stream when getInputStream
     * throws, as HttpURLConnection does for error statuses. Returns null when neither stream can
     * be opened, or when reading or closing fails.
     */
    private String getResponseBody(HttpURLConnection conn, String defaultCharset){
        String charset = getCharset(conn.getContentType(), defaultCharset);
        logger.debug("charset:" + charset);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),charset));
        }catch(Exception e){
            logger.error("not success responseBody" + e.toString());
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(),charset));
            }catch(Exception error){
                logger.error("not error responseBody" + e.toString());
            }
        }
        if(reader != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                // readLine strips line terminators, so a multi-line body comes back joined into a
                // single line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (Exception e) {
                logger.error(e.toString());
                return null;
            }
            try {
                reader.close();
            } catch (IOException e) {
                logger.error(e.toString());
                return null;
            }
            return sb.toString();
        }
        return null;
    }



    /**
     * Posts an empty form body to the configured token URL with the subscription key in the
     * Ocp-Apim-Subscription-Key header, and returns the reply body as the token. The body is
     * decoded as US-ASCII unless the reply names a charset. A failed connection, any status other
     * than 200 or an exception gives null, which callers treat as a token error.
     */
    private String getToken(){
        Resources res = context.getResources();
        ResourceConfig cfg = ResourceConfig.getInstance();
        String url = cfg.getString(context, R.string.azure_token_uri);
        String key = cfg.getString(context, R.string.azure_SubscriptionKey);
        logger.debug("url : " + url);
        logger.debug("key : " + (TextUtils.isEmpty(key) ? "none" : "****"));
        HttpURLConnection conn = HttpUrlConnectionUtil.openConnection(url);
        if(conn == null){
            logger.debug("connection create error");
            return null;
        }
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length","0");
        conn.setRequestProperty("Ocp-Apim-Subscription-Key", key);
        conn.setConnectTimeout(res.getInteger(R.integer.azure_connect_timeout));
        conn.setReadTimeout(res.getInteger(R.integer.azure_read_timeout));

        conn.setDoOutput(true);
        String responseBody = null;
        try {
            conn.setRequestMethod("POST");
            int responseCode = conn.getResponseCode();
            // Returning inside the try still runs the finally block, so the connection is
            // disconnected on every path once it has been opened.
            if(responseCode != HttpURLConnection.HTTP_OK){
                return null;
            }
            responseBody = getResponseBody(conn, StandardCharsets.US_ASCII.toString());

        } catch (Exception e) {
            logger.error(e.toString());
            responseBody = null;
        } finally {

            HttpUrlConnectionUtil.disconnect(conn);
        }
        return responseBody;
    }

    @Override
    public String execute(SpeechToTextManager speechToTextManager, String filePath, boolean tokenError) {
        return null;
    }

    @Override
    public String execute(AppBean appBean, String filePath, boolean tokenError) throws STTException {
        String message;
        // The context must be set before getToken, which reads it.
        context = appBean.getApplicationContext();
        Resources res = context.getResources();

        String token;
        logger.debug("getToken START");
        token = getToken();
        logger.debug("token : " + (TextUtils.isEmpty(token) ? "none" : "****"));

        // The token is fetched before WAV conversion, so a token failure throws RESULT_TOKEN_ERROR
        // without the file being read.
        if(TextUtils.isEmpty(token)){
            logger.debug("token error");
            throw new STTException(SpeechResultCode.RESULT_TOKEN_ERROR);
        }
        logger.debug("getToken END");

        // WAVに変換.
        ByteArrayOutputStream waveBuff = FileUtil.convertToWav(
                StorageDirUtil.getDownloadFile(context, filePath));


        if (waveBuff == null) {
            logger.debug("wav conversion error");

            // tokenError decides whether a failed conversion is reported as
            // RESULT_WAV_CONVERT_ERROR or as no text (null).
            if (tokenError) {
                // WAV変換エラー.
                throw new STTException(SpeechResultCode.RESULT_WAV_CONVERT_ERROR);
            }
            return null;
        }

        // speechToText throws nothing; its null, marker or text result is passed straight back to
        // the caller.
        message = speechToText(token,waveBuff);

        return message;
    }

    /**
     * Each attempt builds the request URL by joining resource strings with a fresh random UUID,
     * posts the WAV bytes with the current bearer token, and interprets the reply.
     */
    private String speechToText(String token,ByteArrayOutputStream waveBuff) {
        logger.debug("speechToText START");
        String message = null;
        Resources res = context.getResources();
        ResourceConfig cfg = ResourceConfig.getInstance();
        int connectTimeout = res.getInteger(R.integer.azure_connect_timeout);
        int readTimeout = res.getInteger(R.integer.azure_read_timeout);
        String azureURL = cfg.getString(context, R.string.azure_stt_uri);
        float confC = cfg.getFloat(context, R.dimen.STT_CONFIDENCE);
        // token2 is the token for the current attempt and is replaced after a 401 or 403.
        String token2 = token;
        String responseBody = null;
        int responseCode = -1;
        // With azure_max_retry set to 3, at most three requests are sent; a count of zero or less
        // skips the loop and returns null.
        int count = res.getInteger(R.integer.azure_max_retry);
        for (int i=0;i<count;i++) {
            StringBuilder sb = new StringBuilder();
            sb.append(azureURL);
            sb.append(res.getString(R.string.azure_q_a));
            sb.append(res.getString(R.string.azure_key_language));
            sb.append(res.getString(R.string.azure_value));
            sb.append(res.getString(R.string.azure_amp));
            sb.append(res.getString(R.string.azure_key_requestId));
            sb.append(res.getString(R.string.azure_eq_valuer));
            sb.append(res.getString(R.string.azure_uuid));
            sb.append(res.getString(R.string.azure_separator));
            sb.append(res.getString(R.string.azure_key_numcad));
            // A new UUID on each attempt makes every request URL different.
            sb.append(UUID.randomUUID().toString());
            sb.append(res.getString(R.string.azure_key_words));

            logger.debug("url = " + sb.toString());

            HttpURLConnection conn = HttpUrlConnectionUtil.openConnection(sb.toString());
            // A failed connection setup returns null at once, with no further attempts.
            if (conn == null) {
                return null;
            }
            conn.setRequestProperty("Content-Type", "audio/wav; codec=\"audio/pcm\"; samplerate=16000");
            conn.setRequestProperty("Authorization", "Bearer " + token2);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);

            // The WAV bytes are copied to the connection in 1024-byte chunks until read returns no
            // more data.
            InputStream is = new ByteArrayInputStream(waveBuff.toByteArray());
            try {
                // POSTリクエスト.
                conn.setRequestMethod("POST");
                conn.connect();
                byte[] buffer = new byte[1024];
                int length;

                while ((length = is.read(buffer)) > 0) {
                    conn.getOutputStream().write(buffer, 0, length);
                }
                conn.getOutputStream().flush();

                // Only reached when the whole body was written; the status and body decide the
                // branch below.
                responseCode = conn.getResponseCode();
                responseBody = getResponseBody(conn, "UTF-8");
            } catch (IOException e) {
                logger.error(e.toString());
                // An I/O failure sets the marker, and responseCode and responseBody keep the
                // values they held before this attempt, either from the previous attempt or the
                // initial -1 and null.
                message = "CONTINUE_SPEECH_TO_TEXT";
            } finally {
                HttpUrlConnectionUtil.disconnect(conn);
            }
            logger.debug("responseCode:" + responseCode);
            // On 401 or 403 with attempts left, a new token is fetched and the loop goes on; on
            // the last attempt the marker is returned. An empty new token resets message to null,
            // so the check at the end does not stop the loop.
            if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    responseCode == HttpURLConnection.HTTP_FORBIDDEN){
                if (i<(count-1)) {
                    //getToke再実施.
                    token2 = getToken();
                    if (TextUtils.isEmpty(token2)) {
                        logger.debug("token error");
                        message = null;
                    }
                } else {
                    //尚成功しない場合は次回再試行.
                    return "CONTINUE_SPEECH_TO_TEXT";
                }
            } else {
                // Any other status, including -1, is parsed as JSON; any failure while parsing or
                // reading fields is caught below and yields the marker.
                try {
                    logger.debug("responseBody : " + responseBody);
                    // Jsonオブジェクトの生成.
                    JSONObject jsonObject = new JSONObject(responseBody);
                    JSONObject resultJObject = jsonObject.getJSONObject(res.getString(R.string.azure_result));
                    // NBest is read from the top-level object, while RecognitionStatus and
                    // DisplayText come from the nested result object; only the first NBest entry's
                    // confidence is compared.
                    JSONArray confidenceArray = jsonObject.getJSONArray(res.getString(R.string.azure_NBest));
                    JSONObject confidenceObject = confidenceArray.getJSONObject(0);
                    // The confidence is read as a string and parsed with Float.valueOf; a value
                    // that is not a number throws and ends in the catch below.
                    float confidenceValue = Float.valueOf(confidenceObject.getString(res.getString(R.string.azure_Confidence)));
                    String status = resultJObject.getString(res.getString(R.string.azure_RecognitionStatus));
                    message = resultJObject.getString(res.getString(R.string.azure_DisplayText));

                    // A "success" status (case-sensitive) with confidence at or above
                    // STT_CONFIDENCE keeps DisplayText, or azure_clear if it is empty. Below the
                    // threshold azure_clear replaces the text: with a threshold of 0.6, a
                    // confidence of 0.4 gives azure_clear. Any other status gives the marker.
                    if ("success".equals(status)) {
                        if (confidenceValue >= confC) {
                            //成功の場合はmessageがNULLでも成功扱いとする.
                            if (TextUtils.isEmpty(message)) {
                                message = res.getString(R.string.azure_clear);
                            }
                        } else {
                            message = res.getString(R.string.azure_clear);
                        }
                    } else {
                        // 上記以外のコードの場合は失敗.
                        // 保留メッセージ.
                        message = "CONTINUE_SPEECH_TO_TEXT";
                    }
                } catch (Exception e) {
                    logger.error(e.toString());
                    message = "CONTINUE_SPEECH_TO_TEXT";
                }
            }
            // Any non-empty message ends the loop, so attempts continue only while message is null
            // or empty.
            if (!TextUtils.isEmpty(message)) {
                //NULL以外ならリトライしない.
                return message;
            }
        }
        logger.debug("speechToText END");
        // Reached only when every attempt left message empty, so the result is that null or empty
        // value.
        return message;
    }
}
