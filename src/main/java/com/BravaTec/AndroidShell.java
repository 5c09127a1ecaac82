/*
 * JavaScript bridge that lets web code in a WebView start, stop and message workers, and open,
 * query and close SQLite databases. Worker calls go to the manager or service reached through
 * Glb.theApp. Database handles are kept by the name the script passes, so OpenDatabase must run
 * before BeginTransaction, ExecuteQuery, RowsAffected or CloseDatabase use that name. ExecuteQuery
 * puts the parameters into the SQL text itself, runs it, and builds its reply in one StringBuilder
 * that is shared across calls.
 */
package com.BravaTec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidShell {
    public static final String interfaceName = "AndroidShell";

    /**
     * Open handles keyed by the script's database name. OpenDatabase replaces and closes an
     * earlier handle under the same name, and CloseDatabase removes the entry.
     */
    Hashtable<String,SQLiteDatabase> databases = new Hashtable<String, SQLiteDatabase>();
    /**
     * Reply buffer reused by every ExecuteQuery call. It is cleared at the start of each call, so
     * the returned String is the only lasting copy.
     */
    StringBuilder json = new StringBuilder();

    /**
     * Starts a worker JS. Returns the worker id
     * @param scriptURL
     * @return
     */
    @JavascriptInterface
    public int StartWorker(String scriptURL) {
        IDWebWorker w = ((AppActivity) Glb.theApp).wrkMan.StartWorker(scriptURL);
        // A null worker is reported as id 0, so callers must treat 0 as a failed start.
        return (w == null ? 0 : w.workerID);
    }

    /**
     * Stops a worker JS.
     * @param workerID
     */
    @JavascriptInterface
    public boolean StopWorker(int workerID) {
        return ((AppActivity) Glb.theApp).wrkMan.StopWorker(workerID);
    }

    /**
     * Sends a json string to a worker JS.
     * @param workerID
     * @param json
     */
    @JavascriptInterface
    public void SendMessageToWorker(int workerID, String json) {
        ((AppActivity) Glb.theApp).wrkMan.SendMessageToWorker(workerID, json);
    }

    /**
     * Sends a json string to the main JS code
     * @param json
     */
    @JavascriptInterface
    public void SendMessageToMain(String json) {
        ((WorkerService) Glb.theApp).SendJSMessageToMain(json);
    }

    /**
     * Open database. Returns the path, null in case of error
     * @param name
     * @param version
     * @param displayName
     * @param estimatedSize
     */
    @JavascriptInterface
    public String OpenDatabase(String name, String version, String displayName, int estimatedSize) {
        String dbPath = Glb.getViewController().mainSvc.dbSQLiteDBPath(name);
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            // put returns the handle previously stored under this name, and closing it means
            // reopening a name leaves only one connection open.
            SQLiteDatabase old = databases.put(name, db);
            if (old != null)
                old.close();
        } catch (Exception e) {
            // Any open failure is returned to the script as null in place of a path.
            dbPath = null;
        }
        return dbPath;
    }

    /**
     * Begin a transaction
     * @param name
     */
    @JavascriptInterface
    public void BeginTransaction(String name) {
        SQLiteDatabase db = databases.get(name);
        db.beginTransaction();
    }

    /**
     * Commit a transaction
     * @param name
     */
    @JavascriptInterface
    public void CommitTransaction(String name) {
        SQLiteDatabase db = databases.get(name);
        // This only marks the transaction successful. The changes are committed when
        // EndTransaction runs, and an EndTransaction without this call rolls them back.
        db.setTransactionSuccessful();
    }

    /**
     * End a transaction
     * @param name
     */
    @JavascriptInterface
    public void EndTransaction(String name) {
        SQLiteDatabase db = databases.get(name);
        db.endTransaction();
    }

    /**
     * Execute a sql statement returning a json string
     * @param name
     * @param sql
     * @param arguments
     * @return
     */
    @JavascriptInterface
    public String ExecuteQuery(String name, String sql, String arguments) {
        json.setLength(0);
        try {
            SQLiteDatabase db = databases.get(name);
            //Handle insert ... //. Example: update emp set name=?,age=?. #1 arg: "[\"Frind1\",2]"   Substituting ? with arg's
            Object [] params = null;
            // The arguments arrive as JSON text, and "{}" means no parameters. Wrapping them as
            // the value of 'params' lets one JSONObject parse either an array or an object. For
            // example "[\"Frind1\",2]" becomes params {"Frind1", 2}.
            if (arguments != null && !arguments.equals("{}")) {
                JSONObject  o = new JSONObject("{'params':"+ arguments + "}");
                Object paramsJ = o.opt("params");
                if (paramsJ instanceof JSONArray) {
                    JSONArray paramsJA = (JSONArray)paramsJ;
                    params = new Object[paramsJA.length()];
                    for (int i = 0; i<paramsJA.length(); i++) {
                        params[i] = paramsJA.get(i);
                    }
                }
                else if (paramsJ instanceof JSONObject) {
                    JSONObject paramsJO = (JSONObject)paramsJ;
                    // This is the array-like object form, such as {"0":"a","1":5,"length":2}. The
                    // array is sized from "length", and the loop runs length()-1 times because one
                    // of the keys is "length" itself.
                    params = new Object[paramsJO.getInt("length")];
                    for (int i = 0; i<paramsJO.length()-1; i++) {
                        params[i] = paramsJO.get(String.valueOf(i));
                    }
                }

            }
            if (params != null) {
                Object value;
                // Placeholders are replaced textually. The scan tracks single-quoted literals so
                // that a ? inside one is left alone. Strings are quoted with their inner quotes
                // doubled, and other values are written with toString. For example "update emp set
                // name=?,age=?" with ["O'Neil",2] gives "update emp set name='O''Neil',age=2".
                StringBuilder newSql = new StringBuilder(sql);
                boolean inQuote = false;
                int parIndex = 0;
                for (int i=0;i<newSql.length();i++) {
                    if (newSql.charAt(i) == '\'') {
                        if (!inQuote) {
                            inQuote = true;
                        }
                        else {
                            inQuote = false;
                        }
                    }
                    else if (newSql.charAt(i) == '?' && !inQuote) {
                        value = params[parIndex];
                        if (value instanceof String) {
                            value = "'" + ((String) value).replaceAll("'", "''") + "'";
                        }
                        newSql.replace(i,i+1,value.toString());
                        parIndex++;
                        // This skips past the inserted text so its quotes are not rescanned, and
                        // the -1 offsets the loop's own i++.
                        i += value.toString().length() - 1;
                    }
                }
                sql = newSql.toString ();
            }
            sql = sql.trim();
            // The first six characters decide between a query and a plain statement. A statement
            // shorter than six characters throws here and comes back as the error string.
            if (sql.substring(0,6).compareToIgnoreCase("SELECT") == 0) {
                Cursor rs = db.rawQuery(sql, null);
                rs.moveToFirst();
                // The reply has the form [["col1","col2"],[v1,v2],...]. The header is written only
                // with the first row, so an empty result returns "[]" without column names.
                json.append('[');
                //Write column names
                int c, r;
                int nr = rs.getCount();
                int nc = rs.getColumnCount();
                for (r = 0; r<nr; r++) {
                    if (r == 0) {
                        json.append('[');
                        for (c = 0; c < nc; c++) {
                            if (c > 0)
                                json.append(',');
                            json.append('"').append(rs.getColumnName(c)).append('"');
                        }
                        json.append(']');
                    }
                    json.append(",[");
                    for (c = 0; c < nc; c++) {
                        if (c > 0)
                            json.append(',');
                        switch (rs.getType(c)) {
                        case Cursor.FIELD_TYPE_NULL:
                            json.append("null");
                            break;
                        case Cursor.FIELD_TYPE_BLOB: // read as text, as WebSQL does
                        case Cursor.FIELD_TYPE_STRING:
                            // Blob bytes are turned into text with the platform default charset.
                            String s = rs.getType(c) == Cursor.FIELD_TYPE_BLOB ? new String(rs.getBlob(c)) : rs.getString(c);
                            json.append('"');
                            int lastPos = 0;
                            for (int i=0;i<s.length ();i++) {
                                char ch = s.charAt (i);
                                if (Character.isISOControl (ch)) {
                                    if (lastPos < i)
                                        json.append(s.substring(lastPos, i));
                                    lastPos = i+1;
                                    json.append("\\u").append (String.format ("%04x", (int)ch));
                                }
                                else if (ch == '"' || ch == '\\') {
                                    if (lastPos < i)
                                        json.append(s.substring(lastPos, i));
                                    lastPos = i+1;
                                    json.append('\\').append(ch);
                                }
                            }
                            // lastPos stays 0 only when nothing was escaped, and then the string
                            // is appended unchanged.
                            if (lastPos == 0)
                                json.append(s);
                            else
                                json.append (s.substring (lastPos));
                            json.append('"');
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            json.append(rs.getDouble(c));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            json.append(rs.getLong(c));
                            break;
                        }
                    }
                    json.append(']');
                    rs.moveToNext();
                }
                json.append(']');
                rs.close();
            }
            else {
                //Exec raw
                db.execSQL(sql);
            }
        } catch (Exception e) {
            //Return the error string, in place of any rows written
            json.setLength(0);
            // A failure discards any rows already written and returns a JSON string literal. A
            // statement that is not a SELECT returns an empty string on success, so the first
            // character tells success and error apart.
            json.append(JSONObject.quote(e.getLocalizedMessage()));
        }
        return json.toString();
    }

    /**
     * Close the database and frees relative resources.
     * @param name
     */
    @JavascriptInterface
    public void CloseDatabase(String name) {
        SQLiteDatabase db = databases.remove(name);
        db.close();
    }

    /**
     * Return the nr of rows affected by last operation.
     * @param name
     * @return
     */
    @JavascriptInterface
    public int RowsAffected(String name) {
        SQLiteDatabase db = databases.get(name);
        int nrec;
        // SQLite's changes() counts the rows changed by the latest INSERT, UPDATE or DELETE on
        // this connection.
        Cursor rs = db.rawQuery("SELECT changes()", null);
        rs.moveToFirst();
        nrec = rs.getInt(0);
        rs.close();
        return nrec;
    }

    /**
     * Retrieve a string containing javascript code not yet executed.
     * @return
     */
    @JavascriptInterface
    public String PendingJS () {
        return Glb.getViewController ().mainSvc.WebUI.GetPendingJS();
    }
}
