/*
 * Runs a message download from the activity side and turns its results into dialogs.
 * bindForDownload and bindForCancel start and bind VmsConnectionService with request kind 100 or
 * 200. onServiceBound then either starts the request and shows a progress dialog, or shows a
 * cancel progress dialog and stops the request on a worker thread. The single shared instance
 * registers itself for the result actions in resultFilter, and onReceive turns each one into
 * progress text, a result dialog or an error dialog. While the activity is destroyed or in
 * background, the dialog tag and counts are saved through AppUtils instead, and refreshDialog
 * replays them later. setActivity must run before either bind call, because both use the activity
 * and the serviceIntent it builds.
 */
package dialog;

import app.telephony.ui.AppUtils;
import app.telephony.ui.NetworkSettings;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.WindowManager;
import android.widget.TextView;

import jp.norvemex.mb.amcn.R;
import jp.norvemex.mb.amcn.activity.AmcnActivity;
import jp.norvemex.mb.amcn.vmsconnect.ConnectionManager;
import jp.norvemex.mb.amcn.vmsconnect.VmsConnectionService;
import app.log.Logger;
import app.log.LoggerFactory;

public class MessageDownloadReceiver extends BroadcastReceiver implements ConnectionManager.ConnectionCallback {
   /**
    * Eagerly created single instance: the counts and the registration state live here, so they
    * survive a new activity, which only replaces the activity field.
    */
   private static final MessageDownloadReceiver instance = new MessageDownloadReceiver();
   public static Logger logger = LoggerFactory.getLogger(MessageDownloadReceiver.class, "GetMessageAndTextDialog");
   /**
    * Host used for dialogs, broadcasts, binding and registration; null until setActivity or
    * registerResultReceiver sets it, and every method dereferences it.
    */
   private AmcnActivity activity = null;
   /**
    * Messages received in the current run: reset to 0 when startRequest accepts, raised by one per
    * download broadcast and restored from saved state in refreshDialog. It chooses between the
    * zero and counted result dialogs and decides whether the list is told to update after an error
    * or a cancel.
    */
   private int downloadedCount = 0;
   /**
    * Either null or this; non-null means the receiver is registered with the activity, which
    * guards every unregister call against a second unregister.
    */
   private BroadcastReceiver registeredReceiver = null;
   private Intent serviceIntent;
   /**
    * Total announced by the ready broadcast (extra total_message_count, 0 when absent), used only
    * for the progress text.
    */
   private int totalCount = 0;
   /**
    * The nine actions onReceive handles, built once and shared by every registration.
    */
   private static final IntentFilter resultFilter = new IntentFilter();
   static {
        resultFilter.addAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_MESSAGE_DOWNLOAD_READY");
        resultFilter.addAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_MESSAGE_DOWNLOAD");
        resultFilter.addAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_ALL_MESSAGE_DOWNLOAD");
        resultFilter.addAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_AUTH_ERROR");
        resultFilter.addAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_UPS_NO_MEMBER_AUTH_ERROR");
        resultFilter.addAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_NETWORK_ERROR");
        resultFilter.addAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_SDCARD_ERROR");
        resultFilter.addAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_CANCEL_COMPLETE");
        resultFilter.addAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_DIALOG_MESSAGE_TO_SPEECH");
    }

   private MessageDownloadReceiver() {
      super();
   }

   /**
    * A missing tag or a fragment that is not a DialogFragment is a no-op, so callers may dismiss
    * dialogs that might not be showing.
    */
   private void dismissDialogByTag(String tag) {
      Fragment fragment = this.activity.getFragmentManager().findFragmentByTag(tag);
      if(fragment != null && fragment instanceof DialogFragment) {
         DialogFragment dialogFragment = (DialogFragment)fragment;
         dialogFragment.dismiss();
      }
   }

   /**
    * True only when the activity is neither destroyed nor in background. Every result path checks
    * this and, when it is false, saves state for refreshDialog instead of touching the fragment
    * manager.
    */
   private boolean isDialogShowable() {
      boolean showable;
      logger.error("enableShowDialog : " + !(this.activity.isDestroyed() || this.activity.isInBackground()));
      if(this.activity.isDestroyed() || this.activity.isInBackground()) {
         showable = false;
      } else {
         showable = true;
      }
      return showable;
   }

