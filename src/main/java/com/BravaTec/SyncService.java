/*
 * Pulls document variations from a server into a local SQLite database and pushes pending local
 * changes back in the same exchange. SyncToServer reads the sync cursor from ZZ_SYNC row ID=1 and
 * builds an XML request holding credentials, local rows from GetClientVariations and resync
 * requests. It sends the request through MainSvc.HTTPREQ and parses the reply; ProcessAndSave
 * stores each "md" element as TableMD metadata and passes other elements to ProcessVariation,
 * which runs the DELETE, UPDATE or INSERT OR REPLACE that TableMD builds. Each round runs in its
 * own transaction and repeats until the server reports completion or an abort is set. Progress,
 * the abort flag and timing counters are shared with polling threads under the instance lock, and
 * the database is closed at the end, so SetSyncDB must be called before every SyncToServer.
 */
package com.BravaTec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Synchronizes the local SQLite database with the server
 */
public class SyncService {
	/**
	 * Supplies the database path, the HTTP transport, the GUID sent in dnid and the JavaScript
	 * call that fires the final SYNC event.
	 */
	protected Service MainSvc = null;
	public SQLiteDatabase DB = null;
	/**
	 * Set once a DO_SCHEME or DO_PROPSCHEME element is applied, and reported as "1" or "0" in the
	 * final SYNC event.
	 */
	protected boolean ResetSchemaCache = false;
	
	/**
	 * StringToValue turns an attribute whose value equals this marker into SQL null.
	 */
	public static final String NULL_Marker = "~~NULL~~";
	/**
	 * Bit values combined in SessionFlags; FL_SYNCME gates applying server data and FL_SYNCPARTNER
	 * gates sending local variations.
	 */
	public static final int FL_SYNCME = 0x1;
	public static final int FL_SYNCPARTNER = 0x2;
	public static final int FL_RESYNCPARTNER = 0x4;
	public static final int FL_USEOPTLOCK = 0x8;
	
	public String ServerURL = "";
	public String ClientUsername = "";
	public String ClientPassword = "";
	public boolean IsSynchronizing = false;
	/**
	 * Sent as the FTR request parameter; ConnectionTimeout is sent as ID_TIMEOUT only when it is
	 * positive.
	 */
	public int ResponseFormat = 0;
	public int ConnectionTimeout = 0;
	
	/**
	 * Class names sent as rs elements and used to hold back matching local rows; cleared on a full
	 * download or resync reply and at the end of every sync.
	 */
	protected LinkedList ClassToResync = new LinkedList();
	/**
	 * Both lists are children of one root element, rebuilt at the start of each sync, so errors
	 * from an earlier sync are dropped.
	 */
	protected Element ErrList = null;
	protected Element ServerErrList = null;
	protected int SessionFlags = 0;
	protected Date StartSyncTS;
	/**
	 * Sent as the max attribute; when it is 0 and no total is known, the documents in the reply
	 * are counted to obtain a total.
	 */
	public int MaxDocuments = 0;
	public int TotalDocuments = -1; // -1 means unknown
	public int ActualDocument = 0;
	public boolean Aborted = false;
	public boolean Completed = false;
	public boolean PreCount = false;
	public int ProcessedDocs = -1;
	public String LastDocument = "";
	
	/**
	 * Keyed by the md element's table attribute; ProcessVariation looks entries up by a document's
	 * ss_dna, and the keys are listed in the final event.
	 */
	protected HashMap<String,TableMD> MDMap = new HashMap<String,TableMD>();
	
	/**
	 * Milliseconds; they stay -1 until ClearPartialCounters sets them to 0 at the start of a sync.
	 */
	protected int ServerElapsedTime = -1;
	protected int NetworkElapsedTime = -1;
	protected int ClientElapsedTime = -1;
	protected int TotalChanges = -1;
	
	/**
	 * Fraction below 1 while running, 1 when finished and -1 once an abort has been requested.
	 */
	protected float iProgress = 0;
	protected int iProgressTotal = 0;
	
	/**
	 * Constructor
	 */
	public SyncService(Service MSvc) {
		// ResetSessionFlags sets the eight low bits, so every segmentation starts active.
		MainSvc = MSvc;
		ResetSessionFlags();
	}
	
	/**
	 * Get current progress, optionally requesting an abort
	 * @param Abort
	 * @return progress, -1 if aborted
	 */
	public float GetProgress(boolean Abort) {
		// An abort is sticky: passing false never clears a true Aborted, only ClearPartialCounters
		// does. The loop checks Aborted at the start of each round, so the round in progress still
		// finishes.
		synchronized(this) {
			if (!Aborted)
				Aborted = Abort;
		    if (Aborted)
		    	iProgress = -1;
			return iProgress;		
		}		
	}
	
