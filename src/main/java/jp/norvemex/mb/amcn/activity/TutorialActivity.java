/*
 * Shows a two-page tutorial. The state field holds the page: VoiceMassage is page one, and any
 * other value is page two. refreshButtons brings the buttons and image in line with state after
 * every change. Back on page one finishes with RESULT_OK; on page two it returns to page one. The
 * page is saved as an int across recreation, and on API 34 and later a back callback applies the
 * same rule.
 */
package jp.norvemex.mb.amcn.activity;

import app.log.Logger;
import app.log.LoggerFactory;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import jp.norvemex.mb.amcn.R;

import app.util.MessageType;

/**
 * <pre>
 * チュートリアル画面を表示・制御する。
 * 画面遷移は以下の通り
 * チュートリアル1表示->チュートリアル2表示->呼び出し元画面へ戻る
 * 各画面には、画面移動用のボタンを表示する。
 * 戻るボタンを押せば、前の画面に戻る。
 * 新しいチュートリアル画面が増えたら、画面移動用のボタンも変更すること。
 * チュートリアル1表示時の戻るボタンの動作は呼び出し元画面へ戻るとなる。
 * </pre>
 */
public class TutorialActivity extends BaseActivity {
	/** ログ用オブジェクト */
	public static Logger LOG3 = LoggerFactory.getLogger(TutorialActivity.class, "TutorialActivity");

	/** 表示状態 */
	private MessageType state;

	/**
	 * 現在の表示状態に応じてボタンと画像を切り替える。
	 * 新しいチュートリアル画面を追加する場合も改修すること。
	 */
	private void refreshButtons() {
		final Resources resources = this.getResources();

		final ImageButton leftButton  = (ImageButton)this.findViewById(R.id.tutorial_back_button);
		final ImageButton nextButton  = (ImageButton)this.findViewById(R.id.tutorial_close_button);
		final ImageButton rightButton = (ImageButton)this.findViewById(R.id.tutorial_next_button);
		final ImageView   image       = (ImageView)  this.findViewById(R.id.tutorial_image);

		// On page one only the close button is visible, with the first help image. Any other state
		// shows the back and next buttons with the second image.
		if (this.state == MessageType.VoiceMassage) {
			nextButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
			leftButton.setVisibility(View.INVISIBLE);
			image.setImageDrawable(resources.getDrawable(R.drawable.ic_help1, getTheme()));
		} else {
			nextButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			image.setImageDrawable(resources.getDrawable(R.drawable.ic_help2, getTheme()));
		}
	}

	/**
	 * 1ページ目なら結果OKで呼び出し元へ戻り、それ以外は1ページ目に戻る。
	 */
	@Override
	public void onBackPressed() {
		try {
			LOG3.debug("onBackPressed start");
			// On page one the result is set to OK before the default back handling; on any other
			// page the screen stays and goes back to page one.
			if (this.state == MessageType.VoiceMassage) {
				setResult(RESULT_OK);
				super.onBackPressed();
			} else {
				this.state = MessageType.VoiceMassage;
				this.refreshButtons();
			}
		} finally {
			LOG3.debug("onBackPressed end");
		}
	}

	/**
	 * 左ボタン押下時に呼ばれる。
	 * 1ページ目（VoiceMassage）に戻る。
	 */
	public void onClickLeftButton(View view) {
		LOG3.debug("onClickLeftButton state = " + this.state);
		//チュートリアル1
		this.state = MessageType.VoiceMassage;
		this.refreshButtons();
	}

	/**
	 * 右ボタン押下時に呼ばれる。
	 * 1ページ目なら2ページ目（SpeechToText）に進み、それ以外は結果OKで終了する。
	 */
	public void onClickRightButton(View view) {
		LOG3.debug("onClickRightButton state = " + this.state);

		// From page one this advances to SpeechToText; from any other state it finishes with
		// RESULT_OK.
		if (this.state == MessageType.VoiceMassage) {
			this.state = MessageType.SpeechToText;
			this.refreshButtons();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_layout);
		LOG3.debug("onCreate start");

		if (savedInstanceState != null) {
			// A missing saved value falls back to page one's value.
			int value = savedInstanceState.getInt("tutorialState", MessageType.VoiceMassage.getValue());

			this.state = MessageType.fromValue(value);
		} else {
			this.state = MessageType.VoiceMassage;
		}

		// This runs after state is set, so the first layout matches the restored page.
		this.refreshButtons();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			LOG3.info("Setting onBackInvoked()");

			// This callback mirrors onBackPressed but ends the screen with finish() directly.
			final OnBackInvokedCallback targetClass = new OnBackInvokedCallback() {
				@Override
				public void onBackInvoked() {
					try {
						LOG3.debug("onBackInvoked start");
						if (state == MessageType.VoiceMassage) {
							setResult(RESULT_OK);
							finish();
						} else {
							state = MessageType.VoiceMassage;
							refreshButtons();
						}
					} finally {
						LOG3.debug("onBackInvoked end");
					}
				}
			};
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, targetClass);
		}
		LOG3.debug("onCreate end");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LOG3.debug("onDestroy start");
		// Drawables are detached from the image and buttons before a garbage collection is
		// requested, so their images can be released.
		final ImageView   image = (ImageView)  this.findViewById(R.id.tutorial_image);
		image.setImageDrawable(null);

		final ImageButton leftButton  = (ImageButton)this.findViewById(R.id.tutorial_back_button);
		leftButton.setImageDrawable(null);
		final ImageButton nextButton  = (ImageButton)this.findViewById(R.id.tutorial_close_button);
		nextButton.setImageDrawable(null);
		final ImageButton rightButton = (ImageButton)this.findViewById(R.id.tutorial_next_button);
		rightButton.setImageDrawable(null);
		System.gc();
		LOG3.debug("onDestroy end");
	}

	/**
	 * 表示ページを保存する。
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LOG3.debug("onSaveInstanceState START");

		// State is stored by its int value, which onCreate maps back with fromValue.
		outState.putInt("tutorialState", this.state.getValue());
	}
}
