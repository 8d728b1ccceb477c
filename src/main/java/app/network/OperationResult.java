/*
 * Two-constant outcome type with no data beyond which constant is chosen.
 */
package app.network;

/**
 * 接続処理中の通信／解析にて成功／失敗を示す列挙型
 */
public enum OperationResult {
    RESULT_SUCCESS,
    RESULT_FAILED
}