	/**
	 * Set progress information
	 * @param Current
	 * @param Total
	 */
	public void SetProgress(int Current, int Total) {
		// A Total of -1 keeps the previous total. Example: Current 150 and Total 400 give 0.375;
		// the cap keeps the value below 1, and only the end of SyncToServer sets 1.
		synchronized(this) {
			if (Total != -1)
				iProgressTotal = Total;
			iProgress = Math.min(((float)Current/iProgressTotal),0.99999995f);						
		}
	}
	
	/**
	 * Set database file
	 * @param Filename
	 */
	public void SetSyncDB(String Filename) {
		// On failure the error is only logged and DB keeps its previous value, which is null after
		// a finished sync, so SyncToServer aborts at once.
		String dbPath = MainSvc.dbSQLiteDBPath(Filename);
        try {
            DB = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        } catch (Exception ex) {
        	Glb.DLog(String.format("[SyncService::SetSyncDB] Can't open database with path = %s. Error = %s", dbPath, ex.getLocalizedMessage()));
        }
	}
		
	/**
	 * Reset all class segmentations flags
	 */
	public void ResetSessionFlags() {
		// 255 sets bits 0 to 7, which covers all four FL_ constants.
		SessionFlags = 255;
	}
	
	/**
	 * Test if specified segmentations are active
	 * @param Flag
	 * @return
	 */
	public boolean TestSessionFlag(int Flag) {
		// True when any bit of Flag is set, so a combined mask passes if at least one of its
		// segmentations is active.
		return (SessionFlags & Flag) != 0;	
	}
	
	/**
	 * Reset specified class segmentation flag
	 * @param Flag
	 */
	public void ResetSessionFlag(int Flag) {
		SessionFlags &= (~Flag);		
	}
	
	/**
	 * Set specified class segmentation flag
	 * @param Flag
	 */
	public void SetSessionFlag(int Flag) {
		SessionFlags |= Flag;							
	}
	
	/**
	 * Reset all partial counters
	 */
	protected void ClearPartialCounters() {
		// ProcessedDocs starts at 0 here rather than -1, so ProcessVariation counts from zero.
		synchronized(this) {
			TotalDocuments = -1;
			ActualDocument = 0;
			Aborted = false;
			Completed = false;
			ProcessedDocs = 0;
			ServerElapsedTime = 0;
			NetworkElapsedTime = 0;
			ClientElapsedTime = 0;
			TotalChanges = 0;
		}
	}
	
