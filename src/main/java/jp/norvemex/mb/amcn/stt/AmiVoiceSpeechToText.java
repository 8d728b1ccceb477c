/*
 * Converts a downloaded audio file to WAV in memory, uploads it as a multipart form to a
 * recognition server whose URL and form values come from configuration, and returns the recognized
 * text. The SpeechToTextManager overload of execute stores the manager, context and path in fields
 * that speechToText and analyzeJson then read, so it must run before either of them. speechToText
 * sends the request and records a size-derived time on the manager. analyzeJson then checks the
 * reply's code and the first result's confidence against a configured threshold. Failures surface
 * as an STTException carrying a SpeechResultCode.
 */
package jp.norvemex.mb.amcn.stt;

import app.config.ResourceConfig;

import app.log.LoggerFactory;
import app.log.Logger;

import app.telephony.ui.AppUtils;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import app.util.FileUtil;
import app.util.MultipartPostRequest;
import app.util.StorageDirUtil;

import app.network.SpeechResultCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import jp.norvemex.mb.amcn.AppBean;
import jp.norvemex.mb.amcn.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmiVoiceSpeechToText implements SpeechToText {

    private Logger logger = LoggerFactory.getLogger(AmiVoiceSpeechToText.class, "AmiVoiceSpeechToText");

    /**
     * Set by execute on each call; speechToText reports the WAV-derived time to it.
     */
    private SpeechToTextManager mSpeechToTextManager;

    /**
     * Application context taken from the manager's AppBean in execute and used for every resource
     * and configuration lookup, so it is null until execute has run.
     */
    private Context mContext;

    /**
     * Path given to execute; only the part after the last File.separator is sent, as the upload
     * file name.
     */
    private String mFilePath;

    /**
     * JSON解析メソッド.
     *
     * @param response
     *          サーバーレスポンス
     * @return メッセージ
     */
    private String analyzeJson(final String response) throws STTException {
        // Returns the reply's message only when the code field is empty and the first result
        // entry's confidence reaches the configured STT_CONFIDENCE. For example, with a threshold
        // of 0.6 a confidence of 0.55 throws the low-confidence error instead of returning text.
        logger.debug("analyzeJson START");
        String message = null;    // メッセージ.
        String code;              // 処理結果コード.
        AppUtils appUtils = AppUtils.getInstance();
        Resources resources = mContext.getResources();
        ResourceConfig resourceConfig = ResourceConfig.getInstance();

        try {
            JSONArray confidenceArray;
            JSONObject confidenceObject;
            double confidence;
            // Jsonオブジェクトの生成.
            JSONObject jsonObject = new JSONObject(response);

            // jsonから処理結果コードを取得.
            code = jsonObject.getString(resources.getString(R.string.amivoice_code));
            logger.debug("code = " + code);

            // An empty code is the success case; any other code is mapped through
            // getConvertErrorCode and thrown, with the raw code kept as the detail value.
            if ("".equals(code)) {
                // 処理結果が成功の場合.
                // 処理結果を取得.
                confidenceArray = jsonObject.getJSONArray(resources.getString(R.string.amivoice_result)
                );
                // 設定値から精度を取得.
                double confidenceValue = Double.valueOf(String.valueOf(
                        resourceConfig.getFloat(mContext, R.dimen.STT_CONFIDENCE)));

                // jsonから精度を取得.
                confidenceObject = confidenceArray.getJSONObject(0);
                // Only the first element of the result array is checked; an empty array makes
                // getJSONObject(0) throw JSONException, which becomes the analyze-JSON error
                // below.
                confidence = confidenceObject.getDouble(
                                resources.getString(R.string.amivoice_confidence));
                logger.info("json confidence = " + confidence);
                // A confidence exactly equal to the threshold counts as a pass.
                if (confidence >= confidenceValue) {
                    // 設定値以上の場合はメッセージを取得.
                    message = jsonObject.getString(
                            resources.getString(R.string.amivoice_message));
                    logger.debug("message = " + message);
                } else {
                    // 設定値未満の場合.
                    throw new STTException(SpeechResultCode.RESULT_SPEECH_TO_TEXT_LOW_CONFIDENCE_ERROR);
                }

            } else {
                // 処理結果が失敗の場合.
                SpeechResultCode resultCode = appUtils.getConvertErrorCode(mContext, code);
                // The raw server code is kept so callers can read it back through getValue.
                throw new STTException(resultCode, code);
            }
        } catch (JSONException e) {
            // A non-JSON body and a missing key both end here; the exception's simple class name
            // becomes the detail value.
            logger.error(e.toString());
            // JSON解析エラーの場合.
            throw new STTException(SpeechResultCode.RESULT_SPEECH_TO_TEXT_ANALYZE_JSON_ERROR,
                    e.getClass().getSimpleName());
        } finally {
            logger.debug("analyzeJson END");
        }
        // Reached only on the success path, so message holds whatever the reply's message field
        // contained.
        return message;
    }

    /**
     * 音声文字変換を実行します.
     *
     * @param waveBuff
     *          WAVのバイトデータ
     * @return 変換文字列
     * @throws STTException 例外
     */
    private String speechToText(final ByteArrayOutputStream waveBuff) throws STTException {
        // Builds the endpoint from the configured protocol, authority and path, sends the API key,
        // duration type and WAV bytes as form fields, and hands the raw reply to analyzeJson.
        logger.debug("speechToText START");
        String message = null;     // サーバーレスポンス.
        // Resources生成.
        Resources resources = mContext.getResources();
        // 設定値クラス生成.
        ResourceConfig resourceConfig = ResourceConfig.getInstance();

        String protocol = resourceConfig.getString(mContext, R.string.amivoice_protocol); // プロトコル.
        String authority = resourceConfig.getString(mContext, R.string.amivoice_authority);   // URL.
        String path = resourceConfig.getString(mContext, R.string.amivoice_path);   // Path.

        // URL作成.
        Uri.Builder builder = new Uri.Builder()
                .scheme(protocol)
                .authority(authority)
                .path(path);

        logger.debug("url = " + builder.build().toString());

        // ファイル名切り出し.
        String fileName = mFilePath.substring(mFilePath.lastIndexOf(File.separator) + 1);
        // Form field names come from string resources, while their values come from
        // ResourceConfig; a path ending in /rec/a.amr, for example, gives the upload name a.amr.
        String apiKey = resources.getString(R.string.amivoice_apikey);   // APIKEY.
        String durationType = resources.getString(R.string.amivoice_durationtype);  // durationtype.
        String filePart = resources.getString(R.string.amivoice_filepart);   // File_Part.
        // apikey設定値を取得.
        String amiVoiceAPIKey = resourceConfig.getString(mContext, R.string.amivoice_API_KEY);
        // durationtype設定値を取得.
        String amiVoiceAPIValue = resourceConfig.getString(
                mContext, R.string.amivoice_durationtype_value);

        MultipartPostRequest multipart = null;

        try {
            // マルチパートアップロード用オブジェクト作成.
            multipart = new MultipartPostRequest(mContext, builder.build().toString(), "UTF-8");
            // APIKEY登録.
            multipart.writeFormField(apiKey, amiVoiceAPIKey);
            // durationtype登録.
            multipart.writeFormField(durationType, amiVoiceAPIValue);
            // ファイル登録.
            multipart.writeFileField(filePart, fileName, waveBuff);

            // 音声認識サーバーへ送信.
            String serverResponse = multipart.readResponse();
            // レスポンスを保持.
            message = serverResponse;

            // The byte count divided by 16 is passed to the manager as voice time, so 32,000 bytes
            // gives 2,000. It is set before JSON analysis, so it is recorded even when analyzeJson
            // then throws.
            long byteDate = waveBuff.toByteArray().length / 16;
            logger.debug("wav byte ⇒ time = " + byteDate);
            mSpeechToTextManager.setVoiceTime(byteDate);

            // レスポンス(Json)解析.
             message = analyzeJson(message);
        } catch (IOException e) {
            // 上記処理で、ネットワークエラーや入出力処理エラー発生時.
            logger.error(e.toString() + ":" + e.getClass().getSimpleName());
            // Network or stream failures during the request become a network-error STTException,
            // with the exception's class name as detail.
            throw new STTException(SpeechResultCode.RESULT_SPEECH_TO_TEXT_NETWORK_ERROR,
                    e.getClass().getSimpleName());
        } catch (STTException e) {
            // An STTException from analyzeJson is logged with its detail and rethrown unchanged,
            // keeping its result code.
            logger.error(e.toString() + ":" + e.getValue());
            // 上記処理で、JSON解析エラーが発生時.
            throw e;
        }

        logger.debug("speechToText END");

        return message;
    }

    /*
     * (non-Javadoc)
     * @see jp.norvemex.mb.amcn.stt.SpeechToText#execute(jp.norvemex.mb.amcn.AppBean, java.lang.String, boolean)
     */
    @Override
    public String execute(AppBean appBean, String filePath, boolean tokenError) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see jp.norvemex.mb.amcn.stt.SpeechToText#execute(
     *     jp.norvemex.mb.amcn.stt.SpeechToTextManager, java.lang.String, boolean)
     */
    @Override
    public String execute(SpeechToTextManager speechToTextManager, String filePath, boolean tokenError) throws STTException {
        // The fields must be set first, because speechToText and analyzeJson read mContext,
        // mFilePath and mSpeechToTextManager.
        String message;
        // SpeechToTextManager保持.
        mSpeechToTextManager = speechToTextManager;
        AppBean appBean = speechToTextManager.getAppBean();
        // Context保持.
        mContext = appBean.getApplicationContext();

        // ファイルパス保持.
        mFilePath = filePath;

        // WAVに変換.
        ByteArrayOutputStream waveBuff = FileUtil.convertToWav(
                StorageDirUtil.getDownloadFile(mContext, filePath));
        // A null buffer from convertToWav means conversion failed. tokenError is not consulted on
        // this path, so a null buffer always throws.
        if (waveBuff == null) {
            logger.debug("wav conversion error");
            // WAV変換エラー.
            throw new STTException(SpeechResultCode.RESULT_WAV_CONVERT_ERROR);
        }
        // The WAV size in bytes is recorded on the manager before the upload, so it is set even if
        // the request later fails.
        int length = waveBuff.toByteArray().length;
        mSpeechToTextManager.setWAVFileSize(length);
        // 音声文字変換.
        message = speechToText(waveBuff);

        return message;
    }

}
