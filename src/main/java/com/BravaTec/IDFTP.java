/*
 * Wraps two Chilkat clients behind one FTP-style API: a CkFtp2 created up front and a CkSFtp
 * created only when SSH mode is switched on, and each public operation picks its branch by whether
 * sftp is non-null. The expected order is set_UseSSH if needed, Connect, then ChangeRemoteDir and
 * the index-based getters for listing, transfers, and finally Disconnect. Failures surface as
 * Exception carrying the active client's last error text. A transfer can instead run on one
 * background FtpThread, which reports its outcome to the web UI as a JavaScript event; while that
 * thread is alive, most methods refuse to run.
 */
package com.BravaTec;

import com.chilkatsoft.CkFtp2;
import com.chilkatsoft.CkSFtp;
import com.chilkatsoft.CkSFtpDir;
import com.chilkatsoft.CkSFtpFile;
import com.chilkatsoft.CkSshKey;
import com.chilkatsoft.CkString;
import com.chilkatsoft.SYSTEMTIME;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

public class IDFTP
{
	// Libs
	static
	{
		// This runs the first time this class is used.
		// Chilkat libs must be loaded before use.
	    System.loadLibrary("chilkat");
	}

	// Private
	private CkSFtp sftp;
	/**
	 * Listing of the remote directory last read by ChangeRemoteDir in SFTP mode, which the
	 * index-based getters read from. When still null, it is filled with the listing of "." on
	 * first use. It is only assigned in ChangeRemoteDir, so uploads, deletes or renames do not
	 * show in it until that method runs again.
	 */
	private CkSFtpDir sftpCurrDir;
	/**
	 * The single background transfer thread. It stays referenced after it finishes, and only
	 * isAlive decides whether it still blocks other calls.
	 */
	private FtpThread ftp_thread = null;
	/**
	 * Plain FTP client, always created and used whenever sftp is null.
	 */
	private CkFtp2 ftp = new CkFtp2();
	
	// Public
	public String sshKey;

	/**
	 * Returns the Chilkat object of the active mode, so features not wrapped here can be reached.
	 * Callers must cast it to CkSFtp or CkFtp2 according to UseSSH.
	 */
	public Object GetNative()
	{
		return sftp != null ? sftp : ftp;
	}

	public IDFTP()
	{
		// Only the FTP component is unlocked here; the SFTP one is unlocked when set_UseSSH
		// creates it.
		ftp.UnlockComponent("YOUR_CHILKAT_FTP_UNLOCK_CODE");
	}

     private String GetLastFtpErrorText()
     {
    	 return sftp != null ? sftp.lastErrorText() : ftp.lastErrorText();
     }
     
     /**
      * Looks a file up by position in the cached SFTP listing, so Index follows the order of the
      * last ChangeRemoteDir read, not file names. An index outside the listing gives null and
      * therefore an Exception.
      */
     private CkSFtpFile GetSFtpFile(int Index) throws Exception
     {
    	 // SFTP only returns file objects from a directory listing,
    	 // so the listing of the current directory is kept in IDFTP.
    	 if (sftpCurrDir == null)
    		 ChangeRemoteDir("."); // Get all files
    	 CkSFtpFile f = sftpCurrDir.GetFileObject(Index);
    	 if (f == null)
    		 throw new Exception("Can't locate file (Index = " + Index + "): " + GetLastFtpErrorText());
    	 return f;
     }

     /**
      * Throws while the background transfer thread runs, except when called from that thread
      * itself. FtpThread.run calls GetFile or PutFile synchronously and both start with this
      * check, so without the currentThread test the thread would reject its own work.
      */
     private void PendingAsyncOperation() throws Exception
     {
		 if (ftp_thread != null && ftp_thread.isAlive() && ftp_thread != Thread.currentThread())
			 throw new Exception("Another async operation is pending");
     }
     
 	 public boolean PassiveMode() throws Exception
	 {
         if (sftp != null)
         	 throw new Exception("PassiveMode not supported for SFTP");
		 PendingAsyncOperation();
		 return ftp.get_Passive();
	 }
	
