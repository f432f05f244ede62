/*
 * Drives the app under Robolectric the way a user would, keeping its own back stack of activity
 * controllers, a parallel list of the activity that started each one, and a list of started
 * services. idle() is the hub: it runs the main looper, pops finished or destroyed screens
 * (handing results to their parent), builds the activities the app asked to start, answers
 * permission requests and runs started services, and repeats until a pass changes nothing.
 * Gestures such as tap, type, back and drag act on the top popup, dialog or screen and then call
 * idle(). Each new driver first ends the previous one's process, then resets the app's static
 * singletons, the cloud server and the cameras, so a test should use one driver.
 */
package com.brinovio.eapilpanorama;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudServer;
import stubs.media.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: the launcher from the manifest, then every activity the app starts
 * (built with its intent and stacked), results handed back, finished activities removed; taps, text,
 * back, and waits that let the main looper and the app's worker threads run.
 */
public class AppDriver {

    /**
     * Bottom screen first, with the top as the last entry. Every add and remove here is paired
     * with one on parents at the same index.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Entry i is the screen that was on top when stack entry i was started, or null for the
     * launcher. pop() delivers a result only to this activity, and only if it is the new top.
     */
    private final List<Activity> parents = new ArrayList<>();
    /**
     * One controller per service class: a second start of the same class reuses the running
     * controller instead of creating another.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** The previous test's app, which ends before this one starts. */
    private static AppDriver last;

