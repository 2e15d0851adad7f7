/*
 * The start under Robolectric (the host), in place of a phone: it does the phone's part and no
 * more. It enables Bluetooth with the bonded SmartLink stand-in, keeps the stored pairing that the
 * state file names, binds the app's services for real, starts the manifest's launcher activity,
 * runs the main looper and its clock, follows each activity that is started or finished, and takes
 * the steps of the command line. After each step it prints the top activity, its shown views, the
 * open dialog and the last toast, and writes a PNG of the screen under target/launch/.
 *
 *   mvn -q -o test -Dtest=Launcher -Dlaunch.state=stubs/smartlink.properties -Dlaunch.steps="wait:1;tap:Settings;back"
 *
 * Steps, separated by ';': tap:ID-or-TEXT, type:ID=TEXT, pick:LIST-ID=ROW (row index or text; of a
 * wheel: its row index), button:positive|negative|neutral|TEXT (a dialog's button), back,
 * wait:SECONDS (an alarm of the app that comes due fires), hold:ID-or-TEXT (a long press),
 * menu:TITLE-or-ID (an item of the options menu), drag:ID=PIXELS (a finger drags the view down, or
 * up if negative), gps:LAT,LON=CC (a fix from the phone's GPS, for which the geocoder names the
 * country code CC).
 * -Dlaunch.set="KEY=VALUE;..." changes keys of the state file for this run (phone.pin= : not paired).
 */
