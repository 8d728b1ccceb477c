/*
 * Drives the main screen of a voice-message app: a chain of start-up checks, a paged list of
 * messages with one expandable row, and MediaPlayer playback inside that row. Start-up runs
 * through callbacks: onCreate starts UpdateCheckTask, and its result leads through
 * checkPermissions, checkAutoRevoke, checkAgreement, the terms-of-use task and checkDataMigration
 * to afterDataMigration, which builds the list and may start a message download. Each dialog has
 * an AtomicBoolean flag that is saved across recreation, and canShowDialog parks a dialog tag in
 * pendingDialogTag while the activity is stopped so that onResume can show it later. Playback
 * state is shared through currentMessageId and currentIndex, through two Timers that post to
 * main-thread Handlers, and through the per-message maps in TrackAdapter. Row views are found by
 * scanning the visible list children for a matching Long tag.
 */
package jp.norvemex.mb.amcn.activity;

import dialog.AlertDialogFragment;
import dialog.MessageDownloadReceiver;
import dialog.ProgressDialogFragment;

import app.audio.AudioRouteCallback;
import app.audio.SpeakerStateReceiver;

import app.settings.AudioRouteSettings;

import app.contact.ContactInfo;
import app.contact.ContactInfoCache;

import R.DbHelper;
import R.DbManager;
import R.ListViewQueryManager;

import log.CrashReporter;
import app.log.Logger;
import app.log.LoggerFactory;

import app.model.ServerSettings;

import app.network.OperationResult;
import app.network.UpdateResult;

import app.receiver.ListUpdateReceiver;

import app.task.TermsOfUseCheckTask;
import app.task.ThumbnailLoadTask;
import app.task.UpdateCheckTask;

import app.telephony.ui.AppUtils;
import app.telephony.ui.NetworkSettings;
import app.telephony.ui.ServiceController;

import app.tracklist.TrackAdapter;

import app.util.AppInitializer;
import app.util.ConsentAgreement;
import app.util.DataMigrationUtil;
import app.util.DeviceInfoUtil;
import app.util.DownloadModeUtil;
import app.util.FileUtil;
import app.util.NotificationHelper;
import app.util.RoamingChecker;
import app.util.SdCardUtil;
import app.util.StorageDirUtil;
import app.util.TimeFormat;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothA2dp;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.norvemex.mb.amcn.AppBean;
import jp.norvemex.mb.amcn.R;

