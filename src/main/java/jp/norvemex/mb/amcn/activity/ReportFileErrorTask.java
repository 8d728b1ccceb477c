/*
 * Posted by DeleteWorker when a message file cannot be deleted. On the UI thread it swaps the
 * progress dialog for the file error dialog. Otherwise it saves "error_delete_file" for onResume
 * and broadcasts that tag.
 */
package jp.norvemex.mb.amcn.activity;

/**
 * ファイル削除失敗を通知する。画面が表示できない場合はタグを保存してブロードキャストする。
 */
class ReportFileErrorTask  implements Runnable {
	final DeleteWorker worker;

	ReportFileErrorTask(DeleteWorker worker)
	{
		this.worker = worker;
	}

	@Override
	public void run() {
		if (this.worker.activity.canShowDialog()) {
			this.worker.activity.dismissDialog("deleting");
			this.worker.activity.showFileError();
		} else {
			this.worker.appUtils.setSavedDeleteDialogTag(
					this.worker.activity.getApplicationContext(), "error_delete_file");

			this.worker.activity.getHostActivity()
					.sendBroadcast(this.worker.activity.createDialogChangeIntent("error_delete_file"));
		}
	}
}
