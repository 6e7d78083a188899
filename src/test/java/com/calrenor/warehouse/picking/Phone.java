package com.calrenor.warehouse.picking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import com.calrenor.warehouse.picking.stubs.AndroidKeyStoreStub;
import com.calrenor.warehouse.picking.stubs.DataWedgeStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the phone's part for tests and the start: shows the activity, reads its window or dialog,
 * taps, types and runs the main looper until the activity's background work is done. It follows
 * the app from screen to screen as Android would (see follow).
 */
final class Phone {
    Activity activity;
    /** The activity in front, the ones under it, and the location service while the app keeps it started. */
    private ActivityController<? extends Activity> front; private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    ServiceController<DispatchLocationService> service; private int starts;
    /** The field last typed into, where enter presses Enter. */
    private EditText typed;

    Phone(Intent intent) { AndroidKeyStoreStub.install(); DataWedgeStub.install(RuntimeEnvironment.getApplication()); front = Robolectric.buildActivity(MainActivity.class, intent).setup(); activity = front.get(); await(); }
    Phone() { this(null); }

    /** A phone on home, logged in as the stand-in's picker, in English. */
    static Phone loggedIn() throws Exception {
        Phone phone = new Phone(); phone.tap("EN");
        phone.type("Account", "picker"); phone.type("Password", "picker123"); phone.type("Server URL", StubServer.url());
        phone.tap("Log in");
        return phone;
    }