   public static MessageDownloadReceiver getInstance() {
      return instance;
   }

   /**
    * Sent when messages may have been stored, so a list view receiver can reload.
    */
   private void sendListUpdateBroadcast() {
      Intent intent = new Intent();
      intent.setAction("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.UPDATE");
      this.activity.sendBroadcast(intent);
   }

   /**
    * kind is the value given to ConnectionManager: 100 from bindForDownload, 200 from
    * bindForCancel; any other value does nothing but unbind. The finally block unbinds even if a
    * dialog call throws, so each bind gets exactly one unbind. The service keeps running because
    * the bind methods also started it.
    */
   @Override
   public void onServiceBound(ConnectionManager connection, final VmsConnectionService service, int kind) {
      try {
         logger.error("binded START " + " requestCode = " + kind);
         AppUtils appUtils = AppUtils.getInstance();
         if (kind == 100) {
            // start a download
            Fragment fragment;
            // Registering before the request starts keeps early results, such as the ready
            // broadcast, from being missed.
            this.registerResultReceiver(this.activity);
            if (service.startRequest(1, service)) {
               // The count is reset only when the service accepts the request, so a refused
               // request leaves the previous count untouched.
               this.downloadedCount = 0;
               if (this.isDialogShowable()) {
                  fragment = appUtils.showProgressDialog(this.activity, "message_downloading");
               } else {
                  // With no visible activity the progress dialog is only remembered; refreshDialog
                  // shows it once the activity returns.
                  appUtils.setSavedDownloadDialogTag(this.activity.getApplicationContext(), "message_downloading");
                  fragment = null;
               }
            } else {
               // A refused request shows the cancel-auto dialog in place of progress.
               fragment = appUtils.buildDialogForTag(this.activity, "message_download_cancel_auto");
            }

            // The refused path undoes the registration made above, but only when the returned
            // fragment carries the cancel-auto tag. The background branch leaves fragment null, so
            // there the receiver stays registered.
            if ((fragment != null) && ("message_download_cancel_auto".equals(fragment.getTag()))) {
               this.activity.unregisterReceiver(this.registeredReceiver);
               this.registeredReceiver = null;
            }
         } else if (kind == 200) {
            // cancel a running download
            this.dismissDialogByTag("message_downloading");
            this.dismissDialogByTag("message_download_cancel");
            appUtils.showProgressDialog(this.activity, "message_download_cancel");
            // stopRequest runs off the calling thread. Once it returns, the cancel-complete
            // broadcast reaches onReceive, which dismisses the cancel dialog.
            new Thread(new Runnable() {
               public void run() {
                  service.stopRequest(2, service);
                  Intent intent = new Intent();
                  intent.setAction("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_CANCEL_COMPLETE");
                  MessageDownloadReceiver.this.activity.sendBroadcast(intent);
               }
            }).start();
         }
      } finally {
         this.activity.unbindService(connection);
         logger.error("binded END");
      }
   }

   /**
    * Starts the service before binding so it outlives the unbind in onServiceBound. It runs as a
    * foreground service from Oreo on.
    */
   public void bindForCancel() {
      NetworkSettings networkSettings = NetworkSettings.getInstance();
      // Kind 200 routes onServiceBound to its cancel branch.
      ConnectionManager conn = new ConnectionManager(this, 200);
      if(networkSettings.isOreoOrLater()) {
         this.activity.startForegroundService(this.serviceIntent);
      } else {
         this.activity.startService(this.serviceIntent);
      }

      this.activity.bindService(this.serviceIntent, conn, Context.BIND_AUTO_CREATE);
   }

   public int getDownloadedCount() {
      return this.downloadedCount;
   }

   /**
    * Builds the service intent, with extra connectionkind set to 3, that both bind methods use;
    * calling this again rebuilds it for the new activity.
    */
   public void setActivity(AmcnActivity activity) {
      this.activity = activity;
      this.serviceIntent = new Intent(this.activity, VmsConnectionService.class);
      this.serviceIntent.putExtra("connectionkind", 3);
   }

