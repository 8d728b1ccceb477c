/*
 * Result codes for the message download and speech-to-text flow. ResultNotifier treats success,
 * cancel, setting change, certification, UPS membership and the three SD codes separately and
 * shows every other constant as a network error. VmsConnectionManager handles success, setting
 * change and timeout specially, and MultipartPostRequest raises the HTTP status code when a reply
 * is not 200.
 */
package app.network;

public enum SpeechResultCode {

	/** 正常処理 */
	RESULT_SUCCESS,
	
	/** 音声解析初期化終了 */
	RESULT_INITIALIZE_SPEECH_TO_TEXT_SUCCESS,
	
	/** 音声解析データが無い場合 */
	RESULT_SPEECH_TO_TEXT_NO_DATA,
	
	/** 認証なし */
	RESULT_CERTIFICATION_ERROR,
	
	/** UPSメンバー未加入でエラー発生 */
	RESULT_UPS_NO_MEMBER_ERROR,
	
	/** コネクションエラー */
	RESULT_CONNECTION_ERROR,
	
	/** SDカードIOエラー */
	RESULT_SD_IO_ERROR,
	
	/** SDカードアンマウントエラー */
	RESULT_SD_UNMOUNTED_ERROR,

	/** SDカード容量不足エラー */
	RESULT_SD_CAPACITY_ERROR,
	
	/** コネクションキャンセル */
	RESULT_CONNECTION_CANCEL,
	
	/** 設定変更 */
	RESULT_SETTING_CHANGE,
	
	/** サービス停止による中断 */
	RESULT_INTERRUPTED,
	
	/** タイムアウト */
	RESULT_TIMEOUT,
	
	/** icmトークンが板セキュリティで無効*/
	RESULT_TOKEN_ERROR,
	
	/** 音声ファイル変換エラー */
	RESULT_WAV_CONVERT_ERROR,
	
	/** 音声ファイルサイズ０エラー */
	RESULT_WAV_FILE_SIZE_ZERO_ERROR,
	
	/** 音声解析エラー（アクセスエラー等） */
	RESULT_SPEECH_TO_TEXT_ERROR,
	
	/** 音声変字変換に未変換エラー */
	RESULT_SPEECH_TO_TEXT_CONVERT_TO_UNCONVERTED_ERROR,
	
	/** 音声変字変換に不可能エラー */
	RESULT_SPEECH_TO_TEXT_CONVERT_TO_IMPOSSIBLE_CONVERSION_ERROR,
	
	/** 音声解析JSON解析エラー */
	RESULT_SPEECH_TO_TEXT_ANALYZE_JSON_ERROR,
	
	/** 確信度なし */
	RESULT_SPEECH_TO_TEXT_LOW_CONFIDENCE_ERROR,
	
	/** 音声解析用サーバーへのHTTPステータス不正エラー */
	RESULT_SPEECH_TO_TEXT_HTTP_STATUS_ERROR,
	
	/** 音声解析用サーバーへの通信エラー */
	RESULT_SPEECH_TO_TEXT_NETWORK_ERROR,
	
	/** エラー発生 */
	RESULT_ERROR,
}
