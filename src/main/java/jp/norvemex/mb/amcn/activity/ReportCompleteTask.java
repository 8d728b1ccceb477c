/*
 * Runs on the UI thread once every deletion succeeds. If the screen can show dialogs, it shows the
 * completion dialog with the count. Otherwise it saves the "complete_delete" tag for onResume and
 * broadcasts it to the activity's DialogChangeReceiver.
 */
package jp.norvemex.mb.amcn.activity;

/**
 * 削除完了を通知する。画面が表示できない場合はタグを保存してブロードキャストする。
 */
class ReportCompleteTask implements Runnable {
		final DeleteWorker worker;
		final int count;

		ReportCompleteTask(DeleteWorker worker, int count) {
			this.worker = worker;
			this.count = count;

		}

		@Override
		public void run() {
			if (this.worker.activity.canShowDialog()) {
				this.worker.activity.dismissDialog("deleting");
				this.worker.activity.showCompleteDialog(this.count);
			} else {
				this.worker.appUtils.setSavedDeleteDialogTag(
						this.worker.activity.getApplicationContext(), "complete_delete");

				this.worker.activity.getHostActivity()
						.sendBroadcast(this.worker.activity.createDialogChangeIntent("complete_delete"));
			}
		}
	}
