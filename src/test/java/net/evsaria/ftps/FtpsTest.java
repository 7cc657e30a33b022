/*
 * Robolectric tests that drive MainActivity through Phone's typed and tapped lines against an
 * FtpService created in-process. The server is rooted at a temporary folder, and wifi reports
 * 127.0.0.1. A real FTP client, java.net.URL, then uploads, lists and downloads files and checks
 * the password. The refused helper confirms the port is closed after stop, network loss or service
 * destruction. Status is read from the screen, the latest toast and the notification under id 10.
 */
package net.evsaria.ftps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FtpsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public FtpService service;
    public MainActivity activity;
    public int port;
    public String url;

    @Before
    public void open() throws Exception {
        // The service must be bound before the activity is set up, because onCreate calls
        // bindService and the shadow answers with the binder registered here.
        service = Phone.bind("127.0.0.1");
        activity = Robolectric.setupActivity(MainActivity.class);
        // Opening port 0 lets the system pick a free port; closing the socket at once leaves that
        // number for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "ftp://127.0.0.1:" + port + "/";
    }

    public void start(String username, String password) {
        // An empty username or password still yields a line such as type username with nothing
        // after it, which Phone.act turns into empty field text.
        for (String line : new String[]{"type port " + port, "type path " + folder.getRoot(),
                "type username " + username, "type password " + password, "tap start"}) Phone.act(activity, line);
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public String notification() {
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(10);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    // a closed socket may still accept for a moment
    public boolean refused() throws InterruptedException {
        // Makes up to 100 attempts 10 ms apart, about one second in all. The first failed connect
        // counts as refused, and connecting every time gives false.
        for (int i = 0; i < 100; i++, Thread.sleep(10)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    public String get(String url) throws IOException {
        // Decodes with the platform default charset.
        return new String(new URL(url).openStream().readAllBytes());
    }

    @Test
    public void opensOnFirstFragmentAndNextShowsSecond() {
        Phone.act(activity, "tap button_first");
        assertNotNull(activity.findViewById(R.id.textview_second));
    }

    @Test
    public void startServesAnonymousClientsUntilStop() throws Exception {
        start("", "");
        TextView status = activity.findViewById(R.id.status);
        assertEquals(activity.getString(2131755127, "127.0.0.1", port), status.getText().toString());
        assertEquals(status.getText().toString(), notification());
        // Writing to an ftp URL connection uploads the file, and closing the stream ends the
        // transfer before the folder is read.
        try (OutputStream out = new URL(url + "a.txt").openConnection().getOutputStream()) {
            out.write("hello".getBytes());
        }
        File file = new File(folder.getRoot(), "a.txt");
        assertEquals("hello", Files.readString(file.toPath()));
        // The upload must reach the media scanner, whose shadow records each scanned path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        // A URL ending in the root slash reads the directory listing, which must name the uploaded
        // file.
        assertTrue(get(url).contains("a.txt"));
        assertEquals("hello", get(url + "a.txt"));
        // After stop, the port must refuse connections and the status line must fall back to not
        // running.
        Phone.act(activity, "tap stop");
        assertTrue(refused());
        assertEquals(activity.getString(R.string.not_running), status.getText().toString());
    }

    @Test
    public void passwordIsChecked() throws Exception {
        start("user", "secret");
        // Credentials go in the URL's user info. A wrong password must surface as an IOException,
        // while the right one must read without throwing.
        assertThrows(IOException.class, () -> get(url.replace("//", "//user:wrong@")));
        get(url.replace("//", "//user:secret@"));
    }

    @Test
    public void refusalsShowTheirToast() throws Exception {
        // Holding the port makes the server's start fail, so no foreground notification may be
        // posted; the socket closes before the next start.
        try (ServerSocket taken = new ServerSocket(port)) {
            start("", "");
        }
        assertNull(shadowOf(service).getLastForegroundNotification());
        // A WifiInfo without an address must make start refuse with the no_wifi toast.
        Phone.wifi(null);
        start("", "");
        assertEquals(activity.getString(R.string.no_wifi), toast());
        Phone.wifi("127.0.0.1");
        // A second start while running, and later a second stop while stopped, each produce their
        // own toast.
        start("", "");
        start("", "");
        assertEquals(activity.getString(R.string.already_running), toast());
        Phone.act(activity, "tap stop");
        Phone.act(activity, "tap stop");
        assertEquals(activity.getString(R.string.not_running), toast());
    }

    @Test
    public void networkLossAndServiceDestroyStopTheServer() throws Exception {
        start("", "");
        // The connectivity broadcast is flagged as no connectivity, and idling the main looper
        // delivers it before the port is polled.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused());
        assertEquals(activity.getString(R.string.network_lost), notification());
        start("", "");
        // onDestroy is called directly on the service object, outside any lifecycle, and must
        // still close the port and update the notification.
        service.onDestroy();
        assertTrue(refused());
        assertEquals(activity.getString(R.string.service_destroyed), notification());
    }
}
