/*
 * Stores alarms and one row of challenge settings in a local SQLite database through
 * SQLiteOpenHelper. Alarms pass between AlarmSettings objects and rows of the alarm table:
 * alarmToValues builds the row for writes and readAlarm builds the object on reads. The row id
 * that insertAlarm creates is the key that findAlarm, updateAlarm and deleteAlarm match on. The
 * crazy table holds flags that loadSettings and updateSettings carry in a WeekDays object, with
 * each day field standing for one column in a fixed order. onCreate seeds that settings row,
 * because loadSettings only ever reads the row with _id 1.
 */
package com.mireno.toan.crazyalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AlarmDbHelper extends SQLiteOpenHelper {

    public AlarmDbHelper(Context context){
        // Version 1 is passed here. Raising it makes the framework call onUpgrade on existing
        // databases, which drops all stored data.
        super(context, "crazyalarm.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(
                "CREATE TABLE alarm (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT," +
                        "hour INTEGER," +
                        "minute INTEGER," +
                        "days TEXT," +
                        "weekly BOOLEAN," +
                        "tone TEXT," +
                        "enabled BOOLEAN " +
                        ")"
        );

        sqLiteDatabase.execSQL(
                "CREATE TABLE crazy (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "on_off BOOLEAN," +
                        "random BOOLEAN," +
                        "math BOOLEAN," +
                        "captcha BOOLEAN," +
                        "memory BOOLEAN," +
                        "repeat BOOLEAN," +
                        "taptap BOOLEAN " +
                        ")"
        );

        // insert returns the new row id, or -1 on failure. On a freshly created table the first
        // row gets id 1, so the log fires.
        if (insertDefaults(sqLiteDatabase) == 1) {
            Log.d("alarm.debug", "insert default success!");
        }

        Log.d("alarm.debug", "createDB");
    }
    /**
     * Seeds the single settings row with the on/off flag and the taptap mode set and every other
     * flag off. Boolean values are stored as 1 and 0, which the readers turn back into booleans
     * with != 0.
     */
    public long insertDefaults(SQLiteDatabase sqLiteDatabase) {
        ContentValues val = new ContentValues();
        val.put("on_off", true);
        val.put("random", false);
        val.put("math", false);
        val.put("captcha", false);
        val.put("memory", false);
        val.put("repeat", false);
        val.put("taptap", true);

        return sqLiteDatabase.insert("crazy", null, val);
    }

    /**
     * The WeekDays fields are reused as settings slots: monday is on_off and tuesday is random,
     * and wednesday through sunday are the math, captcha, memory, repeat and taptap modes. With no
     * where clause every crazy row is rewritten, so with the one seeded row the result is 1, which
     * callers test for.
     */
    public long updateSettings (WeekDays d) {
        ContentValues val = new ContentValues();
        val.put("on_off", d.monday);
        val.put("random", d.tuesday);
        val.put("math", d.wednesday);
        val.put("captcha", d.thursday);
        val.put("memory", d.friday);
        val.put("repeat", d.saturday);
        val.put("taptap", d.sunday);

        return getWritableDatabase().update("crazy", val, null, null);
    }

    /**
     * A null ringtone is stored as an empty string.
     */
    public ContentValues alarmToValues(AlarmSettings alarm)
    {
        ContentValues val = new ContentValues();
        val.put("name", alarm.label);
        val.put("hour", alarm.hour);
        val.put("minute", alarm.minute);
        val.put("weekly", alarm.weekly);
        val.put("tone", alarm.ringtone != null? alarm.ringtone.toString() : "");
        val.put("enabled", alarm.enabled);
        // Days are written as seven "true"/"false" tokens, each followed by a comma. For example,
        // an alarm set for Sunday and Saturday only gives
        // "true,false,false,false,false,false,true,".
        String daysStr = "";
        for (int i = 0; i < 7; i++)
            daysStr += alarm.isRepeatDay(i) + ",";
        val.put("days", daysStr);
        return val;
    }

    public AlarmSettings readAlarm(Cursor cursor)
    {
        AlarmSettings alarm = new AlarmSettings();
        // The row _id is kept in id. updateAlarm, deleteAlarm and the adapter tags use it
        // as the key.
        alarm.id = cursor.getLong(cursor.getColumnIndex("_id"));
        alarm.label = cursor.getString(cursor.getColumnIndex("name"));
        alarm.hour = cursor.getInt(cursor.getColumnIndex("hour"));
        alarm.minute = cursor.getInt(cursor.getColumnIndex("minute"));
        alarm.weekly = cursor.getInt(cursor.getColumnIndex("weekly")) != 0;
        // The empty string that alarmToValues writes for a missing ringtone comes back as a null
        // ringtone.
        alarm.ringtone = !"".equals(cursor.getString(cursor.getColumnIndex("tone"))) ?
                Uri.parse(cursor.getString(cursor.getColumnIndex("tone"))) : null;
        alarm.enabled = cursor.getInt(cursor.getColumnIndex("enabled")) != 0;

        // split drops the trailing empty token, so the seven-token string yields seven entries.
        // Any token other than "false" counts as a set day.
        String[] daysStr = cursor.getString(cursor.getColumnIndex("days")).split(",");
        for (int i = 0; i < daysStr.length; i++)
            alarm.setRepeatDay(i, !daysStr[i].equals("false"));

        return alarm;
    }

    public WeekDays loadSettings() {
        // Reads only the row seeded by onCreate; if that row is missing, the method returns null.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM crazy WHERE _id = 1", null);
        WeekDays settings = null;

        if (cursor.moveToNext()) {
            settings = new WeekDays();
            settings.monday = !(cursor.getInt(cursor.getColumnIndex("on_off")) == 0);
            settings.tuesday = !(cursor.getInt(cursor.getColumnIndex("random")) == 0);
            settings.wednesday = !(cursor.getInt(cursor.getColumnIndex("math")) == 0);
            settings.thursday = !(cursor.getInt(cursor.getColumnIndex("captcha")) == 0);
            settings.friday = !(cursor.getInt(cursor.getColumnIndex("memory")) == 0);
            settings.saturday = !(cursor.getInt(cursor.getColumnIndex("repeat")) == 0);
            settings.sunday = !(cursor.getInt(cursor.getColumnIndex("taptap")) == 0);
        }
        cursor.close();
        return settings;
    }

    public AlarmSettings findAlarm(long id)
    {
        // id is a long, so only digits are concatenated into the query.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM alarm WHERE _id = " + id,
                null);

        AlarmSettings alarm = null;
        if (cursor.moveToNext())
            alarm = readAlarm(cursor);
        cursor.close();
        return alarm;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that id.
     */
    public int deleteAlarm(long id)
    {
        return getWritableDatabase().delete("alarm", "_id = ?", new String[] { String.valueOf(id) });
    }

    public long insertAlarm(AlarmSettings alarm)
    {
        return getWritableDatabase().insert("alarm", null, alarmToValues(alarm));
    }

    public List<AlarmSettings> getAllAlarms()
    {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM alarm", null);
        List<AlarmSettings> alarms = new ArrayList<AlarmSettings>();

        while(cursor.moveToNext())
            alarms.add(readAlarm(cursor));
        cursor.close();

        // An empty table gives null rather than an empty list, so callers must check for null; the
        // adapter treats null as zero items.
        return !alarms.isEmpty() ? alarms : null;
    }

    /**
     * Returns the number of rows changed, widened to long; this is 0 when no row has alarm.id.
     */
    public long updateAlarm(AlarmSettings alarm)
    {
        // The row is matched by its id.
        return getWritableDatabase().update("alarm", alarmToValues(alarm), "_id = ?", new String[] { String.valueOf(alarm.id) });
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        // Drops both tables and recreates them through onCreate, so every alarm and setting is
        // lost and the defaults are seeded again.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS alarm");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS crazy");
        onCreate(sqLiteDatabase);
    }
}
