/*
 * Base for the app's activities. Each instance finishes itself when it receives the app-wide
 * all-finish broadcast. On API 35 and later it also pads its content view by the system bar and
 * display cutout insets. The receiver is registered in onCreate and unregistered in onDestroy, so
 * subclasses must call both super methods.
 */
package jp.norvemex.mb.amcn.activity;

import app.log.Logger;
import app.log.LoggerFactory;

import app.telephony.ui.AppUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

/**
 * <pre>
 * 各Activityの共通機能を集約する。
 * 全Activity終了要求を受け取った場合に終了処理を行う。
 * </pre>
 */
public abstract class BaseActivity extends Activity {
	/** ログ用オブジェクト */
	public static Logger LOG = LoggerFactory.getLogger(BaseActivity.class, "BaseActivity");

	/**
	 * 全Activity終了要求を受信した場合、当Activityを終了する。
	 */
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LOG.debug("onReceive action = " + action);

			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final AppUtils appUtils = AppUtils.getInstance();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jp.norvemex.mb.amcn.ACTION_ACTIVITY_ALL_FINISH");
		// This registration pairs with the unregisterReceiver call in onDestroy; without that call
		// the receiver would outlive the activity.
		appUtils.registerReceiverCompat(this, finishReceiver, intentFilter);

		// システムバーの領域分だけコンテンツに余白を設定する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			// The listener runs on every insets dispatch and reapplies the light status bar each
			// time. Returning CONSUMED stops the insets from reaching child views, so they are not
			// padded a second time.
			getWindow().findViewById(android.R.id.content).setOnApplyWindowInsetsListener((view, windowInsets) -> {
				AppUtils.getInstance().setLightStatusBar(BaseActivity.this);
				final Insets insets = windowInsets.getInsets(
						WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout());
				// Apply the insets paddings to the view.
				view.setPadding(insets.left, insets.top, insets.right, insets.bottom);

				return WindowInsets.CONSUMED;
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.finishReceiver);
	}
}
