/*
 * Persists the picking app's local state in one private SharedPreferences file: settings, the
 * signed-in user, cookie, device sign, an encrypted remembered login, and per-order picking drafts
 * with their write journals and archives. Draft-related keys derive from draftKey, which joins an
 * MD5 of cacheScope (server plus user identity) with the order identity, so a different server or
 * user reads under different keys while the old entries stay stored. Journal changes go through
 * conditional methods that recheck the expected scope and order identity while holding this
 * object's monitor and then prefs. They write with a synchronous commit and roll back when it
 * fails. A draft is restored only while no journal record exists.
 */
package com.calrenor.warehouse.picking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
  static final String PREF = "cpos_picking_native";
  private static final String KEY_SETTINGS = "settings";
  private static final String KEY_USER = "user";
  private static final String KEY_ORDERS = "orders";
  private static final String KEY_COOKIE = "cookie";
  private static final String KEY_DEVICE_SIGN = "device_sign";
  private static final String KEY_REMEMBER_LOGIN = "remember_login";
  private static final String KEY_LOGIN_PAYLOAD = "login_payload";
  private static final String KEY_LOGIN_IV = "login_iv";
  /**
   * Alias of the AES key that encrypts the remembered login; loginSecretKey creates it on first
   * use.
   */
  private static final String LOGIN_KEY_ALIAS = "cpos_picking_login_v1";
  /**
   * Backing store; it is also the inner monitor of the nested locks and is handed out by
   * requestScopeLock.
   */
  private final SharedPreferences prefs;

  /**
   * Each Store built from a Context also prunes location samples in the dispatch screen's
   * preferences file.
   */
  Store(Context context) {
    this(context.getSharedPreferences(PREF, Context.MODE_PRIVATE));
    DispatchLocationService.pruneSamples(context.getSharedPreferences(
        DispatchActivity.PREF, Context.MODE_PRIVATE));
  }

  /**
   * Wraps the given preferences without the pruning step.
   */
  Store(SharedPreferences preferences) {
    prefs = preferences;
  }

  /**
   * Returns the object the synchronized (prefs) blocks lock on, so a caller holding it excludes
   * those blocks. Inside this class the Store monitor is taken first, then prefs.
   */
  Object requestScopeLock() {
    return prefs;
  }

  /**
   * Missing or unparsable JSON falls back to a new default Settings instead of throwing.
   */
  synchronized Models.Settings settings() {
    try {
      return Models.Settings.fromJson(new JSONObject(prefs.getString(KEY_SETTINGS, "{}")));
    } catch (Exception ignored) {
      return new Models.Settings();
    }
  }

  synchronized void saveSettings(Models.Settings settings) {
    synchronized (prefs) {
      prefs.edit().putString(KEY_SETTINGS, settings.toJson().toString()).apply();
    }
  }

  /**
   * Returns null unless the record parses, its user type passes isPeihuUserType and userId is
   * non-empty. A null here makes draftKey empty, which turns the draft and journal methods into
   * no-ops or defaults.
   */
  synchronized Models.User user() {
    try {
      Models.User user = Models.User.fromJson(new JSONObject(prefs.getString(KEY_USER, "{}")));
      return isPeihuUserType(user.userType) && !Models.empty(user.userId) ? user : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  synchronized void saveUser(Models.User user) {
    synchronized (prefs) {
      prefs.edit().putString(KEY_USER, user.toJson().toString()).apply();
    }
  }

  /**
   * Settings, device sign, remembered login and drafts are kept; drafts become unreachable until a
   * user is stored again, because draftKey needs one.
   */
  synchronized void clearUser() {
    synchronized (prefs) {
      prefs.edit().remove(KEY_USER).remove(KEY_COOKIE).remove(KEY_ORDERS).apply();
    }
  }

  /**
   * The flag defaults to true when never written. Credentials come back blank when disabled, when
   * nothing is stored, or when decryption fails.
   */
  RememberedLogin rememberedLogin() {
    if (!prefs.getBoolean(KEY_REMEMBER_LOGIN, true)) {
      return new RememberedLogin(false, "", "", "");
    }
    try {
      String encoded = prefs.getString(KEY_LOGIN_PAYLOAD, "");
      String encodedIv = prefs.getString(KEY_LOGIN_IV, "");
      if (Models.empty(encoded) || Models.empty(encodedIv)) {
        return new RememberedLogin(true, "", "", "");
      }
      JSONObject json = new JSONObject(decrypt(encoded, encodedIv));
      return new RememberedLogin(true, JsonKit.string(json, "account"),
          JsonKit.string(json, "password"), JsonKit.string(json, "apiBaseUrl"));
    } catch (Exception ignored) {
      // A payload that cannot be decrypted or parsed, for example after the keystore key is gone,
      // is deleted so later reads skip it; the enabled flag is kept.
      clearRememberedLoginPayload();
      return new RememberedLogin(true, "", "", "");
    }
  }

  void setRememberLoginEnabled(boolean enabled) {
    // Turning the option off deletes payload and IV in the same edit; turning it on keeps whatever
    // is stored.
    SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_REMEMBER_LOGIN, enabled);
    if (!enabled) {
      editor.remove(KEY_LOGIN_PAYLOAD).remove(KEY_LOGIN_IV);
    }
    editor.apply();
  }

  /**
   * Null values become empty strings, the account is trimmed, the password is kept exactly, and
   * trailing slashes are stripped from the base URL, so "host/api//" becomes "host/api".
   */
  void saveRememberedLogin(boolean enabled, String account, String password, String apiBaseUrl) {
    if (!enabled) {
      setRememberLoginEnabled(false);
      return;
    }
    try {
      JSONObject json = new JSONObject();
      JsonKit.put(json, "account", account == null ? "" : account.trim());
      JsonKit.put(json, "password", password == null ? "" : password);
      JsonKit.put(json, "apiBaseUrl", apiBaseUrl == null ? "" : apiBaseUrl.trim().replaceAll("/+$", ""));
      EncryptedValue encrypted = encrypt(json.toString());
      prefs.edit()
          .putBoolean(KEY_REMEMBER_LOGIN, true)
          .putString(KEY_LOGIN_PAYLOAD, encrypted.payload)
          .putString(KEY_LOGIN_IV, encrypted.iv)
          .apply();
    } catch (Exception ignored) {
      // After any failure the previous payload and IV are removed, so rememberedLogin returns
      // blank credentials; the flag keeps its earlier value.
      clearRememberedLoginPayload();
    }
  }

  /**
   * The cipher is initialized without an IV, so it chooses a fresh random one that getIV returns;
   * decrypt needs both strings, stored as NO_WRAP Base64.
   */
  private EncryptedValue encrypt(String plain) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, loginSecretKey());
    byte[] ciphertext = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    return new EncryptedValue(Base64.encodeToString(ciphertext, Base64.NO_WRAP),
        Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
  }

  /**
   * Rebuilds the GCM parameters from the stored IV with a 128-bit tag; doFinal throws if
   * ciphertext, IV or key do not match, which rememberedLogin turns into a cleared payload.
   */
  private String decrypt(String encoded, String encodedIv) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, loginSecretKey(),
        new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
    byte[] plain = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
    return new String(plain, StandardCharsets.UTF_8);
  }

  /**
   * Creates the AES/GCM key only when the alias is absent, so later calls reuse the same key.
   */
  private SecretKey loginSecretKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (!keyStore.containsAlias(LOGIN_KEY_ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(LOGIN_KEY_ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true)
          .build());
      generator.generateKey();
    }
    return (SecretKey) keyStore.getKey(LOGIN_KEY_ALIAS, null);
  }

  private void clearRememberedLoginPayload() {
    prefs.edit().remove(KEY_LOGIN_PAYLOAD).remove(KEY_LOGIN_IV).apply();
  }

  String cookie() {
    return prefs.getString(KEY_COOKIE, "");
  }

  /**
   * Empty cookies are ignored, so they never erase the stored one; within this class only
   * clearUser removes it.
   */
  void saveCookie(String cookie) {
    if (!Models.empty(cookie)) {
      prefs.edit().putString(KEY_COOKIE, cookie).apply();
    }
  }

  /**
   * Generated once as "peihu-<epoch millis>-<first 8 chars of a random UUID>" and stored; later
   * calls return the stored value.
   */
  String deviceSign() {
    String existing = prefs.getString(KEY_DEVICE_SIGN, "");
    if (!Models.empty(existing)) return existing;
    String generated = "peihu-" + System.currentTimeMillis() + "-"
        + UUID.randomUUID().toString().substring(0, 8);
    prefs.edit().putString(KEY_DEVICE_SIGN, generated).apply();
    return generated;
  }

  /**
   * Collects device details into a new JSON object; screen size comes from the given context's
   * display metrics, and the version code is written as a string.
   */
  JSONObject deviceParams(Context context) {
    JSONObject json = new JSONObject();
    JsonKit.put(json, "device_sign", deviceSign());
    JsonKit.put(json, "device_name", Build.MANUFACTURER + " " + Build.MODEL);
    JsonKit.put(json, "brand", Build.BRAND);
    JsonKit.put(json, "model", Build.MODEL);
    JsonKit.put(json, "platform", "Android");
    JsonKit.put(json, "system", "Android " + Build.VERSION.RELEASE);
    JsonKit.put(json, "os_name", "Android");
    JsonKit.put(json, "os_version", Build.VERSION.RELEASE);
    JsonKit.put(json, "screen_width", context.getResources().getDisplayMetrics().widthPixels);
    JsonKit.put(json, "screen_height", context.getResources().getDisplayMetrics().heightPixels);
    JsonKit.put(json, "app_version_name", AppConfig.APP_VERSION_NAME);
    JsonKit.put(json, "app_version_code", String.valueOf(AppConfig.APP_VERSION_CODE));
    return json;
  }

  /**
   * Removes only cached orders; drafts and journals stay.
   */
  void clearOrders() {
    prefs.edit().remove(KEY_ORDERS).apply();
  }

  // Server and user identity that local drafts and write journals are keyed by.
  synchronized String cacheScope() {
    // Both reads happen under the prefs lock, so a prefs-locked save cannot change one part
    // between them. Example: base URL "u" with no accepted user gives "u|anonymous"; otherwise
    // five user fields follow, joined by "|".
    synchronized (prefs) {
      Models.User currentUser = user();
      return settings().apiBaseUrl + "|" + (currentUser == null
          ? "anonymous"
          : currentUser.retailerId + "|" + currentUser.storeId + "|"
              + currentUser.warehouseId + "|" + currentUser.userId + "|" + currentUser.userType);
    }
  }

  /**
   * Empty when there is no accepted user, no order or no identity, and callers then skip draft
   * storage. The MD5 gives a fixed-length scope part; the suffixes ":pending_write",
   * ":recovery_archive" and ":committed:<request_key>" build the journal and archive keys from
   * this key.
   */
  private String draftKey(Models.Order order) {
    if (user() == null || order == null || Models.empty(PickingDrafts.identity(order))) {
      return "";
    }
    return "picking_draft_v1:" + Md5.hash(cacheScope()) + ":" + PickingDrafts.identity(order);
  }

  synchronized void savePickingDraft(Models.Order order) {
    synchronized (prefs) {
      String key = draftKey(order);
      if (Models.empty(key)) {
        return;
      }
      // Leave the draft untouched while a local batch write is pending.
      if (WebshopApi.isLocalBatch(pendingWrite(order))) {
        return;
      }
      // A terminal remote status removes the draft instead of saving it.
      if (WorkflowPolicy.terminal(order.remoteStatus)) {
        clearPickingDraft(order);
        return;
      }
      // Written with a synchronous commit; on failure the helper has already reverted any value
      // that reached memory, and the caller gets an IllegalStateException.
      if (!commitPendingWriteChange(key, PickingDrafts.serialize(order).toString())) {
        throw new IllegalStateException("local_draft_write_failed");
      }
    }
  }

  PickingDrafts.RestoreResult restorePickingDraft(Models.Order freshOrder) {
    String key = draftKey(freshOrder);
    if (Models.empty(key)) {
      return new PickingDrafts.RestoreResult(freshOrder);
    }
    // Any journal record blocks restoring, including the synthetic one pendingWrite returns for an
    // unreadable journal, since the write's outcome is unknown. A missing draft reaches
    // PickingDrafts.restore as "{}".
    if (pendingWrite(freshOrder).length() > 0) {
      PickingDrafts.RestoreResult conflict = new PickingDrafts.RestoreResult(freshOrder);
      conflict.conflict = true;
      conflict.reason = "write_outcome_unknown";
      return conflict;
    }
    try {
      return PickingDrafts.restore(freshOrder, new JSONObject(prefs.getString(key, "{}")));
    } catch (Exception ignored) {
      PickingDrafts.RestoreResult conflict = new PickingDrafts.RestoreResult(freshOrder);
      conflict.conflict = true;
      conflict.reason = "draft_unreadable";
      return conflict;
    }
  }

  boolean hasPickingDraft(Models.Order order) {
    String key = draftKey(order);
    return !Models.empty(key) && prefs.contains(key);
  }

  String pickingDraftSource(Models.Order order) {
    String key = draftKey(order);
    return Models.empty(key) ? "{}" : prefs.getString(key, "{}");
  }

  /**
   * Returns the order saved in the draft with writeOutcomeUnknown set when a journal record
   * exists; null when the draft cannot be parsed or holds no saved order.
   */
  Models.Order localWorkSnapshot(Models.Order identity) {
    try {
      Models.Order local = LocalPickingWork.savedOrder(new JSONObject(pickingDraftSource(identity)));
      if (local != null) {
        local.writeOutcomeUnknown = pendingWrite(identity).length() > 0;
      }
      return local;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Succeeds only when scope and identity still match and the stored journal is the same pending
   * write as request; then draft and journal are removed and one archive entry holding the raw
   * draft string, request and receipt is written in a single commit.
   */
  synchronized boolean archiveCommittedPicking(Models.Order order, JSONObject request,
      JSONObject receipt, String expectedScope) {
    synchronized (prefs) {
      String key = draftKey(order);
      String journalKey = conditionalPendingKey(
          order, expectedScope, PickingDrafts.identity(order));
      if (Models.empty(key) || Models.empty(journalKey)
          || !WorkflowWriteJournal.samePendingWrite(request, pendingWrite(order))) {
        return false;
      }
      // Move the draft and its journal into one committed archive entry.
      String draft = prefs.getString(key, "{}");
      String journal = prefs.getString(journalKey, "{}");
      // Example: request_key "r1" gives "<draftKey>:committed:r1", one entry per committed
      // request.
      String archiveKey = key + ":committed:" + JsonKit.string(request, "request_key");
      JSONObject entry = new JSONObject();
      JsonKit.put(entry, "draft", draft);
      JsonKit.put(entry, "request", request);
      JsonKit.put(entry, "receipt", receipt);
      try {
        if (prefs.edit().putString(archiveKey, entry.toString())
            .remove(key).remove(journalKey).commit()) {
          return true;
        }
      } catch (Exception ignored) {
        // The draft and journal are restored below.
      }
      // Rewrites the values read above, undoing removals that reached memory although commit
      // failed or threw.
      prefs.edit().putString(key, draft).putString(journalKey, journal).apply();
      return false;
    }
  }

  /**
   * Builds a report for a conflicting draft without writing anything. Draft, journal and recovery
   * archive are also included as the raw stored strings.
   */
  JSONObject pickingRecoveryDiagnostic(Models.Order order) {
    JSONObject report = new JSONObject();
    JsonKit.put(report, "action", "picking_draft_diagnostic");
    JsonKit.put(report, "version", AppConfig.APP_VERSION_NAME);
    JsonKit.put(report, "version_code", AppConfig.APP_VERSION_CODE);
    JsonKit.put(report, "scope_hash", Md5.hash(cacheScope()));
    JsonKit.put(report, "order_id", PickingDrafts.identity(order));
    JsonKit.put(report, "order_number", order.id);
    JsonKit.put(report, "server_revision", order.orderRevision);
    String reason;
    try {
      JSONObject stored = new JSONObject(pickingDraftSource(order));
      DraftReconciliation.Plan plan = DraftReconciliation.compare(
          order, stored, pendingWrite(order).length() > 0);
      // A block from DraftReconciliation wins, then a changed order revision; any exception while
      // parsing or comparing reports "draft_unreadable".
      reason = plan.blocked;
      if (Models.empty(reason)
          && !order.orderRevision.equals(JsonKit.string(stored, "order_revision"))) {
        reason = "order_revision_changed";
      }
    } catch (Exception ignored) {
      reason = "draft_unreadable";
    }
    JsonKit.put(report, "conflict_reason", reason);
    JsonKit.put(report, "server_snapshot_complete", order.recoverySnapshotComplete);
    JsonKit.put(report, "snapshot_source", order.recoverySnapshotComplete
        ? "validated_detail_read" : "screen_cache");
    JsonKit.put(report, "recovery_read_problem", order.recoveryReadProblem);
    JsonKit.put(report, "server_snapshot", PickingDrafts.serialize(order));
    JSONArray serverLines = new JSONArray();
    for (Models.Item item : order.items) {
      JSONObject line = new JSONObject();
      JsonKit.put(line, "tid", item.remoteGoodsTid);
      JsonKit.put(line, "line_revision", item.lineRevision);
      JsonKit.put(line, "ordered", item.orderQty);
      // An unknown server quantity is written as JSON null, distinct from a known zero.
      JsonKit.put(line, "picked", item.serverPickedQtyKnown
          ? Integer.valueOf(item.serverPickedQty) : JSONObject.NULL);
      JsonKit.put(line, "deleted", item.remoteDeleted);
      JSONArray weights = new JSONArray();
      for (Models.WeightEntry entry : item.weightEntries) {
        JSONObject weight = new JSONObject();
        JsonKit.put(weight, "tid", entry.remoteTid);
        JsonKit.put(weight, "request_key", entry.requestKey);
        JsonKit.put(weight, "minor_value", entry.minorValue);
        JsonKit.put(weight, "input_unit", entry.inputUnit);
        JsonKit.put(weight, "synced", entry.synced);
        weights.put(weight);
      }
      JsonKit.put(line, "weights", weights);
      serverLines.put(line);
    }
    JsonKit.put(report, "server_lines", serverLines);
    JsonKit.put(report, "draft_original", pickingDraftSource(order));
    JsonKit.put(report, "pending_write", pendingWrite(order));
    String key = draftKey(order);
    JsonKit.put(report, "pending_write_original", Models.empty(key)
        ? "" : prefs.getString(key + ":pending_write", ""));
    JsonKit.put(report, "recovery_archive", Models.empty(key)
        ? "[]" : prefs.getString(key + ":recovery_archive", "[]"));
    return report;
  }

  /**
   * Replaces the stored draft with one resolved from the plan and selections and appends evidence
   * to the recovery archive. Throws "PickingDraftConflict:<reason>" when the scope changed, a
   * journal record exists, the draft no longer matches the plan, the replacement fails validation,
   * or the commit fails.
   */
  synchronized void recoverPickingDraft(Models.Order order, DraftReconciliation.Plan plan,
      Map<String, Boolean> selections, String expectedScope) throws Exception {
    synchronized (prefs) {
      String key = draftKey(order);
      if (Models.empty(key) || !expectedScope.equals(cacheScope())
          || pendingWrite(order).length() > 0) {
        throw new Exception("PickingDraftConflict:recovery_changed");
      }
      // The stored draft is reserialized through JSONObject and compared with plan.original, so a
      // draft changed since the plan was built aborts recovery.
      boolean currentPlan = plan.original.equals(
          new JSONObject(pickingDraftSource(order)).toString());
      if (!currentPlan) {
        throw new Exception("PickingDraftConflict:recovery_changed");
      }
      JSONObject replacement = DraftReconciliation.resolvedDraft(order, plan, selections);
      String oldDraft = pickingDraftSource(order);
      String archiveKey = key + ":recovery_archive";
      boolean hadArchive = prefs.contains(archiveKey);
      String oldArchive = prefs.getString(archiveKey, "[]");
      JSONArray archive = new JSONArray(oldArchive);
      JSONObject evidence = pickingRecoveryDiagnostic(order);
      // The diagnostic carries the whole archive string; nulling it stops each entry from
      // embedding all earlier ones.
      JsonKit.put(evidence, "recovery_archive", JSONObject.NULL);
      JsonKit.put(evidence, "action", "picking_draft_reconciled_locally");
      JsonKit.put(evidence, "saved_at", System.currentTimeMillis());
      JsonKit.put(evidence, "choices", new JSONObject(selections));
      // Validation runs before any write, so a replacement that would itself conflict leaves draft
      // and archive untouched.
      PickingDrafts.RestoreResult validation = PickingDrafts.restore(order, replacement);
      if (validation.conflict) {
        throw new Exception("PickingDraftConflict:" + validation.reason);
      }
      archive.put(evidence);
      boolean committed = false;
      // Archive and draft share one commit so the evidence is stored together with the new draft.
      try {
        committed = prefs.edit()
            .putString(archiveKey, archive.toString())
            .putString(key, replacement.toString())
            .commit();
      } catch (Exception ignored) {
        committed = false;
      }
      if (!committed) {
        // Restores the old draft and archive, removing the archive key if it did not exist before.
        SharedPreferences.Editor rollback = prefs.edit().putString(key, oldDraft);
        if (hadArchive) rollback.putString(archiveKey, oldArchive);
        else rollback.remove(archiveKey);
        rollback.apply();
        throw new Exception("PickingDraftConflict:archive_failed");
      }
    }
  }

  String deliveryDraftConflictReason(Models.Order order) {
    // A journal record is reported before any draft comparison; "" is returned when no draft key
    // can be built.
    if (pendingWrite(order).length() > 0) {
      return "write_outcome_unknown";
    }
    String key = draftKey(order);
    if (Models.empty(key)) {
      return "";
    }
    try {
      return PickingDrafts.deliveryConflictReason(
          order, new JSONObject(prefs.getString(key, "{}")));
    } catch (Exception ignored) {
      return "draft_unreadable";
    }
  }

  /**
   * Keeps at most 20 events per scope: the last 19 stored entries plus the new one. Example: with
   * 25 stored, copying starts at index 6 and keeps 6 through 24. An unparsable list is replaced by
   * one holding only the new event.
   */
  synchronized void saveDeliveryDiagnostic(JSONObject event) {
    String key = "delivery_diagnostics_v1:" + Md5.hash(cacheScope());
    JSONArray old;
    try {
      old = new JSONArray(prefs.getString(key, "[]"));
    } catch (Exception ignored) {
      old = new JSONArray();
    }
    JSONArray next = new JSONArray();
    for (int i = Math.max(0, old.length() - 19); i < old.length(); i++) {
      next.put(old.opt(i));
    }
    next.put(event);
    prefs.edit().putString(key, next.toString()).apply();
  }

  /**
   * Removes only the draft; its journal and archives stay under their own keys.
   */
  void clearPickingDraft(Models.Order order) {
    String key = draftKey(order);
    if (!Models.empty(key)) {
      prefs.edit().remove(key).apply();
    }
  }

  /**
   * Does nothing when no draft is stored, so discarding a line never creates one.
   */
  void discardItemPickingDraft(Models.Order order, Models.Item item) {
    String key = draftKey(order);
    if (Models.empty(key) || item == null || Models.empty(item.remoteGoodsTid)
        || !prefs.contains(key)) {
      return;
    }
    try {
      JSONObject draft = new JSONObject(prefs.getString(key, "{}"));
      PickingDrafts.discardLine(draft, item.remoteGoodsTid);
      prefs.edit().putString(key, draft.toString()).apply();
    } catch (Exception ignored) {
      // An unreadable draft is left as it is.
    }
  }

  /**
   * The key is built from the previous order; the draft is rebased in place and saved with apply.
   */
  void rebasePickingDraftAfterWrite(
      Models.Order previous, Models.Order fresh, String committedLineTid) {
    String key = draftKey(previous);
    if (Models.empty(key) || !prefs.contains(key)) {
      return;
    }
    try {
      JSONObject draft = new JSONObject(prefs.getString(key, "{}"));
      PickingDrafts.rebaseAfterAcceptedWrite(draft, previous, fresh, committedLineTid);
      prefs.edit().putString(key, draft.toString()).apply();
    } catch (Exception ignored) {
      // An unreadable draft is left as it is.
    }
  }

  /**
   * Yields an empty object when no key or record exists. An unreadable record becomes a non-empty
   * "unknown" outcome, so callers testing length() > 0 still treat the write as pending.
   */
  synchronized JSONObject pendingWrite(Models.Order order) {
    synchronized (prefs) {
      String key = draftKey(order);
      if (Models.empty(key)) {
        return new JSONObject();
      }
      try {
        return new JSONObject(prefs.getString(key + ":pending_write", "{}"));
      } catch (Exception ignored) {
        JSONObject unknown = new JSONObject();
        JsonKit.put(unknown, "outcome", "unknown");
        JsonKit.put(unknown, "reason", "journal_unreadable");
        return unknown;
      }
    }
  }

  /**
   * Unconditional overwrite with a synchronous commit whose result is ignored; unlike the
   * conditional methods, it checks no scope, identity or current record.
   */
  synchronized void savePendingWrite(Models.Order order, JSONObject operation) {
    synchronized (prefs) {
      String key = draftKey(order);
      if (!Models.empty(key)) {
        prefs.edit().putString(key + ":pending_write", operation.toString()).commit();
      }
    }
  }

  synchronized void clearPendingWrite(Models.Order order) {
    synchronized (prefs) {
      String key = draftKey(order);
      if (!Models.empty(key)) {
        prefs.edit().remove(key + ":pending_write").apply();
      }
    }
  }

  /**
   * Starts a journal record only when none exists: scope and identity must still match, the
   * operation needs a request_key and matching optional api_identity and order_id, and a stored
   * value must be an empty object. A null operation fails parsing and returns false.
   */
  synchronized boolean beginPendingWrite(
      Models.Order order, JSONObject operation, String expectedScope) {
    synchronized (prefs) {
      String expectedIdentity = PickingDrafts.identity(order);
      String journalKey = conditionalPendingKey(order, expectedScope, expectedIdentity);
      if (Models.empty(journalKey)) return false;
      try {
        JSONObject candidate = new JSONObject(operation == null ? "" : operation.toString());
        if (!pendingRecordMatches(candidate, expectedScope, expectedIdentity)) return false;
        if (prefs.contains(journalKey)) {
          String current = prefs.getString(journalKey, "");
          // Only whitespace around "{}" counts as empty, so "{ }" passes while any stored field
          // blocks the begin.
          if (current == null || !current.matches("[ \\t\\r\\n]*\\{[ \\t\\r\\n]*\\}[ \\t\\r\\n]*")) {
            return false;
          }
        }
        // Identity is read again just before committing, so a change to the order since the key
        // was built aborts the begin.
        if (!expectedIdentity.equals(PickingDrafts.identity(order))) return false;
        return commitPendingWriteChange(journalKey, operation == null ? "" : operation.toString());
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  /**
   * Compare-and-swap: the stored record must be the same pending write as expected, and both
   * records must pass pendingRecordMatches and share one request_key, so a replacement cannot
   * switch requests.
   */
  synchronized boolean replacePendingWriteIfSame(
      Models.Order order, JSONObject expected, JSONObject replacement, String expectedScope) {
    synchronized (prefs) {
      String expectedIdentity = PickingDrafts.identity(order);
      String journalKey = conditionalPendingKey(order, expectedScope, expectedIdentity);
      if (Models.empty(journalKey) || !prefs.contains(journalKey)) return false;
      try {
        JSONObject expectedCopy = new JSONObject(
            expected == null ? "" : expected.toString());
        JSONObject replacementCopy = new JSONObject(
            replacement == null ? "" : replacement.toString());
        JSONObject stored = new JSONObject(prefs.getString(journalKey, ""));
        if (!pendingRecordMatches(expectedCopy, expectedScope, expectedIdentity)
            || !pendingRecordMatches(replacementCopy, expectedScope, expectedIdentity)
            || !JsonKit.string(expectedCopy, "request_key")
                .equals(JsonKit.string(replacementCopy, "request_key"))
            || !WorkflowWriteJournal.samePendingWrite(expectedCopy, stored)
            || !expectedIdentity.equals(PickingDrafts.identity(order))) {
          return false;
        }
        return commitPendingWriteChange(journalKey, replacement.toString());
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  /**
   * Compare-and-delete: removes the journal only while it still holds the expected pending write
   * for this scope and identity.
   */
  synchronized boolean clearPendingWriteIfSame(
      Models.Order order, JSONObject expected, String expectedScope) {
    synchronized (prefs) {
      String expectedIdentity = PickingDrafts.identity(order);
      String journalKey = conditionalPendingKey(order, expectedScope, expectedIdentity);
      if (Models.empty(journalKey) || !prefs.contains(journalKey)) return false;
      try {
        JSONObject expectedCopy = new JSONObject(
            expected == null ? "" : expected.toString());
        JSONObject stored = new JSONObject(prefs.getString(journalKey, ""));
        if (!pendingRecordMatches(expectedCopy, expectedScope, expectedIdentity)
            || !WorkflowWriteJournal.samePendingWrite(expectedCopy, stored)
            || !expectedIdentity.equals(PickingDrafts.identity(order))) {
          return false;
        }
        return commitPendingWriteChange(journalKey, null);
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  /**
   * Returns true only when commit succeeds. Otherwise the in-memory value is checked and, if it
   * already shows the target, the previous value or absence is written back. Example: previous
   * "A", replacement "B", failed commit but prefs reads "B", so "A" is restored and false
   * returned.
   */
  private boolean commitPendingWriteChange(String key, String replacement) {
    boolean hadPrevious = prefs.contains(key);
    String previous = hadPrevious ? prefs.getString(key, null) : null;
    SharedPreferences.Editor editor = prefs.edit();
    if (replacement == null) {
      editor.remove(key);
    } else {
      editor.putString(key, replacement);
    }
    try {
      if (editor.commit()) return true;
    } catch (Exception ignored) {
      // The fresh preference value decides whether rollback is required.
    }
    boolean targetApplied = replacement == null
        ? !prefs.contains(key)
        : prefs.contains(key) && replacement.equals(prefs.getString(key, null));
    if (targetApplied) {
      SharedPreferences.Editor rollback = prefs.edit();
      if (hadPrevious) rollback.putString(key, previous);
      else rollback.remove(key);
      rollback.apply();
    }
    return false;
  }

  /**
   * Returns "" unless identity is non-empty, the current scope equals expectedScope, a draft key
   * exists and the order identity is unchanged; otherwise the draft key plus ":pending_write".
   */
  private String conditionalPendingKey(Models.Order order, String expectedScope, String expectedIdentity) {
    if (Models.empty(expectedIdentity) || !cacheScope().equals(expectedScope)) return "";
    String key = draftKey(order);
    return Models.empty(key) || !expectedIdentity.equals(PickingDrafts.identity(order))
        ? "" : key + ":pending_write";
  }

  /**
   * request_key is required; api_identity and order_id are optional but, when present, must be
   * strings equal to the expected scope and identity. Example: order_id stored as the number 42
   * fails even when the identity is "42".
   */
  private boolean pendingRecordMatches(JSONObject operation, String expectedScope, String expectedIdentity) {
    return operation != null
        && !Models.empty(JsonKit.string(operation, "request_key"))
        && (!operation.has("api_identity")
            || operation.opt("api_identity") instanceof String
                && expectedScope.equals(operation.opt("api_identity")))
        && (!operation.has("order_id")
            || operation.opt("order_id") instanceof String
                && expectedIdentity.equals(operation.opt("order_id")));
  }

  /**
   * Result of rememberedLogin; enabled mirrors the stored flag even when the credentials are
   * blank.
   */
  static final class RememberedLogin {
    final boolean enabled;
    final String account;
    final String password;
    final String apiBaseUrl;

    RememberedLogin(boolean enabled, String account, String password, String apiBaseUrl) {
      this.enabled = enabled;
      this.account = account;
      this.password = password;
      this.apiBaseUrl = apiBaseUrl;
    }
  }

  /**
   * Base64 ciphertext and IV from encrypt, stored under separate keys.
   */
  private static final class EncryptedValue {
    final String payload;
    final String iv;

    EncryptedValue(String payload, String iv) {
      this.payload = payload;
      this.iv = iv;
    }
  }

  /**
   * Trims, lower-cases in the root locale and removes underscores before comparing against two
   * accepted values; " PEI_HU " becomes "peihu" and passes, while null becomes "" and fails.
   */
  static boolean isPeihuUserType(String userType) {
    String actor = (userType == null ? "" : userType)
        .trim().toLowerCase(java.util.Locale.ROOT).replace("_", "");
    return "peihu".equals(actor) || "peihuo".equals(actor);
  }
}
