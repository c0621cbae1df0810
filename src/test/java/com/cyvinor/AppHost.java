package com.cyvinor;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around the app under Robolectric, shared by the start and the tests: it plays the phone's Wi-Fi
 * (address 127.0.0.1), starts each activity that the app starts and goes back when one finishes, lets time pass,
 * and works the screens by view id name or visible text.
 */
public class AppHost {
    /**
     * The screens from bottom (index 0) to top (the last one). Each holds the controller that
     * drives that activity's lifecycle.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Compared by reference, not by content, in follow(), so each toast object is printed once.
     */
    private CharSequence lastToast;
    /**
     * Static and read and set only inside the synchronized installAndroidHttp(), so the factory is
     * tried at most once per JVM.
     */
    private static boolean urlFactoryInstalled;

    public AppHost() {
        installAndroidHttp();
    }

    /**
     * As on Android, HttpURLConnection takes PATCH (the JDK's refuses it): OkHttp's URL stream handlers serve
     * http, installed once per JVM (the JDK takes a factory only once).
     */
    public static synchronized void installAndroidHttp() {
        if (!urlFactoryInstalled) {
            try {
                java.net.URL.setURLStreamHandlerFactory(new okhttp3.OkUrlFactory(new okhttp3.OkHttpClient()));
            } catch (Error alreadyInstalled) {
                // set in this JVM by an earlier sandbox's AppHost
            }
            // Set even when the call threw, because then a factory is already in place and a
            // second try would throw again.
            urlFactoryInstalled = true;
        }
    }

    public static void setWifi(boolean connected) {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(connected);
    }