package stubs;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SmartLinkSocketShadow.class, GeocoderShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** Activities from the task's root to its top; each one knows who started it for a result. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private SmartLinkStandIn standIn;
    private int stepNumber = 0;

    @Test
    public void launch() throws Exception {
        Properties state = SmartLinkStandIn.load(System.getProperty("launch.state", "stubs/smartlink.properties"));
        for (String set : System.getProperty("launch.set", "").split(";")) {
            if (set.contains("=")) {
                state.setProperty(set.substring(0, set.indexOf('=')).trim(), set.substring(set.indexOf('=') + 1));
            }
        }
        start(state);
        report("start");
        for (String step : System.getProperty("launch.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
                report(step.trim());
            }
        }
        stop();
    }

    /** The phone's part, then the launcher activity, until the first screen after it is shown. */
    public void start(Properties state) throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        standIn = new SmartLinkStandIn(state);
        standIn.install();
        FirmwareServer.start(state);
        Application app = RuntimeEnvironment.getApplication();
        // the user has allowed the app's location in the phone's settings
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the phone's default alarm sound, a minute long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        String storedPin = standIn.get("phone.pin");
        if (!storedPin.isEmpty()) {
            // the pairing a former session stored, as ApplicationSettingsFront stores it
            Preferences.putString(app, "appversion", app.getString(R.string.versionnumber));
            Preferences.putString(app, "device address", AesCipher.encrypt(DtcoUtils.getDeviceId(app), standIn.get("adapter.address")));
            Preferences.putString(app, "pin", AesCipher.encrypt(DtcoUtils.getDeviceId(app), storedPin));
        }
        String storedVersion = standIn.get("phone.dtco.version");
        String[] version = storedVersion.split("\\.");
        if (version.length > 1) {
            // the DTCO version that a former connection read, as ApplicationSettingsFront stores it;
            // with its patch number (major.minor.patch) as that connection's step 6 stores it
            Preferences.putString(app, MessagingConstants.dtcoVersionKey, version.length == 2 ? storedVersion
                    : DtcoUtils.buildVersionString(Integer.parseInt(version[0]), Integer.parseInt(version[1]), Integer.parseInt(version[2])));
            Preferences.putString(app, "DTCOVersion1", version[0]);
            Preferences.putString(app, "DTCOVersion2", version[1]);
        }
        if (version.length > 2) {
            Preferences.putString(app, "DTCOVersion3", version[2]);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        open(launch, -1);
        Activity first = top();
        for (int i = 0; i < 100 && top() == first; i++) {
            advance(100);
        }
        settle();
    }

    /** Ends the phone's part, so that the tests after this one bind services as Robolectric does. */
    public void stop() {
        // the phone closes the app: its screens and services end and let go of the adapter
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("LAUNCHER: closing " + controller.get().getClass().getName() + ": " + e);
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            try {
                service.destroy();
            } catch (RuntimeException e) {
                System.out.println("LAUNCHER: closing a service: " + e);
            }
        }
        services.clear();
        System.clearProperty("robolectric.bindRealServices");
        SmartLinkStandIn.uninstall();
        FirmwareServer.stop();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public SmartLinkStandIn standIn() {
        return standIn;
    }

    public void step(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
        Dialog dialog = openDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        switch (verb) {
            case "tap":
                tap(require(find(root, key, View.class), step));
                break;
            // The text is set in one go, with no focus change and no key events, unlike typing on
            // a phone, where the field takes focus and gets the keys one by one.
            case "type":
                ((EditText) require(find(root, key, EditText.class), step)).setText(value);
                break;
            case "pick":
                View wheel = find(root, key, WheelView.class);
                if (wheel != null) {
                    // a wheel turned to a row and let go: its listeners hear the scroll end
                    ((WheelView) wheel).setCurrentItem(Integer.parseInt(value));
                    ((WheelView) wheel).scroll(0, 0);
                    break;
                }
                AdapterView<?> list = (AdapterView<?>) require(find(root, key, AdapterView.class), step);
                int row = value.matches("\\d+") ? Integer.parseInt(value) : -1;
                for (int i = 0; row < 0 && i < list.getChildCount(); i++) {
                    if (find(list.getChildAt(i), value, View.class) != null) {
                        row = list.getFirstVisiblePosition() + i;
                    }
                }
                if (row < 0) {
                    throw new IllegalArgumentException("no row " + value + " in " + key);
                }
                tap(list.getChildAt(row - list.getFirstVisiblePosition()));
                break;
            case "button":
                View button = null;
                if (dialog instanceof AlertDialog) {
                    int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE : arg.equals("negative")
                            ? AlertDialog.BUTTON_NEGATIVE : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
                    button = which != 0 ? ((AlertDialog) dialog).getButton(which) : null;
                }
                if (button == null && dialog != null) {
                    button = find(root, arg, View.class);
                }
                tap(require(button, step));
                break;
            case "hold":
                View held = require(find(root, key, View.class), step);
                while (!held.isLongClickable() && held.getParent() instanceof View) {
                    held = (View) held.getParent();
                }
                held.performLongClick();
                break;
            case "menu":
                // the options menu that the menu key or the screen's menu button opens: its item by title or id name
                android.view.Menu menu = new android.widget.PopupMenu(top(), root).getMenu();
                // onCreateOptionsMenu runs again on a fresh menu for every menu step, while a
                // phone creates the options menu once and reuses it until it is invalidated.
                top().onCreateOptionsMenu(menu);
                top().onPrepareOptionsMenu(menu);
                android.view.MenuItem item = null;
                for (int i = 0; i < menu.size(); i++) {
                    int id = menu.getItem(i).getItemId();
                    boolean named = id != 0 && key.equals(top().getResources().getResourceEntryName(id));
                    item = named || key.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle())) ? menu.getItem(i) : item;
                }
                if (item == null) {
                    throw new IllegalArgumentException("no menu item for " + step);
                }
                // The activity's onOptionsItemSelected is called directly, so an item's own
                // OnMenuItemClickListener or intent never runs here; a phone tries the item's
                // listener first and starts its intent when nothing handles the item.
                top().onOptionsItemSelected(item);
                break;
            case "back":
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "wait":
                advance((long) (Double.parseDouble(arg) * 1000));
                break;
            case "drag":
                View dragged = require(find(root, key, View.class), step);
                float x = dragged.getWidth() / 2f, y = dragged.getHeight() / 2f, dy = Float.parseFloat(value);
                long down = SystemClock.uptimeMillis();
                // The events go straight to the dragged view in its own coordinates, so no parent
                // can intercept them, unlike a phone, where touches enter through the window's
                // decor view and pass down through each parent.
                dragged.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                for (int i = 1; i <= 10; i++) {
                    dragged.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
                }
                dragged.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
                break;
            case "gps":
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(key.split(",")[0]));
                fix.setLongitude(Double.parseDouble(key.split(",")[1]));
                fix.setAccuracy(10);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                GeocoderShadow.place(fix.getLatitude(), fix.getLongitude(), value);
                Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    /**
     * Clicks the view or its nearest ancestor that listens for clicks; a row of a list or grid
     * without its own listener is picked through its AdapterView.
     */
    private void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners() || (v.isClickable() && !(v.getParent() instanceof AdapterView))) {
                // performClick runs the listener even on a disabled view, and no touch events
                // reach the view or its parents, while on a phone a disabled view gets no click
                // from a touch.
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    private static View require(View view, String step) {
        if (view == null) {
            throw new IllegalArgumentException("nothing on screen for " + step);
        }
        return view;
    }

    /** The first shown view of the type whose id name or text is the key (exact, then ignoring case). */
    private View find(View root, String key, Class<?> type) {
        List<View> shown = new ArrayList<>();
        collect(root, shown);
        for (int pass = 0; pass < 3; pass++) {
            for (View v : shown) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
                boolean match = pass == 0 ? key.equals(idName(v)) || key.equals(text)
                        : pass == 1 ? key.equalsIgnoreCase(text) : !key.isEmpty() && text.toLowerCase().contains(key.toLowerCase());
                if (type.isInstance(v) && (match || key.isEmpty())) {
                    return v;
                }
            }
        }
        return null;
    }

    private static void collect(View v, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Moves the looper's clock and lets the same time pass for real, since the app also reads the
     * wall clock and the SmartLink threads run in real time.
     */
    public void advance(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            long slice = Math.min(100, millis - t);
            ShadowLooper.idleMainLooper(slice, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(slice);
            fireAlarms(System.currentTimeMillis());
            follow();
        }
    }

    /**
     * Fires each alarm of the app that is due by this time of the phone's clock (its elapsed
     * realtime for the elapsed types), as the phone does: an alarm for a service starts it.
     */
    public void fireAlarms(long wallClockMillis) throws Exception {
        // Alarms are checked only from advance, once per slice of at most 100 ms, so one fires up
        // to a slice late and never during settle or between steps, unlike a phone's alarm
        // manager.
        ShadowAlarmManager alarms = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next;
        while ((next = alarms.peekNextScheduledAlarm()) != null && next.operation != null
                && next.triggerAtTime <= (next.type <= AlarmManager.RTC ? wallClockMillis : SystemClock.elapsedRealtime())) {
            alarms.getNextScheduledAlarm();
            ShadowPendingIntent pending = Shadows.shadowOf(next.operation);
            if (pending.isServiceIntent()) {
                Intent intent = pending.getSavedIntent();
                System.out.println("LAUNCHER: alarm starts " + intent.getComponent().getClassName());
                startService(intent);
            } else {
                next.operation.send();
            }
        }
    }

    /** Runs the main looper until the app and the stand-in have been quiet for a moment. */
    public void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            boolean changed = follow();
            if (changed || standIn.isBusy() || !Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Starts each activity the app asked for and ends each one that finished. */
    private boolean follow() throws Exception {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // Only starts made by the top activity are followed; an activity started from a service,
        // the application or an activity below the top is never opened here, as it would be on a
        // phone.
        while (top() != null && (started = Shadows.shadowOf(top()).getNextStartedActivityForResult()) != null) {
            open(started.intent, started.requestCode);
            changed = true;
        }
        Intent service;
        while ((service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        while ((service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = services.remove(service.getComponent().getClassName());
            if (stopped != null) {
                System.out.println("LAUNCHER: stop service " + service.getComponent().getClassName());
                stopped.destroy();
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing()) {
                finish(i);
                changed = true;
            }
        }
        return changed;
    }

    /** Creates a service that the app started, once, and hands it each start command. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> running = services.get(name);
        if (name.equals(SmartLinkService.class.getName())) {
            return; // Robolectric records each binding as a start too; the app only binds this one
        } else if (running == null) {
            System.out.println("LAUNCHER: start service " + name);
            running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, running);
        }
        running.withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                // An activity of another app is not started at all, so the app's screen stays on
                // top, while on a phone that activity would open and cover the app.
                System.out.println("LAUNCHER: started outside the app: " + intent);
                return;
            }
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity below = top();
        if (below != null) {
            stack.get(stack.size() - 1).pause();
        }
        System.out.println("LAUNCHER: start " + type.getName() + (requestCode >= 0 ? " for result " + requestCode : "")
                + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (below != null) {
            stack.get(stack.size() - 1).stop();
        }
        stack.add(controller);
        requestCodes.add(requestCode);
        intents.add(intent);
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        Intent intent = intents.remove(index);
        boolean wasTop = index == stack.size();
        System.out.println("LAUNCHER: finish " + controller.get().getClass().getName());
        // The finished activity is destroyed before the one below gets its result and resumes,
        // while a phone pauses it, resumes the one below and only then stops and destroys it.
        controller.pause().stop().destroy();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode >= 0) {
                Shadows.shadowOf(below.get()).receiveResult(intent,
                        Shadows.shadowOf(controller.get()).getResultCode(), Shadows.shadowOf(controller.get()).getResultIntent());
            }
            below.restart().resume();
        }
    }

    /** The last shown dialog that is still open: closing one uncovers the one below it. */
    private static Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Prints the screen and writes its picture. */
    public void report(String step) throws Exception {
        stepNumber++;
        StringBuilder sb = new StringBuilder("\n== ").append(stepNumber).append(": ").append(step).append('\n');
        Activity activity = top();
        sb.append("activity: ").append(activity == null ? "(none: the app has closed)" : activity.getClass().getName()).append('\n');
        if (activity != null) {
            describe(activity.findViewById(android.R.id.content), sb, "  ");
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            sb.append("dialog: ").append(dialog.getClass().getName()).append('\n');
            describe(dialog.getWindow().getDecorView(), sb, "  ");
        } else {
            sb.append("dialog: none\n");
        }
        sb.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        if (activity != null) {
            File png = new File("target/launch/" + String.format("%02d", stepNumber) + "-"
                    + step.replaceAll("[^A-Za-z0-9]+", "_") + ".png");
            png.getParentFile().mkdirs();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            if (dialog != null) {
                View window = dialog.getWindow().getDecorView();
                // The dialog is drawn centred over the screen with no dim behind it, so the
                // picture can differ from a phone's where a dialog sets its own gravity or dim.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            sb.append("screen: ").append(png.getPath()).append('\n');
        }
        System.out.print(sb);
    }

    private static void describe(View v, StringBuilder sb, String indent) {
        if (v == null || !v.isShown()) {
            return;
        }
        String id = idName(v);
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace("\n", "\\n") : "";
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            int res = Shadows.shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            text = res > 0 ? "[" + v.getResources().getResourceEntryName(res) + "]" : "";
        }
        if (!id.isEmpty() || !text.isEmpty()) {
            sb.append(indent).append(id.isEmpty() ? "-" : id).append("  ").append(v.getClass().getSimpleName());
            if (!text.isEmpty()) {
                sb.append("  \"").append(text).append('"');
            }
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                describe(((ViewGroup) v).getChildAt(i), sb, indent + "  ");
            }
        }
    }
}
