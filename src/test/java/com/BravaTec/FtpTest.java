/*
 * Tests the service's FTP_ commands against a fake FTP server and, for SFTP, an SSH server, both
 * on loopback ports chosen by the system. The fake server has user "user" with home /home, holding
 * folder sub and the 5-byte file a.txt; remote names in commands are taken relative to that home
 * and local names relative to the service's Data folder. Commands answer empty text on success or
 * an error text, FTP_DIR answers a JSON array of entries, and an ASYNC transfer answers at once
 * and ends with an IWFiles event script.
 */
package com.BravaTec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.core.command.CommandHandler;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

// FTP and SFTP through the Service's commands, against servers on loopback ports
public class FtpTest extends AppTest {
    /**
     * JUnit builds a new test object per test, so each test gets its own server and remote file
     * system.
     */
    private final FakeFtpServer ftpServer = new FakeFtpServer();
    private final FileSystem remote = new UnixFakeFileSystem();

    @Before
    public void startFtpServer() {
        // Port 0 lets the system pick a free port; getServerControlPort gives the real one once
        // started.
        ftpServer.setServerControlPort(0);
        ftpServer.addUserAccount(new UserAccount("user", "pwd", "/home"));
        remote.add(new DirectoryEntry("/home/sub"));
        remote.add(new FileEntry("/home/a.txt", "alpha"));
        ftpServer.setFileSystem(remote);
        ftpServer.start();
    }

    @After
    public void stopFtpServer() {
        ftpServer.stop();
    }

    private String connect(String password) throws Exception {
        return command("FTP_CONNECT&HOST=localhost&PORT=" + ftpServer.getServerControlPort() + "&USER=user&PWD=" + password + "&TIMEOUT=10&PASSIVE=1");
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        // A wrong password fails with the server's 530 reply in the error text.
        assertTrue(connect("bad").startsWith("FTP connect error: 530"));
        assertEquals("", connect("pwd"));
        // A second connect while connected is refused; after FTP_DISCONNECT connecting works
        // again.
        assertEquals("Connection already established", connect("pwd"));
        assertEquals("", command("FTP_DISCONNECT"));
        assertEquals("", connect("pwd"));
    }

    @Test
    public void browseListsNamesSizesDatesAndFolders() throws Exception {
        connect("pwd");
        JSONArray list = new JSONArray(command("FTP_DIR"));
        // Home lists a.txt first, then the sub folder.
        assertEquals(2, list.length());
        assertEquals("a.txt", list.getJSONObject(0).getString("name"));
        assertEquals(5, list.getJSONObject(0).getInt("size"));
        assertFalse(list.getJSONObject(0).getBoolean("dir"));
        // The date is epoch milliseconds, checked within one day (86400000 ms) of now.
        assertTrue(Math.abs(list.getJSONObject(0).getLong("date") - System.currentTimeMillis()) < 86400000L);
        assertTrue(list.getJSONObject(1).getBoolean("dir"));
        // A file added after connecting shows up, and DIR lists a folder relative to home.
        remote.add(new FileEntry("/home/sub/in.txt"));
        assertEquals("in.txt", new JSONArray(command("FTP_DIR&DIR=sub")).getJSONObject(0).getString("name"));
    }

    @Test
    public void getAndPutFiles() throws Exception {
        connect("pwd");
        // The downloaded file lands in Data under the LOCAL name, and the upload writes its 5
        // bytes back under the REMOTE name.
        assertEquals("", command("FTP_GETFILE&REMOTE=a.txt&LOCAL=got.txt"));
        assertEquals("alpha", dataFile("got.txt"));
        assertEquals("", command("FTP_PUTFILE&LOCAL=got.txt&REMOTE=put.txt"));
        assertEquals(5, remote.getEntry("/home/put.txt").getSize());
        // A missing remote file fails with the server's 550 reply.
        assertTrue(command("FTP_GETFILE&REMOTE=none.txt&LOCAL=x.txt").startsWith("FTP GetFile error: 550"));
    }