	 public void set_PassiveMode(boolean mode) throws Exception
	 {
         if (sftp != null)
         	 throw new Exception("PassiveMode not supported for SFTP");
		 PendingAsyncOperation();
		 ftp.put_Passive(mode);
	 }
	
	 /**
	  * Reports true while a background transfer runs, even if the client itself is not connected,
	  * so Connect and set_UseSSH treat a busy instance as connected.
	  */
	 public boolean IsConnected()
	 {
		 if (ftp_thread != null && ftp_thread.isAlive())
			 return true;
         if (sftp != null)
        	 return sftp.get_IsConnected();
		 return ftp.get_IsConnected();
	 }

	 public void Connect(String Host, String Username, String Password, int Timeout) throws Exception
	 {
		 Connect(Host, Username, Password, Timeout, -1);
	 }
     
     /**
      * Port -1 means the protocol default: 22 is set for SFTP, while for FTP the client's port
      * property is left as it is. Timeout is taken in seconds for SFTP and converted to
      * milliseconds (30 becomes 30000), but is passed unchanged to the FTP client.
      */
     public void Connect(String Host, String Username, String Password, int Timeout, int Port) throws Exception
     {
		 PendingAsyncOperation();
		 if (IsConnected())
	    		throw new Exception("Connection already established");
		 if (sftp != null)
		 {
			 if (Port == -1)
				 Port = 22;
			 sftp.put_ConnectTimeoutMs(Timeout * 1000);
		     if (!sftp.Connect(Host, Port))
		    	 throw new Exception("SFTP connect error: " + GetLastFtpErrorText());
		     
		     try
		     {
			     // A non-empty sshKey selects public-key login, with Password used only as the
			     // key's passphrase; otherwise Password is sent for password login.
			     if (sshKey != null && sshKey.length() > 0)
			     {
			    	 CkSshKey key = new CkSshKey();

			    	 // Load Private Key From Text
			    	 String privKey = key.loadText(sshKey);
			    	 if (privKey == null)
			    		 throw new Exception("LoadText error: " + GetLastFtpErrorText());

			    	 if (Password.length() > 0)
			    		 // When private key has been generated with a password, this needs
			    		 // to be set on the key object so that it can be correctly extracted.
			    		 key.put_Password(Password);
			    	 if (!key.FromOpenSshPrivateKey(privKey))
			    		 throw new Exception("FromOpenSshPrivateKey error: " + GetLastFtpErrorText());

			    	 if (!sftp.AuthenticatePk(Username, key))
			    		 throw new Exception("AuthenticatePk error: " + GetLastFtpErrorText());
			     }
			     else if (!sftp.AuthenticatePw(Username, Password))
			    	 throw new Exception("AuthenticatePw error: " + GetLastFtpErrorText());
		
			     // Authentication successful, we now have an open connection
			     if (!sftp.InitializeSftp())
			    	 throw new Exception("InitializeSftp error: " + GetLastFtpErrorText());
		     }
		     catch (Exception e)
		     {
		     	 // Close the connection made above, else the next Connect is refused
		     	 sftp.Disconnect();
		     	 // Rethrows the original exception once the socket is closed, so the caller sees
		     	 // the authentication or initialization error rather than a connection state
		     	 // problem.
		     	 throw e;
		     }
		 }
		 else
		 {
		     // FTP takes host, credentials and timeout as properties, which the argument-less
		     // Connect below then reads.
		     ftp.put_Hostname(Host);
		     ftp.put_Username(Username);
		     ftp.put_Password(Password);
		     ftp.put_ConnectTimeout(Timeout);
			 if (Port != -1)
				 ftp.put_Port(Port);
		     if (!ftp.Connect())
		    	 throw new Exception("FTP connect error: " + GetLastFtpErrorText());
		 }
     }

	 /**
	  * Only sets the transfer thread's interrupt status and returns at once. It does not wait for
	  * the thread to end, so other calls may still be refused until the thread finishes.
	  */
	 public void AbortAsyncOperation()
	 {
		 if (ftp_thread != null && ftp_thread.isAlive())
			 ftp_thread.interrupt();
	 }
	 
