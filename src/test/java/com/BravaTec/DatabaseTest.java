/*
 * Tests the AndroidShell object the web view exposes to pages for local SQL databases. Each test
 * takes the shell from the web view's JavaScript interfaces, opens "db", whose answer is the
 * database file's path, and creates table T. ExecuteQuery answers empty text on success, a JSON
 * array whose first row holds the column names for a select, and a JSON-quoted message on error;
 * its arguments come as a JSON array or as an object with numbered keys and a length.
 */
package com.BravaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

// Local SQL databases, as pages call AndroidShell
public class DatabaseTest extends AppTest {
    private AndroidShell shell;

    @Before
    public void openDatabase() {
        shell = (AndroidShell) shadowOf(svc.WebUI).getJavascriptInterface(AndroidShell.interfaceName);
        assertEquals(activity.getDatabasePath("db").getPath(), shell.OpenDatabase("db", "1.0", "Test", 1000));
        assertEquals("", shell.ExecuteQuery("db", "CREATE TABLE T (ID INTEGER, NAME TEXT, V REAL)", null));
    }

    @Test
    public void everyProcessOpensTheSameFileAndCloseClosesIt() {
        assertTrue(activity.getDatabasePath("db").isFile());
        // Creating a worker service must leave the global view controller's service mapping "db"
        // to the same file as the activity.
        Robolectric.buildService(WorkerService.Worker1.class).create();
        assertEquals(activity.getDatabasePath("db").getPath(), Glb.getViewController().mainSvc.dbSQLiteDBPath("db"));
        // Points the global app back at the activity before closing, since the worker service was
        // created after it.
        Glb.theApp = activity;
        shell.CloseDatabase("db");
        // After CloseDatabase a query answers a quoted error text instead of rows.
        assertTrue(shell.ExecuteQuery("db", "SELECT * FROM T", null).startsWith("\""));
    }

    @Test
    public void statementsTakeArgumentsAndSelectsAnswerRows() {
        // Arguments as a JSON array, with an escaped quote kept inside the text value.
        assertEquals("", shell.ExecuteQuery("db", "INSERT INTO T VALUES (?, ?, ?)", "[1, \"a\\\"b\", 1.5]"));
        // The same insert with an array-like object: keys "0" to "2" in order, length 3, and a
        // null value.
        assertEquals("", shell.ExecuteQuery("db", "INSERT INTO T VALUES (?, ?, ?)", "{\"0\": 2, \"1\": \"c\", \"2\": null, \"length\": 3}"));
        // Values keep their SQL types in the answer: integer 1, text, real 1.5 and null.
        assertEquals("[[\"ID\",\"NAME\",\"V\"],[1,\"a\\\"b\",1.5],[2,\"c\",null]]", shell.ExecuteQuery("db", "SELECT * FROM T ORDER BY ID", "{}"));
        shell.ExecuteQuery("db", "UPDATE T SET V = 2", null);
        assertEquals(2, shell.RowsAffected("db"));
        // A blob value such as X'41' comes back as text.
        assertEquals("[[\"B\"],[\"A\"]]", shell.ExecuteQuery("db", "SELECT X'41' AS B", null));
        assertTrue(shell.ExecuteQuery("db", "SELECT * FROM U", null).startsWith("\"no such table: U"));
    }

    @Test
    public void questionMarksInQuotesAndQuotesInValuesStayText() {
        // The question mark inside the quoted literal is not a placeholder, so 3 and 4 bind to ID
        // and V; V being REAL, 4 comes back as 4.0.
        shell.ExecuteQuery("db", "INSERT INTO T VALUES (?, 'what?', ?)", "[3, 4]");
        shell.ExecuteQuery("db", "INSERT INTO T VALUES (?, ?, ?)", "[5, \"it's ?\", 6]");
        assertEquals("[[\"NAME\",\"V\"],[\"what?\",4.0],[\"it's ?\",6.0]]", shell.ExecuteQuery("db", "SELECT NAME, V FROM T ORDER BY ID", null));
    }

    @Test
    public void onlyCommittedWorkIsKept() {
        // The first insert is committed before EndTransaction and stays; the second transaction
        // ends without a commit, so row 2 is dropped.
        shell.BeginTransaction("db");
        shell.ExecuteQuery("db", "INSERT INTO T (ID) VALUES (1)", null);
        shell.CommitTransaction("db");
        shell.EndTransaction("db");
        shell.BeginTransaction("db");
        shell.ExecuteQuery("db", "INSERT INTO T (ID) VALUES (2)", null);
        shell.EndTransaction("db");
        assertEquals("[[\"ID\"],[1]]", shell.ExecuteQuery("db", "SELECT ID FROM T", null));
    }

    @Test
    public void scriptsWaitingForThePageAreHandedOutOneAtATime() {
        // Idling the main looper lets ExecuteJS queue its scripts; PendingJS then hands them out
        // in order, one per call, and empty text when none are left.
        svc.ExecuteJS("first()");
        svc.ExecuteJS("second()");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first()", shell.PendingJS());
        assertEquals("second()", shell.PendingJS());
        assertEquals("", shell.PendingJS());
    }
}
