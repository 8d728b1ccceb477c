/*
 * Turns a SpeechResultCode into user feedback. With useDialog it broadcasts a dialog action or
 * records a pending dialog tag through AppUtils. Without it, it posts a status-bar notification
 * selected by a numeric type through NotificationHelper. Success first clears every notification,
 * and cancel or setting-change results notify nothing. After the result branch, a positive
 * new-message count or a force-update flag can add a new-message notice and a list-refresh
 * broadcast.
 */
package app.network;

import app.log.Logger;
import app.log.LoggerFactory;
import app.telephony.ui.AppUtils;
import app.util.NotificationHelper;

import android.content.Context;
import android.content.Intent;

import dialog.MessageDownloadReceiver;

public abstract class ResultNotifier {
	
	public static void notifyResult(Context context, boolean useDialog, SpeechResultCode resultCode,
                                    int dispNewMsgCount, boolean isOnForceUpdate){

		Logger log = LoggerFactory.getLogger(ResultNotifier.class, "ViewManager");
		
    	MessageDownloadReceiver receiver = MessageDownloadReceiver.getInstance();
    	AppUtils appUtils = AppUtils.getInstance();
        try {
			log.debug("START");

            // Clearing all notification types first keeps earlier error notices from staying
            // visible after a successful fetch.
            if(resultCode == SpeechResultCode.RESULT_SUCCESS) {
				NotificationHelper.cancelAllTypes(context);
				if(useDialog) {
					// If no receiver is registered, the result dialog tag is saved. The "zerol" tag
					// is chosen when getSavedDownloadedCount returns 0.
					if(receiver.isReceiverRegistered()) {
						// A registered receiver gets the result as a broadcast that carries the
						// force-update flag; otherwise only a tag is stored for later display.
						Intent dialogIntent = new Intent("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_ALL_MESSAGE_DOWNLOAD");
						dialogIntent.putExtra("isForceUpdateGetVoiceRequest", isOnForceUpdate);
						context.sendBroadcast(dialogIntent);
					}
					else {
						if (appUtils.getSavedDownloadedCount(context) == 0) {
							appUtils.setSavedDownloadDialogTag(context,
									"get_message_success_zerol");
						} else {
							appUtils.setSavedDownloadDialogTag(context,
									"get_message_success");
						}
					}
				}

			} else if(resultCode == SpeechResultCode.RESULT_CONNECTION_CANCEL) {
				// ユーザが中断を選択した場合は何も通知しない

			} else if(resultCode == SpeechResultCode.RESULT_SETTING_CHANGE) {
				// 設定変更により終了した場合は何も通知しない

			} else if(resultCode == SpeechResultCode.RESULT_CERTIFICATION_ERROR) {
        		// Dialog mode passes an action, a dialog tag and 0 to notifyAction; notification
        		// mode uses type 1, shared with the UPS membership error.
        		if(useDialog) {
        			appUtils.notifyAction(
        					context,
        					"jp.norvemex.mb.amcn.dialog.RESULT_ACTION_AUTH_ERROR",
        					"get_message_error_auth",
        					0);
        		} else {
        			NotificationHelper.showNotify(context, 1);
				}

			} else if(resultCode == SpeechResultCode.RESULT_UPS_NO_MEMBER_ERROR) {
				if(useDialog) {
					appUtils.notifyAction(
							context,
							"jp.norvemex.mb.amcn.dialog.RESULT_ACTION_UPS_NO_MEMBER_AUTH_ERROR",
							"get_message_error_ups",
							0);
				} else {
					NotificationHelper.showNotify(context, 1);
				}
			} else if(resultCode == SpeechResultCode.RESULT_SD_CAPACITY_ERROR ||
					resultCode == SpeechResultCode.RESULT_SD_UNMOUNTED_ERROR ||
					resultCode == SpeechResultCode.RESULT_SD_IO_ERROR) {
				if(useDialog) {
					appUtils.notifyAction(
							context,
							"jp.norvemex.mb.amcn.dialog.RESULT_ACTION_SDCARD_ERROR",
							"get_message_error_sd",
							0);
				} else {
					NotificationHelper.showNotify(context, 2);
				}

        	}
        	else {
        		if(useDialog) {
        			appUtils.notifyAction(
        					context,
        					"jp.norvemex.mb.amcn.dialog.RESULT_ACTION_NETWORK_ERROR",
        					"get_message_error_network",
        					0);
        		} else {
        			NotificationHelper.showNotify(context, 0);
        		}
        	}

            // 新着メッセージがあるかアップデートリクエストが実施された場合LIstViewを更新する
            if((dispNewMsgCount > 0 || isOnForceUpdate) && !useDialog) {
            	// 新着メッセージ通知
            	if(dispNewMsgCount > 0) {
                    NotificationHelper.showNotify(context, 6);
				}
            	// Receiver起床
                Intent listViewUpdate = new Intent();
                listViewUpdate.setAction("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.UPDATE");
                context.sendBroadcast(listViewUpdate);
            }
		} finally {
			log.debug("END");
		}
	}

}
