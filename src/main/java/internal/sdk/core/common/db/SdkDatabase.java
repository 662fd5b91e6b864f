/*
 * Opens the SDK's SQLite file at schema version 1 and creates the message_push table on first
 * open. It hands out a DAO whose insert writes one push message per call. The DAO is an inner
 * class, so each insert goes through this helper's writable database.
 */
package internal.sdk.core.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import internal.sdk.core.common.db.entity.MessagePushEntity;

/**
 * The SDK's database: the history of received push messages.
 */
public class SdkDatabase extends SQLiteOpenHelper {
    public SdkDatabase(Context context) {
        super(context, "sp_sdk.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns id; time holds the entity's long value unchanged.
        db.execSQL("CREATE TABLE message_push (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT, time INTEGER, app_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public MessagePushDao messagePushDao() {
        return new MessagePushDao();
    }

    public class MessagePushDao {
        public void insert(MessagePushEntity entity) {
            ContentValues values = new ContentValues();
            values.put("title", entity.getTitle());
            values.put("body", entity.getBody());
            values.put("time", entity.getTime());
            values.put("app_id", entity.getAppId());
            // On first use getWritableDatabase may create the file and run onCreate, which does
            // disk work on the calling thread.
            getWritableDatabase().insert("message_push", null, values);
        }
    }
}
