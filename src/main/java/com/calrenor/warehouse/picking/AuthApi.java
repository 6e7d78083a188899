/*
 * Logs a picking user in and out through a challenge-response handshake with the API. login first
 * fetches a one-time symbol from the signals endpoint, hashes the password with it, and posts the
 * result as a form together with device and app details. The reply is mapped into a Models.User
 * and checked for a picking user type and an enabled state; only then is the user saved in the
 * Store. An account that is rejected at this stage triggers logout, which calls the logout
 * endpoint and clears the stored user.
 */
package com.calrenor.warehouse.picking;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class AuthApi {
    private static final String BASE = "/retailer-peihu/v1";
    private final Context context;
    private final Store store;
    private final ApiClient api;

    AuthApi(Context context, Store store, ApiClient api) {
        this.context = context;
        this.store = store;
        this.api = api;
    }

    /**
     * Order matters: the signal must be fetched first, because its symbol salts the password hash
     * and its timestamp is sent with the form. The password field carries MD5(symbol +
     * MD5(password)), so the plain password is not part of the form.
     */
    Models.User login(String account, String password) throws Exception {
        JSONObject signal = api.get(BASE + "/signals");
        if (!"success".equals(JsonKit.string(signal, "respond"))
                || Models.empty(JsonKit.string(signal, "symbol"))) {
            throw new Exception("Failed to get login validation token");
        }
        // Supplies both device_name for the form and the full endpoint_params JSON.
        JSONObject endpoint = store.deviceParams(context);
        String signed = Md5.hash(JsonKit.string(signal, "symbol")
                + Md5.hash(password));
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("account", account);
        form.put("password", signed);
        form.put("timestamp", JsonKit.string(signal, "timestamp"));
        form.put("device_sign", store.deviceSign());
        form.put("device_name", JsonKit.string(endpoint, "device_name"));
        form.put("app_version", AppConfig.APP_VERSION_NAME);
        form.put("app_version_code", String.valueOf(AppConfig.APP_VERSION_CODE));
        form.put("platform", "Android");
        form.put("endpoint_params", endpoint.toString());
        JSONObject archives = new JSONObject();
        JsonKit.put(archives, "device_sign", store.deviceSign());
        JsonKit.put(archives, "app_version_name", AppConfig.APP_VERSION_NAME);
        JsonKit.put(archives, "app_version_code", String.valueOf(AppConfig.APP_VERSION_CODE));
        JsonKit.put(archives, "last_login_platform", "Android");
        form.put("user_archives", archives.toString());
        JSONObject data = api.postForm(BASE + "/user-login", form);
        if (!"success".equals(JsonKit.string(data, "respond"))) {
            throw new Exception(loginError(data));
        }
        Models.User user = buildUser(account, data);
        // The server has already accepted the login at this point, so each rejection below logs
        // out before throwing.
        if (!Store.isPeihuUserType(user.userType)) {
            logout();
            throw new Exception("This account is not a picking account");
        }
        String state = readField(data, "state", "user_state", "userState");
        // A missing state is accepted; any other value than 1 counts as disabled.
        if (!Models.empty(state) && !"1".equals(state)) {
            logout();
            throw new Exception("Account is disabled");
        }
        store.saveUser(user);
        return user;
    }

    void logout() {
        // Failures of the logout call are swallowed, so the local user is cleared even when the
        // request fails.
        try { api.get(BASE + "/user-login-out"); } catch (Exception ignored) { }
        store.clearUser();
    }

    private Models.User buildUser(String fallbackAccount, JSONObject data) {
        Models.User user = new Models.User();
        user.userType = readField(data, "user_type", "userType", "type");
        user.userAccount = first(readField(data, "user_account", "userAccount",
                "login_account", "account"), fallbackAccount);
        user.userName = readField(data, "user_name", "userName", "name",
                "real_name");
        user.anotherName = readField(data, "another_name", "anotherName",
                "nick_name", "nickname");
        // The display name falls back from user name to another name, then to the returned
        // account, then to the typed account; it is empty only if all of these are. username
        // mirrors it.
        user.displayName = first(user.userName, user.anotherName,
                user.userAccount, fallbackAccount);
        user.username = user.displayName;
        user.userId = readField(data, "user_id", "userId", "uid");
        user.retailerId = readField(data, "retailer_id", "retailerId");
        user.storeId = readField(data, "store_id", "storeId");
        user.warehouseId = readField(data, "warehouse_id", "warehouseId");
        user.deviceSign = store.deviceSign();
        return user;
    }

    /**
     * Searches the top-level object first, then user, user_info, endpoint_user and retailer_user,
     * trying the keys in the given order within each. A top-level match under any alias therefore
     * beats a nested one. Returns an empty string rather than null when nothing matches.
     */
    private static String readField(JSONObject data, String... keys) {
        JSONObject[] groups = new JSONObject[] {
                data, JsonKit.object(data, "user"), JsonKit.object(data, "user_info"),
                JsonKit.object(data, "endpoint_user"), JsonKit.object(data, "retailer_user")
        };
        for (JSONObject group : groups) {
            for (String key : keys) {
                String value = JsonKit.string(group, key);
                if (!Models.empty(value)) return value;
            }
        }
        return "";
    }

    private static String first(String... values) {
        for (String value : values) if (!Models.empty(value)) return value;
        return "";
    }

    /**
     * Maps both the snake_case and CamelCase spellings of known command codes to fixed messages.
     * Other failures fall back to the server's own message fields, and then to Login failed.
     */
    private static String loginError(JSONObject data) {
        String command = JsonKit.string(data, "command");
        if ("user_is_not_exist".equals(command) || "LoginUserIsNotExist".equals(command)) {
            return "User does not exist";
        }
        if ("user_account_is_disable".equals(command) || "LoginUserAccountDisable".equals(command)) {
            return "Account is disabled";
        }
        if ("user_account_validate_fail".equals(command) || "LoginUserValidateFailed".equals(command)) {
            return "Account or password is incorrect";
        }
        if ("failed_to_validate_param".equals(command) || "FailedToValidateParam".equals(command)) {
            return "Parameter validation failed";
        }
        if ("binding_device_mismatch".equals(command) || "WarningBindingDeviceMismatch".equals(command)) {
            return "Device code does not match the account binding";
        }
        return ApiClient.responseMessage(data, "Login failed");
    }
}
