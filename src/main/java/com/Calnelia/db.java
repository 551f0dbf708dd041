/*
 * Keeps a comic reader's local records in the SQLite file "comic.db": reading history, likes,
 * bookmarks, ids of deleted bookmarks, and a per-chapter download queue. Each static synchronized
 * method opens the database, waits while the current thread holds its lock, usually runs the
 * create-if-not-exists statement for its table, does one job and closes the database. No
 * connection or cached state outlives a call, so calls can come in any order. Download rows carry
 * an integer status: addQueue inserts 1, updateDownload sets the others, 3 marks a finished
 * chapter and clearDownload turns 3 into 8. The queue queries treat any status other than 3 or 8
 * as pending.
 */
package com.Calnelia;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi") public class db {
     /**
      * These statements run before most reads and writes, so a table dropped by a clear or reset
      * method comes back empty on the next call instead of making the query fail. Columns such as
      * itemid and ch are declared INTEGER but get bound as strings; SQLite stores integer-looking
      * text as integers under that affinity.
      */
     private static String createhistory = "create table if not exists history  (id INTEGER PRIMARY KEY AUTOINCREMENT, itemid INTEGER,itemname VarChar,ch INTEGER,page VarChar,adddate DATETIME )";
     private static String createlikes = "create table if not exists likes  (id INTEGER PRIMARY KEY AUTOINCREMENT, itemid INTEGER,likesid INTEGER )";
     private static String createbookmark = "create table if not exists bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, itemid INTEGER,itemname VarChar,adddate DATETIME )";
     /**
      * Holds item ids of bookmarks removed through delBookmark; getBmdels reads them and
      * clearBmdel drops the table.
      */
     private static String createbmdel = "create table if not exists bmdel (id INTEGER PRIMARY KEY AUTOINCREMENT, itemid INTEGER)";
     /**
      * status is the queue state described in the overview; total and current are page counts that
      * updateDownload sets during a download; lastupdate and adddate are local-time text in
      * "yyyy-MM-dd HH:mm:ss" form, so they compare correctly as strings.
      */
     private static String createdownload = "create table if not exists download (id INTEGER PRIMARY KEY AUTOINCREMENT, itemid INTEGER,itemname VarChar,ch INTEGER,code VarChar,status INTEGER,total INTEGER,current INTEGER,lastupdate DATETIME,adddate DATETIME )";


    /**
     * Drops history, bookmark, download and likes, but leaves bmdel in place; later calls recreate
     * the dropped tables empty through the create statements.
     */
    public  static synchronized void resetTable(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        // isDbLockedByCurrentThread only reports a lock held by this same thread, so the loop
        // polls in 100 ms steps until that lock is released; an interrupt is printed and the wait
        // goes on. Each method below repeats this wait after opening the database.
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL("Drop table IF  EXISTS "
                + "history");

        db.execSQL("Drop table IF  EXISTS "
                + "bookmark");
        db.execSQL("Drop table IF  EXISTS "
                + "download");
        db.execSQL("Drop table IF  EXISTS "
                + "likes");

        db.close();
    }
    /**
     * Returns the new state: true when the pair was not stored and has now been added, false when
     * it was stored and has now been removed. Checking first keeps addLikes from storing the same
     * pair twice through this path; the nested calls each open and close the database on their
     * own.
     */
    public  static synchronized boolean toggleLikes(Context context,String itemid,String likesid){
        if(checkLikes(context, itemid, likesid)){
            delLikes(context,itemid,likesid);
            return false;
        }else{
            addLikes(context,itemid,likesid);
            return true;
        }

    }

    /**
     * Inserts without looking for an existing row, so calling it directly twice stores the pair
     * twice; toggleLikes checks first.
     */
    public static synchronized void addLikes(Context context,String itemid,String likesid) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }

        db.execSQL(createlikes);
        // SQLite table names are not case-sensitive, so Likes here is the same table that
        // createlikes makes as likes.
        db.execSQL("INSERT INTO Likes (id,itemid,likesid) VALUES (NULL, ?,?)",new Object[]{itemid,likesid});

        db.close();
    }
    public static synchronized void delLikes(Context context,String itemid,String likesid) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }

        db.execSQL(createlikes);
        // Removes every row matching both ids, including any duplicates that addLikes may have
        // stored.
        db.delete("likes", "itemid=? and likesid=?", new String[] { itemid,likesid });

        db.close();
    }
    /**
     * True when at least one row holds this itemid and likesid pair; the id column is fetched only
     * so the rows can be counted.
     */
    public static synchronized boolean checkLikes(Context context,String itemid,String likesid){
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }

        db.execSQL(createlikes);
        Cursor cursor = db.rawQuery("SELECT id FROM Likes where itemid=? and likesid=?",new String[] { itemid,likesid });
        boolean result;
        if(cursor.getCount()==0){
            result= false;
        }
        else{
            result=true;
        }
        cursor.close();
        db.close();

        return result;
    }
    /**
     * Builds the likesid values for one item wrapped in commas, e.g. likes 5 and 7 give ",5,7,",
     * so a single id can be found as ",5," with no partial match.
     */
    public static synchronized String getLikes(Context context,String itemid){
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        String strs=",";
        db.execSQL(createlikes);
        Cursor cursor = db.rawQuery("SELECT likesid FROM Likes where itemid=?",new String[] { itemid });

        while (cursor.moveToNext()) {
            strs += cursor.getString(cursor.getColumnIndex("likesid"))+",";
        }
        cursor.close();
        db.close();
        // With no rows the string is still the lone starting comma, and it is turned into an empty
        // string, not ",".
        if(strs.length()==1){
            strs="";
        }

        return strs;
    }
    /**
     * Deleting any row for the item before inserting keeps one bookmark row per item and gives it
     * a fresh adddate, so a re-added item moves to the top of the adddate-ordered lists.
     */
    public static synchronized void addBookmark(Context context,String itemid,String itemname) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createbookmark);
        db.delete("bookmark", "itemid=?", new String[] { itemid });
        db.execSQL("INSERT INTO Bookmark (id,itemid,itemname,adddate) VALUES (NULL, ?,?,datetime('now', 'localtime'))",new Object[]{itemid,itemname});

        db.close();



    }
    /**
     * Records that an item was read at chapter ch and page; ch must not be null because isEmpty is
     * called on it.
     */
    public static synchronized void addHistory(Context context,String itemid,String itemname,String ch,String page) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }

        db.execSQL(createhistory);
        // Removing the old row for the same item and chapter means a re-read chapter is stored
        // again with a new, higher id, which makes it the newest entry for getHistory and
        // getLastVisitCh.
        db.delete("history", "itemid=? and ch=?", new String[] { itemid,ch });

        // entries with a chapter are always stored; one without a chapter only while the item has no history yet
        Cursor cursor = db.rawQuery("select id from History where itemid=? order by id desc limit 10",new String[] { itemid });
        // The count left after the delete decides the no-chapter case; limit 10 caps the count,
        // but only zero versus non-zero matters. With ch "0" and other rows for the item, the
        // delete above still removes any old ch=0 row and nothing new is inserted.
        if((!ch.isEmpty()&&!ch.equals("0"))||cursor.getCount()<=0){
            db.execSQL("INSERT INTO History(id,itemid,itemname,ch,page,adddate) VALUES (NULL, ?, ?, ?,?,datetime('now', 'localtime'))",new Object[]{itemid,itemname,ch,page});
        }
        cursor.close();

        db.close();
    }
    /**
     * Returns up to 200 bookmarked item ids, newest adddate first, joined by commas with no outer
     * commas, e.g. "12,34"; an empty table gives "".
     */
    public static synchronized String getBookmarks(Context context){
        String strs="";
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createbookmark);
        // Bookmarks with the same adddate text come back in no fixed order among themselves.
        Cursor cursor = db.rawQuery("SELECT itemid FROM bookmark order by adddate desc limit 200",new String[] {});

        while (cursor.moveToNext()) {
            String itemid = cursor.getString(cursor.getColumnIndex("itemid"));
            if(!strs.isEmpty()){
                strs=strs+",";
            }
            strs=strs+itemid;

        }
        cursor.close();
        db.close();
        return strs;
    }
    /**
     * Returns every stored deleted-bookmark id joined by commas, e.g. "8,15", or "" when none; the
     * query sets no order.
     */
    public static synchronized String getBmdels(Context context){
        String strs="";
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createbmdel);
        Cursor cursor = db.rawQuery("SELECT itemid FROM bmdel ",new String[] {});

        while (cursor.moveToNext()) {
            String itemid = cursor.getString(cursor.getColumnIndex("itemid"));
            if(!strs.isEmpty()){
                strs=strs+",";
            }
            strs=strs+itemid;

        }
        cursor.close();
        db.close();
        return strs;
    }
    /**
     * Returns the ch values read for one item in the comma-wrapped form used by getLikes, e.g.
     * ",3,4,", or "" when the item has no history.
     */
    public static synchronized String getHistorys(Context context,String itemid){
        String strs=",";
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createhistory);
        Cursor cursor = db.rawQuery("SELECT ch FROM History where itemid=?",new String[] { itemid });

        while (cursor.moveToNext()) {
            String ch = cursor.getString(cursor.getColumnIndex("ch"));
            strs += ch+",";

        }
        cursor.close();
        db.close();
        if(strs.length()==1){
            strs="";
        }
        return strs;
    }
    /**
     * Gives one map per item for up to 100 items, newest first, each holding the item's most
     * recent history row with itemid, itemname, ch, page and date.
     */
    public static synchronized List<Map<String, ?>> getHistory(Context context) {
        List<Map<String, ?>> bmlist = new ArrayList<Map<String, ?>>();
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createhistory);
        // Grouping gives one row per item. With max(id), SQLite takes the other columns from the
        // row that has it, so each item shows its newest entry.
        Cursor cursor = db.rawQuery("SELECT *, max(id) FROM History group by itemid order by id desc limit 100",null);

        while (cursor.moveToNext()) {
            Map<String,String> map=new HashMap<String,String>();
            String name=cursor.getString(cursor.getColumnIndex("itemname"));
            map.put("itemid", cursor.getString(cursor.getColumnIndex("itemid")));
            map.put("itemname", name);
            int ch=cursor.getInt(cursor.getColumnIndex("ch"));
            // getInt turns an empty or zero chapter into 0, and that is shown as an empty string,
            // so history entries without a chapter display no number.
            map.put("ch", ch==0?"":ch+"");
            map.put("page", cursor.getString(cursor.getColumnIndex("page")));
            map.put("date", cursor.getString(cursor.getColumnIndex("adddate")));
            bmlist.add(map);
        }
        cursor.close();
        db.close();
        return bmlist;
    }
    /**
     * True when any bookmark row holds itemid; the null check on the cursor only guards the count
     * and close calls.
     */
    public static synchronized boolean checkBookmark(Context context,String itemid){
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createbookmark);
        Cursor cursor = db.rawQuery("SELECT id FROM Bookmark where itemid=?",new String[] { itemid });
        boolean result;
        if(cursor==null||cursor.getCount()==0){
            result= false;
        }
        else{
            result=true;
        }
        if(cursor!=null) cursor.close();
        db.close();

        return result;
    }
    /**
     * Renames an existing bookmark and refreshes its adddate; when no row holds itemid, nothing
     * changes and no row is inserted.
     */
    public static synchronized void  updateBookmark(Context context,String itemid,String itemname){
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createbookmark);
        db.execSQL("update Bookmark set itemname=?,adddate=datetime('now', 'localtime') where itemid=?", new Object[]{itemname,itemid});

        db.close();
    }

    /**
     * Looks up the sqlite_master row whose name equals tablename and checks whether its CREATE
     * statement text contains columnname anywhere, as a substring match. Any exception from the
     * query is swallowed and the result stays false, as it does when the table does not exist.
     */
    public static synchronized boolean checkColumn(Context context,String tablename,String columnname)  {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        Cursor cursor = null;
        boolean result = false;
        try {
            //查询一行
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tablename,"%"+ columnname + "%"});
            // moveToFirst succeeds only if the lookup found a row, which is all the result needs.
            if (null != cursor && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return result;
    }
    /**
     * Lists up to 200 bookmarks, newest adddate first, as maps of itemid, a shortened itemname and
     * the date.
     */
    public static synchronized List<Map<String, ?>> getBookmark(Context context) {
        List<Map<String, ?>> bmlist = new ArrayList<Map<String, ?>>();
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createbookmark);
        Cursor cursor = db.rawQuery("SELECT * FROM Bookmark order by adddate desc limit 200",null);
        while (cursor.moveToNext()) {
            Map<String,String> map=new HashMap<String,String>();
            String name=cursor.getString(cursor.getColumnIndex("itemname"));
            // Names longer than 12 characters are cut to their first 12, e.g. a 20-character title
            // keeps characters 0 to 11.
            if(name.length()>12){
                name=name.substring(0,12);
            }
            map.put("itemid", cursor.getString(cursor.getColumnIndex("itemid")));
            map.put("itemname", name);
            // adddate is stored as "yyyy-MM-dd HH:mm:ss", so the part before the first space keeps
            // only the date.
            map.put("date", cursor.getString(cursor.getColumnIndex("adddate")).split(" ")[0]);
            bmlist.add(map);
        }
        cursor.close();
        db.close();
        return bmlist;
    }
    /**
     * Finds the chapter of the newest history row for the item with ch above 0 and returns it as
     * an int; with no such row it returns 0.
     */
    public static synchronized int getLastVisitCh(Context context,String itemid) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createhistory);
        String ch="";
        Cursor cursor = db.rawQuery("SELECT CH FROM History where itemid=? and ch>0 order by id desc  Limit 1",new String[] { itemid });

        while (cursor.moveToNext()) {
            ch=cursor.getString(cursor.getColumnIndex("ch"));

        }
        cursor.close();
        db.close();

        // Text after a dot is dropped before parsing, e.g. "12.5" becomes 12 and "7" stays 7; a
        // dot at index 0 is not cut, so such a value reaches parseInt whole.
        return ch.isEmpty()?0:Integer.parseInt((ch.indexOf(".")>0)?ch.substring(0,ch.indexOf(".")):ch);
    }
    /**
     * Returns the page stored for this item and chapter as an int, falling back to 1.
     */
    public static synchronized int getLastPage(Context context,String itemid,String ch) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createhistory);
        String page="";
        Cursor cursor = db.rawQuery("SELECT Page FROM History where itemid=? and ch=? ",new String[] { itemid,ch });

        // Each matching row overwrites page, so the row the cursor returns last wins; addHistory
        // normally leaves one row per item and chapter.
        while (cursor.moveToNext()) {
            page = cursor.getString(cursor.getColumnIndex("page"));

        }

        cursor.close();
        db.close();
        if(!page.isEmpty()){
            // Only the text before the first slash is kept, e.g. " 7/20 " is trimmed and gives 7;
            // an empty or non-numeric page makes parseInt throw, and the catch returns 1.
            page = page.trim().split("/")[0];
        }
        int result=1;
        try {
            result=Integer.parseInt(page);
        } catch (Exception e) {
            result=1;
        }
        return result;
    }
    /**
     * Removes the bookmark and records the item id in bmdel; deleting any older bmdel row for the
     * id first keeps one row per id.
     */
    public static synchronized void delBookmark(Context context,String itemid) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.delete("Bookmark", "itemid=?", new String[] { itemid });
        db.execSQL(createbmdel);
        db.delete("bmdel", "itemid=?", new String[] { itemid });
        db.execSQL("INSERT INTO bmdel (id,itemid) VALUES (NULL, ?)",new Object[]{itemid});
        db.close();
    }
    /**
     * Drops the whole bookmark table and leaves bmdel as it is; the next bookmark call recreates
     * the table empty.
     */
    public static synchronized void clearBookmark(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL("Drop table IF  EXISTS "
                + "bookmark");
        db.close();
    }
    /**
     * Drops the list of deleted-bookmark ids; getBmdels gives "" until delBookmark adds an id
     * again.
     */
    public static synchronized void clearBmdel(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL("Drop table IF  EXISTS "
                + "bmdel");
        db.close();
    }

    /**
     * Drops all history; later history calls recreate the table empty, so getLastVisitCh then
     * returns 0 and getLastPage returns 1.
     */
    public static synchronized void clearHistory(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL("Drop table IF  EXISTS "
                + "history");

        db.close();
    }
    /**
     * Finished rows stay readable for today: once set to 8 they drop out of getDownload and
     * getDownloads, which ask for status 3, but still count in getTodayDownload until a later
     * day's call deletes them.
     */
    public static synchronized void clearDownload(Context context){
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        // finished downloads (3) become cleared (8); cleared ones from before today are removed
        db.execSQL("update download set status=8 where status=3");
        // lastupdate and the start-of-day value are both "yyyy-MM-dd HH:mm:ss" text, so the string
        // comparison follows time order; only rows last updated before local midnight are removed.
        db.delete("download", "status=8 and lastupdate<datetime('now', 'localtime', 'start of day')", null);
        db.close();
    }
    /**
     * Removes every pending download, in any status other than 3 or 8, and leaves finished and
     * cleared rows.
     */
    public static synchronized void clearQueue(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        db.delete("download", "status<>3 and status<>8", null);
        db.close();
    }
    /**
     * Removes every download row of the item, whatever its chapter or status.
     */
    public static synchronized void deleteCache(Context context,String itemid){
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        db.delete("download", "itemid=?", new String[] { itemid });
        db.close();
    }

    /**
     * Returns a list holding the single oldest-added row in status 0 or 1, or an empty list when
     * none is waiting; every value in the map is read as a string.
     */
    public static synchronized List<Map<String, ?>> getOneQueue(Context context) {
        List<Map<String, ?>> bmlist = new ArrayList<Map<String, ?>>();
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        // Status 0 and 1 rows are ranked together by adddate alone, so an older waiting row is
        // picked ahead of a newer row that is already downloading.
        Cursor cursor = db.rawQuery("SELECT * FROM Download where (status=0 or status=1) order by adddate asc limit 1",null);
        Boolean hasNext=false;

        // A failure while moving the cursor is ignored and treated as no row found.
        try{
            hasNext=cursor.moveToNext();
        } catch (Exception e) {
        }
        if(hasNext){



            Map<String,String> map=new HashMap<String,String>();

            map.put("itemid", cursor.getString(cursor.getColumnIndex("itemid")));
            map.put("itemname", cursor.getString(cursor.getColumnIndex("itemname")));
            map.put("ch",cursor.getString(cursor.getColumnIndex("ch")));
            map.put("total",cursor.getString(cursor.getColumnIndex("total")));
            map.put("current",cursor.getString(cursor.getColumnIndex("current")));
            map.put("status",cursor.getString(cursor.getColumnIndex("status")));
            map.put("code",cursor.getString(cursor.getColumnIndex("code")));
            bmlist.add(map);
        }
        cursor.close();
        db.close();


        return bmlist;
    }
    /**
     * Counts the pending rows, any status other than 3 or 8; a failed read leaves the count at 0.
     */
    public static synchronized int getTotalQueue(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        Cursor cursor = db.rawQuery("SELECT count(*) FROM Download where status<>3 and status<>8 ",null);
        int totalqueue=0;

        try{
            if(cursor.moveToFirst()) {
                totalqueue = cursor.getInt(0);
            }
        } catch (Exception e) {
        }
        cursor.close();
        db.close();

        return totalqueue;
    }
    /**
     * Counts rows finished or cleared since local midnight; with the same text format as
     * lastupdate, the string comparison matches time order.
     */
    public static synchronized int getTodayDownload(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        Cursor cursor = db.rawQuery("SELECT count(*) FROM Download where (status=3 or status=8) and lastupdate>datetime('now', 'localtime', 'start of day')",null);

        int totalqueue=0;

        try{
            if(cursor.moveToFirst()) {
                totalqueue = cursor.getInt(0);
            }
        } catch (Exception e) {
        }
        cursor.close();
        db.close();

        return totalqueue;
    }
    /**
     * Gives one map per item with finished chapters, up to 500 items, most recently updated first;
     * "page" carries the count text and "ch" is left empty.
     */
    public static synchronized List<Map<String, ?>> getDownload(Context context) {
        List<Map<String, ?>> dllist = new ArrayList<Map<String, ?>>();
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        // Grouping by itemid with count(*) named ch gives the number of finished chapter rows for
        // each item, e.g. four rows with status 3 give 4.
        Cursor cursor = db.rawQuery("SELECT itemid,itemname,max(lastupdate) as lastupdate,count(*) as ch FROM Download where  status=3 group by itemid order by Lastupdate desc limit 500",null);
        while (cursor.moveToNext()) {
            Map<String,String> map=new HashMap<String,String>();

            String strs=cursor.getString(cursor.getColumnIndex("itemname"));
            if(strs.length()>12){
                strs=strs.substring(0,12);
            }
            map.put("itemid", cursor.getString(cursor.getColumnIndex("itemid")));
            map.put("itemname", strs);
            int ch=cursor.getInt(cursor.getColumnIndex("ch"));
            map.put("ch","");
            // The {0} placeholder in the havedownloaded string is replaced with that count, e.g.
            // "4".
            map.put("page", context.getResources().getString(R.string.havedownloaded).replace("{0}",ch+""));
            map.put("date", cursor.getString(cursor.getColumnIndex("lastupdate")));
            dllist.add(map);
        }
        cursor.close();
        db.close();
        return dllist;
    }
    /**
     * Lists up to 100 pending downloads with a status text in "page" and a time in "date"; the
     * text depends on status and on whether DownloadService.isDownloadTime allows downloading now.
     */
    public static synchronized List<Map<String, ?>> getQueue(Context context) {
        List<Map<String, ?>> dllist = new ArrayList<Map<String, ?>>();
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        SimpleDateFormat df= new SimpleDateFormat(
                "yyyy-MM-dd");

        Calendar  calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        // Builds tomorrow's date in "yyyy-MM-dd" form followed by " 01:", DownloadService.ranmin
        // and ":00", which is shown as the start time when downloading is not allowed now.
        String  newtime = (df.format(calendar.getTime()))+" 01:"+DownloadService.ranmin+":00";



        // Ordering by status puts status 0 rows first, then 1, 2 and 4.
        Cursor cursor = db.rawQuery("SELECT * FROM Download where status<>3 and status<>8 order by status asc limit 100",null);
        while (cursor.moveToNext()) {
            Map<String,String> map=new HashMap<String,String>();
            String strs=cursor.getString(cursor.getColumnIndex("itemname"));
            if(strs.length()>12){
                strs=strs.substring(0,12);
            }
            map.put("itemid", cursor.getString(cursor.getColumnIndex("itemid")));
            map.put("itemname", strs);
            int ch=cursor.getInt(cursor.getColumnIndex("ch"));
            map.put("ch",ch==0?"":ch+"");
            int total=cursor.getInt(cursor.getColumnIndex("total"));
            int current=cursor.getInt(cursor.getColumnIndex("current"));
            int status=cursor.getInt(cursor.getColumnIndex("status"));
            // The default string covers status 1 and any code not matched below; status 0 shows
            // the page being fetched, e.g. current 4 with total 20 gives "5/20".
            String strstatus=context.getResources().getString(R.string.waitng);
            if(status==0){
                strstatus=context.getResources().getString(R.string.downloading)+(current+1)+"/"+total;
            }
            if(status==2){
                strstatus=context.getResources().getString(R.string.pause);
            }
            if(status==4){
                strstatus=context.getResources().getString(R.string.fail);
            }
            map.put("current", cursor.getString(cursor.getColumnIndex("current")));
            // Outside download time the status text is blanked and the date shows the startat
            // string with {0} replaced by the start time built above.
            if(DownloadService.isDownloadTime(context)){
                map.put("date", cursor.getString(cursor.getColumnIndex("lastupdate")));
            }else{
                strstatus=" ";
                map.put("date",context.getResources().getString(R.string.startat).replace("{0}",newtime));
            }
            map.put("page", strstatus);
            dllist.add(map);
        }
        cursor.close();
        db.close();
        return dllist;
    }
    /**
     * Returns the finished chapters of one item in the comma-wrapped form, e.g. ",1,2,", or ""
     * when none; status 8 rows are left out.
     */
    public static synchronized String getDownloads(Context context,String itemid){
        String strs=",";
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        Cursor cursor = db.rawQuery("SELECT ch FROM download where itemid=? and status=3",new String[] { itemid });

        while (cursor.moveToNext()) {
            String ch = cursor.getString(cursor.getColumnIndex("ch"));
            strs += ch+",";

        }
        cursor.close();
        db.close();
        if(strs.length()==1){
            strs="";
        }
        return strs;
    }
    /**
     * Returns the status of one matching row for the item and chapter, or -1 when no row exists.
     */
    public static synchronized int getDownloadStatus(Context context,String itemid,String ch){
       int result=-1;
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        Cursor cursor = db.rawQuery("SELECT status FROM download where itemid=? and ch=? limit 1",new String[] { itemid,ch });

        // With limit 1 the cursor has at most one row: the loop reads it once and then stops
        // because isLast is true; with no rows moveToNext fails and result stays -1.
        while (!cursor.isLast()&&cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("status"));

        }
        cursor.close();
        db.close();

        return result;
    }
    /**
     * Returns progress as "current/total" for a chapter in status 0, or "" when it is not in that
     * status or has no progress yet.
     */
    public static synchronized String getQueuePercent(Context context,String itemid,String ch){
        String percent="";
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        Cursor cursor = db.rawQuery("SELECT * FROM download where itemid=? and ch=? and status=0 limit 1 ",new String[] { itemid,ch });

        while (cursor.moveToNext()) {
            int total = cursor.getInt(cursor.getColumnIndex("total"));
            int current = cursor.getInt(cursor.getColumnIndex("current"));
            // Both counts must be above zero, so a download at 0/20, or one whose total is not set
            // yet, shows "" rather than "0/20".
            if(current>0&&total>0){
                percent =current+"/"+total;
            }

        }
        cursor.close();
        db.close();

        return percent;
    }
    /**
     * Returns the pending chapters of one item, any status other than 3 or 8, in the comma-wrapped
     * form, or "" when none.
     */
    public static synchronized String getQueues(Context context,String itemid){
        String strs=",";
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        Cursor cursor = db.rawQuery("SELECT ch FROM download where itemid=? and status<>3 and status<>8",new String[] { itemid });

        while (cursor.moveToNext()) {
            String ch = cursor.getString(cursor.getColumnIndex("ch"));
            strs += ch+",";

        }
        cursor.close();
        db.close();
        if(strs.length()==1){
            strs="";
        }
        return strs;
    }
    /**
     * Queues one chapter in status 1 with total 1, current 0 and both timestamps set to now.
     */
    public static synchronized void addQueue(Context context,String itemid,String itemname,String ch,String code) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        // Any earlier row for the same chapter in another status, finished, failed or paused, is
        // removed, so queueing a chapter again replaces it.
        db.delete("download", "itemid=? and ch=? and status<>1", new String[] { itemid,ch });

            Cursor cursor = db.rawQuery("select id from Download where itemid=? and ch=? and status=1",new String[] { itemid,ch });
            // Only a status 1 row can survive the delete above, so queueing the same chapter twice
            // still leaves exactly one waiting row.
            if(cursor.getCount()==0){
                db.execSQL("INSERT INTO Download(id,itemid,itemname,ch,code,status,total,current,lastupdate,adddate) VALUES (NULL, ?, ?, ?,?,1,1,0,datetime('now', 'localtime'),datetime('now', 'localtime'))",new Object[]{itemid,itemname,ch,code});
            }
            cursor.close();

        db.close();
    }
    /**
     * Cancels a pending chapter and keeps it if it is finished (3) or cleared (8).
     */
    public static synchronized void removeQueue(Context context,String itemid,String ch) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        db.delete("download", "itemid=? and ch=? and status<>3 and status<>8", new String[] { itemid,ch });
        db.close();
    }
    /**
     * Removes the chapter's row in any status, the finished record included.
     */
    public static synchronized void removeQueueAndDownload(Context context,String itemid,String ch) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        db.delete("download", "itemid=? and ch=?", new String[] { itemid,ch });
        db.close();
    }
    /**
     * Updates every row for the item and chapter; a negative status, total or current leaves that
     * column unchanged, e.g. status 3 with -1 and -1 marks the chapter finished and keeps its
     * counts.
     */
    public static synchronized void updateDownload(Context context,String itemid,String ch,int status,int total,int current) {
        SQLiteDatabase db = context.openOrCreateDatabase("comic.db",
                Context.MODE_MULTI_PROCESS, null);
        while(db.isDbLockedByCurrentThread()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        db.execSQL(createdownload);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ContentValues  cv = new ContentValues();
        if(total>=0){
            cv.put("total",total);
        }

        if(current>=0){
            cv.put("current",current);
        }

        if(status>=0){
            cv.put("status",status);
        }
        // lastupdate is always refreshed in the same text form that datetime('now', 'localtime')
        // produces, using the default time zone, so the day comparisons in clearDownload and
        // getTodayDownload line up.
        cv.put("lastupdate",formatter.format(new Date()));
        db.update("download",cv,"itemid=? and ch=?",new String[]{itemid,ch});
        db.close();
    }
}