    /**
     * An intent without a component opens Activity_Main, as the launcher does. The result is the
     * top screen after 200 ms, which is a later screen if the first one started another.
     */
    public Activity launch(Intent intent) {
        // The phone's storage is mounted (Robolectric reports no state for the app's files directory).
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                Environment.MEDIA_MOUNTED);
        if (intent.getComponent() == null) {
            intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                    "com.cyvinor.activities.Activity_Main"));
        }
        push(intent);
        pump(200);
        return top();
    }

    public Activity top() {
        // Null once no screen is left; Start treats that as the app having closed.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent) {
        try {
            // The class named by the component must load; otherwise this throws a
            // RuntimeException.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            int at = -1;
            // The loop keeps the last match, so at is the highest live instance of the class, or
            // -1.
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
                    at = i;
                }
            }
            // Throws NameNotFoundException, wrapped as a RuntimeException, for an activity that is
            // not in the manifest.
            boolean singleTask = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            if (at >= 0 && (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                // as on a phone: the screens above it end, and so does it unless it is singleTask and takes the intent
                for (int i = singleTask ? at + 1 : at; i < stack.size(); i++) {
                    ReflectionHelpers.setField(Activity.class, stack.get(i).get(), "mFinished", true);
                }
            } else {
                // Without singleTask or CLEAR_TOP, an existing instance is ignored and a new one
                // is built on top.
                at = -1;
            }
            // A singleTask screen that is already on top only receives the intent; it is neither
            // paused nor stopped.
            boolean onTop = at >= 0 && at == stack.size() - 1;
            if (!stack.isEmpty() && !onTop) {
                // The old top pauses before the new one is created and stops after it resumes, in
                // the order a phone uses.
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> controller;
            if (singleTask && at >= 0) {
                // Removed and added again at the end, so that it becomes the top. The finished
                // screens above it stay in the list until follow() drops them.
                controller = stack.remove(at);
                controller.newIntent(intent);
                if (!onTop) {
                    controller.restart().resume().visible();  // restart() also starts it
                }
            } else {
                // setup() runs create, start, postCreate, resume and visible.
                controller = Robolectric.buildActivity(cls, intent).setup();
            }
            if (stack.size() > 0 && !onTop) {
                stack.get(stack.size() - 1).stop();
            }
            stack.add(controller);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The user switches to another app: the top screen stops, and the app is told that its UI is hidden. */
    public void toBackground() {
        // Throws if no screen is left. Only the top needs pausing, because push() already stopped
        // the ones below.
        stack.get(stack.size() - 1).pause().stop();
        for (ActivityController<? extends Activity> c : stack) {
            // Every screen gets the callback, not only the top one.
            c.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        }
        pump(100);
    }

    /** The user switches back: the top screen starts and resumes again. */
    public void toForeground() {
        // Brings back only the top screen; the ones below stay stopped.
        stack.get(stack.size() - 1).restart().resume().visible();
        pump(100);
    }

    /** The top screen moved its task to the back (moveTaskToBack): the app goes to the background, as on a phone. */
    public boolean followTaskMovedToBack() {
        // Only the top screen's record is checked.
        if (top() == null || !shadowOf(top()).isTaskMovedToBack()) {
            return false;
        }
        // the record is cleared, so that a later Back sends the app to the background again
        ReflectionHelpers.setField(ShadowActivity.class, shadowOf(top()), "isTaskMovedToBack", false);
        toBackground();
        return true;
    }

    /** The user leaves the app: its screens stop, are told that the UI is hidden, and end. */
    public void close() {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        for (ActivityController<? extends Activity> c : stack) {
            c.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        }
        pump(100);
        // Destroyed bottom first. After the clear, top() returns null.
        for (ActivityController<? extends Activity> c : stack) {
            c.destroy();
        }
        stack.clear();
    }

    /** Lets ms milliseconds pass, in real time and on the main looper, following the app's screen changes. */
    public void pump(long ms) {
        // Wall-clock time, so background threads (network, amplifier) really run. The main looper
        // advances 20 ms per step, and the do-while makes at least one step even for ms 0. For
        // example, pump(100) makes about 5 steps.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (finger != null) {
                // A held finger reports a move every step, so timers such as a long press see it
                // still down.
                fingerEvent(MotionEvent.ACTION_MOVE);
            }
            follow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the pump early and skips the final idle. Thread.sleep clears
                // the interrupted status when it throws.
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Lets time pass until the condition holds, or at most ms milliseconds. */
    public boolean pumpUntil(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Checked before each 50 ms pump. It returns false only after the deadline has passed, so
        // it may overrun by about one pump.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump(50);
        }
        return true;
    }

    private void follow() {
        // Repeats until a pass changes nothing, because a start or a finish can start or finish
        // further screens.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Stops above index 0, since the bottom screen has nothing below it. The flag is never
            // cleared, so every pass marks the screens below again.
            for (int i = stack.size() - 1; i > 0; i--) {
                if (((ShadowPhoneTask) Shadow.extract(stack.get(i).get())).finishedAffinity) {
                    for (int below = 0; below < i; below++) {  // finishAffinity(): the screens below it end too
                        ReflectionHelpers.setField(Activity.class, stack.get(below).get(), "mFinished", true);
                    }
                }
            }
            // One started intent per pass; the loop takes the next one on the following pass.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                changed = true;
                ComponentName c = next.getComponent();
                // Only the app's own classes are built. Implicit intents and other apps' screens
                // are only printed and then dropped.
                if (c != null && c.getClassName().startsWith("com.cyvinor.")) {
                    push(next);
                } else {
                    System.out.println("(opens outside the app: " + next + ")");
                }
            }
            // Walks from the top down, so a removal does not shift the indexes still to visit.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    changed = true;
                    // Decided before the removal shifts the list.
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    if (wasTop) {
                        // as on a phone: the screen below resumes before the finishing one stops
                        controller.pause();
                        if (!stack.isEmpty()) {
                            stack.get(stack.size() - 1).restart().resume().visible();  // restart() also starts it
                        }
                    }
                    controller.stop().destroy();
                    closeWindowsOf(controller.get());
                }
            }
            // Runs what the lifecycle calls posted before the next pass looks again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("(toast: " + toast + ")");
        }
    }

    /** The root views that show now: the top screen, then its own popups and dialogs. */
    public List<View> roots() {
        // Empty when no screen is left.
        List<View> roots = new ArrayList<>();
        Activity top = top();
        if (top == null) {
            return roots;
        }
        roots.add(top.getWindow().getDecorView());
        for (View v : windows()) {
            // The decor view comes first. Windows of other screens, and hidden ones, are left out.
            if (owner(v) == top && v != top.getWindow().getDecorView() && v.isShown()) {
                roots.add(v);
            }
        }
        return roots;
    }

    /** As on a phone, a destroyed screen's windows (popups and dialogs it left open) go with it. */
    private static void closeWindowsOf(Activity activity) {
        WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View v : windows()) {
            if (owner(v) == activity) {
                // Detaches at once instead of posting the removal.
                windowManager.removeViewImmediate(v);
            }
        }
    }

    /** Every window that the app has added, in the order added. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            // WindowManagerGlobal is the framework's hidden registry, and its mViews holds the
            // root of each added window. It is copied so that closeWindowsOf() can remove windows
            // while iterating.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The screen that a window belongs to: the activity under its context, if any. */
    private static Activity owner(View root) {
        Context context = root.getContext();
        // Unwraps wrappers, such as a dialog's themed context, down to the activity. An
        // application context gives null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Every shown view whose id has this name, or whose text is this text, in popups first. */
    public List<View> find(String nameOrText) {
        Context context = RuntimeEnvironment.getApplication();
        // getIdentifier gives 0 for an unknown name, and 0 matches no id, so only the text can
        // match.
        int id = context.getResources().getIdentifier(nameOrText, "id", context.getPackageName());
        List<View> found = new ArrayList<>();
        List<View> roots = roots();
        // Walked last root first, so the views of the front-most popup come first and index 0 is
        // the one on top.
        for (int i = roots.size() - 1; i >= 0; i--) {
            collect(roots.get(i), id, nameOrText, found);
        }
        return found;
    }

    private static void collect(View view, int id, String text, List<View> found) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if ((id != 0 && view.getId() == id)
                || (view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, text, found);
            }
        }
    }

    public View view(String nameOrText, int index) {
        List<View> found = find(nameOrText);
        // The index counts from 0. For example, with 2 matches, index 2 throws.
        if (found.size() <= index) {
            throw new IllegalArgumentException("no shown view " + nameOrText + " #" + index);
        }
        return found.get(index);
    }

    /** Taps a view; a view inside a list row that takes no click of its own taps the row. */
    public void tap(String nameOrText, int index) {
        View v = view(nameOrText, index);
        View clicked = v;
        // Climbs to the nearest clickable ancestor, but stops just under a list so that its row is
        // found.
        while (!clicked.isClickable() && clicked.getParent() instanceof View
                && !(clicked.getParent() instanceof AdapterView)) {
            clicked = (View) clicked.getParent();
        }
        // If something clickable was found, or no list was reached, that view is clicked; if
        // nothing was clickable, the matched view itself is. Otherwise the row is clicked through
        // the list, which reaches its item click listener.
        if (clicked.isClickable() || !(clicked.getParent() instanceof AdapterView)) {
            v = clicked.isClickable() ? clicked : v;
            if (!v.isEnabled()) {
                System.out.println("(not enabled: " + nameOrText + ")");  // a finger's tap does nothing there
            } else {
                v.performClick();
            }
        } else {
            AdapterView<?> list = (AdapterView<?>) clicked.getParent();
            int position = list.getPositionForView(clicked);
            list.performItemClick(clicked, position, list.getItemIdAtPosition(position));
        }
        pump(100);
    }

    /**
     * Touches a view down (hold) at its middle, through its window as a finger does, or lifts the touch where it went
     * down (release); while the finger is held, its window gets the moves that a resting finger reports.
     */
    public void touch(String nameOrText, int index, boolean down) {
        if (down) {
            View v = view(nameOrText, index);
            int[] inWindow = new int[2], onScreen = new int[2];
            v.getLocationInWindow(inWindow);
            v.getLocationOnScreen(onScreen);
            finger = v.getRootView();
            fingerDown = SystemClock.uptimeMillis();
            // The middle of the view in screen coordinates. For example, a 200×48 view at screen
            // (0,100) gives (100,124).
            fingerX = onScreen[0] + v.getWidth() / 2f;
            fingerY = onScreen[1] + v.getHeight() / 2f;
            // Maps screen coordinates to window coordinates. For example, a view at window y 20 in
            // a popup shown at screen y 300 gives -280.
            fingerOffsetX = inWindow[0] - onScreen[0];
            fingerOffsetY = inWindow[1] - onScreen[1];
            fingerEvent(MotionEvent.ACTION_DOWN);
        } else if (finger != null) {
            fingerEvent(MotionEvent.ACTION_UP);
            finger = null;
        }
        pump(100);
    }

    private View finger;
    private long fingerDown;
    private float fingerX, fingerY, fingerOffsetX, fingerOffsetY;

    private void fingerEvent(int action) {
        // Every event of one gesture shares the down time, as a phone's do.
        MotionEvent event = MotionEvent.obtain(fingerDown, SystemClock.uptimeMillis(), action, fingerX, fingerY, 0);
        event.offsetLocation(fingerOffsetX, fingerOffsetY);  // window coordinates; the raw ones stay on the screen
        finger.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The user answers the permission request that the top screen made (the system's dialog). */
    public void answerPermissionRequest(boolean allow) {
        // Needs a request made by the top screen.
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            // Granted before the callback, so a permission check inside it already sees the grant.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump(100);
    }

    /** Moves a slider as a finger does: start, progress from the user, stop. */
    public void seek(String nameOrText, int index, int progress) throws Exception {
        SeekBar bar = (SeekBar) view(nameOrText, index);
        // The listener is read from SeekBar's private field so that the start and stop calls can
        // be made around the change.
        Field f = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
        f.setAccessible(true);
        SeekBar.OnSeekBarChangeListener listener = (SeekBar.OnSeekBarChangeListener) f.get(bar);
        if (listener != null) {
            listener.onStartTrackingTouch(bar);
        }
        Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        set.setAccessible(true);
        // fromUser is true, so onProgressChanged sees a user's change; animate is false.
        set.invoke(bar, progress, true, false);
        if (listener != null) {
            listener.onStopTrackingTouch(bar);
        }
        pump(100);
    }

    /** Scrolls the shown lists down, as a finger does, until a view with this id name or text shows; false if none does. */
    public boolean scrollTo(String nameOrText) {
        List<View> lists = new ArrayList<>();
        for (View root : roots()) {
            collectLists(root, lists);
        }
        for (View v : lists) {
            android.widget.AbsListView list = (android.widget.AbsListView) v;
            // Scrolls down half a list height per step until the view shows or the list ends. A
            // view above the current position is never reached.
            while (find(nameOrText).isEmpty() && list.canScrollList(1)) {
                list.scrollListBy(list.getHeight() / 2);
                pump(20);
            }
        }
        return !find(nameOrText).isEmpty();
    }

    private static void collectLists(View view, List<View> found) {
        // A list inside a list is not searched.
        if (view instanceof android.widget.AbsListView && view.isShown()) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    public void type(String nameOrText, int index, String text) {
        EditText edit = (EditText) view(nameOrText, index);
        edit.requestFocus();
        edit.setText(text);
        // The keyboard's Done key, so an OnEditorActionListener reacts as it does on a phone.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pump(100);
    }

    /** Picks an item of the drawer, or of the screen's options menu. */
    public void menu(String name) {
        Context context = RuntimeEnvironment.getApplication();
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        List<View> navs = new ArrayList<>();
        collectNav(top().getWindow().getDecorView(), navs);
        // The first NavigationView in the top screen, shown or not, is used; the options menu is
        // used only when there is none. An unknown name gives id 0.
        if (!navs.isEmpty()) {
            ((NavigationView) navs.get(0)).getMenu().performIdentifierAction(id, 0);
        } else {
            shadowOf(top()).clickMenuItem(id);
        }
        pump(100);
    }

    private static void collectNav(View view, List<View> found) {
        if (view instanceof NavigationView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectNav(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    public void back() {
        // Calls onBackPressed directly; pump() then notices a finish.
        top().onBackPressed();
        pump(100);
    }

    /** The texts that show now, one line each: "[id] text", switches with their state. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        for (View root : roots()) {
            texts(root, out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // NO_ID is negative, so views without an id print as "[]".
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " (on)" : " (off)") : "";
            out.append('[').append(name).append("] ").append(((TextView) view).getText()).append(state).append('\n');
        } else if (view instanceof SeekBar) {
            // Prints as "[name] progress/max", for example "[volume] 30/100".
            out.append('[').append(view.getResources().getResourceEntryName(view.getId())).append("] ")
                    .append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen and its popups into a PNG file. */
    public void shot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        // At least 1×1, because createBitmap rejects a zero size, as before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            int save = canvas.save();
            if (root != decor && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                // A popup is centred horizontally, moved by lp.x, and placed lp.y from the top,
                // both clamped at 0. For example, a 600 px popup on a 720 px screen starts at x
                // 60.
                canvas.translate(Math.max(0, (decor.getWidth() - root.getWidth()) / 2 + lp.x), Math.max(0, lp.y));
            }
            root.draw(canvas);
            // Restores the canvas so that each window's translation applies to that window only.
            canvas.restoreToCount(save);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