   public boolean isReceiverRegistered() {
      return this.registeredReceiver != null;
   }

   /**
    * The old registration is removed through the previous this.activity before the field switches
    * to the new one, so the singleton is registered with at most one activity at a time.
    */
   public void registerResultReceiver(AmcnActivity activity) {
      AppUtils appUtils = AppUtils.getInstance();
      if(this.registeredReceiver != null) {
         this.activity.unregisterReceiver(this.registeredReceiver);
      }

      this.registeredReceiver = this;
      appUtils.registerReceiverCompat(activity, this, resultFilter);
      this.activity = activity;
   }

   /**
    * Registers with the new activity, reloads the saved counts and tag, then shows the dialog that
    * tag names. The tag is cleared at the end whatever it was, so each saved state is replayed
    * once. Example: 3 of 10 saved gives the text 3, separator, 10, closing string.
    */
   public void refreshDialog(AmcnActivity activity) {
      AppUtils appUtils = AppUtils.getInstance();
      Resources res = activity.getApplicationContext().getResources();
      this.registerResultReceiver(activity);
      this.activity = activity;
      this.totalCount = appUtils.getSavedTotalCount(this.activity.getApplicationContext());
      this.downloadedCount = appUtils.getSavedDownloadedCount(this.activity.getApplicationContext());
      String pref = appUtils.getSavedDownloadDialogTag(this.activity.getApplicationContext());
      if ("message_downloading".equals(pref)) {
         String separator = res.getString(R.string.download_count_separator);
         String closing = res.getString(R.string.download_count_end);

         String progressText = new StringBuilder().append(downloadedCount).append(separator).append(totalCount).append(closing).toString();
         // An existing progress dialog is updated in place; otherwise a fresh one is shown and
         // later broadcasts fill in its text.
         DialogFragment progressDialog = (DialogFragment) this.activity.getFragmentManager().findFragmentByTag("message_downloading");

         if (progressDialog != null) {
            TextView tv = (TextView) progressDialog.getDialog().findViewById(R.id.textprogress);
            tv.setText(progressText);
         } else {
            appUtils.showProgressDialog(this.activity, "message_downloading");
         }

      } else if ("get_message_success_zerol".equals(pref)) {
         this.dismissDialogByTag("message_downloading");
         appUtils.buildDialogForTag(this.activity, pref);
      } else if ("get_message_success".equals(pref)) {
         this.dismissDialogByTag("message_downloading");
         // The success text is the downloaded count followed by the suffix string, for example 5
         // followed by the suffix.
         String resultText = new StringBuilder().append(downloadedCount).append(activity.getString(R.string.download_result_suffix)).toString();
         appUtils.showDialog(this.activity,
                 pref,
                 res.getString(R.string.download_result_title),
                 resultText,
                 res.getString(R.string.download_result_ok),
                 null,
                 null,
                 false,
                 false);
      } else if ("get_message_error_auth".equals(pref) ||
              "get_message_error_ups".equals(pref) ||
              "get_message_error_network".equals(pref) ||
              "get_message_error_sd".equals(pref)) {
         this.dismissDialogByTag("message_downloading");
         appUtils.buildDialogForTag(this.activity, pref);
      } else {
         // A saved cancel only needs its progress dialog removed; an absent or unknown tag changes
         // no dialog here.
         if ("message_download_canceled".equals(pref)) {
            this.dismissDialogByTag("message_download_cancel");
         }
      }

      appUtils.clearSavedDownloadDialogTag(this.activity.getApplicationContext());
   }

   /**
    * Starts the service, then binds with kind 100. The keep-screen-on flag stays set until release
    * clears it.
    */
   public void bindForDownload() {
      NetworkSettings networkSettings = NetworkSettings.getInstance();
      // keep the screen on while downloading
      this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      ConnectionManager conn = new ConnectionManager(this, 100);
      if(networkSettings.isOreoOrLater()) {
         this.activity.startForegroundService(this.serviceIntent);
      }
      else {
         this.activity.startService(this.serviceIntent);
      }
      this.activity.bindService(this.serviceIntent, conn, Context.BIND_AUTO_CREATE);
   }

