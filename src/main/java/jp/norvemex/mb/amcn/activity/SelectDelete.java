/*
 * Lists stored messages with checkboxes and deletes the chosen ones. A SelectionAdapter records
 * the choice as selected ids, or in inverted (select-all) mode as excluded ids, and getSelectedIds
 * resolves either form to one id list. A confirmed delete starts DeleteWorker on a new thread,
 * which posts report tasks back through handler. Each report either shows its dialog at once or,
 * while the screen is stopped, saves its tag for onResume and broadcasts it. Positive clicks on
 * the result dialogs finish the screen, returning an update flag when anything was deleted. The
 * list and the selection survive recreation through the instance state bundle.
 */
package jp.norvemex.mb.amcn.activity;

import app.settings.AudioRouteSettings;

import R.DbHelper;
import R.ListViewQueryManager;

import app.contact.ContactInfoCache;
import app.model.ServerSettings;
import app.telephony.ui.AppUtils;
import app.tracklist.SelectionAdapter;

import app.log.Logger;
import app.log.LoggerFactory;

import dialog.AlertDialogFragment;

import jp.norvemex.mb.amcn.R;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 一括削除画面
 */
public class SelectDelete extends BaseActivity implements AdapterView.OnItemClickListener, AlertDialogFragment.DialogCallback {
	/** ログ用オブジェクト */
	public static Logger LOG2 = LoggerFactory.getLogger(SelectDelete.class, "SelectDelete");

	/** リストビュー */
	private ListView listView;

	/**
	 * listView設定用のリスト
	 */
	private List items;

	/** オプションメニューのSELECT_ALLボタンとSELECT_NONEボタンの制御に使用する */
	private boolean selectAll = true;

	/** リストビューのアダプタ（選択状態を保持する） */
	private SelectionAdapter adapter;

	/**
	 * 画面描画更新用Handler
	 */
	Handler handler = new Handler();

	/**
	 * 画面が停止したかどうか
	 */
	private AtomicBoolean screenStopped;

	/**
	 * 受信したダイアログの表示を依頼するブロードキャストのレシーバー
	 */
	private DialogChangeReceiver dialogChangeReceiver;


