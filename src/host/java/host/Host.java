package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.telephony.ui.AppUtils;
import app.util.ConsentAgreement;
import jp.norvemex.mb.amcn.vmsconnect.VmsConnectionService;

/**
 * The device's part under Robolectric, shared by the start command and the tests: a phone with
 * its SIM and number, the app's data folder where the platform keeps it, and time for the app's
 * background work to come back to the main thread.
 */
public final class Host {

    public static final String PHONE_NUMBER = "09012345678";

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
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
        services.clear();
        service(app, VmsConnectionService.class);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setLine1Number(PHONE_NUMBER);
        // On a device Environment.getDataDirectory()/data/<package> is the app's data folder.
        File seen = new File(Environment.getDataDirectory(), "data/" + app.getPackageName());
        if (!seen.exists()) {
            seen.getParentFile().mkdirs();
            Files.createSymbolicLink(seen.toPath(), app.getDataDir().toPath());
        }
    }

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

    /** Runs the main looper until nothing has been posted to it for quietMillis. */
    public static void settle(long quietMillis) {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        Application app = RuntimeEnvironment.getApplication();
        while (System.currentTimeMillis() < end) {
            if (runServices(app) || !shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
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

    public static Dialog topDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A user who went through the start-up chain before: permissions given, terms agreed. */
    public static void returningUser(Application app) {
        shadowOf(app).grantPermissions(AppUtils.getInstance().getRequiredPermissions(app));
        AppUtils.getInstance().setFirstRunDone(app);
        ConsentAgreement.saveConsentAgreement(app);
        ConsentAgreement.setSttAgreementState(app, ConsentAgreement.SttAgreementState.AGREED);
    }

    /** Creates the manifest's launcher activity and lets its start-up run. */
    public static Activity launch(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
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
        ((AlertDialog) topDialog()).getButton(which).performClick();
        settle(300);
    }

    /** Clicks the view with this id in the open dialog. */
    public static void click(int viewId) {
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
