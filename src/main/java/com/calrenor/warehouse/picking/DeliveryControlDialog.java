/*
 * Shows one delivery in a dialog and lets the user hold, reschedule or hand it over. load fetches
 * the delivery and scans the dispatch journal for a pending or blocked operation on this order;
 * render then shows a retry view, a blocked view or the form for the current tab. A submission
 * goes through prepare, which records the operation in the journal, and then send, which executes
 * it and writes the outcome back. Network and journal work runs on one worker thread, results are
 * posted to the main thread and dropped once the dialog is inactive, and busy keeps loads and
 * sends from overlapping.
 */
package com.calrenor.warehouse.picking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeliveryControlDialog {
  private final Activity activity;
  private final Store store;
  private final DispatchApi api;
  private final DispatchJournal journal;
  private final long id;
  private final Runnable changed;
  private final String locale;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One background thread runs every load and send in turn; cancelling or dismissing the dialog
   * shuts it down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private AlertDialog dialog;
  private LinearLayout body;
  /**
   * view holds the last delivery data from the server. pending is a journal event whose outcome is
   * not yet known, and blocked is one the server rejected.
   */
  private JSONObject view = new JSONObject(), pending, blocked;
  private boolean busy;
  /**
   * The selected tab survives re-renders, so a reload reopens the same form.
   */
  private String action = "hold";
  private Spinner reasons, goods;
  private EditText note, followup, internal, date, available, start, end;
  /**
   * prepare indexes these arrays by spinner position, so labels and keys must stay in the same
   * order.
   */
  private final String[] reasonKeys = {"unable_to_contact", "nobody_home", "customer_requested", "address_pending", "logistics", "other"};
  private final String[] goodsKeys = {"pending", "vehicle", "store"};

  DeliveryControlDialog(Activity activity, Store store, long id, Runnable changed) {
    this.activity = activity;
    this.store = store;
    api = new DispatchApi(store);
    journal = DispatchActivity.journal(activity);
    this.id = id;
    this.changed = changed;
    locale = store.settings().locale;
  }

  private String t(String key) { return DispatchCopy.t(locale, key); }
  void open() {
    ScrollView scroll = new ScrollView(activity);
    body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(body);
    body.setPadding(28, 16, 28, 16);
    dialog = new AlertDialog.Builder(activity)
      .setTitle(t("control") + " #" + id)
      .setView(scroll)
      .setNegativeButton(t("cancel"), (dialogInterface, which) -> worker.shutdown())
      .create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnDismissListener(value -> worker.shutdown());
    dialog.show();
    load();
  }

  private void load() {
    if (busy) return;
    busy = true; body.removeAllViews(); text(t("refresh"));
    worker.execute(() -> {
      try {
        JSONObject delivery = api.delivery(id); JSONObject restoredPending = null, restoredBlocked = null;
        JSONArray events = journal.events(api.scope, true);
        // Matching events are read in journal order, so the last pending event and the last
        // blocked event for this order win.
        for (int i = 0; i < events.length(); i++) {
          JSONObject event = events.getJSONObject(i);
          if (event.optLong("order_id") != id) continue;
          if ("pending".equals(event.optString("state"))) restoredPending = event;
          else if ("blocked".equals(event.optString("state"))) restoredBlocked = event;
        }
        JSONObject resolvedPending = restoredPending, resolvedBlocked = restoredBlocked;
        main.post(() -> {
          // Results are discarded while the activity is finishing, after the dialog closes, or
          // when api.current() is false, and state is left untouched.
          if (!active()) return;
          view = delivery; pending = resolvedPending; blocked = resolvedBlocked; busy = false; render();
        });
      } catch (Exception exception) { main.post(() -> {
        if (!active()) return;
        busy = false; body.removeAllViews(); text(t(error(exception))); button("refresh", this::load);
      }); }
    });
  }

  private boolean active() {
    return !activity.isFinishing() && dialog.isShowing() && api.current();
  }
  /**
   * An API error becomes the message key from its response data; anything else becomes unknown.
   * Callers pass the result through t.
   */
  private String error(Exception exception) {
    return exception instanceof ApiClient.ApiException
      ? ApiClient.responseMessage(((ApiClient.ApiException) exception).data, "error") : "unknown";
  }

  private void render() {
    body.removeAllViews(); text(t(view.optString("state", "ready")) + (view.optBoolean("rescheduled") ? " · " + t("rescheduled") : ""));
    if (!view.optString("notification").isEmpty())
      text(t(view.optString("notification")) + " " + view.optString("failure_reason"));
    // An unresolved operation takes precedence, and its only action is a retry that resends the
    // same journal event.
    if (pending != null) { text(t("unknown")); button("retryRequest", this::send); return; }
    if (blocked != null) {
      text(t("blocked") + " · " + t(blocked.optString("error_code")));
      // Abandoning marks the blocked event abandoned in the journal and reloads. If the journal
      // write fails, the blocked view stays and an error line is added.
      button("abandon", () -> new AlertDialog.Builder(activity)
        .setMessage(t("abandonHint")).setNegativeButton(t("cancel"), null)
        .setPositiveButton(t("confirm"), (dialogInterface, which) -> {
          try {
            journal.result(api.scope, blocked.optJSONObject("body").optString("event_id"), "abandoned",
                "reviewed_after_refresh"); blocked = null; load();
          } catch (Exception ignored) { text(t("DispatchJournalWriteFailed")); }
        }).show());
      button("refresh", this::load); return;
    }
    LinearLayout tabs = new LinearLayout(activity);
    for (String value : new String[] {"hold", "reschedule", "handover"}) {
      Button tab = new Button(activity); tab.setAllCaps(false); tab.setText(t(value));
      // Switching tabs rebuilds the form from view, so anything typed but not saved is lost.
      tab.setOnClickListener(clicked -> { action = value; render(); });
      tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    body.addView(tabs);
    // Each branch assigns the fields that prepare reads for that action. Fields from another tab
    // may still point at removed views, but they are not read.
    if ("hold".equals(action)) {
      reasons = spinner(reasonKeys, "reason"); note = input("publicNote", view.optString("public_note"));
      goods = spinner(goodsKeys, "goods"); select(goods, goodsKeys, view.optString("goods_location"));
      followup = dateInput("followup", false, formatTime(view.optLong("followup_at")));
      internal = input("internalNote", view.optString("internal_note"));
    } else if ("reschedule".equals(action)) {
      date = dateInput("date", true, view.optString("scheduled_date"));
      available = dateInput("available", false, formatTime(view.optLong("available_at")));
      start = dateInput("windowStart", false, formatTime(view.optLong("window_start")));
      end = dateInput("windowEnd", false, formatTime(view.optLong("window_end")));
      internal = input("internalNote", view.optString("internal_note"));
    } else {
      goods = spinner(goodsKeys, "goods"); select(goods, goodsKeys, view.optString("goods_location"));
      internal = input("internalNote", view.optString("internal_note"));
    }
    button("handover".equals(action) ? "confirm" : "saveNotice", this::prepare);
    Button history = new Button(activity); history.setText(t("history"));
    history.setOnClickListener(value -> {
      // Nothing happens when the delivery has no timeline.
      JSONArray timeline = view.optJSONArray("timeline"); if (timeline == null) return;
      StringBuilder output = new StringBuilder();
      for (int i = 0; i < timeline.length(); i++) {
        JSONObject item = timeline.optJSONObject(i);
        output.append(formatTime(item.optLong("at"))).append(" · ").append(t(item.optString("action"))).append(" ")
          .append(item.optString("scheduled_date")).append("\n").append(item.optString("public_note")).append("\n\n");
      }
      new AlertDialog.Builder(activity).setTitle(t("history")).setMessage(output.toString()).setPositiveButton(t("confirm"), null).show();
    }); body.addView(history);
  }

  private void prepare() {
    try {
      JSONObject input = new JSONObject().put("action", action).put("revision", view.optInt("revision"));
      // Hold sends its single reason inside an array. Date fields go out as the picker's
      // yyyy-MM-dd'T'HH:mm text, or empty when unset.
      if ("hold".equals(action)) input.put("reasons", new JSONArray().put(reasonKeys[reasons.getSelectedItemPosition()]))
        .put("public_note", note.getText().toString().trim()).put("goods_location", goodsKeys[goods.getSelectedItemPosition()])
        .put("followup_at", followup.getText().toString());
      else if ("reschedule".equals(action)) input.put("scheduled_date", date.getText().toString())
        .put("available_at", available.getText().toString()).put("window_start", start.getText().toString())
        .put("window_end", end.getText().toString());
      else input.put("goods_location", goodsKeys[goods.getSelectedItemPosition()]);
      input.put("internal_note", internal.getText().toString());
      // The journal returns the event that send executes. load later restores events for this
      // order in the pending or blocked state, which render offers to retry or abandon.
      pending = journal.prepareOperation(api.scope, "delivery", 0L, id, input);
      send();
    } catch (Exception exception) {
      // A failure while building or recording the operation only shows a message; nothing is sent.
      new AlertDialog.Builder(activity).setMessage(t(error(exception))).setPositiveButton(t("confirm"), null).show();
    }
  }

  private void send() {
    if (busy || pending == null) return;
    // The event is captured so the worker keeps the same one even if pending changes later on the
    // main thread.
    busy = true; body.removeAllViews(); text(t("refresh")); JSONObject event = pending;
    worker.execute(() -> {
      try {
        JSONObject response = api.execute(event);
        // The journal is marked done before any UI update, so the outcome is recorded even if the
        // dialog has closed.
        journal.result(api.scope, event.getJSONObject("body").getString("event_id"), "done", "");
        main.post(() -> {
          // The parent refreshes even when the dialog was closed meanwhile, since the change applied.
          if (!activity.isFinishing()) changed.run();
          if (!active()) return;
          view = response; pending = null; busy = false; render();
        });
      } catch (Exception exception) {
        // A client error below 500 that is not an expired session counts as a definite rejection
        // and becomes blocked. Server errors, session expiry and other exceptions keep pending, so
        // the retry view appears.
        boolean known = exception instanceof ApiClient.ApiException
          && ((ApiClient.ApiException) exception).statusCode < 500 && !ApiClient.isSessionExpired(exception);
        if (known) {
          // A journal failure here is ignored, and the event still shows as blocked in this
          // dialog.
          try { journal.result(api.scope, event.getJSONObject("body").getString("event_id"), "blocked", error(exception)); }
          catch (Exception ignored) { }
        }
        main.post(() -> {
          if (!active()) return;
          busy = false;
          if (known) { blocked = event; pending = null; }
          // The error line is added after render, so it appears below the rebuilt view.
          render(); text(t(error(exception)));
        });
      }
    });
  }

  private Spinner spinner(String[] keys, String label) {
    text(t(label)); Spinner spinner = new Spinner(activity); String[] labels = new String[keys.length];
    // The goods key pending is labelled with its own copy key, goodsPending.
    for (int i = 0; i < keys.length; i++) labels[i] = t("pending".equals(keys[i]) ? "goodsPending" : keys[i]);
    spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
    body.addView(spinner); return spinner;
  }
  private void select(Spinner spinner, String[] keys, String value) {
    // With no matching key, the spinner keeps its first entry.
    for (int i = 0; i < keys.length; i++) if (keys[i].equals(value)) spinner.setSelection(i);
  }
  private EditText input(String label, String value) {
    text(t(label)); EditText field = new EditText(activity); field.setText(value); field.setSingleLine(false); body.addView(field); return field;
  }
  private EditText dateInput(String label, boolean dateOnly, String value) {
    // The field is not focusable, so its value can come only from the pickers.
    EditText field = input(label, value); field.setSingleLine(true); field.setFocusable(false);
    field.setOnClickListener(clicked -> {
      // The pickers open at the current date and time in the business zone, not at the field's
      // existing value.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(DailyDateRange.TIME_ZONE));
      new DatePickerDialog(activity, (datePicker, year, month, day) -> {
        // DatePicker months are zero-based, hence month + 1.
        String datePart = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day);
        if (dateOnly) field.setText(datePart); else new TimePickerDialog(activity, (timePicker, hour, minute) ->
          field.setText(datePart + String.format(Locale.ROOT, "T%02d:%02d", hour, minute)),
          calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
      }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }); return field;
  }
  private String formatTime(long value) {
    // Zero or negative seconds mean unset and show as an empty field.
    if (value <= 0) return "";
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone(DailyDateRange.TIME_ZONE)); return format.format(new Date(value * 1000L));
  }
  private void text(String value) { TextView view = new TextView(activity); view.setText(value); view.setPadding(0, 12, 0, 10); body.addView(view); }
  private void button(String key, Runnable action) {
    Button button = new Button(activity); button.setText(t(key)); button.setAllCaps(false);
    // Buttons built during a busy phase stay disabled until the next render rebuilds them.
    button.setEnabled(!busy); button.setOnClickListener(value -> action.run()); body.addView(button);
  }
}
