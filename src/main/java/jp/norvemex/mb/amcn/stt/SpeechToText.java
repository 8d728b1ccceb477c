package jp.norvemex.mb.amcn.stt;

import jp.norvemex.mb.amcn.AppBean;

/**
 * Failures are reported as STTException carrying a SpeechResultCode; results are returned as text.
 */
public interface SpeechToText {

    String execute(SpeechToTextManager speechToTextManager, String filePath, boolean tokenError) throws STTException;

    /**
     * 音声文字変換を実行します.
     *
     * @param appBean アプリの共通データ
     * @param filePath 音声ファイルのパス
     * @param tokenError WAV変換エラー時に例外を投げるか
     * @return 変換結果
     */
    String execute(AppBean appBean, String filePath, boolean tokenError) throws STTException;
}
