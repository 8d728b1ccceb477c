package app.network;

/**
 * Update check outcome, from none through optional to forced.
 */
public enum UpdateResult {
	
	// 最新バージョン
	RESULT_NO_UPDATE,
	
	// 任意アップデート
	RESULT_UPDATE,

	// 強制アップデート
	RESULT_FORCED_UPDATE

}
