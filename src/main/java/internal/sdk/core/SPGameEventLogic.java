/*
 * Reports one game event per call. The event values are serialized to a JSON string and sent to
 * the event path with the server and role fields, and the shared poster adds the app and user
 * fields.
 */
package internal.sdk.core;

import com.google.gson.Gson;
import com.zaldenia.sdk.common.mvp.view.IView;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends game events to the SDK server; answers go to the view.
 */
public class SPGameEventLogic {
    private final IView view;

    public SPGameEventLogic(IView view) {
        this.view = view;
    }

    public void reportEvent(String eventName, Map<String, Object> eventValue, String serverId, String serverName,
                            String roleName, String roleLevel, String roleId) {
        Map<String, Object> params = new HashMap<>();
        params.put("event_name", eventName);
        params.put("event_value", new Gson().toJson(eventValue));
        params.put("server_id", serverId);
        params.put("server_name", serverName);
        params.put("role_name", roleName);
        params.put("role_level", roleLevel);
        params.put("role_id", roleId);
        // The event name is also the requestName that tags the answer. A null dataType means the
        // view always receives null data.
        HttpRequest.post("event", params, null, view, eventName);
    }
}
