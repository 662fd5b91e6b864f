/*
 * Sends the SDK's server calls. post merges the caller's parameters with the app id and, when a
 * user is saved, the uid and access token, then queues the work on a single daemon worker thread.
 * The worker form-encodes the parameters, POSTs them to the configured server URL joined with the
 * path, and parses the reply as a JSON object. Both the parsed result and any exception are posted
 * back to the main looper, so the view's onSuccessData or failData runs on the UI thread.
 */
package internal.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldenia.sdk.SPGameSdk;
import com.zaldenia.sdk.common.manager.ConfigManager;
import com.zaldenia.sdk.common.mvp.view.IView;

import internal.sdk.core.common.utils.LogUtil;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's calls to its server: form parameters POSTed to the base URL plus the path on a worker
 * thread, each answer {"code","msg","data"} handed to the view on the main looper.
 */
public class HttpRequest {
    private static final Gson GSON = new Gson();
    /**
     * One worker, so that calls reach the server in the order they were made.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "sp-http");
        // Daemon threads do not keep the process alive while a request is still pending.
        thread.setDaemon(true);
        return thread;
    });

    public static String url(String path) {
        // Plain concatenation: the path is appended exactly as given, so any separating slash must
        // already be part of the configured server URL or of the path.
        return ConfigManager.CONFIG_MANAGER.getSdkParam().getmServerUrl() + path;
    }

    /**
     * Adds the app id, and the user's uid and access token once logged in. data is converted to
     * dataType; a network failure goes to failData with type -1.
     */
    public static void post(String path, Map<String, ?> params, Type dataType, IView view, String requestName) {
        // Copying into an insertion-ordered map leaves the caller's map unchanged and keeps the
        // caller's order in the body; the added keys overwrite caller entries with the same name.
        Map<String, Object> all = new LinkedHashMap<>(params);
        all.put("app_id", ConfigManager.CONFIG_MANAGER.getSdkParam().getmAppID());
        Context context = SPGameSdk.GAME_SDK.getApplication();
        TokenLogic tokenLogic = SPGameSdk.GAME_SDK.getTokenLogic();
        // Credentials are read here on the calling thread. The request carries the user saved when
        // post was called, even if that user logs out before the worker runs.
        if (!TextUtils.isEmpty(tokenLogic.getUid(context))) {
            all.put("uid", tokenLogic.getUid(context));
            all.put("access_token", tokenLogic.getAccessToken(context));
        }
        String url = url(path);
        Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            try {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, Object> entry : all.entrySet()) {
                    // Null values are left out of the body instead of being sent as "null". For
                    // example, {a=1, b=null, c="x y"} becomes a=1&c=x+y.
                    if (entry.getValue() == null) {
                        continue;
                    }
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // getInputStream throws for HTTP error statuses, and the catch turns this into
                // failData. A reply that is not a JSON object, or that has no code field, ends
                // there too.
                JsonObject answer = JsonParser.parseReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
                int code = answer.get("code").getAsInt();
                String msg = answer.has("msg") ? answer.get("msg").getAsString() : "";
                JsonElement data = answer.get("data");
                // A missing or JSON-null data field, or a null dataType, gives null. Otherwise
                // Gson builds an object of dataType from data.
                Object value = data == null || data.isJsonNull() || dataType == null ? null : GSON.fromJson(data, dataType);
                main.post(() -> view.onSuccessData(code, msg, value, requestName));
            } catch (Exception e) {
                LogUtil.printLog(path + " failed: " + e);
                main.post(() -> view.failData(-1, e.toString(), requestName));
            }
        });
    }
}