    public AppDriver() {
        // The previous driver must be torn down before the statics are reset, because quit() still
        // reads the application's request queue and executor through reflection.
        if (last != null) {
            last.quit();
        }
        last = this;
        // bindService creates and binds the app's own services, as the system does
        System.setProperty("robolectric.bindRealServices", "true");
        CloudServer.start();
        CloudServer.reset();
        stubs.camera.Cameras.reset();
        // This runs after quit(). Nulling EPApplication.requestQueue first would leave the old
        // queue running and uncancelled.
        resetStatics();
        // The app's queries under the "media" authority now reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * The app's process ends: its screens and services are destroyed (their camera sessions and players
     * stop), and its pending server requests are dropped.
     */
    private void quit() {
        // Tears down from the top down, the reverse of the order the screens were built in.
        for (int i = stack.size() - 1; i >= 0; i--) {
            // the top screen is running; those below it are stopped already
            (i == stack.size() - 1 ? stack.get(i).pause().stop() : stack.get(i)).destroy();
        }
        stack.clear();
        parents.clear();
        for (ServiceController<? extends Service> s : services) {
            s.destroy();
        }
        services.clear();
        try {
            java.lang.reflect.Field queue = Class.forName("com.brinovio.eapilpanorama.core.EPApplication").getDeclaredField("requestQueue");
            queue.setAccessible(true);
            // The request queue is static. Every request matches the predicate and is cancelled,
            // then stop() ends the queue's dispatcher threads.
            if (queue.get(null) != null) {
                ((com.android.volley.RequestQueue) queue.get(null)).cancelAll(r -> true);
                ((com.android.volley.RequestQueue) queue.get(null)).stop();
            }
            // what they left on the app's shared worker threads ends, and what it posts to their screens is dropped
            java.lang.reflect.Field executor = Class.forName("com.brinovio.eapilpanorama.core.EPApplication").getDeclaredField("executor");
            executor.setAccessible(true);
            if (executor.get(null) != null) {
                // The static field holds a wrapper whose own field "executor" is the
                // ThreadPoolExecutor that runs the work.
                java.lang.reflect.Field pool = executor.getType().getDeclaredField("executor");
                pool.setAccessible(true);
                java.util.concurrent.ThreadPoolExecutor workers = (java.util.concurrent.ThreadPoolExecutor) pool.get(executor.get(null));
                // Polls every 10 ms for at most 3000 ms until no task is running or queued. If it
                // is still busy after that, teardown goes on anyway.
                for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                        && workers.getActiveCount() + workers.getQueue().size() > 0; ) {
                    sleep(10);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Drops every message still queued on the loopers, including any the finished tasks
        // posted.
        org.robolectric.shadows.ShadowPausedLooper.resetLoopers();
    }

    /**
     * The app keeps singletons in static fields; a real process starts with none. Each test's new
     * Application gets fresh ones too.
     */
    private static void resetStatics() {
        try {
            // Each row is a class name followed by the static fields in it to set to null. The
            // inner loop starts at 1 to skip the name.
            for (String[] f : new String[][]{
                    {"com.brinovio.eapilpanorama.utility.EPUtilsClass", "db", "temp_token", "userToken"},
                    {"org.brinovio.master.BrinovioDb", "instance"},
                    {"org.brinovio.master.core.EPActivityManager", "instance"},
                    {"com.brinovio.eapilpanorama.core.EPApplication", "requestQueue"},
                    {"com.brinovio.alarmpush.BrinovioAlarmPushTools", "instance"},
                    {"com.brinovio.eapilpanorama.utility.utils.EPCursorLoader", "_instance"},
                    {"com.brinovio.eapilpanorama.extendview.EPVideoImageManager", "_instance"},
                    {"com.brinovio.eapilpanorama.core.CGI", "mVolleyRequestQueue"},
                    {"android.support.v4.content.LocalBroadcastManager", "mInstance"}}) {
                for (int i = 1; i < f.length; i++) {
                    java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[i]);
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
            java.lang.reflect.Field lastClick = Class.forName("com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils")
                    .getDeclaredField("lastClickTime");
            lastClick.setAccessible(true);
            lastClick.set(null, -1000L);
            Class<?> loader = Class.forName("com.brinovio.eapilpanorama.utility.utils.EPCursorLoader");
            // These collections are emptied in place rather than nulled, so each field must
            // already hold a collection, or clear() throws NullPointerException.
            for (String list : new String[]{"mediaInfos", "localVideoInfoDaos", "dateSet"}) {
                java.lang.reflect.Field field = loader.getDeclaredField(list);
                field.setAccessible(true);
                ((java.util.Collection<?>) field.get(null)).clear();
            }
            java.lang.reflect.Field broadcasts = loader.getDeclaredField("localBroadcastManager");
            broadcasts.setAccessible(true);
            // The loop above has nulled mInstance, so getInstance builds a manager for this test's
            // Application, and EPCursorLoader is pointed at that one.
            broadcasts.set(null, android.support.v4.content.LocalBroadcastManager.getInstance(app()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Builds the manifest's launcher activity, as the system does when the user opens the app. */
    public Activity launch() {
        // Resolving MAIN plus LAUNCHER inside the package finds the manifest's launcher.
        // setClassName makes the component explicit, because start() reads intent.getComponent().
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
        main.setClassName(app(), info.activityInfo.name);
        start(main, null);
        // Follows whatever the launcher starts or finishes right away, so current() is the screen
        // that is settled on.
        idle();
        return current();
    }

    public Activity current() {
        // Null before launch() and after every screen has been popped.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity parent) {
        try {
            // CLEAR_TOP: scans down from the top for a screen of the target class, then finishes
            // and pops every screen above it. If none matches, the intent starts a new screen as
            // usual.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                        while (stack.size() > i + 1) {
                            stack.get(stack.size() - 1).get().finish();
                            pop();
                        }
                        // CLEAR_TOP together with SINGLE_TOP keeps the existing instance, which
                        // pop() has just restarted and resumed.
                        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                            // the finish of the screens above it has brought it back once: it only gets the intent
                            stack.get(i).newIntent(intent);
                            return;
                        }
                        // Plain CLEAR_TOP replaces the old instance: it is popped here, and a
                        // fresh one is built below.
                        stack.get(i).get().finish();
                        pop();
                        break;
                    }
                }
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // A finishing top is neither paused nor stopped here. It stays under the new screen,
            // and idle() later destroys it through its non-top branch.
            if (!stack.isEmpty() && !current().isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            // setup() runs create, start, post-create, resume and visible, so the new screen is
            // resumed when it lands on the stack.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            parents.add(parent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void pop() {
        // Removes the top from both lists together and runs it through pause, stop and destroy.
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        Activity parent = parents.remove(parents.size() - 1);
        Activity child = top.get();
        top.pause().stop().destroy();
        // This is how onActivityResult reaches the caller. Example: stack [Main, Login] with
        // Login's parent Main; Login calls setResult and finish, Main is now on top, so it gets
        // Login's intent, result code and data. If another screen is on top, the result is
        // dropped.
        if (parent != null && stack.size() > 0 && current() == parent) {
            shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        // The screen uncovered by the pop comes back through restart and resume, unless it is
        // finishing itself, in which case the next pass pops it.
        if (!stack.isEmpty() && !current().isFinishing()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** Lets the main looper run, then follows activity starts and finishes until nothing changes. */
    public void idle() {
        // Keeps going while a pass changed something, because popping, starting or servicing can
        // post more work to the looper.
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                // The bound check keeps i valid while entries are removed during the scan.
                if (i < stack.size() && (stack.get(i).get().isFinishing() || stack.get(i).get().isDestroyed())) {
                    // Only the top goes through pop() with its result. A finishing screen below
                    // the top is already stopped, so it is only destroyed and dropped with its
                    // parent entry, and no result is delivered.
                    if (i == stack.size() - 1) {
                        pop();
                    } else {
                        parents.remove(i);
                        stack.remove(i).destroy();
                    }
                    changed = true;
                }
            }
            Intent next;
            // Takes, in order, every intent the app passed to startActivity since the last drain.
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                // Robolectric reports requestPermissions as an activity start. It is answered by
                // grant() instead of being stacked.
                if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    grant(next);
                    changed = true;
                    continue;
                }
                // The parent recorded is the top at the moment the intent is drained.
                start(next, stack.isEmpty() ? null : current());
                changed = true;
            }
            changed |= runServices();
        }
    }

    /** The system's permission dialog: the user allows, the activity gets the result. */
    private void grant(Intent request) {
        // Grants every requested permission. A new int array is all zeros, and 0 is
        // PERMISSION_GRANTED, so each result reads as granted.
        String[] permissions = request.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        try {
            // the request is answered: the activity may ask again
            java.lang.reflect.Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            pending.setAccessible(true);
            pending.setBoolean(current(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The request code comes from the shadow's record of the last permission request on the
        // current screen.
        current().onRequestPermissionsResult(shadowOf(current()).getLastRequestedPermission().requestCode, permissions, results);
    }

    /** Started services: created and given each start command; destroyed when they stop themselves. */
    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean changed = false;
        Intent next;
        // Drains the intents passed to startService. A running controller is matched by class
        // name; if there is none, the service is built and created once.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            ServiceController<? extends Service> running = null;
            for (ServiceController<? extends Service> s : services) {
                if (s.get().getClass().getName().equals(next.getComponent().getClassName())) {
                    running = s;
                }
            }
            try {
                if (running == null) {
                    running = Robolectric.buildService((Class<? extends Service>) Class.forName(next.getComponent().getClassName()), next).create();
                    services.add(running);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // The start id passed is the current size of the services list, not a count kept per
            // service.
            running.withIntent(next).startCommand(0, services.size());
            changed = true;
        }
        // Services that called stopSelf are destroyed and removed. The returned flag makes idle()
        // run another pass.
        for (int i = services.size() - 1; i >= 0; i--) {
            if (shadowOf(services.get(i).get()).isStoppedBySelf()) {
                services.remove(i).destroy();
                changed = true;
            }
        }
        return changed;
    }

    /** Waits (running the main looper) until the condition holds; fails after timeoutMs. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is fixed before the first idle(). The condition is checked before the
        // deadline, so a condition that holds late still passes on that check.
        long end = System.currentTimeMillis() + timeoutMs;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; screen: " + current() + " " + texts());
            }
            sleep(20);
            // Each round sleeps 20 ms of real time, so worker threads can progress, then moves the
            // looper clock 20 ms. A 10000 ms timeout gives roughly 500 rounds.
            pass(20);
        }
    }

    /** Lets time pass on the app's clock (timers and delayed posts run), as while the user waits. */
    public void pass(long ms) {
        // Advances the paused main looper's clock and runs every message due within ms. The idle()
        // that follows handles any screens or services they started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        idle();
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Puts the interrupt flag back, since the exception clears it.
            Thread.currentThread().interrupt();
        }
    }

    /** The view with this id name (or, failing that, the visible text), on the top dialog or screen. */
    public View find(String idOrText) {
        // getIdentifier returns 0 when no id resource has this name, as with "Log in", and then
        // only the text search is used.
        int id = app().getResources().getIdentifier(idOrText, "id", app().getPackageName());
        // Roots come newest popup first, then a showing dialog, then the screen. The first root
        // with a match wins, so a view covered by a popup with the same id is not reached.
        for (View root : roots()) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) {
                v = findText(root, idOrText);
            }
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no view '" + idOrText + "' on " + current() + " " + texts());
    }

    public void tap(String idOrText) {
        // Moves the app's clock one second forward before looking for the view, so delayed posts
        // from the previous step have run.
        pass(1000);
        View v = find(idOrText);
        // performClick returns false when the view has no click listener. The tap then climbs to
        // the parent, and it ends at the root, whose parent is not a View.
        while (!v.performClick() && v.getParent() instanceof View) {
            // A row inside a list is handed on as an item click at the row's position, with that
            // position's item id.
            if (v.getParent() instanceof AdapterView) {
                // a list row: the list hands the tap to its item click listener
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            v = (View) v.getParent();
        }
        idle();
    }

    /** Launches the app and logs the user in through the login screen; waits for the camera list. */
    public void logIn(String user, String password) {
        launch();
        tap("Log in");
        type("ep_edit_login_user", user);
        type("ep_edit_login_password", password);
        tap("ep_btn_login");
        // The login counts as done only once the main screen is on top and the token the server
        // issued for this user equals the token the app stored. Otherwise this fails after 10 s.
        waitFor(() -> current() instanceof com.brinovio.eapilpanorama.ui.EPMainActivity && CloudServer.tokenOf(user) != null
                && CloudServer.tokenOf(user).equals(com.brinovio.eapilpanorama.utility.EPUtilsClass.getToken()), 10000);
    }

    /** A finger drags the view sideways by dx pixels, slowly (no fling), as on the history ruler. */
    public void drag(View view, int dx) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down, moves and up all happen at the view's centre height, starting from its centre.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 30; i++) {
            // 30 moves 200 ms apart in event time, so the finger moves slowly. Example: dx 300
            // moves 10 px per step, 50 px per second, which is too slow for a fling.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 200, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 30f, y, 0));
        }
        // The finger lifts 6000 ms after the down, at x + dx.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 6000, android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
        // the next frame settles a scrolling view (no frames are drawn here on their own)
        view.computeScroll();
    }

    /**
     * Sets the text directly, with no key events or IME. idle() then runs whatever the text
     * watchers posted.
     */
    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
        idle();
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the back press first, as it would on a device.
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            // Key down then key up go to the activity, so the activity's own key and back handling
            // runs.
            current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        idle();
    }

    /** Texts the user sees now: the screen, a dialog on it, and the latest toast. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collect(root, texts);
        }
        // The latest toast the shadow recorded is listed last, marked "toast:", with its view's
        // texts joined by spaces.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            List<String> toastTexts = new ArrayList<>();
            collect(toast.getView(), toastTexts);
            texts.add("toast: " + String.join(" ", toastTexts));
        }
        return texts;
    }

    /** Draws the screen (and a dialog on it) into a PNG file. */
    public void screenshot(File file) throws Exception {
        View screen = current().getWindow().getDecorView();
        // createBitmap rejects a zero size, and a window that has not been laid out measures 0, so
        // each side is at least 1 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        List<View> popups = popups();
        // The list is newest first, so walking it backwards draws older popups first and newer
        // ones on top.
        for (int i = popups.size() - 1; i >= 0; i--) {
            View popup = popups.get(i);
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) popup.getLayoutParams();
            // Bottom-gravity popups sit lp.y above the bottom edge, and the others lp.y below the
            // top. Example: a 1920 px screen with a 400 px popup at y 0 is drawn from 1520. No x
            // offset is applied.
            boolean bottom = (lp.gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.BOTTOM;
            canvas.save();
            canvas.translate(0, bottom ? screen.getHeight() - popup.getHeight() - lp.y : lp.y);
            popup.draw(canvas);
            canvas.restore();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // The dialog is centred on the screen and drawn last, over the popups. Its translation
            // is never restored because nothing is drawn after it.
            canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>(popups());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
    }

    /** Popup windows showing now (newest first). */
    private static List<View> popups() {
        // Reads WindowManagerGlobal's attached root views and keeps those whose class name
        // contains "Popup", such as PopupWindow's decor view.
        List<View> popups = new ArrayList<>();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            // The list is copied before it is walked. Inserting each match at 0 turns attach order
            // into newest first.
            for (Object v : new ArrayList<>((List<?>) views.get(global))) {
                if (v.getClass().getName().contains("Popup") && ((View) v).isAttachedToWindow()) {
                    popups.add(0, (View) v);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return popups;
    }

    private static View findText(View v, String text) {
        // An invisible or gone view hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact match of the full text counts. The depth-first, parent-first walk returns
        // the first match in child order.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty EditText shows its hint in brackets, and a password field shows one star
            // per character, so "secret" reads "******". Empty texts are left out.
            if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) {
                t = "[" + ((EditText) v).getHint() + "]";
            } else if (((TextView) v).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod) {
                t = t.toString().replaceAll(".", "*");
            }
            if (t.length() > 0) {
                texts.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