public class AmcnActivity extends BaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        AlertDialogFragment.DialogCallback, ProgressDialogFragment.ProgressCallback, AudioRouteCallback,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TrackAdapter.SeekListener,
        UpdateCheckTask.UpdateCheckListener, TermsOfUseCheckTask.TermsOfUseListener, SpeakerStateReceiver.Callback,
        DataMigrationUtil.MigrationCallback {

    /** log */
    public static Logger logger = LoggerFactory.getLogger(AmcnActivity.class, "AmcnActivity");

    /** bean */
    private AppBean appBean = null;
    /** audio receiver */
    private SpeakerStateReceiver audioReceiver = null;
    /** list receiver */
    private ListUpdateReceiver listUpdateReceiver = null;
    /** list view */
    ListView listView;
    /** list adapter */
    TrackAdapter listAdapter;
    /** message list */
    List messageList;
    /** MediaPlayer */
    private MediaPlayer mediaPlayer;
    /** footer View */
    View footerView;
    /** flag for app update dialog show */
    private AtomicBoolean appUpdateDialogShowing = null;
    /** flag for permission dialog show */
    private AtomicBoolean runtimePermissionDialogShowing = null;
    /** flag for auto revoke dialog show */
    private AtomicBoolean autoRevokeDialogShowing = null;
    /** flag for terms of use dialog show */
    private AtomicBoolean termsOfUseDialogShowing = null;
    /** flag for terms of use update dialog show */
    private AtomicBoolean termsOfUseUpdateDialogShowing = null;
    /** flag for terms of use failed dialog show */
    private AtomicBoolean termsOfUseFailedDialogShowing = null;
    /** flag for one delete */
    private AtomicBoolean deleteConfirmShowing = null;
    /** flag for read flag updating */
    private AtomicBoolean readFlagUpdating = null;
    /** flag for animation */
    AtomicBoolean listAnimating = null;
    /**
     * True while the player holds a paused message. Play clicks then call restartPlayer instead of
     * startPlayer. onCompletion, resetPlayback and togglePlayback clear it.
     */
    private AtomicBoolean playbackPaused = null;
    /**
     * Set when a seek begins on a message that was already paused, so onSeekStopped leaves it
     * paused instead of resuming it.
     */
    private AtomicBoolean seekPending = null;
    /** flag for activity in background */
    private AtomicBoolean inBackground = new AtomicBoolean(false);
    /** flag for manual download */
    private AtomicBoolean manualDownload = new AtomicBoolean(false);
    /** lock object */
    private final byte[] lock = new byte[0];
    /** flag for loading more list items */
    boolean loadingMore = false;
    /**
     * Set by togglePlayback while the player is prepared again on a new audio route. Play, pause
     * and tap clicks are ignored until onPrepared, onCompletion or resetPlayback clears it.
     */
    private boolean playbackBusy = false;
    /**
     * Message id of the expanded row, or -1 when none.
     */
    private long currentMessageId = -1;
    /**
     * List position of the expanded row, kept in step with currentMessageId, or -1 when there is
     * none. The delete confirmation and markMessageRead read it.
     */
    private int currentIndex = -1;
    /**
     * Time of the last click that isDoubleClick accepted. All play, pause and tap buttons share
     * it.
     */
    private long lastClickTime = 0L;
    /**
     * Fires PlaybackProgressTask every 200 ms while a message plays. Pause, completion and reset
     * cancel it and set it to null.
     */
    private Timer positionTimer;
    /**
     * Fires PlaybackCompletionTask every 100 ms while a message plays, alongside positionTimer.
     */
    private Timer completionTimer;
    /**
     * Both Handlers are created with the activity on the main thread, so the Runnables that the
     * Timer threads post to them run on the UI thread, where the player and the views are touched.
     */
    private Handler progressHandler = new Handler();
    private Handler completionHandler = new Handler();
    /**
     * Data source of the last startPlayer call. preparePlayer loads it again when the audio route
     * changes.
     */
    private String playPath = "";
    /**
     * Dialog tag that canShowDialog stored while the activity was in the background. onResume
     * shows it and then clears it. Only the most recent tag is kept, because each call overwrites
     * it.
     */
    private String pendingDialogTag = null;
    /** Animator for the detail layout */
    private ValueAnimator slideAnimator;
    /**
     * True from onCreate until the first onResume. onActivityResult runs before onResume, so a
     * result that arrives right after recreation sees true and skips the list rebuild.
     */
    private boolean initialized = false;
    /**
     * Result of ConsentAgreement.checkConsentStatus. onTermsResult uses it to pick the STT or the
     * full terms dialog, and it survives recreation as an int.
     */
    private ConsentAgreement.ConsentStatus agreementState;
    /**
     * True while TermsOfUseCheckTask runs. onCreateOptionsMenu shows no menu during that time.
     */
    private AtomicBoolean termsCheckInProgress = new AtomicBoolean(false);
    /**
     * True while TutorialActivity is open. A recreated activity that restores it as true does not
     * start the update check again.
     */
    private AtomicBoolean showTutorial = new AtomicBoolean(false);
    /**
     * Set while the data_migration_in_progress progress dialog is showing. When onCreate restores
     * it as true, it dismisses that dialog and clears the flag.
     */
    private AtomicBoolean dataMigrationDialogShowing = null;
    /**
     * Same handling as the progress flag, but for the data_migration_failed dialog.
     */
    private AtomicBoolean dataMigrationFailedShowing = null;
    /**
     * True when onCreate stopped early because a saved migration-running state was found. onResume
     * and onSaveInstanceState then do nothing.
     */
    private AtomicBoolean migrationRunning = null;
    /**
     * The transfer fields carry the list size, the scroll offset and the expanded row from
     * onSaveInstanceState to initScreen, which uses them once. transferListAllSize is the message
     * count in the database at save time, and transferListSize is how many rows were loaded.
     */
    private long transferListAllSize = 0;
    private int transferListSize = 0;
    /**
     * First visible position and its pixel offset from the top of the list. A value of -1 means
     * there is no scroll position to restore.
     */
    private int transferTopPosition = -1;
    private int transferTopPositionY = -1;
    /**
     * Index and id of the expanded row at save time. An id of -1 means no row was expanded.
     */
    private int transferCurrentPosition = 0;
    private long transferCurrentPositionId = 0;
    /**
     * The consent answer that led to checkDataMigration. afterDataMigration branches on it and
     * then clears it.
     */
    private ConsentAgreement.TermsAgreementState termsResponse = null;
    /** MessageDownloadReceiver */
    private MessageDownloadReceiver messageDownloader;

    /**
     * Runs every 200 ms on the main thread. It records the play position in the adapter as the
     * resume point, lets updateReadFlag mark the message read after one second, and moves the
     * row's seek bar. Nothing happens while the player is not playing, and the seek bar step is
     * skipped when the row is off screen.
     */
    class PlaybackProgressTask extends TimerTask {

        @Override
        public void run() {

            progressHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        int position = mediaPlayer.getCurrentPosition();
                        // putProgress sets the point that onPrepared and restartPlayer seek to, so
                        // a paused message resumes within one 200 ms tick of where it stopped.
                        listAdapter.putProgress(currentMessageId, position);
                        updateReadFlag(position);
                        ProgressBar progressBar = getSeekBar();
                        if (progressBar != null) {
                            progressBar.setProgress(position);
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
            });
        }
    }

    /**
     * Runs every 100 ms on the main thread. Once the position reaches the cached duration it ends
     * playback through isPlaybackEnded; otherwise it records the position and updates the
     * elapsed-time label. For example, with a cached duration of 12000 ms, a position of 12010
     * calls onCompletion.
     */
    class PlaybackCompletionTask extends TimerTask {

        @Override
        public void run() {

            completionHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (mediaPlayer != null) {
                        int position = mediaPlayer.getCurrentPosition();
                        if (isPlaybackEnded(position)) {
                            return;
                        }
                        listAdapter.putPosition(currentMessageId, position);
                        TextView time = getTimeTextView();
                        if (time != null) {
                            time.setText(TimeFormat.formatMillis(position));
                        }
                    } else {
                        return;
                    }
                }
            });
        }
    }

    /**
     * Returns false, hiding the menu, while a terms check runs. checkTermsOfUse and onTermsResult
     * both call invalidateOptionsMenu, so this method runs again whenever the flag changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        if (!termsCheckInProgress.get()) {
            getMenuInflater().inflate(R.menu.options_menu, menu);
            return super.onCreateOptionsMenu(menu);
        } else {
            return false;
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        logger.debug("onCreate START");

        AppUtils utils = AppUtils.getInstance();
        ServiceController svcController = ServiceController.getInstance();
        NetworkSettings settings = NetworkSettings.getInstance();

        // A non-primary user gets only the not_owner dialog, whose positive button finishes the
        // activity. The flags below stay null in that case. onStop, onResume, onSaveInstanceState
        // and onDestroy call isPrimaryUser before they touch the flags.
        if (!utils.isPrimaryUser(getApplicationContext())) {
            logger.debug("onCreate : NOT OWNER");
            utils.buildDialogForTag(this, "not_owner");
            return;
        }

        // Created before the migration check, so onResume and onSaveInstanceState can read it on
        // the early-return path below.
        migrationRunning = new AtomicBoolean(false);
        if (utils.getSavedMigrationRunning(getApplicationContext())) {
            logger.debug("onCreate : Data Migration Executing.");
            utils.buildDialogForTag(this, "not_start_because_data_migration_executing");
            migrationRunning.set(true);
            return;
        }

        // The application-level ready flag stays false while this activity lives. onDestroy sets
        // it back to true.
        AppBean.setReady(false);

        initialized = true;

        DeviceInfoUtil.waitForSimState(this, 1000L, 5);

        // register uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

        appBean = (AppBean) this.getApplication();

        // register broadcast receiver
        if (!settings.isAudioEnabled()) {
            // Here the audio receiver is registered only when audio is disabled in
            // NetworkSettings. With audio enabled, onRequestPermissionsResult registers it once
            // every permission is granted.
            this.registerAudioReceiver();
        }

        svcController.init(getApplicationContext());

        // The hardware volume keys control the stream that AudioRouteSettings selects, which is
        // the same stream startPlayer sets on the player.
        applyVolumeControlStream();

        // Initialization
        ListViewQueryManager manager = new ListViewQueryManager(DbHelper.getInstance(this.getApplicationContext()));

        // updateReadStatus runs inside a transaction. The finally block ends the transaction
        // whether or not setTransactionSuccessful was reached.
        try {
            manager.beginTransaction();
            manager.updateReadStatus();
            manager.setTransactionSuccessful();
        } finally {
            manager.endTransaction();
        }

        // Update receiver
        listUpdateReceiver = new ListUpdateReceiver(this);

        // The three actions are delivered to listUpdateReceiver. sendListViewUpdate broadcasts the
        // first of them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.UPDATE");
        filter.addAction("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.UPDATE_MESSAGE_TEXT_CHANGE");
        filter.addAction("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.ACTION_INITIALIZE_SPEECH_TO_TEXT_FLA");

        utils.registerReceiverCompat(this, listUpdateReceiver, filter);

        // Restore variable
        if (savedInstanceState != null) {
            // A recreated activity restores every dialog flag and the list state that
            // onSaveInstanceState wrote. A missing key reads as false, as 0, or as the -1 default
            // given.
            logger.debug("savedInstanceState : not null");
            appUpdateDialogShowing = new AtomicBoolean(savedInstanceState.getBoolean("isAppUpdateDialogShow"));
            runtimePermissionDialogShowing =
                    new AtomicBoolean(savedInstanceState.getBoolean("isRuntimePermissionDialogShow"));
            autoRevokeDialogShowing = new AtomicBoolean(savedInstanceState.getBoolean("isAutoRevokeInvalidDialogShow"));
            termsOfUseDialogShowing = new AtomicBoolean(savedInstanceState.getBoolean("isTermsOfUseDialogShow", false));
            termsOfUseUpdateDialogShowing =
                    new AtomicBoolean(savedInstanceState.getBoolean("isTermsOfUseUpdateDialogShow", false));
            termsOfUseFailedDialogShowing =
                    new AtomicBoolean(savedInstanceState.getBoolean("isGetFailedTermsOfUseDialogShow", false));
            manualDownload = new AtomicBoolean(savedInstanceState.getBoolean("isManualDownload", false));
            showTutorial = new AtomicBoolean(savedInstanceState.getBoolean("isShowTutorial", false));

            dataMigrationDialogShowing = new AtomicBoolean(savedInstanceState.getBoolean("isDataMigration", false));

            logger.debug("isDataMigrationDialogOpen:" + dataMigrationDialogShowing.get());

            // A migration progress or failure dialog left over from the previous instance is
            // dismissed here and its flag cleared, rather than carried over.
            if (dataMigrationDialogShowing.get()) {
                dismissDialogFragment("data_migration_in_progress", true);
                dataMigrationDialogShowing.set(false);
            }

            dataMigrationFailedShowing = new AtomicBoolean(savedInstanceState.getBoolean("isDataMigrationFailed", false));

            logger.debug("isDataMigrationFailedDialogOpen:" + dataMigrationFailedShowing.get());

            if (dataMigrationFailedShowing.get()) {
                dismissDialogFragment("data_migration_failed", true);
                dataMigrationFailedShowing.set(false);
            }

            // Enum values are stored as ints. The -1 default for a missing key leaves the field
            // null.
            int agreementStateVal = savedInstanceState.getInt("agreementState", -1);
            if (agreementStateVal >= 0) {
                agreementState = ConsentAgreement.ConsentStatus.fromValue(agreementStateVal);
            }

            // getLong and getInt return 0 when a key is absent, which happens when the saved list
            // was empty. initScreen then finds that the count does not match and skips the
            // restore.
            transferListAllSize = savedInstanceState.getLong("transferListAllSize");
            transferListSize = savedInstanceState.getInt("transferListSize");
            transferTopPosition = savedInstanceState.getInt("transferCurrentTopPosition");
            transferTopPositionY = savedInstanceState.getInt("transferCurrentTopPositionY");

            transferCurrentPosition = savedInstanceState.getInt("transferCurrentPosition");
            transferCurrentPositionId = savedInstanceState.getLong("transferCurrentPositionId");

            int termsResponseVal = savedInstanceState.getInt("termsOfUseResponse", -1);
            if (termsResponseVal >= 0) {
                termsResponse = ConsentAgreement.TermsAgreementState.fromValue(termsResponseVal);
            }

        } else {
            // A fresh start clears the download counters and the dialog tag saved by an earlier
            // run, so onResume does not restore a stale download dialog.
            logger.debug("savedInstanceState : null");
            appUpdateDialogShowing = new AtomicBoolean(false);
            runtimePermissionDialogShowing = new AtomicBoolean(false);
            autoRevokeDialogShowing = new AtomicBoolean(false);
            termsOfUseDialogShowing = new AtomicBoolean(false);
            termsOfUseUpdateDialogShowing = new AtomicBoolean(false);
            termsOfUseFailedDialogShowing = new AtomicBoolean(false);
            showTutorial = new AtomicBoolean(false);

            dataMigrationDialogShowing = new AtomicBoolean(false);
            dataMigrationFailedShowing = new AtomicBoolean(false);

            utils.clearSavedTotalCount(getApplicationContext());
            utils.clearSavedDownloadedCount(getApplicationContext());
            utils.clearSavedDownloadDialogTag(getApplicationContext());

        }
        logger.debug("isAppUpdateDialogOpen:" + appUpdateDialogShowing.get());
        logger.debug("isRuntimePermissionDialogOpen:" + runtimePermissionDialogShowing.get());
        logger.debug("isAutoRevokeInvalidDialogOpen:" + autoRevokeDialogShowing.get());
        logger.debug("isTermsOfUseDialogOpen:" + termsOfUseDialogShowing.get());
        logger.debug("isTermsOfUseUpdateDialogOpen:" + termsOfUseUpdateDialogShowing.get());
        logger.debug("isShowTutorial:" + showTutorial.get());

        // These flags start false on every creation and are not saved.
        deleteConfirmShowing = new AtomicBoolean(false);
        listAnimating = new AtomicBoolean(false);
        readFlagUpdating = new AtomicBoolean(false);
        playbackPaused = new AtomicBoolean(false);
        seekPending = new AtomicBoolean(false);

        // The update check begins the start-up chain, and its result arrives in onUpdateResult. It
        // is skipped when the tutorial was open, because the tutorial's result continues the chain
        // from checkTermsOfUse.
        if (!showTutorial.get()) {
            new UpdateCheckTask(getApplicationContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        logger.debug("onCreate END");
    }

    @Override
    protected void onStop() {

        super.onStop();

        logger.debug("onStop START");

        AppUtils utils = AppUtils.getInstance();
        NetworkSettings settings = NetworkSettings.getInstance();
        Resources res = getApplicationContext().getResources();

        // Nothing is done for a non-primary user, whose onCreate returned before setting anything
        // up.
        if (!utils.isPrimaryUser(this.getApplication())) {
            return;
        }

        // From here on, canShowDialog parks dialog tags instead of showing them, until onResume
        // clears this flag.
        inBackground.set(true);

        final ServiceController svcController = ServiceController.getInstance();

        // Playback is paused only when a row is expanded, because pausePlayback finds its buttons
        // through currentMessageId.
        if (currentMessageId != -1) {
            this.pausePlayback();
        }

        // Release service
        if (settings.isServiceEnabled()) {
            // The service is stopped only when it is enabled and RECORD_AUDIO is granted. onResume
            // starts it again.
            if (utils.isPermissionGranted(getApplicationContext(), res.getString(R.string.RECORD_AUDIO))) {
                svcController.stop(getApplicationContext());
            }
        }

        logger.debug("onStop END");
    }

    @Override
    protected void onResume() {

        super.onResume();

        logger.debug("onResume START");

        AppUtils utils = AppUtils.getInstance();
        ServiceController svcController = ServiceController.getInstance();
        NetworkSettings settings = NetworkSettings.getInstance();

        if (!utils.isPrimaryUser(getApplicationContext())) {
            return;
        }

        // Nothing resumes while a data migration runs, or when one was running when onCreate
        // stopped early.
        if (migrationRunning.get() || utils.getSavedMigrationRunning(getApplicationContext())) {
            return;
        }

        NotificationHelper.cancelAll(getApplicationContext());

        // initialized becomes false here, so SelectDelete results that arrive later rebuild the
        // list.
        initialized = false;
        inBackground.set(false);

        // Run service
        if (!settings.isAudioEnabled()
                || settings.isAudioEnabled()
                        && utils.hasAllRequiredPermissions(getApplicationContext())) {
            // Runs when audio is disabled or when every required permission is granted, because
            // the condition reduces to that.
            svcController.start(getApplicationContext());
        }

        // Replays the one dialog that canShowDialog parked while the activity was in the
        // background. Terms tags run the terms check again, so onTermsResult shows the dialog
        // after a fresh check. Other tags are built again and their flag is set, as the original
        // caller would have done.
        if (!TextUtils.isEmpty(pendingDialogTag)) {
            logger.debug("wait release Dialog tag : " + pendingDialogTag);
            if ("terms_of_use".equals(pendingDialogTag)
                    || "terms_of_use_stt".equals(pendingDialogTag)
                    || "terms_of_use_full".equals(pendingDialogTag)
                    || "terms_of_use_get_failed".equals(pendingDialogTag)) {
                checkTermsOfUse();
            } else if ("data_migration_in_progress".equals(pendingDialogTag)) {
                dataMigrationDialogShowing.set(true);
                utils.showProgressDialog(this, "data_migration_in_progress");
            } else {
                utils.buildDialogForTag(this, pendingDialogTag);

                // Set the dialog display flag
                if ("app_update".equals(pendingDialogTag)
                        || "app_forced_update".equals(pendingDialogTag)) {
                    appUpdateDialogShowing.set(true);
                } else if ("permission_refusal".equals(pendingDialogTag)
                        || "permission_permanent_refusal".equals(pendingDialogTag)) {
                    runtimePermissionDialogShowing.set(true);
                } else if ("auto_revoke_invalid".equals(pendingDialogTag)) {
                    autoRevokeDialogShowing.set(true);
                } else if ("terms_of_use_update".equals(pendingDialogTag)) {
                    termsOfUseUpdateDialogShowing.set(true);
                } else if ("data_migration_failed".equals(pendingDialogTag)) {
                    dataMigrationFailedShowing.set(true);
                }
            }

            pendingDialogTag = null;
        }

        // A saved download dialog tag means a download dialog was open, and refreshDialog restores
        // it. Otherwise an open downloading dialog or cancel dialog is rebound to the receiver,
        // and an open cancel dialog also retries the cancel binding.
        logger.debug("tag : " + utils.getSavedDownloadDialogTag(getApplicationContext()));
        if (!TextUtils.isEmpty(utils.getSavedDownloadDialogTag(getApplicationContext()))) {
            logger.debug("restore download dialog ");
            messageDownloader = MessageDownloadReceiver.getInstance();
            messageDownloader.refreshDialog(this);
        } else {
            Fragment fragment = getFragmentManager().findFragmentByTag("message_downloading");
            if (fragment != null
                    && fragment instanceof DialogFragment) {
                if (((DialogFragment) fragment).getDialog().isShowing()) {
                    messageDownloader = MessageDownloadReceiver.getInstance();
                    messageDownloader.registerResultReceiver(this);
                }
            }

            fragment = getFragmentManager().findFragmentByTag("message_download_cancel");
            if (fragment instanceof DialogFragment) {
                if (((DialogFragment) fragment).getDialog().isShowing()) {
                    logger.debug("retry to cancel downloading");
                    messageDownloader = MessageDownloadReceiver.getInstance();
                    messageDownloader.registerResultReceiver(this);
                    messageDownloader.bindForCancel();
                }
            }
        }

        logger.debug("onResume END");
    }

    /**
     * Saves the dialog flags and the list position for onCreate and initScreen. Nothing is saved
     * for a non-primary user, or while a data migration stopped onCreate, whose flags were never
     * created.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        logger.debug("onSaveInstanceState START");

        AppUtils utils = AppUtils.getInstance();
        ListViewQueryManager manager = new ListViewQueryManager(DbHelper.getInstance(this.getApplicationContext()));

        if (!utils.isPrimaryUser(this.getApplicationContext()) || migrationRunning.get()) {
            return;
        }

        outState.putBoolean("isAppUpdateDialogShow", appUpdateDialogShowing.get());
        outState.putBoolean("isRuntimePermissionDialogShow", runtimePermissionDialogShowing.get());
        outState.putBoolean("isAutoRevokeInvalidDialogShow", autoRevokeDialogShowing.get());
        outState.putBoolean("isTermsOfUseDialogShow", termsOfUseDialogShowing.get());
        outState.putBoolean("isTermsOfUseUpdateDialogShow", termsOfUseUpdateDialogShowing.get());
        outState.putBoolean("isGetFailedTermsOfUseDialogShow", termsOfUseFailedDialogShowing.get());
        outState.putBoolean("isManualDownload", manualDownload.get());
        outState.putBoolean("isShowTutorial", showTutorial.get());

        outState.putBoolean("isDataMigration", dataMigrationDialogShowing.get());

        if (agreementState != null) {
            outState.putInt("agreementState", agreementState.getValue());
        }

        // The list size and scroll position are saved only for a non-empty list. initScreen
        // restores them only when the message count still equals transferListAllSize, meaning no
        // message was added or removed in the meantime.
        if (messageList != null && messageList.size() > 0) {
            outState.putLong("transferListAllSize", manager.countMessages());
            outState.putInt("transferListSize", messageList.size());

            if (listView != null) {
                outState.putInt("transferCurrentTopPosition", listView.getFirstVisiblePosition());

                // Distance between the top of the view and the top of the ListView
                outState.putInt("transferCurrentTopPositionY", listView.getChildAt(0).getTop());
            }
        }

        // The expanded row is saved even when the list is empty. An id of -1 means no row was
        // expanded.
        outState.putInt("transferCurrentPosition", currentIndex);
        outState.putLong("transferCurrentPositionId", currentMessageId);

        if (termsResponse != null) {
            outState.putInt("termsOfUseResponse", termsResponse.getValue());
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        AppUtils utils = AppUtils.getInstance();

        logger.debug("onActivityResult START");

        logger.debug("resultCode = " + resultCode);

        // Request codes: 200 comes from the delete menu item, 300 from a row's info button, 500
        // from the tutorial launch in checkAgreement, and 600 from the auto_revoke_invalid
        // settings screen.
        switch (requestCode) {
            // SelectDelete activity
            case 200:
                // The list is rebuilt only when SelectDelete reports a change through
                // hasListUpdateFlag and onResume has run since onCreate. A recreated activity
                // returns here without rebuilding.
                if (resultCode == RESULT_OK && hasListUpdateFlag(data)) {
                    if (!initialized) {
                        releasePlayerAndList();
                        showScreen();
                    }
                    return;
                }
                break;

            // DetailedScreen activity
            case 300:
                // Visible rows reload their contact names and thumbnails without rebuilding the
                // list.
                refreshListItems();
                break;

            // Check Tutorial activity
            case 500:
                // Only RESULT_OK continues the chain. The tutorial flag is cleared and the terms
                // check starts, and its result shows the terms dialog.
                if (resultCode == RESULT_OK) {
                    showTutorial.set(false);
                    checkTermsOfUse();
                }

                break;

            // Check AUTOREVOKE activity
            case 600:
                // On return from the settings screen, a true isAutoRevokeInvalid continues to
                // checkAgreement. Otherwise the auto_revoke_invalid dialog is built again.
                if (utils.isAutoRevokeInvalid(getApplicationContext())) {
                    checkAgreement();
                } else {
                    utils.buildDialogForTag(this, "auto_revoke_invalid");
                }
                break;

            default:
                break;
        }

        logger.debug("onActivityResult END");
    }

    /**
     * Chooses the voice-call stream or the music stream from AudioRouteSettings. onCreate calls
     * it, and so do the tap buttons after they toggle the route, so the volume keys match the
     * player.
     */
    private void applyVolumeControlStream() {

        AudioRouteSettings settings = AudioRouteSettings.getInstance();
        if (settings.isVoiceCallStream()) {
            logger.debug("onCreate : STREAM_VOICE_CALL");
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        } else {
            logger.debug("onCreate : STREAM_MUSIC");
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * When isAutoRevokeInvalid and isFirstRunDone are both false, the dialog asks the user to open
     * settings. Either answer continues to checkAgreement.
     */
    private void checkAutoRevoke() {

        AppUtils utils = AppUtils.getInstance();

        if (!utils.isAutoRevokeInvalid(getApplicationContext())
                && !utils.isFirstRunDone(getApplicationContext())) {
            // When the dialog is already showing, or the activity is stopped, nothing more happens
            // here. A stopped activity replays the tag in onResume.
            if (canShowDialog("auto_revoke_invalid")
                    && !autoRevokeDialogShowing.get()) {
                autoRevokeDialogShowing.set(true);
                utils.buildDialogForTag(this, "auto_revoke_invalid");
            }
        } else {
            checkAgreement();
        }
    }

    /**
     * Decides the next start-up step from the consent status. A change in the terms first asks
     * with terms_of_use_update. A tutorial status opens TutorialActivity for request 500. Any
     * other status goes straight to checkDataMigration. If the terms dialog or its failure dialog
     * is flagged as open, the check restarts through checkTermsOfUse instead.
     */
    private void checkAgreement() {

        if (!termsOfUseDialogShowing.get()
                && !termsOfUseFailedDialogShowing.get()) {
            agreementState = ConsentAgreement.checkConsentStatus(getApplicationContext());
            logger.debug("agreementState = " + agreementState);
            if (agreementState == ConsentAgreement.ConsentStatus.TERMS_OF_CHANGE_DIALOG) {
                if (canShowDialog("terms_of_use_update")) {
                    showTermsUpdateDialog();
                }
                return;
            } else if (agreementState == ConsentAgreement.ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_FULL
                    || agreementState == ConsentAgreement.ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_STT) {
                Intent intent = new Intent(this, TutorialActivity.class);
                intent.putExtra("agree_state", agreementState.getValue());
                startActivityForResult(intent, 500);
                showTutorial.set(true);
                return;
            }

            // A termsResponse restored from the saved state is reused. Otherwise
            // TERMS_OF_USE_RESPONDED is passed.
            if (termsResponse != null) {
                checkDataMigration(termsResponse);
            } else {
                checkDataMigration(ConsentAgreement.TermsAgreementState.TERMS_OF_USE_RESPONDED);
            }
        } else {
            checkTermsOfUse();
        }
    }

    /**
     * Starts TermsOfUseCheckTask and hides the menu until onTermsResult runs. Any terms dialog or
     * terms-failure dialog still open is dismissed first and its flag cleared, so the flag checks
     * in showTermsOfUseDialog and showTermsGetFailed let onTermsResult show a new one.
     */
    private void checkTermsOfUse() {

        logger.debug("checkTermsOfUse start");
        termsCheckInProgress.set(true);
        invalidateOptionsMenu();

        if (termsOfUseDialogShowing.get()) {
            // The STT tag or the full tag is chosen from agreementState, the same test
            // onTermsResult used when it showed the dialog.
            String tag = agreementState == ConsentAgreement.ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_STT
                    ? "terms_of_use_stt"
                    : "terms_of_use_full";
            dismissDialogFragment(tag, true);
            termsOfUseDialogShowing.set(false);
        }
        if (termsOfUseFailedDialogShowing.get()) {
            dismissDialogFragment("terms_of_use_get_failed", true);
            termsOfUseFailedDialogShowing.set(false);
        }

        new TermsOfUseCheckTask(getApplication(), AmcnActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        logger.debug("checkTermsOfUse end");
    }

    /**
     * Dismisses the dialog fragment attached under this tag. Any other fragment, or no fragment at
     * all, is ignored. With allowingStateLoss set, the dismiss also works after the state has been
     * saved.
     */
    public void dismissDialogFragment(String tag, boolean allowingStateLoss) {

        Fragment fragment = getFragmentManager().findFragmentByTag(tag);

        if (fragment instanceof DialogFragment) {
            if (allowingStateLoss) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            } else {
                ((DialogFragment) fragment).dismiss();
            }
        }

    }

    /**
     * Cancelling the optional update dialog continues the chain the same way as its negative
     * button. Other tags are ignored.
     */
    @Override
    public void onDialogCancelled(String tag, Bundle args) {

        // Display flag
        if ("app_update".equals(tag)) {
            appUpdateDialogShowing.set(false);
            checkPermissions();
        }
    }

    @Override
    public void onPositiveClick(String tag, Bundle args) {

        Resources res = getResources();

        // When the update notice is accepted, the terms check runs. agreementState is
        // TERMS_OF_CHANGE_DIALOG on this path, so onTermsResult shows the full dialog.
        if ("terms_of_use_update".equals(tag)) {
            termsOfUseUpdateDialogShowing.set(false);
            checkTermsOfUse();
        } else if ("terms_of_use".equals(tag)
                || "terms_of_use_full".equals(tag)) {
            // Full agreement stores the consent and marks STT as agreed, then continues with
            // TERMS_OF_USE_AGREE. afterDataMigration follows that answer with a message download
            // when the network allows it.
            termsOfUseDialogShowing.set(false);
            ConsentAgreement.saveConsentAgreement(this);
            ConsentAgreement.setSttAgreementState(getApplicationContext(), ConsentAgreement.SttAgreementState.AGREED);
            checkDataMigration(ConsentAgreement.TermsAgreementState.TERMS_OF_USE_AGREE);
        } else if ("terms_of_use_stt".equals(tag)) {
            // Accepting the STT dialog stores consent the same way as the full dialog, but
            // continues with TERMS_OF_USE_STT_AGREE.
            termsOfUseDialogShowing.set(false);
            ConsentAgreement.saveConsentAgreement(this);
            ConsentAgreement.setSttAgreementState(getApplicationContext(), ConsentAgreement.SttAgreementState.AGREED);
            checkDataMigration(ConsentAgreement.TermsAgreementState.TERMS_OF_USE_STT_AGREE);
        } else if ("terms_of_use_get_failed".equals(tag)) {
            // The terms could not be fetched, so the activity closes.
            finish();
        } else if ("app_forced_update".equals(tag)
                || "app_update".equals(tag)) {
            // Display flag
            appUpdateDialogShowing.set(false);
            // Go to Google Play
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            // Opens the store page for this package. If no activity handles the URI, the error is
            // only logged. The activity closes in either case.
            Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent2);
            } catch (ActivityNotFoundException ae) {
                logger.error(ae.toString());
            }
            finish();
        } else if ("permission_refusal".equals(tag)) {
            runtimePermissionDialogShowing.set(false);
            finish();
        } else if ("permission_permanent_refusal".equals(tag)) {
            runtimePermissionDialogShowing.set(false);
            // Setting screen
            Intent intent2 = new Intent();
            // Opens this app's system details screen, where the user can grant permissions, and
            // then closes the activity.
            intent2.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent2.setData(Uri.parse("package:" + getPackageName()));
            try {
                startActivity(intent2);
            } catch (ActivityNotFoundException ae) {
                logger.error(ae.toString());
            }
            finish();
        } else if ("confirm_one_delete".equals(tag)) {
            // [OK] Display flag
            deleteConfirmShowing.set(false);
            // [OK] delete the selected message
            if (messageList != null) {
                // Deletes the row at currentIndex, not the position that was clicked.
                ServerSettings messageItem = ((ServerSettings) messageList.get(currentIndex));
                removeMessage(messageItem);
            } else {
                logger.error("mList is null");
            }
        } else if ("get_message_success".equals(tag)
                || "get_message_error_sd".equals(tag)
                || "get_message_error_network".equals(tag)) {
            // Any download result dialog ends the manual download. The list is rebuilt only when
            // at least one message arrived.
            manualDownload.set(false);
            if (messageDownloader != null && messageDownloader.getDownloadedCount() > 0) {
                // reset playback list screen
                requestListViewUpdate();
            }
        } else if ("get_message_error_ups".equals(tag)) {

            Uri uri = Uri.parse(res.getString(R.string.Uri_unlimitedPacket));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if ("not_owner".equals(tag)) {
            finish();
        } else if ("permission_confirm".equals(tag)) {
            // The confirm dialog leads to the system permission request, whose answer is handled
            // in onRequestPermissionsResult.
            runtimePermissionDialogShowing.set(false);
            requestRuntimePermission();
        } else if ("data_migration_failed".equals(tag)) {
            dataMigrationFailedShowing.set(false);
            finish();
        } else if ("auto_revoke_invalid".equals(tag)) {
            autoRevokeDialogShowing.set(false);
            // Settings are opened for request 600, so onActivityResult checks auto-revoke again
            // when the user returns.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            try {
                startActivityForResult(intent, 600);
            } catch (ActivityNotFoundException ae) {
                logger.error(ae.toString());
            }
        } else if ("not_start_because_data_migration_executing".equals(tag)) {
            finish();
        }
    }

    /**
     * Handles the negative button of a progress dialog. Cancelling message_downloading binds the
     * downloader for cancel. The downloader instance is fetched for every tag.
     */
    @Override
    public void onNegativeClick(String tag, Bundle args) {

        messageDownloader = MessageDownloadReceiver.getInstance();

        if ("message_downloading".equals(tag)) {
            messageDownloader.setActivity(this);
            messageDownloader.bindForCancel();
        }
    }

    @Override
    public void onDialogNegativeClick(String tag, Bundle args) {

        AppUtils utils = AppUtils.getInstance();

        // Declining the full terms closes the activity.
        if ("terms_of_use".equals(tag)
                || "terms_of_use_full".equals(tag)) {
            termsOfUseDialogShowing.set(false);
            finish();
        } else if ("terms_of_use_stt".equals(tag)) {
            termsOfUseDialogShowing.set(false);
            ConsentAgreement.saveConsentAgreement(this);
            ConsentAgreement.setSttAgreementState(getApplicationContext(), ConsentAgreement.SttAgreementState.NOT_AGREED);
            checkDataMigration(ConsentAgreement.TermsAgreementState.TERMS_OF_USE_STT_NOT_AGREE);
        } else if ("app_update".equals(tag)) {
            appUpdateDialogShowing.set(false);
            checkPermissions();
        } else if ("permission_permanent_refusal".equals(tag)) {
            // Asks again with the permission_refusal dialog, whose positive button closes the
            // activity.
            utils.buildDialogForTag(this, "permission_refusal");

        } else if ("confirm_one_delete".equals(tag)) {
            // [CANCEL] Close the dialog
            deleteConfirmShowing.set(false);
        } else if ("auto_revoke_invalid".equals(tag)) {
            // Declining the settings visit records the first run, which checkAutoRevoke tests
            // before it shows this dialog again.
            utils.setFirstRunDone(getApplicationContext());
            checkAgreement();
        }
    }

    /**
     * Cancels a running migration, restores the application ready flag, releases the player and
     * the list, unregisters both receivers and releases the downloader. A non-primary user
     * registered nothing, so only super runs for that user.
     */
    @Override
    public void onDestroy() {

        logger.debug("onDestroy START");

        AppUtils utils = AppUtils.getInstance();

        if (!utils.isPrimaryUser(getApplication())) {
            super.onDestroy();

            return;
        }

        // Stop the data migration
        if (DataMigrationUtil.isExecuting()) {
            DataMigrationUtil.cancel();
        }

        AppBean.setReady(true);

        releasePlayerAndList();

        // [Release] Broadcast receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
        }
        if (listUpdateReceiver != null) {
            unregisterReceiver(listUpdateReceiver);
        }
        // Release receiver
        messageDownloader = MessageDownloadReceiver.getInstance();
        messageDownloader.setActivity(this);
        messageDownloader.release();

        super.onDestroy();

        logger.debug("onDestroy END");
    }

    /**
     * Clears every message flagged "1" or "2" (startSpeechToText writes "2") back to no flag and
     * no text. Only visible rows are redrawn. Other rows take the change from the list when they
     * are bound.
     */
    @Override
    public void requestListViewUpdateSpeechToTextFlag() {

        logger.debug("requestListViewUpdateSpeechToTextFlag START");

        if (messageList != null) {
            for (int i = 0; i < messageList.size(); i++) {
                ServerSettings item = (ServerSettings) messageList.get(i);
                String label = item.getSpeechToTextFlag();
                if ("1".equals(label)
                        || "2".equals(label)) {
                    // Uncheck
                    item.setSpeechToTextFlag(null);
                    item.setMessageText(null);
                    messageList.set(i, item);

                    // Update
                    long id = item.getId();
                    logger.debug("target id = " + id + ", position = " + i);

                    // A visible row hides its text and shows the text button again, undoing the
                    // display change startSpeechToText made. A row that is off screen returns null
                    // here.
                    TextView textView = getMessageTextView(id);
                    Button textButton = getTextButton(id);
                    if (textView != null) {
                        textView.setText("");
                        textView.setVisibility(View.GONE);
                    }
                    if (textButton != null) {
                        textButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        logger.debug("requestListViewUpdateSpeechToTextFlag END");
    }

    /**
     * Reloads one message by id and copies its text and speech-to-text flag into the list. Only
     * a visible row is redrawn, and only the first match is handled.
     */
    @Override
    public synchronized void requestListViewUpdateMessageText(final long messageId) {

        logger.debug("requestListViewUpdateMessageText START");

        AppUtils utils = AppUtils.getInstance();

        // The database is read before the list checks, on the calling thread. The method is
        // synchronized on the activity, so two calls run one after the other.
        ListViewQueryManager manager = new ListViewQueryManager(DbHelper.getInstance(getApplication()));
        ServerSettings target = manager.findExtrasById(messageId);

        if (messageList == null) {
            logger.debug("No List Data. Can't requestListViewUpdateMessageText");
            return;
        }

        if (target == null) {
            logger.debug("No UpDate Data. Can't requestListViewUpdateMessageText");
            return;
        }

        for (int i = 0; i < messageList.size(); i++) {
            ServerSettings item = (ServerSettings) messageList.get(i);
            // Check update target
            if (item.getId() != messageId) {
                continue;
            }

            // Update
            item.setMessageText(target.getMessageText());
            item.setSpeechToTextFlag(target.getSpeechToTextFlag());
            messageList.set(i, item);

            // Renew screen
            final TextView messageTextView = getMessageTextView(messageId);

            // A row that is off screen ends the method here. The list item was already updated
            // above.
            if (messageTextView == null) {
                return;
            }

            // The line count comes from AppUtils and decides which extra text lines are shown
            // below.
            final int linesInt = utils.getEllipsizeLineCount(getApplicationContext());
            View textLine4 = getTextLine4View(messageId);
            View textLine5 = getTextLine5View(messageId);
            View textLine6 = getTextLine6View(messageId);
            View textButton = getTextButton(messageId);

            messageTextView.setVisibility(utils.getTextVisibility(getApplicationContext(), item));
            int visibility = utils.getActionVisibility(getApplicationContext(), item);
            String displayMessageText = utils.getMessageText(getApplicationContext(), item);

            // Non-empty text is shown. For an expanded row, the text is then replaced after layout
            // by a multiline ellipsized version, which is cached with putTitle. toggleListItem and
            // the id_text click read that cache.
            if (!TextUtils.isEmpty(displayMessageText)) {
                messageTextView.setText(displayMessageText);

                if (listAdapter.isExpanded(messageId)) {
                    // Cropping processing required after drawing is finished
                    messageTextView.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {

                                @Override
                                public boolean onPreDraw() {

                                    String ellipsized =
                                            utils.getMultilineEllipsizedText(getApplicationContext(), messageTextView,
                                                    TextUtils.TruncateAt.END);
                                    if (!TextUtils.isEmpty(ellipsized)) {
                                        utils
                                                .setMessageHtml(messageTextView, ellipsized);
                                        listAdapter.putTitle(messageId, ellipsized);
                                    }

                                    // Unintentional double execution countermeasure
                                    messageTextView.getViewTreeObserver().removeOnPreDrawListener(this);

                                    return true;
                                }
                            });
                }
                if (textButton != null) {
                    textButton.setVisibility(visibility);
                }
            } else {
                messageTextView.setText(displayMessageText);

                if (textButton != null) {
                    textButton.setVisibility(visibility);
                }
            }

            if (textLine4 != null && textLine5 != null
                    && textLine6 != null) {
                // The extra text lines follow the ellipsize line count: up to 2 shows none, 3
                // shows the first, 4 the first two, 5 or more all three.
                if (linesInt <= 2) {
                    textLine4.setVisibility(View.GONE);
                    textLine5.setVisibility(View.GONE);
                    textLine6.setVisibility(View.GONE);
                } else if (linesInt == 3) {
                    textLine4.setVisibility(View.VISIBLE);
                    textLine5.setVisibility(View.GONE);
                    textLine6.setVisibility(View.GONE);
                } else if (linesInt == 4) {
                    textLine4.setVisibility(View.VISIBLE);
                    textLine5.setVisibility(View.VISIBLE);
                    textLine6.setVisibility(View.GONE);
                } else {
                    textLine4.setVisibility(View.VISIBLE);
                    textLine5.setVisibility(View.VISIBLE);
                    textLine6.setVisibility(View.VISIBLE);
                }
            }

            break;
        }

        logger.debug("requestListViewUpdateMessageText END");
    }

    /**
     * A seek on a row whose file is missing does nothing. Seeking a paused message sets
     * seekPending, so onSeekStopped keeps it paused. Seeking a playing message pauses it, so
     * onSeekStopped resumes it. For example: the message is playing and a drag starts, so it
     * pauses with seekPending false; when the drag ends, restartPlayer resumes it from the stored
     * progress.
     */
    @Override
    public void onSeekStarted(SeekBar seekBar, int messageTag) {

        if (hasMessageFile(messageTag)) {
            if (playbackPaused.get()) {
                seekPending.set(true);
            } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                pauseMediaPlayer();
            }
        }
    }

    /**
     * Shows the dragged position in the row's time label. The progress is in milliseconds, the
     * same unit as the seek bar maximum that toggleListItem sets from the duration.
     */
    @Override
    public void onSeekProgress(SeekBar seekBar, int progress, int messageTag) {

        logger.debug("SeekBar onChangeState START");

        if (!hasMessageFile(messageTag)) {
            return;
        }

        TextView time = (TextView) ((ViewGroup) seekBar.getParent()).findViewById(R.id.id_time);
        time.setText(TimeFormat.formatMillis(progress));

        logger.debug("SeekBar onChangeState END");
    }

    /**
     * The time label shows the adapter's stored playback position for the message, not the raw
     * seek bar value.
     */
    @Override
    public void onSeekStopped(SeekBar seekBar, int messageTag) {

        if (!hasMessageFile(messageTag)) {
            return;
        }

        ServerSettings item = (ServerSettings) listAdapter.getItem(messageTag);

        if (item != null) {
            long id = item.getId();
            TextView timeView =
                    (TextView) ((ViewGroup) seekBar.getParent()).findViewById(R.id.id_time);
            timeView.setText(TimeFormat.formatMillis(getMessageProgress(id)));

            // Playback resumes only when the seek was on the current message and onSeekStarted
            // paused it. A message that was paused before the seek stays paused, and seekPending
            // is cleared.
            if (mediaPlayer != null && playbackPaused.get()) {
                if (id != currentMessageId) {
                    return;
                } else if (!seekPending.get()) {
                    restartPlayer(messageTag);
                } else {
                    seekPending.set(false);
                }
            }
        }
    }

    /**
     * Handles request 400. Permissions that isPermissionInList reports are left out of the denial
     * check. If any permission is denied, the permanent-refusal dialog or the plain refusal dialog
     * is shown. If none is denied, the audio receiver and the service start when audio is enabled,
     * and the chain continues to checkAutoRevoke. An empty grantResults does nothing beyond
     * clearing the dialog flag.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
            final int[] grantResults) {

        logger.debug("onRequestPermissionsResult START");

        AppUtils utils = AppUtils.getInstance();
        ServiceController service = ServiceController.getInstance();
        NetworkSettings settings = NetworkSettings.getInstance();

        final List<String> noList = new ArrayList<String>();

        getApplicationContext().getResources();
        // Cleared first, so that the dialogs below are allowed to show.
        runtimePermissionDialogShowing.set(false);

        // RequestCode Check
        if (requestCode == 400) {
            logger.debug("grantResults length:" + grantResults.length);
            if (grantResults.length != 0) {
                // Refusal confirmation

                for (int i = 0; i < grantResults.length; i++) {
                    if (!utils.isPermissionInList(getApplicationContext(), permissions[i])) {
                        // If the user is not grant a permission
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            noList.add(permissions[i]);
                        }
                    }
                }

                logger.debug("No Grant:" + noList.size());

                if (noList.size() > 0) {
                    Iterator<String> iterator = noList.iterator();
                    while (iterator.hasNext()) {
                        // The first denied permission whose rationale call returns false selects
                        // the permanent-refusal dialog, which offers the settings screen, and ends
                        // the method. Android returns false there after the user chose not to be
                        // asked again.
                        String perm = iterator.next();
                        // Check if permission rationale should be displayed
                        if (!this.shouldShowRequestPermissionRationale(perm)) {
                            logger.debug("No Grant check on Permission:" + perm);
                            if (!runtimePermissionDialogShowing.get()) {
                                runtimePermissionDialogShowing.set(true);
                                utils.buildDialogForTag(this, "permission_permanent_refusal");
                            }
                            return;
                        }

                    }

                    if (!runtimePermissionDialogShowing.get()) {
                        runtimePermissionDialogShowing.set(true);
                        utils.buildDialogForTag(this, "permission_refusal");
                    }

                } else {
                    // Service execution
                    if (settings.isAudioEnabled()) {
                        registerAudioReceiver();
                        service.start(getApplicationContext());
                    }

                    // Processing initialization
                    AppInitializer.init(getApplicationContext());
                    checkAutoRevoke();
                }
            }
        }

        logger.debug("onRequestPermissionsResult END");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Delete needs at least one message. Update, options and help need the list screen, which
     * initScreen builds and releasePlayerAndList tears down.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isEmpty = messageList == null || messageList.isEmpty();
        menu.findItem(R.id.id_delete).setEnabled(!isEmpty);

        boolean listViewFlg = listView != null;

        int[] itemList = {
                R.id.id_update,
                R.id.id_option,
                R.id.id_help
        };

        for (int viewId : itemList) {
            MenuItem item = menu.findItem(viewId);
            if (item != null) {
                item.setEnabled(listViewFlg);
            } else {
                logger.error("the menuId is invalid : " + viewId);
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AppUtils utils = AppUtils.getInstance();

        Resources res = getResources();

        // Respond on actionBar item selection
        switch (item.getItemId()) {
            case R.id.id_delete:
                Intent delectionScreen = new Intent(this, SelectDelete.class);
                startActivityForResult(delectionScreen, 200);
                break;

            case R.id.id_update:
                // A manual update pauses playback and clears the saved download counters and tag,
                // so onResume does not restore an old dialog. Then the download starts.
                pausePlayback();
                utils.clearSavedDownloadDialogTag(getApplicationContext());
                utils.clearSavedTotalCount(getApplicationContext());
                utils.clearSavedDownloadedCount(getApplicationContext());
                this.startMessageDownload();
                break;

            case R.id.id_option:
                Intent setScreen = new Intent(this, PreferenceSetting.class);
                startActivity(setScreen);

                break;
            case R.id.id_help:
                // Any failure to open the help URI is logged and swallowed.
                try {
                    Uri uri = Uri.parse(res.getString(R.string.ServiceTutorial));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    startActivity(intent);
                } catch (Exception ae) {
                    logger.error(ae.toString());
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Dispatches on the id of the view that was clicked inside a row. A click on the row itself
     * toggles its detail area. Play, pause and tap buttons are ignored while playbackBusy is set
     * or within 500 ms of the last accepted click.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View v, int position, long id) {

        AppUtils utils = AppUtils.getInstance();
        ServiceController svcController = ServiceController.getInstance();

        Resources res = getResources();

        // parentItem is the parent of the clicked view, and holds the sibling play, pause and tap
        // buttons.
        final ViewGroup parentItem = (ViewGroup) v.getParent();
        ServerSettings messageItem = (ServerSettings) listAdapter.getItem(position);
        if (messageItem == null) {
            return;
        }

        long messageId = messageItem.getId();

        switch (v.getId()) {

            // Call
            case R.id.id_call:
                logger.debug("onItemClick Call");
                utils.dialPhone(getApplicationContext(), messageItem.getPhoneNumberFrom());
                break;

            // Delete
            case R.id.id_item_delete:
                logger.debug("onItemClick Delete");
                // pause
                this.pausePlayback();

                // DIALOG : Delete confirmation
                requestDeleteConfirm();
                break;

            // Text button
            case R.id.id_move:
                logger.debug("onItemClick Individual Text");
                startSpeechToText(position, messageId, parentItem);
                break;

            // Info
            case R.id.id_info:
                logger.debug("onItemClick Info");
                Intent detailedScreen = new Intent(getApplicationContext(), DetailedScreen.class);
                detailedScreen.putExtra("selectionData", messageItem);
                startActivityForResult(detailedScreen, 300);
                break;

            // Play
            case R.id.id_play:
                if (playbackBusy) {
                    return;
                }

                if (isDoubleClick()) {
                    logger.debug("DoubleClick Play");

                    return;
                }

                // A message whose MESSAGE_EXISTS is zero cannot play, so the "get_message" dialog is
                // shown instead.
                if (!utils.isNonZero(messageItem.getMessageExists())) {
                    utils.buildDialogForTag(this, "get_message");

                    return;
                }
                // The buttons are swapped before preparing, so a failed startPlayer swaps them
                // back and shows play_not_voice.
                parentItem.findViewById(R.id.id_play).setVisibility(View.GONE);
                parentItem.findViewById(R.id.id_pause).setVisibility(View.VISIBLE);

                // addSelected marks the message as playing in the adapter. pauseMediaPlayer,
                // onCompletion and resetPlayback remove that mark.
                listAdapter.addSelected(messageId);

                // A paused player resumes from its stored progress. Otherwise the file is loaded
                // again and onPrepared seeks to the stored progress.
                if (playbackPaused.get()) {
                    restartPlayer(position);
                } else {
                    startPlayer(position);
                }

                break;

            // Pause
            case R.id.id_pause:
                if (playbackBusy) {
                    return;
                }
                if (isDoubleClick()) {
                    logger.debug("DoubleClick Pause");

                    return;
                }
                this.pausePlayback();

                break;

            // Message text
            case R.id.id_text:
                logger.debug("onItemClick Message");
                // The full-text dialog opens only after the ellipsized title has been cached for
                // this message.
                if (!TextUtils.isEmpty(listAdapter.getTitle(messageId))) {
                    utils.showDialog(this, "all_message_text", null, messageItem.getMessageText(), res
                            .getString(R.string.InformationMessage), null, null, true, false);
                }
                break;

            // Start
            case R.id.id_tap_start_stop:
                // The tap buttons need an active service. Each one toggles the service, swaps to
                // the other tap button, applies the volume stream again and prepares playback
                // again on the new route.
                if (!svcController.isActive()) {
                    return;
                } else if (playbackBusy) {
                    return;
                }
                if (isDoubleClick()) {
                    logger.debug("DoubleClick Pause");

                    return;
                }
                svcController.toggle(getApplicationContext());
                // Button settings
                v.setVisibility(View.GONE);
                parentItem.findViewById(R.id.id_tap_pause).setVisibility(View.VISIBLE);

                applyVolumeControlStream();
                togglePlayback();
                break;

            // Pause
            case R.id.id_tap_pause:
                if (!svcController.isActive()) {
                    return;
                } else if (playbackBusy) {
                    return;
                }

                if (isDoubleClick()) {
                    logger.debug("DoubleClick Pause");

                    return;
                }
                svcController.toggle(getApplicationContext());
                // Button settings
                v.setVisibility(View.GONE);
                parentItem.findViewById(R.id.id_tap_start_stop).setVisibility(View.VISIBLE);

                applyVolumeControlStream();
                togglePlayback();
                break;

            // Normal
            default:
                logger.debug("onItemClick List Item");
                toggleListItem(v, position, messageId, messageItem);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads the next page when the last item becomes visible. For example, 20 loaded rows plus the
     * footer give totalItemCount 21. With 6 rows visible, the load starts when firstVisibleItem is
     * 15, and the offset passed is 20, because the footer is not a message. A worker thread
     * queries the page and waits 500 ms. Then the UI thread appends the page, removes the footer
     * once the list holds the total read at the start, and clears loadingMore.
     */
    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {

        final ListViewQueryManager manager = new ListViewQueryManager(DbHelper.getInstance(getApplicationContext()));
        // The total is read from the database on every scroll callback, before the load condition
        // is tested.
        final long f1 = manager.countMessages();

        if ((totalItemCount - visibleItemCount == firstVisibleItem)
                && !loadingMore) {

            loadingMore = true;
            final int i4 = (footerView == null) ? totalItemCount : (totalItemCount - 1);
            new Thread(new Runnable() {

                @Override
                public void run() {

                    ListViewQueryManager manager =
                            new ListViewQueryManager(DbHelper.getInstance(getApplicationContext()));
                    final List<ServerSettings> list =
                            new ArrayList<ServerSettings>(manager.getMessagesWithOffset(getApplicationContext(), i4));

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        logger.error(e.toString());
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            for (ServerSettings msg : list) {
                                listAdapter.add(msg);
                            }

                            // messageList is the list that was handed to the TrackAdapter
                            // constructor, and this check compares its size with the total read
                            // before the load.
                            if (messageList != null && f1 <= messageList.size()) {
                                if (footerView != null) {
                                    listView.removeFooterView(footerView);
                                    footerView = null;
                                }
                            }
                            loadingMore = false;
                        }
                    });
                }
            }).start();
        }

    }

    /**
     * Runs when MediaPlayer finishes, and also from isPlaybackEnded. It stops and resets the
     * player without releasing it, returns the row to its idle state, and drops the stored
     * progress and position so the next play starts at 0. It then marks the message read and
     * clears every playback flag.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.reset();
        }

        if (this.getSeekBar() != null) {
            this.getSeekBar().setProgress(0);
        }
        if (this.getPlayButton() != null) {
            this.getPlayButton().setVisibility(View.VISIBLE);
        }
        if (this.getPauseButton() != null) {
            this.getPauseButton().setVisibility(View.GONE);
        }
        if (this.positionTimer != null) {
            this.positionTimer.cancel();
            this.positionTimer = null;
        }
        if (this.completionTimer != null) {
            this.completionTimer.cancel();
            this.completionTimer = null;
        }

        listAdapter.removeProgress(currentMessageId);
        listAdapter.removePosition(currentMessageId);
        TextView time = getTimeTextView();
        if (time != null) {
            time.setText(TimeFormat.formatMillis(0));
        }

        // markMessageRead returns at once when updateReadFlag has already marked the message read.
        markMessageRead();

        listAdapter.removeSelected(currentMessageId);
        playbackPaused.set(false);
        seekPending.set(false);
        readFlagUpdating.set(false);
        playbackBusy = false;
    }

    /**
     * Called after prepareAsync from startPlayer or preparePlayer. It seeks to the progress stored
     * in the adapter before starting, and clears the playbackBusy flag that togglePlayback set.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.startProgressTimers();
        int progress = listAdapter.getProgress(currentMessageId);
        mediaPlayer.seekTo(progress);
        mediaPlayer.start();
        playbackBusy = false;
    }

    /**
     * An audio route change prepares a playing message again on the new stream, or drops a paused
     * one.
     */
    @Override
    public void onRouteUpdated() {

        this.togglePlayback();
    }

    /**
     * Rebuilds the list from the database. Playback stops, and the expanded row is reset because
     * releasePlayerAndList clears currentMessageId.
     */
    @Override
    public void requestListViewUpdate() {

        this.releasePlayerAndList();
        showScreen();
    }

    /**
     * First step of the start-up chain. No update continues to checkPermissions. An update or a
     * forced update shows its dialog, and only the cancel or negative button of the optional
     * update continues the chain. Any other status does nothing.
     */
    @Override
    public void onUpdateResult(UpdateResult status) {

        logger.debug("onCompleteAppUpdateCheck status:" + status);

        AppUtils utils = AppUtils.getInstance();
        if (status == UpdateResult.RESULT_NO_UPDATE) {
            checkPermissions();
        } else if (status == UpdateResult.RESULT_UPDATE) {
            if (canShowDialog("app_update") && !appUpdateDialogShowing.get()) {
                appUpdateDialogShowing.set(true);
                utils.buildDialogForTag(this, "app_update");
            } else {
                return;
            }
        } else if (status == UpdateResult.RESULT_FORCED_UPDATE) {
            if (canShowDialog("app_forced_update") && !appUpdateDialogShowing.get()) {
                appUpdateDialogShowing.set(true);
                utils.buildDialogForTag(this, "app_forced_update");
            } else {
                return;
            }
        }
    }

    /**
     * Receives the result of TermsOfUseCheckTask. On success it shows the STT or the full terms
     * dialog, chosen from agreementState, and shows nothing for other agreement states. On failure
     * it shows terms_of_use_get_failed. An activity that is finishing ignores the result.
     */
    @Override
    public void onTermsResult(OperationResult status) {

        logger.debug("onCompleteTermsOfUseCheck status:" + status);

        if (isFinishing()) {
            return;
        }

        termsCheckInProgress.set(false);
        invalidateOptionsMenu();

        if (status == OperationResult.RESULT_SUCCESS) {
            if (agreementState == ConsentAgreement.ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_STT) {
                if (canShowDialog("terms_of_use_stt")) {
                    showTermsOfUseDialog("terms_of_use_stt");
                } else {
                    return;
                }
            } else if (agreementState == ConsentAgreement.ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_FULL
                    || agreementState == ConsentAgreement.ConsentStatus.TERMS_OF_CHANGE_DIALOG) {
                if (canShowDialog("terms_of_use_full")) {
                    showTermsOfUseDialog("terms_of_use_full");
                } else {
                    return;
                }
            }
        } else {
            if (canShowDialog("terms_of_use_get_failed")) {
                showTermsGetFailed();
            } else {
                return;
            }
        }
    }

    @Override
    public void onProgressCancelled(String tag, Bundle args) {
    }

    /**
     * The migration succeeded. The progress dialog is closed and the chain continues with
     * afterDataMigration(true), which refreshes the list through the broadcast.
     */
    @Override
    public void onSuccess() {

        logger.debug("onSuccessDataMigration");

        clearMigrationState();

        afterDataMigration(true);
    }

    /**
     * The migration failed. The progress dialog is closed and the failure dialog is shown, whose
     * button closes the activity; afterDataMigration is not reached.
     */
    @Override
    public void onFailure() {

        logger.debug("onFailedDataMigration");

        AppUtils utils = AppUtils.getInstance();

        clearMigrationState();

        if (canShowDialog("data_migration_failed") && !dataMigrationFailedShowing.get()) {
            dataMigrationFailedShowing.set(true);
            utils.buildDialogForTag(this, "data_migration_failed");
        } else {
            return;
        }
    }

    /**
     * Set in onStop and cleared in onResume.
     */
    public boolean isInBackground() {
        return inBackground.get();
    }

    /**
     * Clears both the open progress dialog and any progress tag still parked for onResume, so
     * neither appears again after the migration ends.
     */
    private void clearMigrationState() {

        dismissDialogFragment("data_migration_in_progress", true);
        dataMigrationDialogShowing.set(false);
        if ("data_migration_in_progress".equals(pendingDialogTag)) {
            pendingDialogTag = null;
        }

    }

    /**
     * Last start-up step. Its argument is false both when the migration failed and when none was
     * needed. With TERMS_OF_USE_AGREE it refreshes the list and then starts speech-to-text and a
     * download, or starts only speech-to-text when the network check fails. With no STT answer it
     * starts speech-to-text if that was agreed earlier, then refreshes the list. After an STT
     * answer it refreshes the list and downloads when the network allows it.
     */
    private void afterDataMigration(final boolean migrationSucceeded) {

        logger.debug("afterDataMigration START");

        if (termsResponse == ConsentAgreement.TermsAgreementState.TERMS_OF_USE_AGREE) {

            if (migrationSucceeded) {
                // After a migration, the list is refreshed through the UPDATE broadcast. Otherwise
                // it is rebuilt directly.
                sendListViewUpdate();
            } else {
                requestListViewUpdate();
            }

            if (this.canReceiveOnNetwork(this)) {
                logger.debug("consent agree. start receive message.");

                if (!DownloadModeUtil.isSpeechToTextEnabled(getApplicationContext())) {
                    initSpeechToText();
                }

                postDownloadStart(migrationSucceeded);

            } else {
                initSpeechToText();
            }

        } else if (termsResponse != ConsentAgreement.TermsAgreementState.TERMS_OF_USE_STT_AGREE
                && termsResponse != ConsentAgreement.TermsAgreementState.TERMS_OF_USE_STT_NOT_AGREE) {
            if (DownloadModeUtil.isSpeechToTextAgreed(this.getApplicationContext())) {
                initSpeechToText();
            }

            if (migrationSucceeded) {
                sendListViewUpdate();
            } else {
                // In this branch the list is built without releasing the old one first.
                showScreen();
            }
        } else {

            if (migrationSucceeded) {
                sendListViewUpdate();
            } else {
                requestListViewUpdate();
            }

            if (this.canReceiveOnNetwork(this)) {
                logger.debug("consent agree or not agree. But in the case of STT, start receive message.");
                postDownloadStart(migrationSucceeded);
            }
        }

        // Cleared so that a saved state does not carry this answer forward.
        termsResponse = null;
        logger.debug("afterDataMigration END");
    }

    /**
     * A missing SD card shows the failure dialog and skips migration. Otherwise the progress
     * dialog is shown and the outcome arrives in onSuccess or
     * onFailure.
     */
    private void runDataMigration() {

        logger.debug("execDataMigration START");

        AppUtils utils = AppUtils.getInstance();

        if (!SdCardUtil.isSdMounted()) {
            if (canShowDialog("data_migration_failed") && !dataMigrationFailedShowing.get()) {
                dataMigrationFailedShowing.set(true);
                utils.buildDialogForTag(this, "data_migration_failed");
            }
            return;
        } else {
            if (canShowDialog("data_migration_in_progress") && !dataMigrationDialogShowing.get()) {
                dataMigrationDialogShowing.set(true);
                utils.showProgressDialog(this, "data_migration_in_progress");
            }
        }

        // The migration runs even when its progress dialog could not be shown because the activity
        // was stopped. In that case canShowDialog parked the tag for onResume.
        DataMigrationUtil.migrateData(getApplicationContext(), AmcnActivity.this);

        logger.debug("execDataMigration END");
    }

    /**
     * After a migration, the download starts on a later turn of the main looper instead of inside
     * the current callback. Otherwise it starts at once.
     */
    private void postDownloadStart(final boolean deleteExists) {

        if (deleteExists) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    startMessageDownload();
                }
            });
        } else {
            this.startMessageDownload();
        }
    }

    /**
     * Stores the consent answer for afterDataMigration. Then it runs the migration when DbManager
     * reports data to migrate, or goes straight to afterDataMigration(false).
     */
    private void checkDataMigration(
            final ConsentAgreement.TermsAgreementState consentResponse) {

        logger.debug("checkDataMigration START responseTermsOfUseType = " + consentResponse);

        NetworkSettings.getInstance();

        termsResponse = consentResponse;

        if (DbManager.existsDataMigration(getApplicationContext())) {
            runDataMigration();
        } else {
            this.afterDataMigration(false);
        }

        logger.debug("checkDataMigration END");
    }

    /**
     * Broadcasts the UPDATE action that onCreate registered listUpdateReceiver for.
     */
    private void sendListViewUpdate() {

        Intent intent = new Intent();
        intent.setAction("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.UPDATE");
        sendBroadcast(intent);
    }

    /**
     * Marks a manual download as in progress (the flag is saved across recreation) and binds the
     * downloader for this activity. The result comes back through a get_message dialog, whose
     * positive button clears the flag.
     */
    private void startMessageDownload() {

        manualDownload.set(true);
        messageDownloader = MessageDownloadReceiver.getInstance();
        messageDownloader.setActivity(this);
        messageDownloader.bindForDownload();

    }

    /**
     * Starts the speech-to-text service with argument 1; startSpeechToText passes 0. Any exception
     * is logged and swallowed, so the start-up chain goes on.
     */
    private void initSpeechToText() {

        AppUtils utils = AppUtils.getInstance();

        try {
            logger.debug("startInitializeSpeechToText START");

            utils.startSpeechToTextService(this, 1);
        } catch (Exception ae) {
            logger.error(ae.toString());
        } finally {
            logger.debug("startInitializeSpeechToText END");
        }
    }

    /**
     * Allows downloads when the roaming type is not GLOBAL. In GLOBAL roaming, downloads need the
     * system DATA_ROAMING setting (read as 0 when unset) to equal 1, and
     * AppUtils.isGlobalDownloadKind to return true.
     */
    private boolean canReceiveOnNetwork(Context context) {

        AppUtils utils = AppUtils.getInstance();

        RoamingChecker roaming = new RoamingChecker();
        RoamingChecker.RoamingType roamingValue = roaming.getRoamingType(context);

        // In the case other than Global
        if (roamingValue != RoamingChecker.RoamingType.GLOBAL) {
            return true;

            // In the case of Global
        } else {
            if (android.provider.Settings.Global.getInt(context.getContentResolver(),
                    android.provider.Settings.Global.DATA_ROAMING, 0) == 1) {
                return utils.isGlobalDownloadKind(getApplicationContext());
            } else {
                logger.debug("data roaming disabled.");
                return false;
            }
        }
    }

    /**
     * Shows the delete confirmation only while it is not already showing. The check and the set
     * happen under lock, and either dialog button clears the flag.
     */
    private void requestDeleteConfirm() {

        AppUtils utils = AppUtils.getInstance();

        synchronized (lock) {
            if (!deleteConfirmShowing.get()) {
                deleteConfirmShowing.set(true);
                utils.buildDialogForTag(this, "confirm_one_delete");
            } else {
                return;
            }
        }
    }

    /**
     * When a required permission is missing, it first asks with permission_confirm. When all are
     * granted, it initializes the app and continues to checkAutoRevoke.
     */
    private void checkPermissions() {

        logger.debug("permissionCheck START");

        AppUtils utils = AppUtils.getInstance();

        if (!utils.hasAllRequiredPermissions(getApplicationContext())) {
            // If permission is not allowed, the permission confirmation dialog is displayed
            if (canShowDialog("permission_confirm") && !runtimePermissionDialogShowing.get()) {
                runtimePermissionDialogShowing.set(true);
                utils.buildDialogForTag(this, "permission_confirm");
            }
        } else {
            AppInitializer.init(getApplicationContext());
            checkAutoRevoke();
        }

        logger.debug("permissionCheck END");
    }

    /**
     * The dialog flag also stops a second system request. onRequestPermissionsResult clears it.
     */
    private void requestRuntimePermission() {

        logger.debug("requestRuntimePermission START");

        AppUtils utils = AppUtils.getInstance();

        if (!runtimePermissionDialogShowing.get()) {
            runtimePermissionDialogShowing.set(true);
            utils.requestMissingPermissions(this);
        }
    }

    /**
     * Decides whether a dialog may show now. A destroyed activity drops the request. A stopped
     * activity stores the tag for onResume and returns false, so the caller leaves its flag unset,
     * and onResume sets the flag when it shows the dialog. For example, an update result that
     * arrives after onStop stores app_update; onResume then builds that dialog and sets
     * appUpdateDialogShowing.
     */
    private boolean canShowDialog(String tag) {

        if (isDestroyed()) {
            return false;
        } else if (inBackground.get()) {
            pendingDialogTag = tag;
            logger.debug("wait dialog tag : " + pendingDialogTag);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the detail area and plays slideAnimator, which toggleListItem built from the measured
     * height. listAnimating is cleared as the animation starts, which releases the thread that
     * waits to fill in the message text.
     */
    private void expandLayout(LinearLayout detailLayout) {

        if (detailLayout != null) {
            detailLayout.setVisibility(View.VISIBLE);
            listAnimating.set(false);
            slideAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }
            });
            slideAnimator.start();
        }
    }

    /**
     * Animates the detail area from its current height down to 0, and hides it when the animation
     * ends.
     */
    private void collapseLayout(final LinearLayout detailLayout) {

        ValueAnimator collapseAnimator = createHeightAnimator(detailLayout.getHeight(), 0, detailLayout);

        collapseAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {

                detailLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
        });
        collapseAnimator.start();

    }

    /**
     * For example, clicks at 1000, 1300 and 1600 ms return false, true and false. A rejected click
     * does not update lastClickTime, so the 500 ms window counts from the last accepted click.
     */
    private boolean isDoubleClick() {

        synchronized (lock) {
            long tm = System.currentTimeMillis();
            if (tm - lastClickTime < 500) {
                return true;
            } else {
                lastClickTime = tm;
            }
        }

        return false;
    }

    /**
     * Resumes the paused player at the adapter's stored progress and restarts both timers. With no
     * player, it falls back to startPlayer.
     */
    private void restartPlayer(final int messageIndex) {

        logger.debug("restartMediaPlayer START");

        if (mediaPlayer != null) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mediaPlayer.seekTo(listAdapter.getProgress(currentMessageId));
            mediaPlayer.start();
            this.startProgressTimers();
            playbackPaused.set(false);
        } else {
            startPlayer(messageIndex);
        }

        logger.debug("restartMediaPlayer END");
    }

    /**
     * Loads the message file at this list position into the shared player, on the stream that
     * AudioRouteSettings selects, and prepares it asynchronously; playback starts in onPrepared. A
     * file that cannot be opened shows play_not_voice and brings the play button back.
     */
    private void startPlayer(int position) {

        logger.debug("startMediaPlayer START");

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            AudioRouteSettings settings = AudioRouteSettings.getInstance();
            if (settings.isVoiceCallStream()) {
                logger.debug("makePlayer : STREAM_VOICE_CALL");
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                logger.debug("makePlayer : STREAM_MUSIC");
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setDataSource(getMessageFile(position).getPath());
            playPath = getMessageFile(position).getPath();
            mediaPlayer.setLooping(false);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();

        } catch (IOException | IllegalStateException exception) {
            showPlayNotVoice();
            if (getPauseButton() != null) {
                getPauseButton().setVisibility(View.GONE);
            }
            if (this.getPlayButton() != null) {
                this.getPlayButton().setVisibility(View.VISIBLE);
            }
            logger.error(exception.toString());
        }

        logger.debug("startMediaPlayer END");
    }

    /**
     * Does nothing unless the player is playing. Stopping both timers leaves the stored progress
     * at the last 200 ms tick, which is where restartPlayer resumes.
     */
    private void pauseMediaPlayer() {

        logger.debug("pauseMediaPlayer START");

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mediaPlayer.pause();
                playbackPaused.set(true);
                if (positionTimer != null) {
                    positionTimer.cancel();
                    positionTimer = null;
                }
                if (completionTimer != null) {
                    completionTimer.cancel();
                    completionTimer = null;
                }

                listAdapter.removeSelected(currentMessageId);
            }
        }

        logger.debug("pauseMediaPlayer END");
    }

    /**
     * Marks the message read once per playback, when the position passes 1000 ms. readFlagUpdating
     * blocks repeats and is cleared on completion or reset. For example, ticks at 800 and 1000 do
     * nothing, and a tick at 1200 marks the message read.
     */
    private void updateReadFlag(int position) {

        synchronized (lock) {
            if (!readFlagUpdating.get()
                    && position > 1000) {
                readFlagUpdating.set(true);

                logger.debug("read flag update");

                markMessageRead();
            } else {
                return;
            }
        }
    }

    /**
     * Releases the player first and then the list. Image references on the visible rows are
     * dropped, the listeners and the adapter are detached, the caches are released, and the
     * message list is cleared and set to null. currentMessageId and currentIndex return to -1, and
     * the contact cache is emptied, whether or not a list existed.
     */
    private void releasePlayerAndList() {

        if (mediaPlayer != null) {
            logger.debug("MediaPlayer release");

            if (mediaPlayer.isPlaying()) {
                logger.debug("MediaPlayer stop and reset");

                mediaPlayer.stop();
            }

            mediaPlayer.reset();
            mediaPlayer.release();
            // Set to null so that startPlayer or getMessageDuration creates a new player.
            mediaPlayer = null;
        }

        if (listView != null) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                // [Image] Sender
                ImageView senderIcon = (ImageView) listView.getChildAt(i).findViewById(R.id.id_thumbnail);
                if (senderIcon != null) {
                    senderIcon.setImageBitmap(null);
                }
                // [Image] Now playing
                ImageView playingIcon =
                        (ImageView) listView.getChildAt(i).findViewById(R.id.id_listen_icon);
                if (playingIcon != null) {
                    playingIcon.setImageDrawable(null);
                }
                // [Image] info
                ImageView infoButton =
                        (ImageButton) listView.getChildAt(i).findViewById(R.id.id_info);
                if (infoButton != null) {
                    infoButton.setImageDrawable(null);
                }
                // [Image] Play Button
                ImageView playButton =
                        (ImageButton) listView.getChildAt(i).findViewById(R.id.id_play);
                if (playButton != null) {
                    playButton.setImageDrawable(null);
                }
                // [Image] Pause Button
                ImageView pauseButton =
                        (ImageButton) listView.getChildAt(i).findViewById(R.id.id_pause);
                if (pauseButton != null) {
                    pauseButton.setImageDrawable(null);
                }

                if (footerView != null) {
                    listView.removeFooterView(footerView);
                }

                listView.setOnItemClickListener(null);
                listView.setOnScrollListener(null);
                listView.setAdapter(null);
            }

            listView = null;

            if (listAdapter != null) {
                // Release reference
                listAdapter.releaseCaches();

                listAdapter.clear();
            }
            listAdapter = null;
            if (messageList != null) {
                messageList.clear();
            }
            messageList = null;
        }

        currentMessageId = -1;
        currentIndex = -1;

        ContactInfoCache.getInstance().clear();
    }

    /**
     * Writes flag 2 for the message to the database. Only when a row changed does it also update
     * the list: the row's text button is hidden, a running message is shown, and the service
     * starts with argument 0. requestListViewUpdateSpeechToTextFlag later clears flags 1 and 2.
     */
    private void startSpeechToText(final int messageIndex, final long id, final ViewGroup item) {

        try {
            logger.debug("startSpeechToText START");

            AppUtils utils = AppUtils.getInstance();
            Resources res = getResources();

            if (DbManager.updateSpeechToText(getApplicationContext(), id, "2", null) != 0) {
                // Update for viewing
                ServerSettings itemInfo = (ServerSettings) messageList.get(messageIndex);
                itemInfo.setSpeechToTextFlag("2");
                messageList.set(messageIndex, itemInfo);

                item.findViewById(R.id.id_move).setVisibility(View.GONE);
                TextView messageTextView = (TextView) item.findViewById(R.id.id_text);
                if (messageTextView != null) {
                    messageTextView.setVisibility(View.VISIBLE);
                    messageTextView.setText(res.getString(R.string.move_running));
                }

                utils.startSpeechToTextService(this, 0);
            }
        } finally {
            logger.debug("startSpeechToText END");
        }
    }

    /**
     * For each visible row, resolves the sender's display name through ContactInfoCache and starts
     * a ThumbnailLoadTask for the image. Rows are matched to items by the list position of their
     * sender view.
     */
    private void refreshListItems() {

        if (listView == null) {
            return;
        }
        if (listAdapter == null) {
            return;
        }

        AppUtils utils = AppUtils.getInstance();

        for (int j = 0; j < listView.getChildCount(); j++) {
            TextView nameView = (TextView) listView.getChildAt(j).findViewById(R.id.id_sender);
            int position = listView.getPositionForView(nameView);
            ServerSettings item = (ServerSettings) listAdapter.getItem(position);
            if (item == null) {
                continue;
            }

            String address = item.getPhoneNumberFrom();
            ContactInfo info = ContactInfoCache.getInstance().getContact(getApplicationContext(), address);
            String displayName = utils.getDisplayName(getApplicationContext(), info, address);
            nameView.setText(displayName);

            ImageView thumbView = (ImageView) listView.getChildAt(j).findViewById(R.id.id_thumbnail);
            ThumbnailLoadTask thumbnailLoadTask =
                    new ThumbnailLoadTask(getApplicationContext(), item.getId(), address, thumbView);
            thumbnailLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Expands a collapsed row or collapses an expanded one. Expanding first collapses the previous
     * row through highlightSelected, which still sees the old currentMessageId. It then measures
     * and animates the new detail area, fills in the message text once the animation flag clears,
     * loads the duration once, sets up the tap buttons, records the new current row and scrolls it
     * toward the middle. Collapsing lets highlightSelected reset playback and animate the current
     * row closed, then clears the current row.
     */
    private void toggleListItem(
            View view, int index, final long messageId, ServerSettings messageItem) {

        final AppUtils utils = AppUtils.getInstance();
        final AudioRouteSettings audioSettings = AudioRouteSettings.getInstance();

        final LinearLayout detailLayout = (LinearLayout) view.findViewById(R.id.id_detail_space);
        final LinearLayout backgroundView = (LinearLayout) view.findViewById(R.id.id_background);
        final ServerSettings message = messageItem;
        final View v = view;

        if (detailLayout.getVisibility() == View.GONE) {

            backgroundView.setBackgroundColor(utils.getThemedColor(this.getApplicationContext(), R.color.primeColor1));
            listAnimating.set(true);

            // On the next pre-draw, the natural height is measured with unspecified specs, stored
            // with putHeight, and used as the end value of the animation.
            detailLayout.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {

                            logger.debug("layout OnPreDrawListener START");

                            // Unintentional double execution countermeasure
                            detailLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Animation parameter setting
                            detailLayout.measure(
                                    View.MeasureSpec.makeMeasureSpec(
                                            0,
                                            View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(
                                            0,
                                            View.MeasureSpec.UNSPECIFIED));

                            slideAnimator =
                                    createHeightAnimator(0, detailLayout.getMeasuredHeight(), detailLayout);
                            listAdapter.putHeight(messageId, detailLayout.getMeasuredHeight());

                            // Expand
                            expandLayout(detailLayout);

                            return true;
                        }
                    });

            // A worker thread polls listAnimating every 100 ms and then sets the text on the UI
            // thread, so the text is laid out inside the expanded area.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    while (listAnimating.get()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            logger.error(e.toString());
                        }
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            final TextView messageTextView = (TextView) v.findViewById(R.id.id_text);
                            String displayMessageText = utils.getMessageText(getApplicationContext(), message);

                            if (!TextUtils.isEmpty(displayMessageText)) {
                                messageTextView.setText(displayMessageText);

                                // A title cached by an earlier ellipsize pass is reused. Otherwise
                                // the title is computed after the next layout and cached.
                                String sourceText = listAdapter.getTitle(messageId);
                                if (!TextUtils.isEmpty(sourceText)) {
                                    utils.setMessageHtml(messageTextView, sourceText);
                                    return;
                                }

                                // Cropping processing required after drawing is finished
                                messageTextView.getViewTreeObserver().addOnPreDrawListener(
                                        new ViewTreeObserver.OnPreDrawListener() {

                                            @Override
                                            public boolean onPreDraw() {

                                                logger.debug("message text onGlobalLayout START");

                                                String ellipsized =
                                                        utils.getMultilineEllipsizedText(getApplicationContext(),
                                                                messageTextView, TextUtils.TruncateAt.END);
                                                if (!TextUtils.isEmpty(ellipsized)) {
                                                    utils
                                                            .setMessageHtml(messageTextView, ellipsized);
                                                    listAdapter.putTitle(messageId, ellipsized);
                                                }

                                                // Unintentional double execution countermeasure
                                                messageTextView.getViewTreeObserver().removeOnPreDrawListener(this);

                                                return true;
                                            }
                                        });
                            } else {
                                messageTextView.setText(displayMessageText);
                            }
                        }
                    });
                }
            }).start();

            listAdapter.addExpanded(messageId);

            highlightSelected();

            // The duration is read once per message by preparing the file synchronously. A stored
            // 0 counts as not loaded, so a missing file is read again on the next expand.
            if (listAdapter.getDuration(messageId) == 0) {
                int duration = this.getMessageDuration(index);
                SeekBar playBar = (SeekBar) v.findViewById(R.id.id_progress);
                playBar.setMax(duration);
                listAdapter.putDuration(messageId, duration);
                TextView endTime = (TextView) v.findViewById(R.id.id_end_time);
                endTime.setText(TimeFormat.formatNegativeMillis(duration));
            }

            Button tapStartStopButton = (Button) v.findViewById(R.id.id_tap_start_stop);
            Button tapPauseButton = (Button) v.findViewById(R.id.id_tap_pause);
            // Both tap buttons are enabled only when the message's MESSAGE_EXISTS is non-zero, the
            // same test the play button uses.
            tapStartStopButton.setEnabled(utils.isNonZero(messageItem.getMessageExists()));
            tapPauseButton.setEnabled(utils.isNonZero(messageItem.getMessageExists()));

            // Which tap button is visible follows the current speaker setting.
            if (audioSettings.isSpeakerEnabled()) {
                tapStartStopButton.setVisibility(View.VISIBLE);
                tapPauseButton.setVisibility(View.GONE);
            } else {
                tapStartStopButton.setVisibility(View.GONE);
                tapPauseButton.setVisibility(View.VISIBLE);
            }

            logger.debug("current settings START");
            currentMessageId = messageId;
            currentIndex = index;

            adjustListPosition(index);
        } else {
            backgroundView.setBackgroundColor(utils.getThemedColor(this.getApplicationContext(), R.color.primeColor2));
            listAdapter.removeExpanded(messageId);
            highlightSelected();
            currentMessageId = -1;
            currentIndex = -1;
        }
    }

    /**
     * Pauses the player and swaps the current row's pause button for the play button. If the pause
     * button is already hidden, the play button is left as it is.
     */
    private void pausePlayback() {

        this.pauseMediaPlayer();

        if (this.getPauseButton() != null) {
            if (this.getPauseButton().getVisibility() == View.GONE) {
                return;
            }
            this.getPauseButton().setVisibility(View.GONE);
        }
        if (this.getPlayButton() != null) {
            this.getPlayButton().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a route change to the player. A playing message pauses, waits 300 ms on the calling
     * thread, and is prepared again from playPath on the new stream; it resumes in onPrepared at
     * the stored progress, with playbackBusy set until then. A paused message is stopped and
     * reset, and because playbackPaused is cleared, the next play click goes through startPlayer.
     */
    private void togglePlayback() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                playbackBusy = true;
                this.pauseMediaPlayer();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    logger.error(e.toString());
                }
                playbackPaused.set(false);
                this.preparePlayer();
            } else if (playbackPaused.get()) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                playbackPaused.set(false);
            }
        }
    }

    /**
     * With the service enabled, the player is stopped and reset. Otherwise it is released and
     * replaced by a new one. In both cases it is loaded from playPath with the current stream type
     * and prepared asynchronously.
     */
    private void preparePlayer() {

        NetworkSettings setting = NetworkSettings.getInstance();

        if (setting.isServiceEnabled()) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            }
        }

        try {
            AudioRouteSettings settings = AudioRouteSettings.getInstance();
            if (settings.isVoiceCallStream()) {
                logger.debug("makePlayer : STREAM_VOICE_CALL");
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                logger.debug("makePlayer : STREAM_MUSIC");
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setDataSource(playPath);
            mediaPlayer.setLooping(false);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException exception) {
            showPlayNotVoice();
            logger.error(exception.toString());
        }
    }

    /**
     * Returns true when there is no adapter. It also returns true when the position has reached
     * the cached duration, and in that case onCompletion runs first. For example, with a duration
     * of 8000, a position of 7990 returns false, and a position of 8000 completes playback.
     */
    private boolean isPlaybackEnded(int position) {

        if (listAdapter == null) {
            return true;
        }
        if (position >= listAdapter.getDuration(currentMessageId)) {
            onCompletion(mediaPlayer);
            return true;
        }

        return false;
    }

    /**
     * Each call creates two new Timers. Position ticks run every 200 ms after a 200 ms delay, and
     * completion checks run every 100 ms after a 100 ms delay.
     */
    private void startProgressTimers() {

        positionTimer = new Timer();
        PlaybackProgressTask timerTask = new PlaybackProgressTask();
        positionTimer.schedule(timerTask, 200, 200);
        completionTimer = new Timer();
        PlaybackCompletionTask completionTimerTask = new PlaybackCompletionTask();
        completionTimer.schedule(completionTimerTask, 100, 100);
    }

    /**
     * Scrolls so that the expanded row moves toward the middle of the visible rows. Rows are
     * counted from 1. The middle is childCnt/2 for an even count and childCnt/2+1 for an odd
     * count. For example, 7 visible rows give a middle of 4, and a current row at child 6 moves
     * the selection 2 past the first visible position. The list is left as it is when the row is
     * at or above the middle, when it is off screen, or when fewer than 2 children are visible.
     */
    private void adjustListPosition(final int currentPosition) {

        logger.debug("positionAdjustment START");

        int childCnt = listView != null ? listView.getChildCount() : 0;
        logger.debug("childCnt:" + childCnt);
        if (childCnt < 2) {
            return;
        }

        int currentChildPosition = -1;

        for (int i = 0; i < listView.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) listView.getChildAt(i).findViewById(R.id.id_detail_space);
            long id = (Long) ll.getTag();
            if (id == currentMessageId) {
                currentChildPosition = i + 1;
                break;
            }
        }

        logger.debug("currentChildPosition:" + currentChildPosition);

        int middlePosition = 0;

        if ((childCnt % 2) == 0) {
            middlePosition = childCnt / 2;
        } else {
            middlePosition = (childCnt / 2) + 1;
        }

        logger.debug("currentPosition:" + currentPosition);

        if (middlePosition < currentChildPosition) {
            int diff = currentChildPosition - middlePosition;

            final int movePosition = listView.getFirstVisiblePosition() + diff;

            // When the row is among the last three items, the scroll waits 500 ms on a worker
            // thread and then runs on the UI thread.
            if ((messageList.size() - currentPosition) < 4) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            logger.debug("movePosition:" + movePosition);
                            Thread.sleep(500);
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    listView.setSelection(movePosition);
                                }
                            });
                        } catch (InterruptedException e) {
                            logger.error(e.toString());
                        }
                    }
                }).start();
            } else {

                logger.debug("movePosition:" + movePosition);

                listView.setSelection(movePosition);
            }
        }

        logger.debug("positionAdjustment END");
    }

    /**
     * Collapses the row held in currentMessageId. It resets playback, restores the row's
     * background, animates the detail area closed on the next pre-draw, and drops the row's cached
     * height and expanded mark. It does nothing when no row is current. When the row is off
     * screen, only playback and the expanded mark are reset.
     */
    private void highlightSelected() {

        AppUtils utils = AppUtils.getInstance();

        if (currentMessageId != -1) {
            this.resetPlayback();
            final long id = this.currentMessageId;
            if (getDetailLayout() != null) {
                final LinearLayout detailLayout = getDetailLayout();

                if (getBackgroundLayout() != null) {
                    getBackgroundLayout().setBackgroundColor(utils.getThemedColor(this.getApplicationContext(),
                            R.color.primeColor2));
                }

                detailLayout.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {

                                // Unintentional double execution countermeasure
                                detailLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                                // Animation parameter setting
                                detailLayout.measure(
                                        View.MeasureSpec.makeMeasureSpec(
                                                0,
                                                View.MeasureSpec.UNSPECIFIED),
                                        View.MeasureSpec.makeMeasureSpec(
                                                0,
                                                View.MeasureSpec.UNSPECIFIED));

                                listAdapter.removeHeight(id);

                                collapseLayout(detailLayout);
                                return true;
                            }
                        });
            }

            listAdapter.removeExpanded(this.currentMessageId);
        }
    }

    /**
     * Stops and resets the player, cancels both timers, and shows the play button. It then zeroes
     * the seek bar and the time label, drops the stored progress, position and selection, and
     * clears every playback flag. The 200 ms sleep runs on the calling thread before the seek bar
     * is zeroed.
     */
    private void resetPlayback() {

        // When music is playing
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // Stop MediaPlayer
                mediaPlayer.stop();
            }
            // Clear MediaPlayer
            mediaPlayer.reset();
        }

        // Stop Timer
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }

        // Stop Timer
        if (completionTimer != null) {
            completionTimer.cancel();
            completionTimer = null;
        }

        // Reset playback settings
        if (this.getPlayButton() != null && this.getPauseButton() != null
                && this.getPauseButton().getVisibility() == View.VISIBLE) {
            this.getPlayButton().setVisibility(View.VISIBLE);
            this.getPauseButton().setVisibility(View.GONE);
        }

        try {
            Thread.sleep(200);
            SeekBar playBar = this.getSeekBar();
            if (playBar != null) {
                playBar.setProgress(0);
            }
        } catch (InterruptedException e) {
            logger.error(e.toString());
        }

        listAdapter.removeProgress(currentMessageId);
        TextView time = getTimeTextView();
        if (time != null) {
            time.setText(TimeFormat.formatMillis(0));
        }
        listAdapter.removePosition(currentMessageId);
        listAdapter.removeSelected(currentMessageId);

        playbackPaused.set(false);
        seekPending.set(false);
        readFlagUpdating.set(false);
        playbackBusy = false;
    }

    /**
     * Runs under lock. It returns if the current message is already read. Otherwise it marks the
     * message read in a transaction, swaps the icon, sets read flag 2 on the adapter item at
     * currentIndex, and refreshes the unread count in the title.
     */
    private void markMessageRead() {

        synchronized (lock) {
            AppUtils utils = AppUtils.getInstance();

            ListViewQueryManager manager = new ListViewQueryManager(DbHelper.getInstance(getApplication()));

            if (!manager.isUnread(currentMessageId)) {
                return;
            }

            try {
                manager.beginTransaction();
                manager.markAsRead(currentMessageId);
                manager.setTransactionSuccessful();
            } finally {
                manager.endTransaction();
            }

            // Change the icon to the read state
            ImageView playingIcon = this.getPlayingImageView();
            if (playingIcon != null) {
                playingIcon.setImageResource(utils.getTextColorForState(2));
            }
            ServerSettings readMessage = ((ServerSettings) listAdapter.getItem(currentIndex));
            readMessage.setReadFlag(2);
            updateTitle();
        }
    }

    /**
     * Deletes the database row and its file inside one transaction. The transaction is marked
     * successful only when exactly one row was deleted and the file was removed; otherwise it ends
     * unsuccessful and an error dialog is shown. On success the item leaves the adapter, the title
     * count updates, and an empty list is replaced by the empty text.
     */
    private void removeMessage(ServerSettings target) {

        ListViewQueryManager manager = new ListViewQueryManager(DbHelper.getInstance(getApplicationContext()));

        try {
            // DB
            manager.beginTransaction();
            List<Long> ids = new ArrayList<Long>();
            ids.add(target.getId());
            if (manager.deleteByIds(ids) == 1) {
                // Delete file
                if (FileUtil.deleteMessageFile(this.getApplication(), target.getFilePath())) {
                    manager.setTransactionSuccessful();

                    listAdapter.remove(target);

                    // Update Title
                    updateTitle();

                    if (messageList.size() == 0) {
                        listView.setVisibility(View.GONE);
                        TextView emptyMessage = (TextView) findViewById(R.id.id_empty);
                        emptyMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    showDeleteFileError();
                }
            } else {
                showDbDeleteError();
            }
        } finally {
            manager.endTransaction();
        }
    }

    /**
     * For example, 3 unread messages give the app name followed by (3) in brackets, and 0 unread
     * gives the app name alone.
     */
    private void updateTitle() {

        ListViewQueryManager manager = new ListViewQueryManager(DbHelper.getInstance(this.getApplicationContext()));
        long unreadCount = manager.countUnread();
        String titleText = getResources().getString(R.string.app_name);
        if (unreadCount != 0) {
            setTitle(titleText + " (" + unreadCount + ")");
        } else {
            setTitle(titleText);
        }
    }

    /**
     * Finds the listen icon of the visible row tagged with currentMessageId. A
     * NullPointerException from a row whose icon tag is null is logged, and the method returns
     * null.
     */
    private ImageView getPlayingImageView() {

        if (listView == null) {
            return null;
        }

        // Play icon
        try {
            for (int j = 0; j < listView.getChildCount(); j++) {
                // [Info] Play icon
                ImageView playingIcon =
                        (ImageView) listView.getChildAt(j).findViewById(R.id.id_listen_icon);
                if (playingIcon != null) {
                    if ((Long) playingIcon.getTag() == currentMessageId) {
                        return playingIcon;
                    }
                }
            }
        } catch (NullPointerException nullPointer) {
            logger.error(nullPointer.toString());
        }

        return null;
    }

    /**
     * Each lookup below scans only the visible children and compares a view's Long tag with an id,
     * so it returns null for a row scrolled off screen. This lookup expects every visible child to
     * have a tagged id_text view.
     */
    private TextView getMessageTextView(final long messageId) {

        if (listView == null) {
            return null;
        }

        for (int j = 0; j < listView.getChildCount(); j++) {
            // [Info] Message
            TextView messageTextView = (TextView) listView.getChildAt(j).findViewById(R.id.id_text);
            if ((Long) messageTextView.getTag() == messageId) {
                return messageTextView;
            }
        }

        return null;
    }

    /**
     * Expects every visible child to have a tagged id_move button.
     */
    private Button getTextButton(final long messageId) {

        if (listView == null) {
            return null;
        }

        for (int j = 0; j < listView.getChildCount(); j++) {
            // [Button] Text button
            Button textButton = (Button) listView.getChildAt(j).findViewById(R.id.id_move);
            if ((Long) textButton.getTag() == messageId) {
                return textButton;
            }
        }

        return null;
    }

    /**
     * Returns the current row's seek bar. A row with a null tag is logged and ends the search with
     * null.
     */
    private SeekBar getSeekBar() {

        if (listView == null) {
            return null;
        }
        // Progress Bar
        try {
            for (int j = 0; j < listView.getChildCount(); j++) {
                SeekBar progressBar = (SeekBar) listView.getChildAt(j).findViewById(R.id.id_progress);
                if (progressBar != null) {
                    if ((Long) progressBar.getTag() == currentMessageId) {
                        return progressBar;
                    }
                }
            }
        } catch (NullPointerException nullPointer) {
            logger.error(nullPointer.toString());
        }

        return null;
    }

    /**
     * Skips rows without an id_time view, and matches the tag against currentMessageId.
     */
    private TextView getTimeTextView() {

        if (listView == null) {
            return null;
        }

        for (int j = 0; j < listView.getChildCount(); j++) {
            // [Info] Playback time
            TextView timeTextView = (TextView) listView.getChildAt(j).findViewById(R.id.id_time);
            if (timeTextView != null) {
                if ((Long) timeTextView.getTag() == currentMessageId) {
                    return timeTextView;
                }
            }
        }

        return null;
    }

    /**
     * The fourth text line is the id_dialog_number view. requestListViewUpdateMessageText shows
     * the fourth to sixth lines according to the ellipsize line count.
     */
    private TextView getTextLine4View(final long messageId) {

        if (listView == null) {
            return null;
        }

        for (int j = 0; j < listView.getChildCount(); j++) {
            TextView textLine = (TextView) listView.getChildAt(j).findViewById(R.id.id_dialog_number);
            if ((Long) textLine.getTag() == messageId) {
                return textLine;
            }
        }

        return null;
    }

    /**
     * The fifth text line is the id_time_stamp view.
     */
    private TextView getTextLine5View(final long messageId) {

        if (listView == null) {
            return null;
        }

        for (int j = 0; j < listView.getChildCount(); j++) {
            TextView textLine = (TextView) listView.getChildAt(j).findViewById(R.id.id_time_stamp);
            if ((Long) textLine.getTag() == messageId) {
                return textLine;
            }
        }

        return null;
    }

    /**
     * The sixth text line is the id_applicable_location view.
     */
    private TextView getTextLine6View(final long messageId) {

        if (listView == null) {
            return null;
        }

        for (int j = 0; j < listView.getChildCount(); j++) {
            TextView textLine = (TextView) listView.getChildAt(j).findViewById(R.id.id_applicable_location);
            if ((Long) textLine.getTag() == messageId) {
                return textLine;
            }
        }

        return null;
    }

    /**
     * Pause button of the current row, matched by currentMessageId.
     */
    private ImageButton getPauseButton() {

        if (listView == null) {
            return null;
        }

        for (int j = 0; j < listView.getChildCount(); j++) {
            // [Button] Pause
            ImageButton pauseButton = (ImageButton) listView.getChildAt(j).findViewById(R.id.id_pause);
            if ((Long) pauseButton.getTag() == currentMessageId) {
                return pauseButton;
            }
        }

        return null;
    }

    /**
     * Play button of the current row. pausePlayback, onCompletion and resetPlayback use it
     * together with the pause button to swap visibility.
     */
    private ImageButton getPlayButton() {

        if (listView == null) {
            return null;
        }

        for (int j = 0; j < listView.getChildCount(); j++) {
            // [Button] Play
            ImageButton playButton = (ImageButton) listView.getChildAt(j).findViewById(R.id.id_play);
            if ((Long) playButton.getTag() == currentMessageId) {
                return playButton;
            }
        }

        return null;
    }

    /**
     * Background layout of the current row, which highlightSelected recolors.
     */
    private LinearLayout getBackgroundLayout() {

        if (listView == null) {
            return null;
        }

        for (int j = 0; j < listView.getChildCount(); j++) {
            // Information layer
            LinearLayout backgroundLayout = (LinearLayout) listView.getChildAt(j).findViewById(R.id.id_background);
            if ((Long) backgroundLayout.getTag() == currentMessageId) {
                return backgroundLayout;
            }
        }

        return null;
    }

    /**
     * Detail area of the current row. It is null when the row is off screen, and highlightSelected
     * then skips the collapse animation.
     */
    private LinearLayout getDetailLayout() {

        if (listView == null) {
            return null;
        }

        for (int j = 0; j < listView.getChildCount(); j++) {
            // Information layer
            LinearLayout detailLayout = (LinearLayout) listView.getChildAt(j).findViewById(R.id.id_detail_space);
            if ((Long) detailLayout.getTag() == currentMessageId) {
                return detailLayout;
            }
        }

        return null;
    }

    /**
     * Builds an int animator whose every frame writes the current value into the layout's height.
     * For example, animating from 0 to 240 grows the layout through the intermediate heights to
     * 240 px.
     */
    private ValueAnimator createHeightAnimator(int start, int end, final LinearLayout layout) {

        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                int value = (Integer) valueAnimator.getAnimatedValue();

                if (layout == null) {
                    return;
                }
                ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
                layoutParams.height = value;
                layout.setLayoutParams(layoutParams);
            }
        });

        return animator;
    }

    /**
     * The file is named by the item's file path, and its location comes from
     * StorageDirUtil.
     */
    private boolean hasMessageFile(int messageIndex) {
        return this.getMessageFile(messageIndex).exists();
    }

    /**
     * Resolves the file of the adapter item at this position through
     * StorageDirUtil.getDownloadFile.
     */
    private File getMessageFile(int messageIndex) {

        ServerSettings item = (ServerSettings) listAdapter.getItem(messageIndex);

        String address = item.getFilePath();
        return StorageDirUtil.getDownloadFile(getApplicationContext(), address);
    }

    /**
     * Stored playback position, which onSeekStopped shows in the time label.
     */
    private int getMessageProgress(final long messageId) {
        return listAdapter.getPlaybackPosition(messageId);
    }

    /**
     * Reads a file's length by preparing it synchronously on the shared player, which is reset
     * afterwards, so any playback on that player ends. It returns 0 when the file is missing or
     * cannot be prepared. toggleListItem calls it after highlightSelected has already reset
     * playback.
     */
    private int getMessageDuration(final int messageIndex) {

        if (!this.hasMessageFile(messageIndex)) {
            return 0;
        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            mediaPlayer.setDataSource(this.getMessageFile(messageIndex).getPath());
            mediaPlayer.prepare();
            return mediaPlayer.getDuration();
        } catch (IOException | IllegalStateException exception) {
            logger.error(exception.toString());
        } finally {
            mediaPlayer.reset();
        }

        return 0;
    }

    /**
     * Inflates the loading footer only when the field is null. onScroll sets the field to null
     * after removing the footer, so the next rebuild inflates a new one.
     */
    private View getFooterView() {

        if (footerView == null) {
            footerView =
                    getLayoutInflater().inflate(R.layout.listfooter, null);
        }

        return footerView;
    }

    /**
     * Every list build goes through here.
     */
    private void showScreen() {

        this.initScreen();
    }

    /**
     * Builds the list from the database. After recreation, when the message count still equals
     * transferListAllSize, it reloads as many rows as were loaded before, expands the saved row
     * again and restores the scroll offset. Otherwise it expands the first message. Then it adds
     * the footer when more pages exist, and shows either the list or the empty text.
     */
    private void initScreen() {

        logger.debug("initScreen START");

        this.listView = (ListView) findViewById(R.id.id_listview);
        this.listView.setOnItemClickListener(this);
        // Empty message text
        TextView listEmptyText = (TextView) findViewById(R.id.id_empty);
        ListViewQueryManager manager = new ListViewQueryManager(DbHelper.getInstance(getApplicationContext()));
        messageList = new ArrayList(manager.getLatestMessages(getApplicationContext()));

        if (messageList.size() > 0) {
            if (manager.countMessages() == transferListAllSize) {
                // For example, if 45 of 100 messages were loaded before recreation and the page
                // size is below 45, pages are appended at offset messageList.size() until the list
                // holds at least 45 rows or every message. If all 100 were loaded, they are read
                // in a single query.
                if (transferListSize > manager.getPageSize(getApplicationContext())) {
                    if (transferListAllSize != transferListSize) {
                        boolean isFull = true;
                        while (isFull) {
                            List<ServerSettings> mdt = new ArrayList<ServerSettings>(
                                    manager.getMessagesWithOffset(getApplicationContext(), messageList.size()));
                            messageList.addAll(mdt);

                            if (messageList.size() >= transferListSize
                                    || messageList.size() >= manager.countMessages()) {
                                isFull = false;
                            }
                        }
                    } else {
                        messageList = new ArrayList(manager.getAllMessages(getApplicationContext()));
                    }
                }

                this.listAdapter = new TrackAdapter(this.getApplicationContext(), this.messageList, this);

                // A saved id of -1 means no row was expanded. For the restored row, the duration
                // is loaded for its seek bar.
                if (transferCurrentPositionId != -1) {
                    currentMessageId = transferCurrentPositionId;
                    currentIndex = transferCurrentPosition;
                    // expanded
                    listAdapter.addExpanded(currentMessageId);
                    // Load the duration of the file currently selected
                    int duration = this.getMessageDuration(currentIndex);
                    listAdapter.putDuration(currentMessageId, duration);
                }
            } else {
                currentMessageId = ((ServerSettings) messageList.get(0)).getId();
                currentIndex = 0;

                this.listAdapter = new TrackAdapter(this.getApplicationContext(), this.messageList, this);

                listAdapter.addExpanded(currentMessageId);
                // Load the duration of the file currently selected
                int duration = this.getMessageDuration(currentIndex);
                listAdapter.putDuration(currentMessageId, duration);

                transferTopPosition = -1;
            }

            // The saved values are consumed exactly once. Any later rebuild, such as
            // requestListViewUpdate, compares against 0 and expands the first message instead.
            transferListAllSize = 0;
            transferListSize = 0;
            transferCurrentPosition = 0;
            transferCurrentPositionId = 0;
        }

        this.listView.setAdapter(this.listAdapter);
        this.listView.setOnScrollListener(this);


        // The footer is added when the messages exceed one page and not all of them are loaded.
        if (manager.getPageSize(getApplicationContext()) < manager.countMessages()
                && messageList.size() != manager.countMessages()) {
            listView.addFooterView(getFooterView());
        }

        if (messageList.size() == 0) {
            listView.setVisibility(View.GONE);
            listEmptyText.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied once and then cleared.
            if (transferTopPosition != -1) {
                listView.setSelectionFromTop(transferTopPosition, transferTopPositionY);

                transferTopPosition = -1;
                transferTopPositionY = -1;
            }
            listEmptyText.setVisibility(View.GONE);
        }

        // Update Title
        updateTitle();

        logger.debug("initScreen END");

    }

    /**
     * Shows the terms dialog only when it is not already showing, and builds the list behind it
     * first.
     */
    private void showTermsOfUseDialog(String tag) {

        AppUtils utils = AppUtils.getInstance();

        // Flag Check
        if (!termsOfUseDialogShowing.get()) {
            termsOfUseDialogShowing.set(true);
            showScreen();
            utils.buildDialogForTag(this, tag);
        }
    }

    /**
     * Shows the terms update notice unless it is already showing. Accepting it runs the terms
     * check.
     */
    private void showTermsUpdateDialog() {

        AppUtils utils = AppUtils.getInstance();

        // Flag Check
        if (!termsOfUseUpdateDialogShowing.get()) {
            termsOfUseUpdateDialogShowing.set(true);
            utils.buildDialogForTag(this, "terms_of_use_update");
        }
    }

    /**
     * Shows the failure dialog unless it is already showing. Its button closes the activity.
     */
    private void showTermsGetFailed() {

        AppUtils utils = AppUtils.getInstance();

        // Flag Check
        if (!termsOfUseFailedDialogShowing.get()) {
            termsOfUseFailedDialogShowing.set(true);
            utils.buildDialogForTag(this, "terms_of_use_get_failed");
        }
    }

    /**
     * True when the result extras carry ACTIVITY_RESULT_LIST_UPDATE_FLG equal to 1. A null intent
     * or missing extras give false.
     */
    private boolean hasListUpdateFlag(final Intent targetIntent) {
        return targetIntent != null && targetIntent.getExtras() != null
                && targetIntent.getExtras().getInt("ACTIVITY_RESULT_LIST_UPDATE_FLG") == 1;
    }

    /**
     * Registers the receiver for headset plug events and for Bluetooth A2DP connection and playing
     * changes, and registers the service. The null check lets this happen only once per activity;
     * onDestroy unregisters the receiver.
     */
    private void registerAudioReceiver() {

        AppUtils utils = AppUtils.getInstance();
        ServiceController service = ServiceController.getInstance();

        if (audioReceiver == null) {
            audioReceiver = new SpeakerStateReceiver(this.getApplicationContext(), this);

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);

            utils.registerReceiverCompat(this, audioReceiver, filter);

            service.register(getApplicationContext());
        }
    }

    /**
     * Shown when a message file cannot be loaded for playback.
     */
    private void showPlayNotVoice() {

        AppUtils utils = AppUtils.getInstance();
        utils.buildDialogForTag(this, "play_not_voice");
    }

    /**
     * Shown when the database row was deleted but its file was not.
     */
    private void showDeleteFileError() {

        AppUtils utils = AppUtils.getInstance();
        utils.buildDialogForTag(this, "error_delete_file");
    }

    /**
     * Shown when the delete did not remove exactly one row.
     */
    private void showDbDeleteError() {

        AppUtils utils = AppUtils.getInstance();
        utils.buildDialogForTag(this, "error_delete_db");
    }

}