	/**
	 * Synchronize with server
	 */
	public void SyncToServer() {
		Element root;
		Document xml;
		boolean rok, allok;
		StringBuffer sb;
		HashMap<String,String> HTTPparams;
		String ris;
		String sql;
		Cursor RS;
		int from;
		String ts, dom, doc;
		
		// Start time used for ClientElapsedTime and for the final duration log.
		StartSyncTS = new java.util.Date();
		iProgress = 0;
		MDMap.clear();
		IsSynchronizing = true;
		ResetSchemaCache = false;
		ClearPartialCounters();
		rok = true;
		allok = true;
		Glb.DLog("[SyncService::SyncToServer] Starting synchronization");
		
		try
		{
			// The labeled block lets every exit path leave the round loop with one break, and the
			// finally still runs.
			lb_sync: 
			{
				try
				{
					// Initialize error list elements
					xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
					root = xml.createElement("root"); 
				    xml.appendChild(root);
				    ErrList = xml.createElement("client"); root.appendChild(ErrList);
				    ServerErrList = xml.createElement("server"); root.appendChild(ServerErrList);
				    
				    // Abort if no database is open
					if (DB == null)
					{
						synchronized(this) {
							Aborted = true;
						}
						// Leaving here skips the loop, but the finally still fires the SYNC event.
						break lb_sync;
					}
					
					// Each iteration is one request and reply round.
					while(true)
					{
						if (Completed || Aborted)
							break lb_sync;
						
					    // Writes of a round become permanent only through setTransactionSuccessful
					    // at its end; the abort and exception paths end the transaction without
					    // it.
					    DB.beginTransaction();
					    
						from = 0; dom = ""; ts = ""; doc = ""; 
						// Row ID=1 with STATUS '.' holds the cursor: server max id, domain,
						// timestamp and last document. Without it, from is 0 and the strings are
						// empty.
						sql = "select DNA,DOCDOM,TS,CONTENT from ZZ_SYNC where ID=1 and STATUS='.'";
						RS = DB.rawQuery(sql, null);
						if (RS.getCount() > 0) 
						{
							RS.moveToFirst();
							from = RS.getInt(0); dom = RS.getString(1); ts = RS.getString(2); doc = RS.getString(3);
						}
						RS.close();
						
						Glb.DLog(String.format("[SyncService::SyncToServer] Start synchronization from ID = %d", from));
						Glb.DLog(String.format("[SyncService::SyncToServer]   Server = %s", ServerURL));
						Glb.DLog(String.format("[SyncService::SyncToServer]   UserName = %s", ClientUsername));
						Glb.DLog("[SyncService::SyncToServer]   Password = ********");
						Glb.DLog(String.format("[SyncService::SyncToServer]   Last Dom = %s", dom));
						Glb.DLog(String.format("[SyncService::SyncToServer]   Last Doc = %s", doc));
						Glb.DLog(String.format("[SyncService::SyncToServer]   Time Stamp = %s", ts));
						Glb.DLog(String.format("[SyncService::SyncToServer]   Pre Count = %b", PreCount));
						
						// Text values go through HTMLEncode; ts is written exactly as stored, and
						// from and max are numbers.
						sb = new StringBuffer();
						sb.append("<ss username=\"" + Glb.HTMLEncode(ClientUsername) + "\" ");
						sb.append("password=\"" + Glb.HTMLEncode(ClientPassword) + "\" ");
						sb.append("dom=\"" + Glb.HTMLEncode(dom) + "\" ");
						sb.append("lastdoc=\"" + Glb.HTMLEncode(doc) + "\" ");
						sb.append("ts=\"" + ts + "\" ");
						sb.append("native=\"1\" ");
						sb.append("from=\"" + from + "\" ");
						if (PreCount)
							sb.append("precount=\"1\" ");
						if (!Glb.getDevNotifID().equals(""))
						{
							// Combines the device notification id with the service GUID.
							String dnid = String.format("AND_%s_%s", Glb.getDevNotifID(), MainSvc.GUID);
							sb.append("dnid=\"" + dnid + "\" ");
						}
						sb.append("max=\"" + MaxDocuments + "\">");
						
						// Elenco DNA sui quali effettuare la sinronizzazione 
						if (TestSessionFlag(FL_SYNCPARTNER))
							GetClientVariations(sb);
						
						// Richieste di risincronizzazioni 
						ListIterator li = ClassToResync.listIterator();
						while(li.hasNext())
						{ 
							String s = (String)li.next();
							sb.append("<rs cls=\"" + Glb.HTMLEncode(s) + "\" />");
						}
						sb.append("</ss>");
										
						// Send XML to server				
						HTTPparams = new HashMap<String,String>();
						HTTPparams.put("SYNCDATA", sb.toString());
						HTTPparams.put("WCI", "SYNC");
						HTTPparams.put("FTR", Integer.toString(ResponseFormat));
						HTTPparams.put("ID_RESPONSETYPE", "TEXT");
						HTTPparams.put("URL", ServerURL);
						if (ConnectionTimeout>0)
							HTTPparams.put("ID_TIMEOUT", Integer.toString(ConnectionTimeout));
						// The measured HTTP duration is later split into server and network time.
						java.util.Date startHttpRequest = new java.util.Date();
						ris = MainSvc.HTTPREQ(HTTPparams, false);
						java.util.Date endHttpRequest = new java.util.Date();
						Glb.DLog(String.format("[SyncService::SyncToServer] Received %d bytes from server", ris.length()));
						// The body is logged only in debug mode and only below 20000 characters.
						if (ris.length() < 20000 && Glb.debug)
							Glb.DLog(String.format("[SyncService::SyncToServer] Content = %s", ris)); 
						
						// Parse response
						Element rn = null;						
						try
						{
							// A parse failure leaves rn null, which the else branch below treats
							// as an abort.
							xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(ris)));
							rn = xml.getDocumentElement();
						}
						catch(Exception ex) { Glb.DLog("[SyncService::SyncToServer] Parse XML failed"); }
						if (rn != null && rn.getNodeName().equals("ss"))
						{							
							// Update elapsed times
							UpdateElapsedTimes(rn, (int)(endHttpRequest.getTime()-startHttpRequest.getTime()));
							
							// On error abort the while loop
							if (!CheckResponse(rn, "SyncToServer"))
							{
								synchronized(this) {
									Aborted = true;
									allok = false;
								}
								// The transaction ends without being marked successful, so nothing
								// from this round is committed.
								DB.endTransaction();
								break lb_sync;
							}
							
	    					// In case of first download or resync everything
							if (!PreCount && (rn.getAttribute("lastdoc").length() == 0 || rn.getAttribute("resync").equals("yes")))
		    					ClassToResync.clear();
							
		    				// Process and save documents
							if (PreCount)
							{
								// Retrieve the number of documents to be downloaded
								TotalDocuments = Integer.valueOf(rn.getAttribute("total"));
								// The next round becomes a normal download round.
								PreCount = false;
							}
							else if (TotalDocuments == -1 && MaxDocuments == 0)
							{
								// Count the number of documents received
								TotalDocuments = 0;
								NodeList nodeList = rn.getChildNodes();
								for(int i = 0, nc = nodeList.getLength(); i < nc; i++)
								{ 
									Node xn = nodeList.item(i);
									if (xn.getNodeName().equals("do"))
										if (xn instanceof Element && !((Element)xn).getAttribute("ss_err").equals("2"))
											TotalDocuments++;
								}
							}
							
							// Show starting message
							if (TotalDocuments != -1)
	    						Glb.DLog(String.format("[SyncService::SyncToServer] Total documents to sync = %d", TotalDocuments));
							
							if (TestSessionFlag(FL_SYNCME))							
	    						rok = ProcessAndSave(rn, "", 11);
							// A missing completed attribute, or any value but "no", counts as
							// completed.
							Completed = !(rn.getAttribute("completed").equals("no"));
	    					// allok accumulates across rounds, so one failed round marks the whole
	    					// sync as failed.
	    					allok = allok && rok && !Aborted;				
														
	    					// Update ZZ_SYNC with last info
							String idps = "update ZZ_SYNC set DNA=?, DOCDOM=?, TS=?, CONTENT=? where ID=1";
							Object[] args = new Object[4];							
							args[0] = rn.getAttribute("maxid");
							args[1] = rn.getAttribute("dom");
							SimpleDateFormat f = new SimpleDateFormat();
							f.applyPattern("yyyy-MM-dd HH:mm:ss");
							args[2] = (Completed && allok) ? f.format(new java.util.Date()) : ts;
							args[3] = rn.getAttribute("lastdoc");
							DB.execSQL(idps, args);
							// Removes every pending local row, the ones held back for resync
							// included, so none is sent again.
							DB.execSQL("delete from ZZ_SYNC where STATUS NOT IN ('.','0','1','2')");
							Glb.DLog(String.format("[SyncService::SyncToServer] End synchronization. Server MaxID=%s", rn.getAttribute("maxid")));
																				
							if (!Completed)
							{
								Glb.DLog("[SyncService::SyncToServer] Synchronization is not yet completed. Running again.");
								Glb.DLog(String.format("[SyncService::SyncToServer]   Aborted = %b", Aborted));
							}
						}
						else
						{
							// Not an answer of the server: abort, as sending the request again gets the same
							synchronized(this) {
								Aborted = true;
								allok = false;
							}
						}
						DB.setTransactionSuccessful();
   			    		DB.endTransaction();						
					}	
				}
				catch(Exception ex)
				{
					Glb.DLog(String.format("[SyncService::SyncToServer] Error: %s, %s", ex.toString(), ex.getLocalizedMessage()));
					// Rolls back the round's uncommitted writes before the abort is recorded.
					DB.endTransaction();
					synchronized(this) {
						Aborted = true;
					}
					allok = false;
				}
			}
		}
		finally {
			if (DB != null)
			{
				// The database is closed on every exit path.
				DB.close();
				DB = null;
			}
			
			// Send progress terminated and exit
			synchronized(this) {
				// Pollers see 1 unless Aborted is set, in which case GetProgress returns -1.
				iProgress = 1f;
			}
			IsSynchronizing = false;
			synchronized(this) {
				// Client time is total wall time minus the server and network shares.
				ClientElapsedTime = (int)((new java.util.Date()).getTime() - StartSyncTS.getTime()) - ServerElapsedTime - NetworkElapsedTime;
			}

			// Fire event 
			int totDocs = TotalDocuments != -1 ? TotalDocuments : ProcessedDocs;
			// Arguments: overall result, schema reset flag, comma-joined table names from MDMap,
			// document count and change count.
			String strEvt = "new IDEvent(\"SYNC\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"%s\", \"%s\", \"%s\", %d, null, null, %d);";
			MainSvc.ExecuteJS(String.format(strEvt, (allok ? "1" : "0"), (ResetSchemaCache ? "1" : "0"), TextUtils.join(",", MDMap.keySet()), totDocs, TotalChanges));

			// Reset global variables
			ResetSchemaCache = false;
			ClassToResync.clear();
		}
		
		Glb.DLog(String.format("[SyncService::SyncToServer] Synchronization completed in %.1f seconds", (System.currentTimeMillis() - StartSyncTS.getTime())/1000f));		
	}

	/**
	 * Append the local variations stored in ZZ_SYNC to the request
	 * @param sb
	 */
	protected void GetClientVariations(StringBuffer sb)
	{
		String sql, id, dna, stt, cnt;
		Cursor RS;
		
		// Rows are read in ID order. For an empty result the cursor is already after the last row,
		// so the loop does not run.
		sql = "select ID, DNA, STATUS, CONTENT from ZZ_SYNC where STATUS NOT IN ('.','0','1','2') order by ID";				
		RS = DB.rawQuery(sql, null);
		if (RS.getCount() > 0) 
			RS.moveToFirst();
		while(!RS.isAfterLast())
		{
			id = RS.getString(0); dna = RS.getString(1); stt = RS.getString(2); cnt = RS.getString(3);							
			// The cursor moves before the resync check, so a skipped row does not repeat forever.
			RS.moveToNext();
			
			// Skip documents of classes that are going to be resynchronized
			boolean tors = false;
			ListIterator li = ClassToResync.listIterator();
			while(li.hasNext())
			{ 
				// A row is held back when its DNA contains the class name in double quotes and no
				// "}{" follows that position.
				String s = (String)li.next(); String n = "\"" + s + "\"";
				int p = dna.indexOf(n);
				if (p>-1)
					if (dna.indexOf("}{", p)==-1)
					{ tors = true; break; }
			}
			if (tors)
				continue;
				 			
			// Write ZZ_SYNC info
			sb.append("<do ss_id=\"" + id + "\"");
			sb.append(" ss_dna=\"" +  Glb.HTMLEncode(dna) + "\"");
			sb.append(" ss_stt=\"" + stt + "\"");			
			if (Glb.debug)
				Glb.DLog(String.format("[SyncService::GetClientVariations] Send ID=%s, ST=%s, dna=%s", id, stt, dna));
			if (Glb.debug)
				Glb.DLog(String.format("[SyncService::GetClientVariations] Content = %s", cnt));
			// The first three characters of CONTENT are dropped and the rest is appended right
			// after ss_stt, so it must supply the remaining attributes and the end of the do
			// element; shorter content produces an empty element.
			if (cnt.length() > 3)
				sb.append(cnt.substring(3));
			else
				sb.append("/>");						
		}				
		RS.close();
	}
	
	/**
	 * Process metadata and document variations received from the server
	 * @param rn
	 * @param LocalDomain
	 * @param Reason
	 * @return true if every variation was applied
	 */
	protected boolean ProcessAndSave(Element rn, String LocalDomain, int Reason) {
		
		// Elements are handled in document order, so an md element must come before the documents
		// of its table; a failed variation makes the result false but processing goes on.
		boolean ris = true;
		NodeList nodeList = rn.getChildNodes();
		for(int i = 0, nc = nodeList.getLength(); i < nc; i++)
		{ 
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element xn = (Element)node;
				if (xn.getNodeName().equals("md"))
				{
					TableMD md = new TableMD(xn.getAttribute("table"), xn.getAttribute("dbcodes"), xn.getAttribute("pk"), xn.getAttribute("types"), xn.getAttribute("dna"));
					MDMap.put(xn.getAttribute("table"), md);
				} else {
					boolean ok = ProcessVariation(xn); 
					ris = ris && ok;
					if (ok)
					{
						// ProcessVariation returns true for every non-"do" element, so these names
						// only set the flag and the counter here.
						if (!ResetSchemaCache && (xn.getNodeName().equals("DO_SCHEME") || xn.getNodeName().equals("DO_PROPSCHEME")))
							ResetSchemaCache = true;
						ActualDocument++;
					}
					
					// Update progress bar
					UpdateProgressBar(Reason);
				}
			}
		}
		return ris;
	}
	
	/**
	 * Update progress every 100 documents
	 * @param Reason
	 */
	protected void UpdateProgressBar(int Reason) {
		// Only reason 11 updates progress, and only when ProcessedDocs plus ActualDocument is a
		// multiple of 100. Each applied document raises both, so with TotalDocuments 400, 200
		// applied documents give 400 of 800 steps, 0.5.
		if (Reason == 11)
		{
			if (((ProcessedDocs + ActualDocument) % 100) > 0)
				return;
			synchronized(this) {
				// Refreshes client time so GetElapsedTimes shows a running value during the sync.
				ClientElapsedTime = (int)((new java.util.Date()).getTime() - StartSyncTS.getTime()) - ServerElapsedTime - NetworkElapsedTime;
			}
			int totalSteps;
			if (TotalDocuments == -1)
				totalSteps = ProcessedDocs + ActualDocument + (2 * MaxDocuments); 
			else
				totalSteps = 2 * TotalDocuments;
			SetProgress(ProcessedDocs + ActualDocument, totalSteps);
		}
	}
	
	/**
	 * Apply a single document variation to the database
	 * @param xn
	 * @return true if the variation was applied without errors
	 */
	protected boolean ProcessVariation(Element xn)
	{
		boolean ris = true;
		
		// Any other element name is neither counted nor written and returns true.
		if (xn.getNodeName().equals("do"))
		{
			String dna = xn.getAttribute("ss_dna");
			String stt = xn.getAttribute("ss_stt");
			String sid = xn.getAttribute("ss_id");
			String serr = xn.getAttribute("ss_err");
			// An ss_id of "0" makes StringToValue HTML-decode values of type 3.
			boolean isResync = sid.equals("0");
			
			TableMD MD = MDMap.get(dna);
			
			// Counted before the metadata check, so documents of unknown tables still advance the
			// count.
			if (!serr.equals("2"))
				ProcessedDocs++;
			
			// Check remote DNA
			if (MD == null)
				Glb.DLog(String.format("[SyncService::ProcessVariation] Cannot process data for document %s", dna));
			else {  
				// Process error and save it
				Element docErr = null;
				// A server error entry is created only when ss_err is non-empty and the table has
				// a DNA.
				if (serr.length()>0 && MD.Dna.length() > 0)
				{
					docErr = ServerErrList.getOwnerDocument().createElement("do");
					ServerErrList.appendChild(docErr);
				}
				
				// Process variation
				SparseArray<Object> values;
				// For D, each primary key is read from attribute P<n>, where n is the 1-based
				// column number indexing Types and DbCodes.
				if (stt.equals("D"))
				{					
					String sql = MD.getDeleteSQL();
					Object[] pkValues = new Object[MD.Pks.length];
					for (int i=0; i<MD.Pks.length; i++) {
						int idx = MD.Pks[i];
						pkValues[i] = StringToValue(xn.getAttribute("P" + Integer.toString(idx)), MD.Types[idx-1], isResync);
					}
					if (Glb.debug)
						Glb.DLog(String.format("[SyncService::ProcessVariation] %s, %s", sql,Arrays.toString(pkValues)));
					try {
						DB.execSQL(sql, pkValues);
					} catch (Exception ex) {
						Glb.DLog(String.format("[SyncService::ProcessVariation] Can't execute %s (Params = %s). Error = %s", sql,Arrays.toString(pkValues),ex.getLocalizedMessage()));
						ris = false;
					}
				} else {
					values = new SparseArray<Object>();
					NamedNodeMap attributes = xn.getAttributes();
					// Attributes starting with ss_ or ending with _old are ignored; _err is
					// checked before P<n>, so "P3_err" is a property error and not a value.
					for (int i=0; i<attributes.getLength(); i++) {
						String ns = attributes.item(i).getNodeName();
						String v = attributes.item(i).getNodeValue();
						if (!ns.startsWith("ss_") && !ns.endsWith("_old")) {
							// Check for property error
							if (ns.endsWith("_err")) {
								String np = ns.substring(0, ns.length()-4);
								v = Glb.HTMLDecode(v, true);									
								Glb.DLog(String.format("[SyncService::ProcessVariation] Property %s error: %s", np, v));
								if (docErr != null)
									docErr.setAttribute(ns, v);
								ris = false;
							} else if (ns.startsWith("do_err")) {
								v = Glb.HTMLDecode(v, true);
								Glb.DLog(String.format("[SyncService::ProcessVariation] Document error: %s", v));
								if (docErr != null)
									docErr.setAttribute(ns, v);
								ris = false;
							} else {
			  					int idx = 0;
								// Names such as "P" or "Pabc" keep idx 0 and are ignored.
								if (ns.length() > 1 && ns.startsWith("P")) {
									try {
										idx = Integer.parseInt(ns.substring(1));
									} catch (NumberFormatException ex) {}
								}
								if (idx != 0) {
									// Counts every column value received, across all documents.
									TotalChanges++;
									values.put(idx, StringToValue(v, MD.Types[idx-1], isResync));
								}
							}
						}
					}
					
					// Build the document DNA from the table DNA and the primary key values
					if (MD.Dna.length() > 0) {
						dna = MD.Dna;
						for (int i=0; i<MD.Pks.length; i++)
							dna += "," + values.get(MD.Pks[i]);
						if (docErr != null)
							docErr.setAttribute("ss_dna", dna);
					}
					
					// Skip saving if the server reported an error
					if (serr.equals("2"))
						return ris;
					
					// If the data should be saved on DB
					String sql;
					Object[] bindValues;
					// SparseArray iterates keys in ascending order, the same order getUpdateSQL
					// uses for SET, followed by the primary key values for WHERE. Example: keys
					// 1,2,3 with key 1 as primary key give four bind values.
					if (stt.equals("U")) {
						sql = MD.getUpdateSQL(values);
						bindValues = new Object[values.size() + MD.Pks.length];
						for (int i=0; i<values.size(); i++)
							bindValues[i] = values.valueAt(i);
						for (int i=0; i<MD.Pks.length; i++)
							bindValues[values.size()+i] = values.get(MD.Pks[i]);
					} else {
						// Every status other than U and D becomes an INSERT OR REPLACE.
						sql = MD.getInsertSQL(values);
						bindValues = new Object[values.size()];
						for (int i=0; i<values.size(); i++)
							bindValues[i] = values.valueAt(i);
					}
					if (Glb.debug)
						Glb.DLog(String.format("[SyncService::ProcessVariation] %s, %s", sql, Arrays.toString(bindValues)));
					try {
						DB.execSQL(sql, bindValues);
					} catch (Exception ex) {
						Glb.DLog(String.format("[SyncService::ProcessVariation] Can't execute %s (Params = %s). Error = %s", sql, Arrays.toString(bindValues),ex.getLocalizedMessage()));
						ris = false;
						// A database failure is recorded in the client list, with the exception
						// message as do_err1.
						docErr = ErrList.getOwnerDocument().createElement("do");
						docErr.setAttribute("ss_dna", dna);
						docErr.setAttribute("do_err1", ex.getLocalizedMessage());
						ErrList.appendChild(docErr);
					}
				}
			}
		}
		
		return ris;
	}
	
	/**
	 * Convert a value received from the server to the column type
	 * @param s
	 * @param dbtype_colid
	 * @param decodeStrings
	 * @return
	 */
	private Object StringToValue(String s, int dbtype_colid, boolean decodeStrings) {
		// For types 1 and 5, a value containing '.' or ',' becomes a Double with ',' read as the
		// decimal point ("3,5" gives 3.5), otherwise a Long; a non-numeric value throws and aborts
		// the sync. Other types keep the string as is.
		Object o = s;
		if (NULL_Marker.equals(s)) {
			o = null; s = null;
		} else if (dbtype_colid == 1 || dbtype_colid == 5) {
			o = (s.indexOf('.') > -1 || s.indexOf(',') > -1) ? (Object) Double.valueOf(s.replace(',', '.')) : Long.valueOf(s);
		} else if (dbtype_colid == 3 && decodeStrings) {
			o = s = Glb.HTMLDecode(s, true);
		}
		return o;
	}
	
	/**
	 * Check if XML response from server is OK
	 * @param rootNode
	 * @param functName
	 * @return true if the server neither canceled nor reported an error
	 */
	private boolean CheckResponse(Element rootNode, String functName) {
		// False when the server set canceled="yes" or a non-empty error attribute, with the reason
		// logged; true otherwise.
		boolean ar = false;
    	
		String cancel = rootNode.getAttribute("canceled");
    	if (cancel != null && cancel.equals("yes")) {
			Glb.DLog(String.format("[SyncService::%s] Synchronization canceled by the server", functName));
    	} else {
    		String error = rootNode.getAttribute("error");
    		if (error != null && error.length()>0) {
    			Glb.DLog(String.format("[SyncService::%s] Synchronization failed with error: %s", functName, Glb.HTMLDecode(error, true)));
    		} else
    			ar = true;
    	}
        return ar;
	}
	
	/**
	 * Update ElapsedTime variables with values received by server and HTTP request time
	 * @param RootNode
	 * @param HttpRequestMS
	 */
	protected void UpdateElapsedTimes(Element RootNode, int HttpRequestMS) {
		// Without elapsedMS nothing changes. Example: a 1200 ms HTTP call with elapsedMS 800 adds
		// 800 to server time and 400 to network time.
		if (RootNode.getAttribute("elapsedMS").length()>0) {
			int elapsedMS = Integer.valueOf(RootNode.getAttribute("elapsedMS"));
			synchronized(this) {
				ServerElapsedTime += elapsedMS;
				NetworkElapsedTime += HttpRequestMS-elapsedMS;
			}
		}
	}
	
	/**
	 * Return last elapsedTimes variables
	 * @return
	 */
	public String GetElapsedTimes() {
		synchronized(this) {
			// "final" is 1 once no sync is running.
			return String.format("{\"server\": %d, \"network\": %d, \"client\": %d, \"final\": %d }", 
					ServerElapsedTime, NetworkElapsedTime, ClientElapsedTime, (IsSynchronizing==false ? 1 : 0));
		}
	}
	
	/**
	 * Get errors detected on server in XML format
	 * @return
	 */
	public String GetAllDocsInError() {
		String ris;
		try
		{
			StringWriter b = new StringWriter(); 
			StreamResult XMLres = new StreamResult(b);			
			Transformer XMLtrans = TransformerFactory.newInstance().newTransformer();
			// Serializes the whole error document, so the client list is included as well. Before
			// any sync ServerErrList is null, and the exception's message is returned instead.
			XMLtrans.transform(new DOMSource(ServerErrList.getOwnerDocument()), XMLres);
			ris = b.toString();
		}
		catch(Exception ex)
		{
			ris = ex.getLocalizedMessage(); 
		}
		return ris;
	}
	
	/**
	 * Table metadata received from the server
	 */
	private class TableMD
	{
		String TableName;
		String DeleteSQL = null;
		String[] DbCodes;
		String Dna;
		int[] Pks;
		int[] Types;
			
		public TableMD(String TableName, String DbCodes, String Pks, String Types, String Dna)
		{
			// "schema.table" becomes "table"; a name without a dot stays whole, since indexOf
			// returns -1.
			this.TableName = TableName.substring(TableName.indexOf('.')+1); // Remove schema from table
			this.DbCodes = DbCodes.split(",");
			this.Dna = Dna;
			String[] PksStr = Pks.split(",");
			this.Pks = new int[PksStr.length];
			for (int i=0; i<PksStr.length; i++)
				this.Pks[i] = Integer.valueOf(PksStr[i]);
			String[] TypesStr = Types.split(",");
			this.Types = new int[TypesStr.length];
			for (int i=0; i<TypesStr.length; i++)
				this.Types[i] = Integer.valueOf(TypesStr[i]);
		}
				
		/**
		 * SQL for insert or update
		 * @param values
		 * @return
		 */
		public String getInsertSQL(SparseArray<Object> values)
		{
			// Columns follow the SparseArray key order, so the placeholders line up with bind
			// values taken through valueAt.
			StringBuilder sb = new StringBuilder("INSERT OR REPLACE INTO ");
			sb.append(TableName);
			sb.append('(');
			boolean first = true;
			for (int i=0; i<values.size(); i++)
			{
				if (!first) sb.append(',');
				sb.append(DbCodes[values.keyAt(i)-1]);
				first = false;
			}
			sb.append(") VALUES (");
			first = true;
			for (int i=0; i<values.size(); i++)
			{
				if (!first) sb.append(',');
				sb.append('?');
				first = false;
			}
			sb.append(')');
			return sb.toString();
		}
		
		/**
		 * Query for delete
		 * @return
		 */
		public String getDeleteSQL() {
			// Cached because it depends only on the metadata, while insert and update SQL depend
			// on which columns arrive.
			if (DeleteSQL != null)
				return DeleteSQL;
			StringBuilder sb = new StringBuilder("DELETE FROM ");
			sb.append(TableName);
			boolean first = true;
			for (int pk:Pks)
			{
				sb.append(first ? " WHERE " : " AND ");
				sb.append(DbCodes[pk-1]);
				sb.append("=?");
				first = false;
			}
			return DeleteSQL = sb.toString();
		}
		
		/**
		 * Query for update
		 * @param values
		 * @return
		 */
		public String getUpdateSQL(SparseArray<Object> values)
		{
			// Primary key columns also appear in SET when they were received, which is why their
			// values are bound twice.
			StringBuilder sb = new StringBuilder("UPDATE ");
			sb.append(TableName);
			sb.append(" SET ");
			boolean first = true;
			for (int i=0; i<values.size(); i++)
			{
				if (!first) sb.append(',');
				sb.append(DbCodes[values.keyAt(i)-1]);
				sb.append("=?");
				first = false;
			}
			first = true;
			for (int pk:Pks)
			{
				sb.append(first ? " WHERE " : " AND ");
				sb.append(DbCodes[pk-1]);
				sb.append("=?");
				first = false;
			}
			return sb.toString();
		}
	}
}
