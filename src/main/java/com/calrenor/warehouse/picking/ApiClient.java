/*
 * Sends HTTP requests to the configured API base and turns each reply into a JSONObject or an
 * ApiException, either through an injected Transport or through HttpURLConnection. Every call
 * funnels into requestForScope, which reads the URL and cookie from the shared Store under its
 * locks, writes the body, and saves any Set-Cookie reply back into the Store. It then parses the
 * body leniently, or with the strict RecoveryJson validator for scoped calls. Static helpers build
 * query strings and classify failures as expired sessions or lost connectivity for callers. GET
 * requests can be interrupted through ReadCancellation.current().
 */
package com.calrenor.warehouse.picking;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Log tag for the per-request timing line written in the finally block of requestForScope.
     */
    private static final String PERF_TAG = "PICKING_HTTP";
    private final Store store;
    /**
     * When non-null it replaces HttpURLConnection entirely; the one-argument constructor leaves it
     * null so real network calls are made.
     */
    private final Transport transport;

    ApiClient(Store store) {
        this(store, null);
    }

    ApiClient(Store store, Transport transport) {
        this.store = store;
        this.transport = transport;
    }

    JSONObject get(String path) throws Exception {
        return request("GET", path, null, null);
    }

    /**
     * A null payload is sent as an empty JSON object rather than as no body, so the request still
     * carries a Content-Type and a body.
     */
    JSONObject postJson(String path, JSONObject data) throws Exception {
        return request("POST", path, data == null ? "{}" : data.toString(), "application/json;charset=UTF-8");
    }

    JSONObject putJson(String path, JSONObject data) throws Exception {
        return request("PUT", path, data == null ? "{}" : data.toString(), "application/json;charset=UTF-8");
    }

    JSONObject delete(String path) throws Exception {
        return request("DELETE", path, null, null);
    }

    /**
     * Sends url-encoded form fields; a null map yields an empty body string, which still switches
     * the connection to output mode with a zero length.
     */
    JSONObject postForm(String path, Map<String, String> data) throws Exception {
        return request("POST", path, encodeForm(data), "application/x-www-form-urlencoded;charset=UTF-8");
    }

    JSONObject request(String method, String path, String body, String contentType) throws Exception {
        return requestForScope(method, path, body, contentType, null);
    }

    /**
     * The optional expectedScope ties the call to the Store's current cache scope. A mismatch
     * before sending throws write_needs_refresh, a mismatch after the response suppresses the
     * cookie update, and the reply is parsed strictly. Throws ApiException for non-2xx codes and
     * for replies that look like a login page.
     */
    JSONObject requestForScope(String method, String path, String body, String contentType,
                               String expectedScope) throws Exception {
        ReadCancellation cancellation = null;
        // Encoded once up front, so the length given to fixed-length streaming matches the bytes
        // actually written.
        byte[] bytes = body == null ? null : body.getBytes("UTF-8");
        String url;
        String cookie;
        // Both the Store monitor and its request-scope lock are held while checking the scope and
        // reading the base URL and cookie, so all three come from one consistent state.
        synchronized (store) {
            synchronized (store.requestScopeLock()) {
                if (expectedScope != null
                        && !expectedScope.equals(store.cacheScope())) {
                    throw new Exception("write_needs_refresh");
                }
                url = buildUrl(path);
                cookie = store.cookie();
            }
        }
        // The injected transport receives the raw path rather than the built URL, and skips the
        // cookie header, the timing log and the error mapping below.
        if (transport != null) return transport.request(method, path, bytes, contentType);
        HttpURLConnection conn = null;
        // Only GET requests are bound to the current ReadCancellation; writes are never attached
        // to it.
        if ("GET".equals(method)) cancellation = ReadCancellation.current();
        long started = System.currentTimeMillis();
        // Stays -1 in the timing log when the connection fails before a response code is read.
        int status = -1;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (cancellation != null) cancellation.attach(conn);
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json,text/plain,*/*");
            if (!Models.empty(cookie)) conn.setRequestProperty("Cookie", cookie);
            if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
            if (body != null) {
                conn.setDoOutput(true);
                // Fixed-length mode streams the body without buffering it whole, and expects
                // exactly bytes.length bytes to be written.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.flush();
                out.close();
            }
            // Reading the code sends the request; code drives the logic below, while status feeds
            // the finally-block log.
            int code = status = conn.getResponseCode();
            // Cookies from a response are saved only if the scope is still the one the request
            // started with, so a reply to a stale scoped request cannot overwrite the session of a
            // newer scope.
            synchronized (store) {
                if (expectedScope == null
                        || expectedScope.equals(store.cacheScope())) {
                    rememberCookie(conn.getHeaderFields().get("Set-Cookie"));
                }
            }
            // Non-2xx bodies come from the error stream, which can be null; read() turns that case
            // into an empty string.
            InputStream stream = code >= 200 && code < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String text = read(stream);
            // Consulted only after the whole body has been read, and before any parsing or status
            // handling.
            if (cancellation != null) cancellation.check();
            JSONObject data = expectedScope == null
                    ? parseObject(text) : parseRecoveryObject(text);
            // A login page served in place of JSON, even with a 2xx code, becomes a 401
            // ApiException whose data carries command session_login_required, which
            // isSessionExpired treats as expired.
            if (looksLikeLoginRedirect(path, conn, text)) {
                JsonKit.put(data, "command", "session_login_required");
                throw new ApiException(401, "Session expired", data);
            }
            if (code < 200 || code >= 300) {
                throw new ApiException(code, responseMessage(code, data, text), data);
            }
            return data;
        } finally {
            // Cleanup and the timing log run on every path, including thrown exceptions. The query
            // string is cut from the logged route, so orders?id=5 logs as orders.
            if (cancellation != null) cancellation.detach(conn);
            if (conn != null) conn.disconnect();
            String route = path == null ? "" : path.split("\\?", 2)[0];
            Log.i(PERF_TAG, method + " " + route + " status=" + status
                    + " duration_ms=" + (System.currentTimeMillis() - started));
        }
    }

    /**
     * Builds a query string in map order, skipping values that Models.empty flags. For example,
     * {a=1, c=x y} gives ?a=1&c=x+y, and a map with no usable values gives an empty string with no
     * question mark.
     */
    static String query(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (Models.empty(e.getValue())) continue;
            if (out.length() == 0) out.append('?'); else out.append('&');
            out.append(url(e.getKey())).append('=').append(url(e.getValue()));
        }
        return out.toString();
    }

    /**
     * Insertion-ordered, so query() and encodeForm emit parameters in the order they were put.
     */
    static Map<String, String> map() {
        return new LinkedHashMap<String, String>();
    }

    /**
     * String.valueOf turns null into the text null before encoding; an encoding failure yields an
     * empty string instead of an exception.
     */
    static String url(String text) {
        try { return URLEncoder.encode(String.valueOf(text), "UTF-8"); }
        catch (Exception ex) { return ""; }
    }

    /**
     * Joins base and path with exactly one slash by trimming trailing slashes from the base and
     * leading ones from the path. For example, base h/api// and path /v1 give h/api/v1, and a
     * missing base leaves just /v1.
     */
    private String buildUrl(String path) {
        String base = store.settings().apiBaseUrl;
        if (base == null) base = "";
        base = base.replaceAll("/+$", "");
        String part = path == null ? "" : path.replaceAll("^/+", "");
        return (base.length() > 0 ? base : "") + "/" + part;
    }

    /**
     * Unlike query(), keeps entries with empty or null values and sends them as key= with nothing
     * after the equals sign.
     */
    private static String encodeForm(Map<String, String> data) throws Exception {
        StringBuilder out = new StringBuilder();
        if (data == null) return "";
        for (Map.Entry<String, String> e : data.entrySet()) {
            if (out.length() > 0) out.append('&');
            out.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return out.toString();
    }

    /**
     * Keeps only the name=value part before the first semicolon of each Set-Cookie header, joins
     * the parts with a semicolon and space, and hands the result to store.saveCookie. For example,
     * a=1; Path=/ and b=2; HttpOnly become a=1; b=2. A response without Set-Cookie headers leaves
     * the stored cookie untouched.
     */
    private void rememberCookie(List<String> values) {
        if (values == null || values.isEmpty()) return;
        StringBuilder cookie = new StringBuilder();
        for (String raw : values) {
            if (raw == null) continue;
            String part = raw.split(";", 2)[0];
            if (part.length() == 0) continue;
            if (cookie.length() > 0) cookie.append("; ");
            cookie.append(part);
        }
        store.saveCookie(cookie.toString());
    }

    /**
     * Reads the whole stream into memory as UTF-8; a null stream yields an empty string.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder out = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) out.append(buf, 0, n);
        reader.close();
        return out.toString();
    }

    /**
     * Lenient parse: blank text gives an empty object, and text that is not a JSON object is
     * wrapped as {raw: text} instead of failing, so HTML or plain-text error bodies still reach
     * the caller.
     */
    private static JSONObject parseObject(String text) {
        try {
            if (text == null || text.trim().length() == 0) return new JSONObject();
            return new JSONObject(text);
        } catch (Exception ex) {
            JSONObject data = new JSONObject();
            JsonKit.put(data, "raw", text);
            return data;
        }
    }

    /**
     * Key order sets priority, so a reply with both message and command reports message.
     */
    static String responseMessage(JSONObject data, String fallback) {
        if (data != null) {
            for (String key : new String[] {"explanation", "err_message", "message", "msg", "command"}) {
                String value = JsonKit.string(data, key);
                if (!Models.empty(value)) return value;
            }
        }
        return fallback;
    }

    /**
     * Some replies signal failure in the body rather than in the status code. Any reply whose
     * respond field is not success, including null data, becomes an ApiException tagged with
     * status 200.
     */
    static void ensureSuccess(JSONObject data, String fallback) throws ApiException {
        if (data == null || !"success".equals(JsonKit.string(data, "respond"))) {
            throw new ApiException(200, responseMessage(data, fallback), data);
        }
    }

    /**
     * Decides whether an error means the user must log in again. For ApiException it checks status
     * 401, then specific command values, then command keywords, and finally the message text;
     * other exceptions are judged by message alone. For example, status 403 with command
     * user_session_timeout is true, while command login_authorization_failed falls through to the
     * message check.
     */
    static boolean isSessionExpired(Exception error) {
        String message;
        if (error instanceof ApiException) {
            ApiException api = (ApiException) error;
            String command = JsonKit.string(api.data, "command").toLowerCase(Locale.US);
            String apiMessage = (api.getMessage() == null ? "" : api.getMessage())
                    .toLowerCase(Locale.US);
            if (api.statusCode == 401) {
                return true;
            }
            if ("warning_access_authorization".equals(command)) {
                return true;
            }
            if (api.statusCode == 403
                    && ("warning_access_denied".equals(command)
                    || command.contains("login") || command.contains("session"))) {
                return true;
            }
            // A command mentioning login counts unless it also mentions authorization.
            if (command.contains("login")
                    && !command.contains("authorization")) return true;
            if (command.contains("session") && (command.contains("timeout")
                    || command.contains("expired") || command.contains("invalid"))) return true;
            message = apiMessage;
        } else {
            message = error == null || error.getMessage() == null
                    ? "" : error.getMessage().toLowerCase(Locale.US);
        }
        return sessionMessage(message);
    }

    /**
     * Strict parse for scoped requests: the text must pass RecoveryJson before org.json parses it.
     * Any rejection yields {raw: text}, so a reply with duplicate keys or trailing data is never
     * returned as a normal object.
     */
    static JSONObject parseRecoveryObject(String text) {
        try {
            new RecoveryJson(text).validate();
            return new JSONObject(text);
        } catch (Exception ex) {
            JSONObject data = new JSONObject();
            JsonKit.put(data, "raw", text);
            return data;
        }
    }
    // Strict JSON validator: rejects duplicate keys, nesting deeper than 128 and non-standard literals.
    private static final class RecoveryJson {
        private final String text;
        /**
         * Cursor into text; each helper advances it past what it consumed, so the helpers must be
         * called in grammar order.
         */
        private int at;
        RecoveryJson(String text) { this.text = text == null ? "" : text; }
        /**
         * The document must be a single object, optionally surrounded by whitespace; for example,
         * {} with spaces around it passes, but [] or {} x fail.
         */
        void validate() throws Exception {
            space();
            require(at < text.length() && text.charAt(at) == '{');
            value(0);
            space();
            require(at == text.length());
        }
        /**
         * Recursive descent over one value. depth counts the enclosing containers, and a container
         * may open only while depth is below 128. Containers at depths 0 through 127 are therefore
         * accepted, which allows 128 levels of nesting.
         */
        private void value(int depth) throws Exception {
            require(depth <= 128);
            space();
            require(at < text.length());
            char c = text.charAt(at);
            if (c == '{' || c == '[') require(depth < 128);
            if (c == '{') {
                at++;
                Set<String> keys = new HashSet<String>();
                space();
                if (take('}')) return;
                for (;;) {
                    space();
                    String raw = string();
                    String value = new JSONArray("[" + raw + "]").getString(0);
                    require(keys.add(value));
                    space();
                    require(take(':'));
                    value(depth + 1);
                    space();
                    if (take('}')) return;
                    require(take(','));
                }
            }
            if (c == '[') {
                at++;
                space();
                if (take(']')) return;
                for (;;) {
                    value(depth + 1);
                    space();
                    if (take(']')) return;
                    require(take(','));
                }
            }
            if (c == '"') { string(); return; }
            // A bare token runs to the next comma, bracket, brace or whitespace and must be true,
            // false, null or a JSON number. For example, 01, +1, 1. and NaN are rejected, while
            // -0.5e+3 passes.
            int start = at;
            while (at < text.length()
                    && ",]} \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String token = text.substring(start, at);
            require("true".equals(token) || "false".equals(token)
                    || "null".equals(token)
                    || token.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"));
        }
        /**
         * Scans one string literal and returns it with its quotes. Raw control characters below
         * 0x20 are rejected, and each escape must be one of the JSON single-character escapes or
         * backslash-u followed by four hex digits.
         */
        private String string() throws Exception {
            int start = at;
            require(take('"'));
            while (at < text.length()) {
                char c = text.charAt(at++);
                if (c == '"') return text.substring(start, at);
                require(c >= 0x20);
                if (c == '\\') {
                    require(at < text.length());
                    char e = text.charAt(at++);
                    if (e == 'u') {
                        require(at + 4 <= text.length());
                        for (int i = 0; i < 4; i++) {
                            require("0123456789abcdefABCDEF".indexOf(text.charAt(at++)) >= 0);
                        }
                    } else {
                        require("\"\\/bfnrt".indexOf(e) >= 0);
                    }
                }
            }
            // An unterminated string ends here; the return is unreachable because require(false)
            // always throws.
            require(false);
            return "";
        }
        private void space() {
            while (at < text.length()
                    && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
        }
        private boolean take(char token) {
            if (at < text.length() && text.charAt(at) == token) { at++; return true; }
            return false;
        }
        /**
         * Every rejection raises the same message, and parseRecoveryObject catches it regardless
         * of which rule failed.
         */
        private void require(boolean condition) throws Exception {
            if (!condition) throw new Exception("malformed_recovery_json");
        }
    }

    /**
     * Two phrase groups decide the result. A message containing one of the first non-Latin phrases
     * is judged by that group alone and counts only with one of its companion phrases. Otherwise
     * an English login word must appear alongside an expiry or retry word; for example, login
     * session expired is true and login failed is false.
     */
    private static boolean sessionMessage(String message) {
        if (message == null) message = "";
        else message = message.toLowerCase(Locale.US);
        if (message.contains("登录") || message.contains("登錄") || message.contains("登陆")) {
            return message.contains("过期") || message.contains("過期")
                    || message.contains("重新") || message.contains("失效")
                    || message.contains("请先") || message.contains("請先");
        }
        return (message.contains("login") || message.contains("log in")
                || message.contains("signed in"))
                && (message.contains("expired") || message.contains("timeout")
                || message.contains("required") || message.contains("again")
                || message.contains("invalid") || message.contains("not logged")
                || message.contains("not signed"));
    }

    /**
     * Detects a login page served in place of the API reply. The signals and user-login calls,
     * which AuthApi uses to log in, are exempt. Otherwise, a final path that differs from the
     * request and contains user-login or ends in /login counts as a login page. So does an HTML
     * body that mentions user-login or has a password input.
     */
    private static boolean looksLikeLoginRedirect(String requestPath, HttpURLConnection conn, String text) {
        String path = (requestPath == null ? "" : requestPath).toLowerCase(Locale.US);
        if (path.endsWith("/signals") || path.endsWith("/user-login")) return false;
        // After redirects are followed, getURL gives the final address, which is what the
        // comparison with the requested path relies on.
        String finalPath = conn == null || conn.getURL() == null ? "" :
                String.valueOf(conn.getURL().getPath()).toLowerCase(Locale.US);
        if ((finalPath.contains("user-login") || finalPath.endsWith("/login"))
                && !finalPath.equals(path)) return true;
        String sample = (text == null ? "" : text).trim().toLowerCase(Locale.US);
        if (!sample.startsWith("<")) return false;
        return sample.contains("user-login") || sample.contains("name=\"password\"")
                || sample.contains("name='password'") || sample.contains("type=\"password\"")
                || sample.contains("type='password'");
    }
    /**
     * Classifies an error as lost connectivity by walking its cause chain. Any ApiException in the
     * chain means the server answered, so the result is false. Otherwise the first cause that is
     * an I/O, socket or SSL exception, or whose message mentions a resolution, connection or
     * timeout failure, gives true.
     */
    static boolean isNetworkUnavailable(Exception error) {
        if (error == null) return false;
        for (Throwable c = error; c != null; c = c.getCause()) {
            if (c instanceof ApiException) return false;
        }
        for (Throwable c = error; c != null; c = c.getCause()) {
            if (c instanceof IOException
                    || c instanceof UnknownHostException
                    || c instanceof ConnectException
                    || c instanceof NoRouteToHostException
                    || c instanceof SocketTimeoutException
                    || c instanceof SocketException
                    || c instanceof SSLException) return true;
            String message = c.getMessage() == null ? "" : c.getMessage().toLowerCase(Locale.US);
            if (message.contains("unable to resolve host")
                    || message.contains("failed to connect")
                    || message.contains("network is unreachable")
                    || message.contains("no route to host")
                    || message.contains("connection reset")
                    || message.contains("connection refused")
                    || message.contains("timeout")) return true;
        }
        return false;
    }

    /**
     * Prefers a server-supplied message field, then the raw body text, then a bare code; for
     * example, a 502 with an empty body gives HTTP 502.
     */
    private static String responseMessage(int code, JSONObject data, String text) {
        String message = responseMessage(data, "");
        if (!Models.empty(message)) return message;
        return Models.empty(text) ? "HTTP " + code : text;
    }

    /**
     * Carries the HTTP status and parsed body so callers such as isSessionExpired can inspect
     * command fields; status 200 marks a body-level failure raised by ensureSuccess.
     */
    static final class ApiException extends Exception {
        final int statusCode;
        final JSONObject data;
        ApiException(int code, String message, JSONObject data) {
            super(message);
            this.statusCode = code;
            this.data = data;
        }
    }

    interface Transport {
        JSONObject request(String method, String path, byte[] body, String contentType) throws Exception;
    }

    /**
     * Copies each entry through JsonKit.put in the map's iteration order.
     */
    static JSONObject fromMap(Map<String, Object> values) {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Object> e : values.entrySet()) JsonKit.put(out, e.getKey(), e.getValue());
        return out;
    }
}
