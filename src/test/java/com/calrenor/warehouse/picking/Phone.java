package com.calrenor.warehouse.picking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import com.calrenor.warehouse.picking.stubs.AndroidKeyStoreStub;
import com.calrenor.warehouse.picking.stubs.DataWedgeStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the phone's part for tests and the start: shows the activity, reads its window or dialog,
 * taps, types and runs the main looper until the activity's background work is done.
 */
final class Phone {
    Activity activity;

    Phone(Intent intent) { AndroidKeyStoreStub.install(); DataWedgeStub.install(RuntimeEnvironment.getApplication()); activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get(); await(); }
    Phone() { this(null); }

    /** A phone on home, logged in as the stand-in's picker, in English. */
    static Phone loggedIn() throws Exception {
        Phone phone = new Phone(); phone.tap("EN");
        phone.type("Account", "picker"); phone.type("Password", "picker123"); phone.type("Server URL", StubServer.url());
        phone.tap("Log in");
        return phone;
    }

    /** The dialog on top, or null when the activity's own window is in front. */
    private View front() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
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
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), text, type); if (found != null) return found; }
        return null;
    }

    private View need(String text, Class<?> type) {
        View view = find(front(), text, type);
        if (view == null) throw new IllegalStateException("no \"" + text + "\" in:\n" + show());
        return view;
    }

    /** Taps the view with that text, or the clickable row that holds it. */
    void tap(String text) {
        View view = need(text, TextView.class); if (!view.isEnabled()) throw new IllegalStateException(text + " is disabled");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick(); await();
    }

    /** Taps the first text that starts with the prefix (e.g. an order row by its number). */
    void tapStarting(String prefix) { for (String line : show().split("\n")) if (line.startsWith(prefix)) { tap(line); return; } throw new IllegalStateException("no " + prefix + " in:\n" + show()); }
    void type(String hint, String value) { ((EditText) need(hint, EditText.class)).setText(value); }
    void check(String text) { tap(text); }

    /** The DataWedge broadcast of one scanned code. */
    void scan(String code) {
        activity.sendBroadcast(new Intent(ZebraDataWedgeProfile.SCAN_ACTION).addCategory(ZebraDataWedgeProfile.DEFAULT_CATEGORY).putExtra("com.symbol.datawedge.data_string", code));
        await();
    }

    void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.dismiss(); else activity.onBackPressed();
        await();
    }

    /** Runs the main looper until the activity has no background work left (at most 20 s). */
    void await() {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = !(activity instanceof MainActivity) || ((MainActivity) activity).pendingWork() == 0;
            if (idle || System.currentTimeMillis() > end) break;
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            // The looper's clock follows the real one, so retries waiting for a delay run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void shot(String file) throws Exception {
        View view = front(); Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