	 /**
	  * The SFTP disconnect result is not turned into an error, while a failed FTP disconnect
	  * throws.
	  */
	 public void Disconnect() throws Exception
	 {
		 PendingAsyncOperation();
           if (sftp != null)
           {
               sftp.Disconnect();
           }
           else if (!ftp.Disconnect())
        	   throw new Exception("FTP disconnect error: " + GetLastFtpErrorText());
	 }

	 /**
	  * In SFTP mode the count comes from the cached listing, which lists "." on first use; in FTP
	  * mode it comes from the FTP client's own listing.
	  */
	 public int GetNumFiles() throws Exception
	 {
		 PendingAsyncOperation();
         if (sftp != null)
         {
        	 if (sftpCurrDir == null)
        		 ChangeRemoteDir("."); // Get all files
        	 return sftpCurrDir.get_NumFilesAndDirs();
         }
		 return ftp.get_NumFilesAndDirs();
	 }

	 public boolean GetIsDirectory(int Fileindex) throws Exception
	 {
		 PendingAsyncOperation();
         return sftp != null ? GetSFtpFile(Fileindex).get_IsDirectory() : ftp.GetIsDirectory(Fileindex);
	 }
	         
	 public String GetFileName(int Fileindex) throws Exception
	 {
		 PendingAsyncOperation();
         CkString f = new CkString();
         if (sftp != null)
        	 GetSFtpFile(Fileindex).get_Filename(f);
         else
        	 ftp.GetFilename(Fileindex, f);
         return f.getString();
	 }

	 public int GetFileSize(int Fileindex) throws Exception
	 {
		 PendingAsyncOperation();
         return sftp != null ? GetSFtpFile(Fileindex).get_Size32() : ftp.GetSize(Fileindex);
	 }

	 public Date GetFileDateTime(int Fileindex) throws Exception
	 {
		 PendingAsyncOperation();
         SYSTEMTIME dt = new SYSTEMTIME();
         if (sftp != null)
        	 GetSFtpFile(Fileindex).get_LastModifiedTime(dt);
         else
        	 ftp.GetLastModifiedTime(Fileindex, dt);
         // SYSTEMTIME months run from 1 to 12 while GregorianCalendar expects 0 to 11, hence the
         // minus one: a wMonth of 3 becomes 2, which is March. The fields are read in the JVM's
         // default time zone, and milliseconds are dropped.
         GregorianCalendar c = new GregorianCalendar(dt.getWYear(), dt.getWMonth() - 1, dt.getWDay(), dt.getWHour(), dt.getWMinute(), dt.getWSecond());
		 return c.getTime();
	 }
	 
	 /**
	  * Either returns true or throws; a false result from either client becomes an exception.
	  */
	 public boolean RenameRemoteFile(String OldFilename, String NewFilename) throws Exception
	 {
		 PendingAsyncOperation();
         boolean result;
         if (sftp != null)
        	 result = sftp.RenameFileOrDir(OldFilename, NewFilename);
         else
        	 result = ftp.RenameRemoteFile(OldFilename, NewFilename);
         if (!result)
        	 throw new Exception("FTP rename file error: " + GetLastFtpErrorText());
         return true;
	 }
	 
	 /**
	  * With Async set, the transfer goes to a new FtpThread and this call returns at once without
	  * reporting errors; the outcome arrives later through the thread's JavaScript event. The
	  * pending check first keeps a second thread from starting while one is alive.
	  */
	 public void PutFile(String LocalFilePath, String RemoteFilePath, boolean Async) throws Exception
	 {
		 PendingAsyncOperation();
         if (Async)
         {
        	 ftp_thread = new FtpThread(this, "PUT", RemoteFilePath, LocalFilePath);
        	 ftp_thread.start();
         }
         else if (sftp != null)
         {
        	 // createTruncate creates the remote file, or empties an existing one, before writing.
        	 String hfile = sftp.openFile(RemoteFilePath, "readWrite", "createTruncate");
             if (hfile == null)
            	 throw new Exception("SFTP OpenFile error: " + GetLastFtpErrorText());
             if (!sftp.UploadFile(hfile, LocalFilePath))
             {
            	 // The error text is read before CloseHandle, because the close is a further call
            	 // on the same client and its text would replace the upload error.
            	 String err = GetLastFtpErrorText();
            	 sftp.CloseHandle(hfile);
            	 throw new Exception("SFTP UploadFile error: " + err);
             }
             if (!sftp.CloseHandle(hfile))
            	 throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
         }
         else if (!ftp.PutFile(LocalFilePath, RemoteFilePath))
        	 throw new Exception("FTP PutFile error: " + GetLastFtpErrorText());
	 }
	 