   /**
    * Clears the screen flag and unregisters the receiver if it is registered; a second call leaves
    * the receiver alone. The activity must still be set.
    */
   public synchronized void release() {
      this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      if(this.registeredReceiver != null) {
         this.activity.unregisterReceiver(this.registeredReceiver);
         this.registeredReceiver = null;
      }
   }

   /**
    * Dispatches on the action. Each branch either updates the visible dialog or, when dialogs
    * cannot be shown, saves the state that refreshDialog will replay.
    */
   public void onReceive(Context context, Intent intent) {
      logger.error("onReceive action:" + intent.getAction());
      AppUtils appUtils = AppUtils.getInstance();
      Resources res = context.getResources();
      String action = intent.getAction();
      if ("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_MESSAGE_DOWNLOAD_READY".equals(action)) {
         this.totalCount = intent.getIntExtra("total_message_count", 0);
         if (!isDialogShowable()) {
            appUtils.setSavedTotalCount(this.activity.getApplicationContext(), this.totalCount);
            appUtils.setSavedDownloadDialogTag(this.activity.getApplicationContext(), "message_downloading");
         } else {
            String separator = res.getString(R.string.download_count_separator);
            String closing = res.getString(R.string.download_count_end);
            String progressText = new StringBuilder().append(this.downloadedCount).append(separator).append(this.totalCount).append(closing).toString();
            // With no progress dialog found the update is skipped; the counts stay in the fields
            // for the next broadcast.
            DialogFragment df = (DialogFragment) this.activity.getFragmentManager().findFragmentByTag("message_downloading");
            if (df != null) {
               TextView tv = (TextView) df.getDialog().findViewById(R.id.textprogress);
               tv.setText(progressText);
            }
         }
      } else if ("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_MESSAGE_DOWNLOAD".equals(action)) {
         // Counted before the visibility check, so saved state includes this message.
         this.downloadedCount += 1;
         if (!isDialogShowable()) {
            appUtils.setSavedTotalCount(this.activity.getApplicationContext(), this.totalCount);
            appUtils.setSavedDownloadedCount(this.activity.getApplicationContext(), this.downloadedCount);
            appUtils.setSavedDownloadDialogTag(this.activity.getApplicationContext(), "message_downloading");
         } else {
            String separator = res.getString(R.string.download_count_separator);
            String closing = res.getString(R.string.download_count_end);
            String progressText = new StringBuilder().append(this.downloadedCount).append(separator).append(this.totalCount).append(closing).toString();

            DialogFragment df = (DialogFragment)this.activity.getFragmentManager().findFragmentByTag("message_downloading");
            if (df != null) {
               TextView tv = (TextView) df.getDialog().findViewById(R.id.textprogress);
               tv.setText(progressText);
            }
         }
      } else if ("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_ALL_MESSAGE_DOWNLOAD".equals(action)) {
         // When nothing was downloaded, this flag alone decides whether the list is still told to
         // update.
         boolean forceUpdate = intent.getBooleanExtra("isForceUpdateGetVoiceRequest", false);
         if(!this.isDialogShowable()) {
            // The downloaded count is kept for the success text, while the total is cleared
            // because no replayed result dialog uses it.
            appUtils.setSavedDownloadedCount(this.activity.getApplicationContext(), this.downloadedCount);
            if(this.downloadedCount == 0) {
               appUtils.setSavedDownloadDialogTag(this.activity.getApplicationContext(), "get_message_success_zerol");
               if(forceUpdate) {
                  this.sendListUpdateBroadcast();
               }
            }
            else {
               appUtils.setSavedDownloadDialogTag(this.activity.getApplicationContext(), "get_message_success");
            }
            appUtils.clearSavedTotalCount(this.activity.getApplicationContext());
         }
         else {
            this.dismissDialogByTag("message_downloading");
            // Drops any tag saved earlier in background, so refreshDialog will not replay a stale
            // progress dialog.
            appUtils.clearSavedDownloadDialogTag(context);
            if (this.downloadedCount == 0) {
               if (forceUpdate) {
                  this.sendListUpdateBroadcast();
               }

               appUtils.buildDialogForTag(this.activity, "get_message_success_zerol");
            } else {
               String resultText = this.downloadedCount + context.getString(R.string.download_result_suffix);
               appUtils.showDialog(this.activity,
                       "get_message_success",
                       res.getString(R.string.download_result_title),
                       resultText,
                       res.getString(R.string.download_result_ok),
                       null,
                       null,
                       false,
                       false);
            }
         }
      } else {
         // The four error actions share one pattern: close progress and show the dialog for the
         // error tag, or save that tag and clear both saved counts.
         if ("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_AUTH_ERROR".equals(action)) {
            if (isDialogShowable()) {
               this.dismissDialogByTag("message_downloading");
               appUtils.buildDialogForTag(this.activity, "get_message_error_auth");
            } else {
               appUtils.setSavedDownloadDialogTag(this.activity.getApplicationContext(), "get_message_error_auth");
               appUtils.clearSavedTotalCount(this.activity.getApplicationContext());
               appUtils.clearSavedDownloadedCount(this.activity.getApplicationContext());
            }
         } else {
            if ("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_UPS_NO_MEMBER_AUTH_ERROR".equals(action)) {
               if (isDialogShowable()) {
                  this.dismissDialogByTag("message_downloading");
                  appUtils.buildDialogForTag(this.activity, "get_message_error_ups");
               } else {
                  appUtils.setSavedDownloadDialogTag(this.activity.getApplicationContext(), "get_message_error_ups");
                  appUtils.clearSavedTotalCount(this.activity.getApplicationContext());
                  appUtils.clearSavedDownloadedCount(this.activity.getApplicationContext());
               }
            } else {
               if ("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_NETWORK_ERROR".equals(action)) {
                  if (isDialogShowable()) {
                     this.dismissDialogByTag("message_downloading");
                     appUtils.buildDialogForTag(this.activity, "get_message_error_network");
                  } else {
                     appUtils.setSavedDownloadDialogTag(this.activity.getApplicationContext(), "get_message_error_network");
                     appUtils.clearSavedTotalCount(this.activity.getApplicationContext());
                     appUtils.clearSavedDownloadedCount(this.activity.getApplicationContext());
                  }

                  // Messages stored before the failure are still announced to the list.
                  if (this.downloadedCount > 0) {
                     this.sendListUpdateBroadcast();
                  }
               } else {
                  if ("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_SDCARD_ERROR".equals(action))  {
                     if (isDialogShowable()) {
                        this.dismissDialogByTag("message_downloading");
                        appUtils.buildDialogForTag(this.activity, "get_message_error_sd");
                     } else {
                        appUtils.setSavedDownloadDialogTag(this.activity.getApplicationContext(), "get_message_error_sd");
                        appUtils.clearSavedTotalCount(this.activity.getApplicationContext());
                        appUtils.clearSavedDownloadedCount(this.activity.getApplicationContext());
                     }
                     if (this.downloadedCount > 0) {
                        this.sendListUpdateBroadcast();
                     }
                  } else if ("jp.norvemex.mb.amcn.dialog.RESULT_ACTION_CANCEL_COMPLETE".equals(action)) {
                     // A visible activity just closes the cancel dialog and clears any saved tag;
                     // otherwise the cancel is saved for refreshDialog.
                     if (isDialogShowable()) {
                        this.dismissDialogByTag("message_download_cancel");
                        appUtils.clearSavedDownloadDialogTag(context);
                     } else {
                        appUtils.setSavedDownloadDialogTag(this.activity.getApplicationContext(), "message_download_canceled");
                        appUtils.clearSavedTotalCount(this.activity.getApplicationContext());
                        appUtils.clearSavedDownloadedCount(this.activity.getApplicationContext());
                     }

                     if (this.downloadedCount > 0) {
                        this.sendListUpdateBroadcast();
                     }
                  }
               }
            }
         }
      }
   }

}
