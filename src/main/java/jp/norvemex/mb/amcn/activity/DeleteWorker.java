/*
 * Deletes the chosen messages on a background thread, using one database transaction per id: the
 * row is removed first, then its message file. A transaction commits only when both steps succeed.
 * The first failure stops the loop and posts an error task to the activity's handler; otherwise a
 * completion task is posted with the processed count.
 */
package jp.norvemex.mb.amcn.activity;

import R.ListViewQueryManager;

import app.telephony.ui.AppUtils;

import app.util.FileUtil;

import java.util.List;

/**
 * 選択されたメッセージをDBとファイルから1件ずつ削除し、結果を画面に通知する。
 */
class DeleteWorker implements Runnable {
	final SelectDelete activity;
	final List ids;
	final ListViewQueryManager queryManager;
	final AppUtils appUtils;

	DeleteWorker(SelectDelete activity, List ids, ListViewQueryManager queryManager, AppUtils appUtils) {
		this.activity = activity;
		this.ids = ids;
		this.queryManager = queryManager;
		this.appUtils = appUtils;
	}

	@Override
	public void run() {
		boolean success = true;
		long id;
		final int size = this.ids.size();
		int index = 0;
		for (; index < size; index++) {
			try {
				this.queryManager.beginTransaction();

				id = ((Long) this.ids.get(index)).longValue();

				// The file path comes from the row, so it is read before the row is deleted.
				final String realFileName = this.queryManager.getFilePath(id);
				if (this.queryManager.deleteById(id) == 1) {
					if (FileUtil.deleteMessageFile(this.activity.getApplicationContext(), realFileName)) {
						// Without this call, endTransaction in the finally block rolls back the
						// row deletion, so a failed file keeps its row while earlier ids stay
						// deleted.
						this.queryManager.setTransactionSuccessful();
					} else {
						// index > 0 means earlier ids were committed; a positive saved count later
						// makes onPositiveClick finish with the update result.
						if (index > 0) {
							this.appUtils.setSavedDeletedCount(this.activity.getApplicationContext(), this.ids.size());
						}
						this.activity.handler.post(new ReportFileErrorTask(DeleteWorker.this));
						success = false;
						break;
					}
				} else {
					if (index > 0) {
						this.appUtils.setSavedDeletedCount(this.activity.getApplicationContext(), this.ids.size());
					}
					this.activity.handler.post(new ReportDbErrorTask(DeleteWorker.this));
					success = false;
					break;
				}
			} finally {
				this.queryManager.endTransaction();
			}
		}
		if (success) {
			if (index > 0) {
				this.appUtils.setSavedDeletedCount(this.activity.getApplicationContext(), this.ids.size());
			}
			// After a full pass index equals the list size, so three ids report a count of 3.
			this.activity.handler.post(new ReportCompleteTask(DeleteWorker.this, index));
		}
	}
}