	 public void GetFile(String RemoteFilePath, String LocalFilePath, boolean Async) throws Exception
	 {
		 PendingAsyncOperation();
         if (Async)
         {
        	 ftp_thread = new FtpThread(this, "GET", RemoteFilePath, LocalFilePath);
        	 ftp_thread.start();
         }
         else if (sftp != null)
         {
        	 // openExisting makes a missing remote file fail at open time, before any local file
        	 // is written by the download.
        	 String hfile = sftp.openFile(RemoteFilePath, "readOnly", "openExisting");
             if (hfile == null)
            	 throw new Exception("SFTP OpenFile error: " + GetLastFtpErrorText());
             if (!sftp.DownloadFile(hfile, LocalFilePath))
             {
            	 String err = GetLastFtpErrorText();
            	 sftp.CloseHandle(hfile);
				 throw new Exception("SFTP DownloadFile error: " + err);
             }
             if (!sftp.CloseHandle(hfile))
            	 throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
         }
         else if (!ftp.GetFile(RemoteFilePath, LocalFilePath))
        	 throw new Exception("FTP GetFile error: " + GetLastFtpErrorText());
	 }
		 

	 /**
	  * Type 0 selects ASCII and any other value selects binary. The SFTP check comes before the
	  * pending check, so SFTP mode throws even while a transfer runs.
	  */
	 public void SetTransferType(int Type) throws Exception
	 {
         if (sftp != null)
         	 throw new Exception("SetTransferType not supported for SFTP.");
		 PendingAsyncOperation();
		 if (Type == 0) // ASCII
         {
			 if (!ftp.SetTypeAscii())
				 throw new Exception("FTP SetTransferType error: " + GetLastFtpErrorText());
         }
         else if (!ftp.SetTypeBinary())
			  throw new Exception("FTP SetTransferType error: " + GetLastFtpErrorText());
	 }
	 
	 public void DeleteRemoteFile(String Filename) throws Exception
	 {
		 PendingAsyncOperation();
         if (sftp != null)
         {
        	 if (!sftp.RemoveFile(Filename))
        		 throw new Exception("SFTP RemoveFile error: " + GetLastFtpErrorText());
         }
         else if (!ftp.DeleteRemoteFile(Filename))
        	 throw new Exception("FTP DeleteRemoteFile error: " + GetLastFtpErrorText());
	 }

	 /**
	  * FTP really changes the server's working directory. SFTP only reads the listing of RemoteDir
	  * into sftpCurrDir, and this class does not prefix later SFTP paths with RemoteDir.
	  */
	 public void ChangeRemoteDir(String RemoteDir) throws Exception
	 {
		 PendingAsyncOperation();
		 if (sftp != null)
		 {
             // Read raw files & directories
			 String hdir = sftp.openDir(RemoteDir);
             if (hdir == null)
            	 throw new Exception("SFTP OpenDir error: " + GetLastFtpErrorText());
             // Replaces the cached listing. The directory handle is closed whether reading
             // succeeds or fails.
             sftpCurrDir = sftp.ReadDir(hdir);
             if (sftpCurrDir == null)
             {
            	 String err = GetLastFtpErrorText();
            	 sftp.CloseHandle(hdir);
            	 throw new Exception("SFTP ReadDir error: " + err);
             }
             if (!sftp.CloseHandle(hdir))
				 throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
		 }
         else if (!ftp.ChangeRemoteDir(RemoteDir))
        	 throw new Exception("FTP ChangeRemoteDir error: " + GetLastFtpErrorText());
	 }

	 public String SendCommand(String Cmd) throws Exception
	 {
		 if (sftp != null)
			 throw new Exception("SendCommand not supported for SFTP.");
		 PendingAsyncOperation();
         // The server's reply text is collected in f and returned.
         CkString f = new CkString();
         ftp.SendCommand(Cmd, f);
         return f.getString();
	 }
	 