    /** The dialog on top (the last shown that still shows), or null. */
    private static Dialog dialog() { java.util.List<Dialog> shown = ShadowDialog.getShownDialogs(); for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i); return null; }

    /** The dialog on top, or the activity's own window when none is in front. */
    private View front() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** One line a visible text: buttons in brackets, inputs as {hint=text}, boxes as [x]. */
    String show() { StringBuilder out = new StringBuilder(); dump(front(), out); return out.toString(); }

    private void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) { EditText edit = (EditText) view; out.append('{').append(edit.getHint()).append('=').append(edit.getText()).append("}\n"); return; }
        if (view instanceof CompoundButton) { CompoundButton box = (CompoundButton) view; out.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append(box.isEnabled() ? "" : " (disabled)").append('\n'); return; }
        if (view instanceof TextView) {
            TextView text = (TextView) view; if (text.getText().length() == 0) return;
            boolean button = view instanceof android.widget.Button;
            out.append(button ? "[" : "").append(text.getText()).append(button ? "]" : "").append(view.isEnabled() ? "" : " (disabled)").append('\n'); return;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
    }

    private View find(View view, String text, Class<?> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) {
            CharSequence label = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (label != null && text.equals(label.toString())) return view;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i), after = i + 1 < ((ViewGroup) view).getChildCount() ? ((ViewGroup) view).getChildAt(i + 1) : null;
            // An input without a hint is found by the label above it.
            if (type == EditText.class && after instanceof EditText && ((EditText) after).getHint() == null && child instanceof TextView && text.equals(((TextView) child).getText().toString())) return after;
            View found = find(child, text, type); if (found != null) return found;
        }
        return null;
    }

    /** A drop-down list offering that entry. */
    private Spinner offering(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof Spinner) { Spinner list = (Spinner) view; for (int i = 0; i < list.getCount(); i++) if (text.equals(String.valueOf(list.getItemAtPosition(i)))) return list; }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { Spinner found = offering(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    private View need(String text, Class<?> type) {
        View view = find(front(), text, type);
        if (view == null) throw new IllegalStateException("no \"" + text + "\" in:\n" + show());
        return view;
    }

    /** Taps the view with that text, or the clickable row that holds it, or picks that entry of a drop-down list. */
    void tap(String text) {
        Spinner list = find(front(), text, TextView.class) == null ? offering(front(), text) : null;
        if (list != null) { for (int i = 0; i < list.getCount(); i++) if (text.equals(String.valueOf(list.getItemAtPosition(i)))) list.setSelection(i); await(); return; }
        View view = need(text, TextView.class); if (!view.isEnabled()) throw new IllegalStateException(text + " is disabled");
        // An entry of a dialog's list (plain or multi-choice) is picked through its list, as a touch does.
        if (view.getParent() instanceof AbsListView) { AbsListView entries = (AbsListView) view.getParent(); int at = entries.getPositionForView(view); entries.performItemClick(view, at, entries.getItemIdAtPosition(at)); await(); return; }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick(); await();
    }

    /** Taps the first text that starts with the prefix (e.g. an order row by its number). */
    void tapStarting(String prefix) { for (String line : show().split("\n")) if (line.startsWith(prefix)) { tap(line); return; } throw new IllegalStateException("no " + prefix + " in:\n" + show()); }
    void type(String hint, String value) { typed = (EditText) need(hint, EditText.class); typed.setText(value); }
    /** The keyboard's Enter (Done) in the field last typed into, as a keyboard-wedge scanner ends a code. */
    void enter() { if (typed == null) throw new IllegalStateException("nothing typed yet"); typed.onEditorAction(EditorInfo.IME_ACTION_DONE); await(); }
    void check(String text) { tap(text); }

    /** That much time passes on the looper's clock and on the wall clock, which System.currentTimeMillis() reads in the app's own code. */
    void pass(Duration time) throws InterruptedException { Thread.sleep(time.toMillis()); shadowOf(Looper.getMainLooper()).idleFor(time); }

    /** A GPS fix here, stamped on both clocks, then 15 s pass: the delivery tracking service's round. */
    void gps(double latitude, double longitude) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER); fix.setLatitude(latitude); fix.setLongitude(longitude); fix.setAccuracy(5); fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        pass(Duration.ofSeconds(15)); await();
    }

    /** The DataWedge broadcast of one scanned code. */
    void scan(String code) {
        activity.sendBroadcast(new Intent(ZebraDataWedgeProfile.SCAN_ACTION).addCategory(ZebraDataWedgeProfile.DEFAULT_CATEGORY).putExtra("com.symbol.datawedge.data_string", code));
        await();
    }

    void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.dismiss(); else activity.onBackPressed();
        await();
    }

    /**
     * Runs the main looper until the activity has no background work left (at most 20 s):
     * MainActivity counts its work; another screen is done when it shows no spinning progress bar
     * and its texts have stayed the same for 15 rounds (its work runs on its own executor).
     */
    void await() {
        long end = System.currentTimeMillis() + 20_000; String last = ""; int same = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (follow()) { same = 0; continue; }
            String now = activity instanceof MainActivity ? "" : show(); same = now.equals(last) ? same + 1 : 0; last = now;
            boolean idle = activity instanceof MainActivity ? ((MainActivity) activity).pendingWork() == 0 : same >= 15 && !spinning(activity.getWindow().getDecorView());
            if (idle || System.currentTimeMillis() > end) break;
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            // The looper's clock follows the real one, so retries waiting for a delay run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean spinning(View view) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof ProgressBar) return ((ProgressBar) view).isIndeterminate();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (spinning(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /**
     * Does what Android does with what the app asked for; true when the screen in front changed.
     * An activity of the app that is started comes to the front; with CLEAR_TOP one already under
     * it comes back and takes the intent (MainActivity is singleTop); a finishing activity gives
     * the front back to the one under it. Intents that leave the app stay for the test to read.
     * DispatchLocationService runs while it is started and not stopped.
     */
    private boolean follow() {
        boolean moved = false;
        for (Intent next; (next = shadowOf(activity).peekNextStartedActivity()) != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName()); moved = true) {
            shadowOf(activity).getNextStartedActivity();
            ActivityController<? extends Activity> back = null;
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) for (ActivityController<? extends Activity> c : below) if (c.get().getClass().getName().equals(next.getComponent().getClassName())) { back = c; break; }
            front.pause().stop();
            if (back != null) { front.destroy(); while (below.peek() != back) below.pop().destroy(); front = below.pop().newIntent(next).restart().resume(); }
            else { below.push(front); try { front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup(); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); } }
            activity = front.get();
        }
        if (activity.isFinishing() && !below.isEmpty()) { front.pause().stop().destroy(); front = below.pop().restart().resume(); activity = front.get(); moved = true; }
        org.robolectric.shadows.ShadowApplication app = shadowOf(activity.getApplication());
        for (Intent next; (next = app.getNextStartedService()) != null; ) { if (service == null) service = Robolectric.buildService(DispatchLocationService.class, next).create(); service.withIntent(next).startCommand(0, ++starts); }
        boolean stopped = false; while (app.getNextStoppedService() != null) stopped = true;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) { service.destroy(); service = null; }
        return moved;
    }

    void shot(String file) throws Exception {
        View view = front(); Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
