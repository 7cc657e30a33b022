/*
 * Test helpers shared with FtpsTest, plus a run test that acts as an interactive phone. bind
 * builds and creates FtpService, then registers its binder with the shadow application so a later
 * bindService from MainActivity connects to it; it then sets wifi. act finds a view by resource
 * name, clicks it or sets its text, and idles the main looper so posted work and service replies
 * run before it returns. run loops over input lines, and after each it prints every visible
 * TextView that has an id, along with the latest toast.
 */
package net.evsaria.ftps;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.wifi.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetAddress;

/** Runs the app on `type <id> <text>` and `tap <id>` lines from standard input. */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static FtpService bind(String ip) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FtpService.class);
        FtpService service = Robolectric.buildService(FtpService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FtpService.class), service.onBind(intent));
        wifi(ip);
        return service;
    }

    public static void wifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Null leaves the WifiInfo with no address set, which FtpsTest treats as having no wifi.
        if (ip != null) shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    public static void act(Activity activity, String line) {
        // The appended space guarantees at least a verb and an id, and the limit of 3 keeps the
        // rest of the line whole. For example, type port 2121 splits into type, port and 2121
        // followed by a space that trim removes, while tap start splits into tap, start and an
        // empty string.
        String[] words = (line.trim() + " ").split(" ", 3);
        // Ids are looked up by resource entry name within the app's package.
        TextView view = activity.findViewById(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()));
        if (view == null) System.out.println("no view: " + line);
        else if (words[0].equals("tap")) view.performClick();
        else view.setText(words[2].trim());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        bind(System.getProperty("wifi.ip", "127.0.0.1"));
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            act(activity, line);
            show(activity.getWindow().getDecorView());
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    public static void show(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && view.getId() != View.NO_ID && view.isShown()) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
    }
}