	 public void CreateRemoteDir(String Dirname) throws Exception
	 {
		 PendingAsyncOperation();
		 if (sftp != null)
		 {
             if (!sftp.CreateDir(Dirname))
            	 throw new Exception("SFTP CreateDir error: " + GetLastFtpErrorText());
		 }
         else if (!ftp.CreateRemoteDir(Dirname))
        	 throw new Exception("FTP CreateRemoteDir error: " + GetLastFtpErrorText());
	 }

	 public void RemoveRemoteDir(String Dirname) throws Exception
	 {
		 PendingAsyncOperation();
		 if (sftp != null)
		 {
             if (!sftp.RemoveDir(Dirname))
            	 throw new Exception("SFTP RemoveDir error: " + GetLastFtpErrorText());
		 }
		 else if (!ftp.RemoveRemoteDir(Dirname))
        	 throw new Exception("FTP RemoveRemoteDir error: " + GetLastFtpErrorText());
	 }

     public boolean UseSSH()
     {
    	 return sftp != null;
     }
     
     /**
      * Switching is refused while connected or while a transfer runs, since IsConnected covers
      * both. Turning SSH on creates and unlocks a fresh CkSFtp; turning it off drops it, so every
      * later call goes to the FTP client. Asking for the mode already active does nothing.
      */
     public void set_UseSSH(boolean use) throws Exception
     {
    	 if (use && sftp == null)
    	 {
	    	 if (IsConnected())
	    		 throw new Exception("Can't change SFTP mode while connected");
	    	 sftp = new CkSFtp();
	    	 sftp.UnlockComponent("YOUR_CHILKAT_SSH_UNLOCK_CODE");
    	 }
    	 else if (!use && sftp != null)
    	 {
	    	 if (IsConnected())
	    		 throw new Exception("Can't change SFTP mode while connected");
    		 sftp.Disconnect();
    		 sftp = null;
    	 }    		 
     }
     
	 /**
	  * Runs one GetFile or PutFile synchronously on a background thread, then reports the result
	  * to the web UI.
	  */
	 class FtpThread extends Thread
	 {
		 public IDFTP Ftp;
		 public String Operation;
		 public String RemoteFilePath;
		 public String LocalFilePath;
		
		 public FtpThread(IDFTP ftp, String op, String remote, String local)
		 {
			 Ftp = ftp;
			 Operation = op;
			 RemoteFilePath = remote;
			 LocalFilePath = local;
		 }
			
		 @Override
		 public void run()
		 {
			 boolean ok = false;
			 try
			 {
				 if (Operation.equals("GET"))
					 Ftp.GetFile(RemoteFilePath, LocalFilePath, false);
				 else if (Operation.equals("PUT"))
					 Ftp.PutFile(LocalFilePath, RemoteFilePath, false);
				 // Any Operation other than GET or PUT does no transfer, yet still reaches this
				 // line and counts as success.
				 ok = true;
			 }
			 catch (Exception e)
			 {
				 Glb.DLog(String.format("[Service::FTP_%sFILE] Can't %s file async", Operation, Operation));
			 }
			 // Length of the local file after the transfer; it stays -1 only if reading it throws.
			 long fileLen = -1;
			 try
			 {
				 fileLen = new File(LocalFilePath).length();
			 }
			 catch (Exception ex)
			 {
			 }
			 // The cut length is mainSvc.Path's length plus five characters, so s is the local
			 // path without that leading part.
			 String s = LocalFilePath.substring(Glb.getViewController().mainSvc.Path.length() + 5); // strip the app path prefix
			 // Keeps only the text after the last '/', so a/b/c.txt becomes c.txt. With no slash,
			 // lastIndexOf gives -1 and the whole string stays. On failure the event still gets
			 // this file name and the length, but an empty relative path.
			 LocalFilePath = LocalFilePath.substring(LocalFilePath.lastIndexOf("/") + 1);
			 // Notify the web UI of the transfer result
			 Glb.getViewController().mainSvc.ExecuteJS(String.format("new IDEvent(\"IWFiles\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"" + Operation + "\", \"%s\", \"\", \"%s\", null, null, %d);", LocalFilePath, (!ok) ? "" : s, fileLen));
		 }
	 }

 }
