/*
 * Keeps the event queue and the element config in one SQLite database, reached through a lazily
 * built singleton. insert(PointEvent) adds a row and calls tryUpload(false). That call either
 * schedules a delayed forced upload through scheduleFlush or drains the queue batch by batch into
 * the DbListener, which calls delete(id) for what it sent. The config table is swapped whole by
 * insert(String) and read back by queryConfig, which parses it through MATSDKConfigManager.
 * Nothing leaves the database until setDbListener has supplied a listener.
 */
package com.talvetra.autotracker.android.sdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvetra.autotracker.android.sdk.bean.ConfigBean;
import com.talvetra.autotracker.android.sdk.bean.PointEvent;
import com.talvetra.autotracker.android.sdk.remote.MATSDKConfigManager;
import com.talvetra.autotracker.android.sdk.util.MATLog;
import com.talvetra.autotracker.android.sdk.util.MATThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite store of the events waiting for upload and of the element config. Events go out in
 * batches: at once when FLUSH_BULK_SIZE are waiting, else FLUSH_INTERVAL_MS after the first one,
 * or when tryUpload(true) is called. A batch is handed to the DbListener as a JSON array text with
 * the id of its last row; delete(id) then removes the batch. A batch not deleted is sent again by
 * the next upload. Uploads run on the MATThreadPools worker, never on the main thread.
 */
public class MATDBManager {
    /**
     * Non-forced uploads wait until this many events are queued; with 19 waiting, tryUpload(false)
     * only schedules a flush.
     */
    private static final int FLUSH_BULK_SIZE = 20;
    /**
     * The most rows read into one batch. For example, 120 queued events go out as 50, 50 and 20
     * when each batch is deleted before the next read.
     */
    private static final int MAX_BATCH = 50;
    /**
     * The delay between an un-flushed insert that finds no flush pending and the forced upload it
     * schedules.
     */
    private static final long FLUSH_INTERVAL_MS = 5000;

    public interface DbListener {
        void sendHttpRequest(String data, int id);
    }

    private static volatile MATDBManager sInstance;

    private final Context mContext;
    private final SQLiteOpenHelper mHelper;
    /**
     * Volatile so that a listener set on one thread is seen by the uploading thread; tryUpload
     * reads it once into a local.
     */
    private volatile DbListener mDbListener;
    /**
     * True while a delayed flush is pending, so a burst of inserts schedules one timer task
     * instead of one each.
     */
    private final AtomicBoolean mFlushScheduled = new AtomicBoolean();
    /**
     * A daemon thread that only waits out the delay, then passes the flush to MATThreadPools, so
     * the upload itself does not run on this timer.
     */
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "AutoTrackerFlush");
        thread.setDaemon(true);
        return thread;
    });

    private MATDBManager(Context context) {
        mContext = context.getApplicationContext();
        mHelper = new SQLiteOpenHelper(mContext, "mat_autotracker.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids rising, which both the batch order and the range delete
                // in delete(id) rely on.
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
                db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Double-checked locking on the volatile field; only the first caller's context is used and
     * later ones are ignored.
     */
    public static MATDBManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MATDBManager.class) {
                if (sInstance == null) {
                    sInstance = new MATDBManager(context);
                }
            }
        }
        return sInstance;
    }

    public void setDbListener(DbListener listener) {
        mDbListener = listener;
    }

    public void insert(PointEvent event) {
        ContentValues values = new ContentValues();
        values.put("data", event.toJson());
        // tryUpload(false) either schedules a flush or, with 20 or more rows, uploads right away
        // on the calling thread.
        mHelper.getWritableDatabase().insert("events", null, values);
        tryUpload(false);
    }

    /**
     * Keeps only the newest config: the JSON array text of its rows.
     */
    public void insert(String config) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The delete and insert share one transaction. If the insert throws, endTransaction rolls
        // back and the previous config survives.
        db.beginTransaction();
        try {
            db.delete("config", null, null);
            ContentValues values = new ContentValues();
            values.put("data", config);
            db.insert("config", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<ConfigBean> queryConfig() {
        try (Cursor cursor = mHelper.getReadableDatabase().query("config", new String[]{"data"},
                null, null, null, null, "_id DESC", "1")) {
            if (cursor.moveToFirst()) {
                return MATSDKConfigManager.getInstance(mContext).convertBean(cursor.getString(0));
            }
        }
        return new ArrayList<>();
    }

    /**
     * Removes the batch that ends with row id.
     */
    public void delete(int id) {
        // Batches start at the oldest row, so _id <= id covers the batch that ended at id and no
        // newer event.
        mHelper.getWritableDatabase().delete("events", "_id <= ?", new String[]{String.valueOf(id)});
    }

    public void tryUpload(boolean force) {
        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            // force skips the size check; the delayed flush passes true.
            if (!force) {
                if (DatabaseUtils.queryNumEntries(db, "events") < FLUSH_BULK_SIZE) {
                    scheduleFlush();
                    return;
                }
            }
            DbListener listener = mDbListener;
            // Without a listener the events stay queued until a later upload finds one.
            if (listener == null) {
                return;
            }
            while (true) {
                JSONArray batch = new JSONArray();
                int lastId = -1;
                try (Cursor cursor = db.query("events", new String[]{"_id", "data"}, null, null,
                        null, null, "_id", String.valueOf(MAX_BATCH))) {
                    while (cursor.moveToNext()) {
                        lastId = cursor.getInt(0);
                        batch.put(new JSONObject(cursor.getString(1)));
                    }
                }
                // A value of -1 means the table was empty, so nothing is left to send.
                if (lastId < 0) {
                    return;
                }
                listener.sendHttpRequest(batch.toString(), lastId);
                // A batch the server did not take stays for the next upload.
                if (DatabaseUtils.queryNumEntries(db, "events", "_id <= ?",
                        new String[]{String.valueOf(lastId)}) > 0) {
                    // If the listener has not deleted the batch by the time sendHttpRequest
                    // returns, the loop stops instead of reading and sending the same rows again.
                    return;
                }
            }
        } catch (Exception e) {
            // Any database or JSON error ends this upload, and the queued rows are left as they
            // are.
            MATLog.printStackTrace(e);
        }
    }

    private void scheduleFlush() {
        // Only a caller that finds no flush pending schedules one; for example, three inserts
        // within 5 s share one flush.
        if (mFlushScheduled.compareAndSet(false, true)) {
            mTimer.schedule(() -> MATThreadPools.getInstance().execute(() -> {
                // Cleared before uploading, so events inserted during this upload can schedule the
                // next flush.
                mFlushScheduled.set(false);
                tryUpload(true);
            }), FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }
}