	/**
	 * Order matters here: the list and adapter are built before screenStopped and the dialog
	 * receiver exist, and both of those must exist before onResume runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG2.debug("onCreate START");
		
		final ActionBar actionbar = getActionBar();

		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}


		setContentView(R.layout.select_delete_activity);
		final AppUtils appUtils = AppUtils.getInstance();
		AudioRouteSettings settings = AudioRouteSettings.getInstance();
		// Volume keys then adjust the stream chosen by the audio route setting.
		if(settings.isVoiceCallStream()){
			LOG2.debug("onCreate : STREAM_VOICE_CALL");
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		} else {
			LOG2.debug("onCreate : STREAM_MUSIC");
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		// A fresh start clears the count and tag saved by an earlier run, so stale results are not
		// restored, and then loads from the database.
		if(savedInstanceState == null){
			appUtils.clearSavedDeletedCount(getApplicationContext());
			appUtils.clearSavedDeleteDialogTag(getApplicationContext());
			initData();
		} else {
			restoreData(savedInstanceState);
		}

		this.screenStopped = new AtomicBoolean(false);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jp.norvemex.mb.amcn.action.DELETE_DIALOG_CHANGE");
		this.dialogChangeReceiver = new DialogChangeReceiver();
		// The receiver is unregistered in onDestroy; reports sent through createDialogChangeIntent
		// arrive here while this screen is alive.
		appUtils.registerReceiverCompat(this, this.dialogChangeReceiver, intentFilter);
		LOG2.debug("onCreate END");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.select_delete_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LOG2.debug("onDestroy START");

		releaseData();
		unregisterReceiver(this.dialogChangeReceiver);
		LOG2.debug("onDestroy END");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Selection is keyed by the message id, the same value getSelectedIds returns and
		// DeleteWorker deletes by.
		final ServerSettings data = (ServerSettings)this.adapter.getItem(position);
		final CheckBox checkBox = (CheckBox)view.findViewById(R.id.list_check );
		// The checkbox is toggled first, and its new state is then recorded in the adapter under
		// the message id.
		checkBox.setChecked(!checkBox.isChecked());
		this.adapter.setChecked(data.getId(), checkBox.isChecked());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		switch(itemId){
		case R.id.action_select_all:
			//全選択
			this.adapter.setInverted(true);
			this.adapter.clearSelection();

			checkAll();
			// With selectAll false, onPrepareOptionsMenu shows the deselect item instead;
			// invalidateOptionsMenu triggers that swap.
			this.selectAll = false;

			invalidateOptionsMenu();
			break;

		case R.id.action_deselect_all:
			//全選択解除
			this.adapter.setInverted(false);
			this.adapter.clearSelection();

			uncheckAll();
			this.selectAll = true;

			invalidateOptionsMenu();
			break;

		case R.id.action_delete:
			onDeleteClicked();
			break;

		// Up navigation returns a cancelled result and skips the super call.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		// Exactly one of the two selection items is visible at a time, driven by selectAll.
		if(this.selectAll){
			menu.findItem(R.id.action_select_all).setVisible(true);
			menu.findItem(R.id.action_deselect_all).setVisible(false);
		} else {
			menu.findItem(R.id.action_select_all).setVisible(false);
			menu.findItem(R.id.action_deselect_all).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LOG2.debug("onResume START");

		final AppUtils appUtils = AppUtils.getInstance();
		// Clearing the flag here lets report tasks that run from now on show their dialog
		// directly.
		this.screenStopped.set(false);

		final String restoreDialogTag = appUtils.getSavedDeleteDialogTag(getApplicationContext());
		final int savedDeletedCount = appUtils.getSavedDeletedCount(getApplicationContext());
		if (!TextUtils.isEmpty(restoreDialogTag)) {
			LOG2.debug("restore dialog tag :" + restoreDialogTag);

			// The saved dialog is shown only while the "deleting" progress dialog is still present
			// and showing. For example, a deletion that finishes while the screen is stopped saves
			// "complete_delete"; on return the progress dialog is swapped for the completion
			// dialog with the saved count.
			final Fragment fragment = getFragmentManager().findFragmentByTag("deleting");
			if (fragment != null && fragment instanceof DialogFragment) {
				final DialogFragment dialogFragment = (DialogFragment) fragment;
				final Dialog dialog = dialogFragment.getDialog();
				if (dialog.isShowing()) {
					dismissDialog("deleting");
					if ("error_delete_db".equals(restoreDialogTag)) {
						appUtils.buildDialogForTag(this, "error_delete_db");
					} else if ("error_delete_file".equals(restoreDialogTag)) {
						appUtils.buildDialogForTag(this, "error_delete_file");
					} else if ("complete_delete".equals(restoreDialogTag)) {
						showCompleteDialog(savedDeletedCount);
					}
				}
			}

			// The tag is cleared in every case, so a saved result is shown at most once. The deleted
			// count stays for an error, whose confirmation in onPositiveClick reads it.
			if (!"error_delete_db".equals(restoreDialogTag) && !"error_delete_file".equals(restoreDialogTag)) {
				appUtils.clearSavedDeletedCount(getApplicationContext());
			}
			appUtils.clearSavedDeleteDialogTag(getApplicationContext());
		}
		LOG2.debug("onResume END");
	}

	/**
	 * The adapter's id sets become long[] so the bundle can hold them. The inverted flag is stored
	 * as "isSelectAll", and the list itself is saved so restoreData can skip the database.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LOG2.debug("onSaveInstanceState START");

		if (this.adapter != null) {
			final List<Long> exclusionTarget = new ArrayList<Long>(this.adapter.getExcludedIds());
			final long[] excludedIds = new long[exclusionTarget.size()];
			for (int index = 0; index < exclusionTarget.size(); index++) {
				excludedIds[index] = exclusionTarget.get(index);
			}
			outState.putLongArray("selectiveExclusion", excludedIds);

			final List<Long> targets = new ArrayList<Long>(this.adapter.getSelectedIds());
			final long[] selectionTarget = new long[targets.size()];

			for (int index = 0; index < targets.size(); index++) {
				selectionTarget[index] = targets.get(index);
			}
			outState.putLongArray("selectionTarget", selectionTarget);

			outState.putBoolean("isSelectAll", this.adapter.isInverted());
		}

		if (this.items != null) {
			outState.putSerializable("listData", new ArrayList<ServerSettings>(this.items));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LOG2.debug("onStop START");
		// While stopped, canShowDialog returns false, so results are deferred through the saved
		// tag.
		this.screenStopped.set(true);
		LOG2.debug("onStop END");
	}

	/**
	 * 削除完了ダイアログを表示する。
	 *
	 * @param savedDeletedCount 削除件数
	 */
	public void showCompleteDialog(final int savedDeletedCount) {
		final AppUtils appUtils = AppUtils.getInstance();
		final Resources r = getResources();
		final String tag = "complete_delete";
		final String title = r.getString(R.string.complete);
		// The message is the deleted text, the number and the pieces text joined together; a count
		// of 3 gives deleted + "3" + pieces.
		final String message = getString(R.string.deleted)
				+ Integer.toString(savedDeletedCount) + getString(R.string.pieces);
		final String positiveButtonTitle = r.getString(R.string.ok);
		final String negativeButtonTitle =null;
		final Bundle extraParams = null;
		final boolean hasList = false;

		appUtils.showDialog(SelectDelete.this,tag,title,message,positiveButtonTitle,
				negativeButtonTitle,extraParams, hasList, false);
	}

