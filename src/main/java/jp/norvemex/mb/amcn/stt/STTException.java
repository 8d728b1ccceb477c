package jp.norvemex.mb.amcn.stt;

import app.network.SpeechResultCode;

/**
 * SpeechToTextの例外クラス.
 *
 */
public class STTException extends Exception {

    /** タスクステータス結果. */
    private SpeechResultCode mTaskstatus;

    /** エラー詳細値. */
    private String mValue;

    /**
     * 結果コードを保持するコンストラクタ.
     *
     * @param taskstatus
     *          タスクステータス結果
     */
    public STTException(final SpeechResultCode taskstatus) {
        // Neither constructor passes a message or cause to Exception, so the result code and the
        // detail value are the only information carried.
        super();
        mTaskstatus = taskstatus;
    }

    /**
     * 結果コード保持するコンストラクタ.
     *
     * @param taskstatus
     *          タスクステータス結果
     * @param value
     *          エラー詳細値
     */
    public STTException(final SpeechResultCode taskstatus, final String value) {
        super();
        mTaskstatus = taskstatus;
        mValue = value;
    }

    /**
     * タスクステータス結果を返します.
     * @return タスクステータス結果(SpeechResultCode)
     */
    public SpeechResultCode getTaskstatus() {
        return mTaskstatus;
    }

    /**
     * エラー詳細を返します.
     * @return エラー詳細
     */
    public String getValue() {
        // Null when the one-argument constructor was used.
        return mValue;
    }
}