    @Test
    public void renameDeleteAndFolders() throws Exception {
        connect("pwd");
        // After rename, delete, mkdir and rmdir only sub is left in /home.
        assertEquals("", command("FTP_RENAME&FROM=a.txt&TO=b.txt"));
        assertTrue(remote.exists("/home/b.txt"));
        assertEquals("", command("FTP_DELETE&FILE=b.txt"));
        assertEquals("", command("FTP_MKDIR&DIR=new"));
        assertTrue(remote.isDirectory("/home/new"));
        assertEquals("", command("FTP_RMDIR&DIR=new"));
        assertEquals(Collections.singletonList("sub"), remote.listNames("/home"));
    }

    @Test
    public void rawCommandsAndTransferType() throws Exception {
        connect("pwd");
        // A raw command answers the server's reply line, beginning with its code.
        assertTrue(command("FTP_COMMAND&CMD=NOOP").startsWith("200"));
        assertEquals("", command("FTP_TYPE&TYPE=0"));
    }

    @Test
    public void asyncTransferEndsWithItsEventAndBlocksOtherOperations() throws Exception {
        // Wraps the RETR handler so the download blocks on the latch, holding the async transfer
        // open while the test sends another command.
        CountDownLatch release = new CountDownLatch(1);
        CommandHandler retr = ftpServer.getCommandHandler(CommandNames.RETR);
        ftpServer.setCommandHandler(CommandNames.RETR, (cmd, session) -> {
            release.await();
            retr.handleCommand(cmd, session);
        });
        connect("pwd");
        // The async download answers empty text at once, and while it runs any other operation is
        // refused.
        assertEquals("", command("FTP_GETFILE&REMOTE=a.txt&LOCAL=a.txt&ASYNC=1"));
        assertEquals("Another async operation is pending", command("FTP_DIR"));
        release.countDown();
        // waitForScript polls the main thread until the IWFiles event arrives; its arguments
        // include GET, the remote name, the local path and the size 5.
        assertTrue(waitForScript("IWFiles").contains("new IDEvent(\"IWFiles\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"GET\", \"a.txt\", \"\", \"/a.txt\", null, null, 5);"));
        assertEquals("alpha", dataFile("a.txt"));
    }

    @Test
    public void sftpLogsInWithAKeyAndRefusesRawCommands() throws Exception {
        // The SSH server roots its files at a temporary folder and accepts any public key, but has
        // no SFTP subsystem yet.
        Path root = Files.createTempDirectory("sftp");
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPublickeyAuthenticator(AcceptAllPublickeyAuthenticator.INSTANCE);
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        try {
            // Writes an RSA private key protected by "kp" into Data; the connect names it in KEY
            // and passes the same "kp" as PWD.
            KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(svc.Path + "/Data/id_rsa", "kp".getBytes());
            Files.write(Paths.get(svc.Path, "Data", "up.txt"), "up".getBytes());
            String connect = "FTP_CONNECT&SSH=1&HOST=localhost&PORT=" + sshd.getPort() + "&USER=u&KEY=id_rsa&PWD=kp&TIMEOUT=10";
            // Without an SFTP subsystem the connect fails; once the factory is added the same
            // connect succeeds.
            assertTrue(command(connect).startsWith("InitializeSftp error"));
            sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
            assertEquals("", command(connect));
            assertEquals("", command("FTP_PUTFILE&LOCAL=up.txt&REMOTE=up.txt"));
            assertEquals("up", new String(Files.readAllBytes(root.resolve("up.txt")), UTF_8));
            assertEquals("up.txt", new JSONArray(command("FTP_DIR")).getJSONObject(0).getString("name"));
            // Raw commands are refused over SFTP with a fixed text.
            assertEquals("SendCommand not supported for SFTP.", command("FTP_COMMAND&CMD=NOOP"));
            assertEquals("", command("FTP_DISCONNECT"));
        } finally {
            // Stopping in finally frees the SSH port even when an assertion fails.
            sshd.stop();
        }
    }
}