	public void onDeleteClicked() {
		final AppUtils appUtils = AppUtils.getInstance();

		// An empty selection shows the "no_select" dialog instead, so this path never starts a
		// deletion with no ids.
		if (getSelectedIds().size() == 0) {
			appUtils.buildDialogForTag(this,  "no_select");
		} else {
			 showConfirmDialog();
		}
	}

	public void showConfirmDialog() {
		final AppUtils appUtils = AppUtils.getInstance();

		appUtils.buildDialogForTag(this,  "confirm_delete");
	}

	/**
	 * ダイアログのクリック対応を行う。
	 */
	@Override
	public void onDialogNegativeClick(String tag,Bundle data) {
		LOG2.debug("onNegativeButtonClicked");
	}

	@Override
	public void onPositiveClick(String tag,Bundle data) {
		LOG2.debug("onPositiveButtonClicked");

		final AppUtils appUtils = AppUtils.getInstance();
		// The count is read before both saved values are cleared; every positive click clears
		// them.
		final int savedDeletedCount = appUtils.getSavedDeletedCount(getApplicationContext());

		appUtils.clearSavedDeletedCount(getApplicationContext());
		appUtils.clearSavedDeleteDialogTag(getApplicationContext());

		if ("confirm_delete".equals(tag)) {
			deleteData();
		} else if("complete_delete".equals(tag)){
			this.finishWithUpdate();
		} else if("error_delete_file".equals(tag)){
			// A positive count means some messages were deleted before the failure, so the caller
			// is told to refresh; otherwise the screen simply finishes.
			if (savedDeletedCount> 0) {
				this.finishWithUpdate();
			} else {
				finish();
			}
		} else if("error_delete_db".equals(tag)){
			if (savedDeletedCount> 0) {
				this.finishWithUpdate();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onDialogCancelled(String tag,Bundle data) {
	}

    /**
     * データベースからメッセージ情報を取得
     * リストに設定する
     */
    private void initData() {
    	LOG2.debug("initData START");
        // Every message is loaded, and the new adapter starts with no selection.
        ListViewQueryManager manager = new ListViewQueryManager(DbHelper.getInstance(getApplicationContext()));
        items = manager.getAllMessages(getApplicationContext());

        this.listView = (ListView)findViewById(R.id.select_delete_listview);
        this.adapter = new SelectionAdapter(getApplicationContext(), items);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        LOG2.debug("initData END");
    }

    /**
     * データの削除処理
     */
    private void deleteData() {
    	LOG2.debug("deleteData START");

        final AppUtils appUtils = AppUtils.getInstance();
        // The "deleting" tag is the progress dialog that the report tasks, the receiver and
        // onResume dismiss.
        appUtils.showProgressDialog(this, "deleting");

        final ListViewQueryManager manager = new ListViewQueryManager(DbHelper.getInstance(getApplicationContext()));
        // The worker gets its own id list, resolved now, so later selection changes do not alter
        // the running deletion.
        final List<Long> toBeDeleted = new ArrayList<Long>(getSelectedIds());
		final Runnable target = new DeleteWorker(SelectDelete.this, toBeDeleted, manager, appUtils);
		// Deletion runs off the UI thread, and results return through handler, which was created
		// with this activity on the UI thread.
		new Thread(target).start();
    	LOG2.debug("deleteData END");
    }

	boolean canShowDialog() {
		LOG2.debug("isDestroyed :" + isDestroyed());
		LOG2.debug("isScreenStop :" + this.screenStopped.get());
		// This is true only while the activity is neither destroyed nor stopped; report tasks and
		// the receiver use it to choose between showing a dialog and deferring it.
		return !isDestroyed() && !this.screenStopped.get();
	}

    private void finishWithUpdate() {
        Intent intent = new Intent();
        // RESULT_OK with this flag set to 1 tells the caller its list changed.
        intent.putExtra("ACTIVITY_RESULT_LIST_UPDATE_FLG",1);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 今回の削除対象メッセージの ID 一覧を求めます。
     *
     * @return 削除対象メッセージの ID 一覧
     */
	private List<Long> getSelectedIds() {
		final List<Long> selectedIds = new ArrayList<Long>();
		// In inverted mode the result is every listed id not excluded, in list order: ids 1, 2 and
		// 3 with 2 excluded give [1, 3]. This needs adapter and items to be set.
		if (this.adapter.isInverted()) {
			for (ServerSettings message: (List<ServerSettings>)this.items) {
				if (!this.adapter.getExcludedIds().contains(message.getId())) {
					selectedIds.add(message.getId());
				}
			}
		} else {
			selectedIds.addAll(this.adapter.getSelectedIds());
		}
		return selectedIds;
	}



    /**
     * 画面破棄時のリソース解放
     */
    private void releaseData() {
    	LOG2.debug("releaseObject START");
        // Cleanup runs only when a list was built; the contact cache below is cleared in every
        // case.
        if(listView != null){
            final int listLength = listView.getChildCount();
            for (int i = 0; i < listLength; i++) {
                // The two images in each attached row are cleared so their bitmaps are no longer
                // held by the views.
                final ImageView listIcon = (ImageView)listView.getChildAt(i).findViewById(R.id.list_icon);
                listIcon.setImageBitmap(null);
                final ImageView listDecoder = (ImageView)listView.getChildAt(i).findViewById(R.id.list_decoded);
                listDecoder.setImageBitmap(null);
            }
            listView.setAdapter(null);

            listView=null;
            adapter.releaseCaches();
            adapter.clear();
            adapter =null;
            items.clear();
            items=null;
        }
        //キャッシュをクリア
        final ContactInfoCache cache = ContactInfoCache.getInstance();
        cache.clear();
        LOG2.debug("releaseObject END");
    }

    private void restoreData(Bundle savedInstanceState) {
    	LOG2.debug("restoreData START");
        items = new ArrayList<ServerSettings>();
        // The saved list is used only when it is a non-empty ArrayList, and only its
        // ServerSettings elements are kept. In every other case the code falls back to initData,
        // and any saved selection is then ignored.
        Serializable i = savedInstanceState.getSerializable("listData");
        if (i == null) {
        	items = null;
        } else if (i instanceof ArrayList) {
        	items = new ArrayList<ServerSettings>();
        	ArrayList<?> restoreList = (ArrayList<?>) i;
        	if (restoreList.size() > 0) {
        		for (int index = 0; index < restoreList.size(); index++) {
        			final Object uncheckedItem = restoreList.get(index);
        			if (uncheckedItem instanceof ServerSettings) {
        				items.add((ServerSettings)uncheckedItem);
        			}
        		}
        	} else {
        		items = null;
        	}
        } else {
        	items = null;
        }
        if (items == null) {
            initData();
        } else {
        	listView = (ListView)findViewById(R.id.select_delete_listview);
        	adapter = new SelectionAdapter(getApplicationContext(), items);
        	final long[] selectionTarget = savedInstanceState.getLongArray("selectionTarget");
            final Set<Long> selectionTargets = new HashSet<Long>();
            if (selectionTarget != null) {
            	for (long id: selectionTarget) {
            		selectionTargets.add(id);
            	}
            }
            // Each saved set is handed to the adapter only when it is non-empty.
            if (selectionTargets.size() != 0) {
                adapter.setSelectedIds(new HashSet<Long>(selectionTargets));
            }

            final long[] excludedIds = savedInstanceState.getLongArray("selectiveExclusion");
            final Set<Long> exclusionTargets = new HashSet<Long>();
            if (excludedIds != null) {
            	for (long id: excludedIds) {
            		exclusionTargets.add(id);
            	}
            }
            if (exclusionTargets.size() != 0) {
                adapter.setExcludedIds(new HashSet<Long>(exclusionTargets));
            }

            adapter.setInverted(savedInstanceState.getBoolean("isSelectAll"));
            // selectAll is the opposite of inverted, so the menu shows the item that matches the
            // restored mode.
            selectAll = !adapter.isInverted();

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            LOG2.debug("restoreData END");
        }
    }

    /**
    * 選択解除
    */
    private void uncheckAll() {
        if (listView != null) {
            final int listLength = listView.getChildCount();
            try {
            	// Only the rows currently attached to the ListView are touched here. A
            	// NullPointerException is logged and the loop stops.
            	for (int i = 0; i < listLength; i++) {
            		final CheckBox checkBox = (CheckBox)listView.getChildAt(i).findViewById(R.id.list_check );
            		if(null != checkBox){
            			checkBox.setChecked(false);
            		}
            	}
            } catch (final NullPointerException ex) {
                // ログ出力のみ
                LOG2.error(ex.toString());
            }
        }
    }

    /**
     * 全選択
     */
    private void checkAll() {
        if (listView != null) {
            final int listLength = listView.getChildCount();
            try {
            	// As in uncheckAll, only attached rows change; the selection itself is already set
            	// in the adapter by the caller.
            	for (int i = 0; i < listLength; i++) {
            		final CheckBox checkBox = (CheckBox)listView.getChildAt(i).findViewById(R.id.list_check );
            		if(null != checkBox){
            			checkBox.setChecked(true);
            		}
            	}
            } catch (final NullPointerException ex) {
                // ログ出力のみ
                LOG2.error(ex.toString());
            }
        }
    }

	public void dismissDialog(String tag) {
		// This defaults to dismissAllowingStateLoss, since callers such as posted tasks and the
		// receiver may run after instance state was saved.
		dismissDialog(tag, true);
	}

	public void dismissDialog(String tag, boolean allowLoss) {
		// Nothing happens when no fragment has this tag or the fragment is not a DialogFragment.
		final Fragment fragment = getFragmentManager().findFragmentByTag(tag);
		if ((fragment != null) && (fragment instanceof DialogFragment)) {
			if (allowLoss) {
				((DialogFragment)fragment).dismissAllowingStateLoss();
			} else {
				((DialogFragment)fragment).dismiss();
			}
		}
	}

	public void showDbError() {
		final AppUtils appUtils = AppUtils.getInstance();
		appUtils.buildDialogForTag(this,  "error_delete_db");
	}

	public void showFileError() {
		final AppUtils appUtils = AppUtils.getInstance();
		appUtils.buildDialogForTag(this,  "error_delete_file");
	}

	SelectDelete getHostActivity() {
		// Report tasks send their broadcast through this activity.
		return SelectDelete.this;
	}

	Intent createDialogChangeIntent(final String newDialogTag) {
		final Intent intent = new Intent();
		// This action matches the filter registered in onCreate, and the receiver reads the
		// "dialog_tag" extra.
		intent.setAction("jp.norvemex.mb.amcn.action.DELETE_DIALOG_CHANGE");
		intent.putExtra("dialog_tag", newDialogTag);
		return intent;
	}

	//ダイアログを表示するためのレシーバー
	private class DialogChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final AppUtils appUtils = AppUtils.getInstance();
			final String dialogTag = intent.getStringExtra("dialog_tag");

			// If the screen cannot show dialogs when the broadcast arrives, nothing is done here;
			// the tag saved by the report task is then handled in onResume.
			if (canShowDialog()) {
				dismissDialog("deleting");
				appUtils.buildDialogForTag(getHostActivity(), dialogTag);
			}
		} // / end of public void onReceive(Context context, Intent intent)
	} // / end of private class DialogChangeReceiver extends BroadcastReceiver
}
