/*
 * Drives the SYNC command against a local HTTP handler started through serve. The handler decodes
 * each request's urlencoded form into a map kept in posted, and answers with the next string from
 * answers, so a test lists one server reply per round. Before each test the page's JavaScript
 * bridge opens sync.db, creates ITEMS and the ZZ_SYNC table, and seeds one pending update of item
 * 9. Tests then check the posted forms, the script event handed to the page, the rows left behind,
 * and the SYNC_PROGRESS, SYNC_TIMES and SYNC_ERRORS commands.
 */
package com.BravaTec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

// Synchronization with the server, on a database made as a page makes it
public class SyncTest extends AppTest {
    /**
     * Metadata for ITEMS with its two column lists kept in step. The decimal test widens both
     * lists together with replace.
     */
    private static final String MD = "<md table=\"main.ITEMS\" dbcodes=\"ID,NAME\" pk=\"1\" types=\"1,3\" dna=\"ITEMS\"/>";
    private final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<String>();
    /**
     * Written by the request handler and read by the test, hence concurrent collections.
     */
    private final List<Map<String, String>> posted = new CopyOnWriteArrayList<Map<String, String>>();
    private AndroidShell shell;

    @Before
    public void makeDatabaseAndServer() throws Exception {
        serve(ex -> {
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : new String(Glb.readBytes(ex.getRequestBody()), UTF_8).split("&"))
                form.put(URLDecoder.decode(pair.split("=")[0], UTF_8), URLDecoder.decode(pair.split("=")[1], UTF_8));
            posted.add(form);
            answer(ex, 200, answers.poll());
        });
        shell = (AndroidShell) shadowOf(svc.WebUI).getJavascriptInterface(AndroidShell.interfaceName);
        shell.OpenDatabase("sync.db", "1", "Sync", 0);
        sql("CREATE TABLE ITEMS (ID INTEGER PRIMARY KEY, NAME TEXT)");
        sql("CREATE TABLE ZZ_SYNC (ID INTEGER PRIMARY KEY, DNA TEXT, STATUS TEXT, CONTENT TEXT, DOCDOM TEXT, TS TEXT)");
        // Row 1 holds sync state. After a completed sync the variations test expects its DNA to
        // hold the last maxid, DOCDOM the dom and CONTENT the lastdoc.
        sql("INSERT INTO ZZ_SYNC VALUES (1, '0', '.', '', '', '')");
        sql("INSERT INTO ITEMS VALUES (9, 'nine')");
        // A pending update (STATUS 'U') of item 9, keyed in DNA by table and quoted id, with its
        // column values as P1 and P2 in CONTENT.
        sql("INSERT INTO ZZ_SYNC VALUES (2, 'ITEMS\"9\"', 'U', '<do P1=\"9\" P2=\"nine\"/>', '', '')");
    }

    private String sql(String sql) {
        return shell.ExecuteQuery("sync.db", sql, null);
    }

    // Runs a sync whose server answers these rounds; the scripts the page gets
    private String sync(String... rounds) throws Exception {
        answers.addAll(Arrays.asList(rounds));
        // USER is u&"1 URL-encoded, which must reach SYNCDATA XML-escaped as u&amp;&quot;1. The
        // command answers "" at once, and the outcome arrives later as an IDEvent script.
        assertEquals("", command("SYNC&URL=" + base + "sync&USER=u%26%221&PWD=p&DB=sync.db&FORMAT=2&TIMEOUT=5"));
        return waitForScript("new IDEvent(\"SYNC\"");
    }

    @Test
    public void syncPostsTheFormAndGivesThePageTheEvent() throws Exception {
        String js = sync("<ss maxid=\"1\" dom=\"\" lastdoc=\"L\"/>");
        assertTrue(js.contains("new IDEvent(\"SYNC\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"1\", \"0\", \"\", 0, null, null, 0);"));
        assertEquals(new HashSet<String>(Arrays.asList("SYNCDATA", "WCI", "FTR")), posted.get(0).keySet());
        // FTR carries the FORMAT=2 given to the command.
        assertEquals("2", posted.get(0).get("FTR"));
        assertTrue(posted.get(0).get("SYNCDATA").startsWith("<ss username=\"u&amp;&quot;1\" password=\"p\" dom=\"\""));
    }

    @Test
    public void variationsGoUpAndServerDocumentsComeDownOverRounds() throws Exception {
        // Round one says completed="no", so a second post follows. Round two updates item 1 to
        // "uno" and deletes item 9, leaving only [1,"uno"] in ITEMS.
        sync("<ss maxid=\"5\" dom=\"D\" lastdoc=\"L1\" completed=\"no\">" + MD + "<do ss_dna=\"main.ITEMS\" ss_stt=\"I\" ss_id=\"1\" P1=\"1\" P2=\"one\"/></ss>",
                "<ss maxid=\"6\" dom=\"D\" lastdoc=\"L2\"><do ss_dna=\"main.ITEMS\" ss_stt=\"U\" ss_id=\"2\" P1=\"1\" P2=\"uno\"/><do ss_dna=\"main.ITEMS\" ss_stt=\"D\" ss_id=\"3\" P1=\"9\"/></ss>");
        assertTrue(posted.get(0).get("SYNCDATA").contains("<do ss_id=\"2\" ss_dna=\"ITEMS&quot;9&quot;\" ss_stt=\"U\" P1=\"9\" P2=\"nine\"/>"));
        // The second post echoes round one's dom and lastdoc and carries no variation, since item
        // 9's update already went up in the first post.
        assertTrue(posted.get(1).get("SYNCDATA").contains("dom=\"D\" lastdoc=\"L1\""));
        assertFalse(posted.get(1).get("SYNCDATA").contains("<do "));
        assertEquals("[[\"ID\",\"NAME\"],[1,\"uno\"]]", sql("SELECT * FROM ITEMS"));
        // The pending row is gone and only the state row is left. TS > '2000' is a text comparison
        // that checks a timestamp was written without fixing its value.
        assertEquals("[[\"DNA\",\"DOCDOM\",\"CONTENT\",\"STATUS\",\"dated\"],[\"6\",\"D\",\"L2\",\".\",1]]", sql("SELECT DNA, DOCDOM, CONTENT, STATUS, TS > '2000' AS dated FROM ZZ_SYNC"));
    }

    @Test
    public void progressTimesAndErrorsOfTheLastSync() throws Exception {
        sync("<ss maxid=\"1\" dom=\"\" lastdoc=\"L\" elapsedMS=\"0\">" + MD + "<do ss_dna=\"main.ITEMS\" ss_stt=\"U\" ss_id=\"5\" ss_err=\"1\" P1=\"9\" P2_err=\"bad &amp;quot;name&amp;quot;\"/>"
                + "<do ss_dna=\"main.ITEMS\" ss_stt=\"I\" ss_id=\"6\" P1=\"7\" P2_err=\"x\"/></ss>");
        assertEquals("1.0", command("SYNC_PROGRESS"));
        assertEquals("-1.0", command("SYNC_PROGRESS&ABORT=1"));
        assertTrue(command("SYNC_TIMES").matches("\\{\"server\": 0, \"network\": \\d+, \"client\": -?\\d+, \"final\": 1 \\}"));
        // The row with ss_err is reported with its key as "ITEMS,9" and its error attribute kept.
        assertTrue(command("SYNC_ERRORS").contains("<server><do P2_err=\"bad &quot;name&quot;\" ss_dna=\"ITEMS,9\"/></server>"));
        // The second row has only a P2_err and no ss_err, yet it is still inserted.
        assertEquals("[[\"ID\"],[7]]", sql("SELECT ID FROM ITEMS WHERE ID = 7"));
    }

    @Test
    public void aServerErrorRollsBack() throws Exception {
        // A server error gives "0" in the event and leaves ZZ_SYNC as seeded, so the pending
        // update survives.
        assertTrue(sync("<ss error=\"boom\"/>").contains("RD3_Glb.EVENT_ACTIVE, \"\", \"0\""));
        assertEquals("[[\"ID\",\"DNA\"],[1,\"0\"],[2,\"ITEMS\\\"9\\\"\"]]", sql("SELECT ID, DNA FROM ZZ_SYNC"));
        // A reply that is not XML also ends with "0".
        assertTrue(sync("oops", "<ss maxid=\"1\" dom=\"\" lastdoc=\"L\"/>").contains("RD3_Glb.EVENT_ACTIVE, \"\", \"0\""));
    }

    @Test
    public void resyncedTextIsDecodedAndADecimalCommaRead() throws Exception {
        sql("ALTER TABLE ITEMS ADD PRICE REAL");
        sync("<ss maxid=\"1\" dom=\"\" lastdoc=\"\">" + MD.replace("NAME", "NAME,PRICE").replace("1,3", "1,3,5") + "<do ss_dna=\"main.ITEMS\" ss_stt=\"I\" ss_id=\"0\" P1=\"4\" P2=\"a &amp;amp; &amp;quot;b&amp;quot; &amp;#233;&amp;lt;\" P3=\"1,5\"/></ss>");
        // The XML parser removes one level of escaping, and the sync decodes the entities that
        // remain: &amp;amp; becomes &, and &amp;#233; becomes é. The decimal comma in "1,5" is
        // stored as the real 1.5.
        assertEquals("[[\"NAME\",\"PRICE\"],[\"a & \\\"b\\\" \u00e9<\",1.5]]", sql("SELECT NAME, PRICE FROM ITEMS WHERE ID = 4"));
    }
}
