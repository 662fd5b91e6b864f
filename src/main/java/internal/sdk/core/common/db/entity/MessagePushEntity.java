/*
 * Holds one push message's title, body, time and app id as plain mutable fields. The DAO's insert
 * copies each one into the message_push column of the same meaning.
 */
package internal.sdk.core.common.db.entity;

/**
 * One received push message, as kept in the message_push table.
 */
public class MessagePushEntity {
    private String title;
    private String body;
    private long time;
    private String appId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
