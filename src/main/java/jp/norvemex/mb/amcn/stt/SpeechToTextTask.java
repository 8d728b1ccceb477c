/*
 * Runs one speech-to-text conversion as a Callable and records the outcome. It copies the id, path
 * and flag from a SpeechToTextManager when constructed and loads the converter class named in a
 * string resource. It then writes a success or hands a failure to the manager's error handlers,
 * and returns a SpeechResultCode in each case.
 */
package jp.norvemex.mb.amcn.stt;

import app.log.Logger;
import app.log.LoggerFactory;

import android.content.Context;
import android.text.TextUtils;

import app.network.SpeechResultCode;

import java.util.concurrent.Callable;

import R.DbManager;

import jp.norvemex.mb.amcn.R;

/**
 * 音声をテキスト化バックグランド処理
 */
public class SpeechToTextTask implements Callable<SpeechResultCode>
{
    private long mId;
    private String mFilePath;
    private String mSpeechToTextFlag;
    private Logger logger = LoggerFactory.getLogger(SpeechToTextTask.class, "SpeechToTextTask");
    private SpeechToTextManager mSpeechToTextManager = null;
    private Context mContext = null;

    /**
     * コンストラクタ
     * @param context_ context
     * @param speechToTextManager_ 音声テキスト変換バックグランド処理管理
     */
    SpeechToTextTask(Context context_, SpeechToTextManager speechToTextManager_)
    {
        try
        {
            logger.debug("SpeechToTextTask START");
            mContext = context_;
            mSpeechToTextManager = speechToTextManager_;
            // The values are copied once, so later changes to the manager do not reach this task's
            // path or its success update.
            mId = mSpeechToTextManager.getId();
            mFilePath = mSpeechToTextManager.getFilePath();
            mSpeechToTextFlag = mSpeechToTextManager.getSpeechToTextFlag();
            logger.debug("id = " + mId);
            logger.debug("filePath = " + mFilePath);
            logger.debug("speechToTextFlag = " + mSpeechToTextFlag);
        }
        finally
        {
            logger.debug("SpeechToTextTask END");
        }
    }

    /**
     * 音声ファイルのテキスト化処理
     * @return   TaskStatus タスクステータス
     */
    private SpeechResultCode speechToTextProcess()
    {
        try
        {
            logger.debug("speechToTextProcess START");
            String result = null;
            // newInstance needs an accessible no-argument constructor. A missing class, a failed
            // construction or a class that is not a SpeechToText ends in the catch below, which
            // gives RESULT_ERROR and a null flag.
            SpeechToText stt= (SpeechToText)Class.forName(
                                    mContext.getString(R.string.speech_to_text_class)).newInstance();

            try
            {
                // 音声ファイルテキスト化実行
                result = stt.execute(mSpeechToTextManager, mFilePath, false);
            }
            catch (STTException ste)
            {
                // テキスト化処理で例外が発生した場合
                mSpeechToTextManager.sttExceptionControl(ste);
                // The exception's own code becomes the task result, after the manager has mapped
                // it to a database flag.
                return ste.getTaskstatus();
            }

            // テキスト化結果が空の場合
            if (TextUtils.isEmpty(result))
            {
                mSpeechToTextManager.otherErrorControl(true);
                return SpeechResultCode.RESULT_ERROR;
            }

            // DB更新
            // テキスト化したら、テキスト化実行フラグを3に更新
            DbManager.updateSpeechToText(mContext, mId, "3", result);

            return SpeechResultCode.RESULT_SUCCESS;
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | ClassCastException e)
        {
            mSpeechToTextManager.otherErrorControl(false);
            logger.error(e.toString());
            return SpeechResultCode.RESULT_ERROR;
        }
        finally
        {
            logger.debug("speechToTextProcess END");
        }
    }

    /**
     * 音声テキスト化開始
     */
    @Override
    public synchronized SpeechResultCode call()
    {
        // Other runtime exceptions from the converter are not caught. They propagate out of call,
        // and through the returned future's get() when the task runs on the executor.
        SpeechResultCode result = speechToTextProcess();
        logger.debug("resultSpeechToText = " + result);
        return result;
    }
}
