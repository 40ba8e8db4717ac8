/*
 * Wraps the SQLite file userdata.db and its single user_info table. Row id 1 stores the week
 * record, and every other row is a reminder whose values are all kept as text. The constructor
 * opens the file directly by path. onCreate, which SQLiteOpenHelper calls when it first opens an
 * empty database at version 1, closes that handle, takes the helper's handle, creates the table
 * and inserts the seed row. queryAll leaves the helper's database open for the returned cursor,
 * while updateById, insert and deleteById each open, write and close it.
 */
package lyy.wjbzyzz.alarm_week_divided;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "user_info";
    static String DB_NAME = "userdata.db";

    /**
     * The handle that close() shuts: either the file opened by path, or the one passed to
     * onCreate.
     */
    SQLiteDatabase db;


    public DBHelper(Context context) {
        // Version 1. onUpgrade does nothing, so any later version change keeps the table as it is.
        super(context, DB_NAME, null, 1);
        // close() closes whichever handle db refers to: this one, or the one passed to onCreate,
        // which first closes this one.
        db = SQLiteDatabase.openOrCreateDatabase("data/data/lyy.wjbzyzz.alarm_week_divided/" + DB_NAME, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //建表并插入保存当前周数的第一条记录

        this.db.close();
        this.db = db;
        // Runs once, when SQLiteOpenHelper finds the database empty.
        createTable(db);
        ContentValues content = new ContentValues();  // 用ContentValues封装一条数据,然后insert对应的表
        // The seed row: 23:59 on every weekday (all ones in the mask), week 1, switch "0".
        content.put("time", "23:59");
        content.put("date", "1111111");
        content.put("week", "1");
        content.put("ring", "");
        content.put("volume", "100");
        content.put("vibra", "1");
        content.put("switch", "0");
        // A count of "01" followed by a yyyy-MM-dd Sunday, the form updateCurWeek splits at the
        // first '-'. Being the first insert, this row gets id 1.
        content.put("cur_week", "01-2016-09-04");
        db.insert("user_info", null, content);

    }

    //查询数据表的全部记录
    public Cursor queryAll(String tableName, String[] columns) {
        // Returns every row and column, with no selection or ordering.
        return getWritableDatabase().query(tableName, null, null, null, null, null, null);
    }
    public void updateById(String tableName, ContentValues values, int id) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // The id is bound as a string argument to the "id=?" clause.
        writableDatabase.update(tableName, values, "id=?", new String[]{String.valueOf(id)});
        // Closing here means the next getWritableDatabase call reopens the database.
        writableDatabase.close();
    }


    public void insert(String tableName, ContentValues values) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.insert(tableName, null, values);
        writableDatabase.close();
    }
    public void deleteById(String tableName, int id) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.delete(tableName, "id=?", new String[]{String.valueOf(id)});
        writableDatabase.close();
    }
    public void createTable(SQLiteDatabase db){
        // Every value column is text-typed, so numeric fields such as switch and week are stored
        // as text and read back with getInt.
        String CREATE_TABLE = "create table user_info(" +
                "id integer primary key autoincrement, time varchar[256],date varchar[256]," +
                "week varchar[256], ring varchar[256],volume varchar[256]," +
                "vibra varchar[256],switch varchar[256],cur_week varchar[256]," +
                "info_6 varchar[256],info_7 varchar[256],info_8 varchar[256]," +
                "info_9 varchar[256],info_10 varchar[256],info_11 varchar[256]," +
                "info_12 varchar[256],info_13 varchar[256],info_14 varchar[256]," +
                "info_15 varchar[256])";
        db.execSQL(CREATE_TABLE);
    }
    @Override
    public void close(){
        // Null until the constructor assigns it. After onCreate it points to the helper's handle
        // instead of the one opened by path.
        if(db!=null) {
            db.close();
        }
        super.close();
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
