package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.contact.ContactInfoCache;
import app.settings.AudioRouteSettings;
import app.telephony.ui.AppUtils;
import dialog.MessageDownloadReceiver;
import app.util.ConsentAgreement;
import app.util.StorageDirUtil;
import jp.norvemex.mb.amcn.vmsconnect.VmsConnectionService;
import stubs.SpeechStub;

/**
 * The device's part under Robolectric, shared by the start command and the tests: a phone with
 * its SIM and number, the app's data folder where the platform keeps it, its network, and time
 * for the app's background work to come back to the main thread.
 */
public final class Host {

    public static final String PHONE_NUMBER = "09012345678";
    public static final String NETWORK_OPERATOR = "44010";

    private static final Set<ConnectivityManager.NetworkCallback> servedRequests = new HashSet<>();

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<String> knownMedia = new HashSet<>();
    private static int startId = 0;

    private Host() {
    }

    /**
     * A fresh process for the app: its cached database helpers and settings store are dropped;
     * the device looks like a phone; both data folders name the same place; the app's services
     * can be started and bound.
     */
    public static void prepare(Application app) throws Exception {
        clearStatic("R.DbHelper", "instances");
        clearStatic("app.config.ConfigAccess", "instance");
        MessageDownloadReceiver downloads = MessageDownloadReceiver.getInstance();
        for (String field : new String[] {"activity", "registeredReceiver"}) {
            Field f = MessageDownloadReceiver.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(downloads, null);
        }
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setLine1Number(PHONE_NUMBER);
        shadowOf(telephony).setNetworkOperator(NETWORK_OPERATOR);
        servedRequests.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 4 GiB of storage, half of it free.
        ShadowStatFs.registerStats(StorageDirUtil.getDownloadDir(app), 1 << 20, 1 << 19, 1 << 19);
        // On a device Environment.getDataDirectory()/data/<package> is the app's data folder.
        File seen = new File(Environment.getDataDirectory(), "data/" + app.getPackageName());
        if (Files.isSymbolicLink(seen.toPath())) {
            Files.delete(seen.toPath());
        }
        if (!seen.exists()) {
            seen.getParentFile().mkdirs();
            Files.createSymbolicLink(seen.toPath(), app.getDataDir().toPath());
        }
        services.clear();
        knownMedia.clear();
        ContactsHost.clear();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB, Amr.DECODER);
        ContactInfoCache.getInstance().clear();
        AudioRouteSettings.getInstance().setVoiceCallStream(false);
        AudioRouteSettings.getInstance().setHeadsetConnected(false);
        AudioRouteSettings.getInstance().setBluetoothA2dpConnected(false);
        Robolectric.setupContentProvider(ContactsHost.class, ContactsContract.AUTHORITY);
        // The process starts the app's own content providers (among them WorkManager's start-up).
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
        clearStatic("androidx.startup.AppInitializer", "sInstance");
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        service(app, VmsConnectionService.class);
        ProxySelector.setDefault(HTTP_PORT_FORWARD);
    }

    /**
     * The network's port forward: the HTTP port of localhost, which only root may open, is carried
     * to the speech-to-text stand-in (the app names that service by host alone).
     */
    private static final ProxySelector HTTP_PORT_FORWARD = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            return "http".equals(uri.getScheme()) && "localhost".equals(uri.getHost()) && uri.getPort() == -1
                    ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", SpeechStub.PORT)))
                    : List.of(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    private static void clearStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        Object value = f.get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            f.set(null, null);
        }
    }

    /** The running instance of a service of the app, created and made bindable if needed. */
    public static <T extends Service> T service(Application app, Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            IBinder binder = controller.get().onBind(new Intent(app, type));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
            }
        }
        return type.cast(controller.get());
    }

    /** The system's part of startService and stopService. */
    private static boolean runServices(Application app) {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
            ran = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                service(app, Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            ran = true;
        }
        return ran;
    }

    /** The system's part of requestNetwork: the cellular network the app asks for comes up. */
    private static boolean serveNetworkRequests(Application app) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<ConnectivityManager.NetworkCallback> requests;
        try {
            requests = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        } catch (ConcurrentModificationException e) {
            return true;
        }
        boolean served = false;
        for (ConnectivityManager.NetworkCallback request : requests) {
            if (servedRequests.add(request)) {
                request.onAvailable(ShadowNetwork.newInstance(servedRequests.size()));
                served = true;
            }
        }
        return served;
    }

    /** The media framework's part: every downloaded message file can be played for its length. */
    private static void registerMedia(Application app) {
        File[] files = StorageDirUtil.getDownloadDir(app).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith(".amr") && knownMedia.add(file.getPath())) {
                DataSource source = DataSource.toDataSource(file.getPath());
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(Amr.durationMillis(file), 0));
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
                ShadowMediaExtractor.addTrack(source, format, Amr.frames(file));
            }
        }
    }

    /**
     * Lets the device's time run with the real time (frames are drawn, posted work runs) until
     * nothing new has been posted to the main looper, and no AsyncTask has run, for quietMillis.
     */
    public static void settle(long quietMillis) {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        Application app = RuntimeEnvironment.getApplication();
        while (System.currentTimeMillis() < end) {
            registerMedia(app);
            boolean busy = runServices(app) | serveNetworkRequests(app) || !shadowOf(Looper.getMainLooper()).isIdle()
                    || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quietMillis) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the device run until done holds (20 s at most), then until it is quiet. */
    public static void settleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(100);
        }
        settle(300);
    }

    public static Dialog topDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * A user who went through the start-up chain before: permissions given, terms agreed, speech
     * to text agreed or not.
     */
    public static void returningUser(Application app, boolean speechToText) {
        shadowOf(app).grantPermissions(AppUtils.getInstance().getRequiredPermissions(app));
        AppUtils.getInstance().setFirstRunDone(app);
        ConsentAgreement.saveConsentAgreement(app);
        ConsentAgreement.setSttAgreementState(app, speechToText
                ? ConsentAgreement.SttAgreementState.AGREED : ConsentAgreement.SttAgreementState.NOT_AGREED);
    }

    /**
     * The system's part of an incoming SMS: the SMS_RECEIVED broadcast with the message as a
     * 3GPP SMS-DELIVER PDU (UCS-2 text, one part) from the given sender.
     */
    public static void receiveSms(Application app, String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                       // no service centre address
        pdu.write(0x04);                       // SMS-DELIVER, no more messages
        pdu.write(sender.length());            // originating address: digit count, unknown type
        pdu.write(0x81);
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);                       // protocol identifier
        pdu.write(0x08);                       // UCS-2
        byte[] timestamp = {0x62, 0x21, (byte) 0x81, 0x01, 0x51, 0x00, 0x63};
        pdu.write(timestamp, 0, timestamp.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
    }

    /** Creates the manifest's launcher activity and lets its start-up run. */
    public static Activity launch(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        registerMedia(app);
        try {
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            settle(500);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses a button of the open dialog, as AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static void press(int which) {
        settle(100);
        ((AlertDialog) topDialog()).getButton(which).performClick();
        settle(300);
    }

    /** Clicks the view with this id in the open dialog. */
    public static void click(int viewId) {
        settle(100);
        topDialog().findViewById(viewId).performClick();
        settle(300);
    }

    /** The texts the screen shows: the activity's views, then the open dialog's. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = topDialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity and, centred over it, the open dialog into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
