/*
 * Server state with address and login. toBundle carries only status, ip and port, the keys
 * MainActivity reads, and status 1 is shown as running.
 */
package app.ftp.server;

import android.os.Bundle;

public class FtpServerInfo {
    public int status;
    public String ip;
    public int port;
    public String path;
    public String username;
    public String password;

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("ip", ip);
        bundle.putInt("port", port);
        return bundle;
    }
}
