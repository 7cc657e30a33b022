/*
 * Runs an FTP server inside a bound Android service that clients drive through Messenger messages.
 * A client binds, registers its reply Messenger with what 1, and receives the current server info
 * as a what 6 message carrying a Bundle. A what 4 message with an FtpConfig starts the server and
 * what 5 stops it; each is answered by a what 3 message whose obj is an Exception or null. The
 * shared config object tracks status, 0 when idle and 1 once listening, and is resent to every
 * registered client after each successful start and each stop. While the server runs, a
 * connectivity receiver is registered and the service stays in the foreground with a notification.
 */
package net.evsaria.ftps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.guichaguri.minimalftp.FTPServer;
import com.guichaguri.minimalftp.api.IUserAuthenticator;
import com.guichaguri.minimalftp.impl.ObservableFileSystem;
import com.guichaguri.minimalftp.impl.NoOpAuthenticator;

import app.ftp.server.FileEventListener;
import app.ftp.server.FtpConfig;
import app.ftp.server.FtpServerInfo;
import app.ftp.server.PasswordAuthenticator;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A service which really starts up the FTP server.
 */
public class FtpService extends Service {

    /**
     * Set only while the server is listening. A failed listen and stopServer both reset it to
     * null, and the receiver and onDestroy check it before stopping.
     */
    public FTPServer ftpServer;
    /**
     * Shared state sent to clients through toBundle. Status is 0 while idle and 1 while listening,
     * and the start case fills ip, port, path, username and password before it listens.
     */
    public FtpServerInfo config = new FtpServerInfo();
    /**
     * Created in onCreate and reused for every later notification, so its content text is
     * rewritten on each start and stop.
     */
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    /**
     * Registered with intentFilter only after a successful listen and unregistered in stopServer,
     * so the two calls stay paired.
     */
    public ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Gets the connectivity action in onCreate, before any start can register the receiver with
     * it.
     */
    public IntentFilter intentFilter = new IntentFilter();
    /**
     * Reply messengers of registered clients. An entry is dropped as soon as a send to it throws
     * RemoteException.
     */
    public List<Messenger> clients = new ArrayList<>();
    /**
     * Its binder is what onBind returns, so every client message reaches IncomingHandler.
     */
    public final Messenger messenger = new Messenger(new IncomingHandler(this));

    /**
     * Handler of incoming messages from clients.
     */
    public static class IncomingHandler extends Handler {
        /**
         * Held weakly so the handler does not keep the service alive. Each case returns without
         * acting once the reference has been cleared.
         */
        public final WeakReference<FtpService> serviceRef;

        public IncomingHandler(FtpService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg){
            FtpService service = serviceRef.get();
            switch (msg.what) {
                case 1: // register client
                    Log.d("FtpService", "client registered");
                    if (service == null) return;
                    service.clients.add(msg.replyTo);
                    Messenger client = msg.replyTo;
                    // Sends the current config right away, so a new client need not wait for the
                    // next state change. A failed send undoes the registration.
                    try {
                        Message info = Message.obtain(null, 6);
                        info.setData(service.config.toBundle());
                        client.send(info);
                    } catch (RemoteException ex) {
                        service.clients.remove(client);
                    }
                    break;
                case 2: // unregister client
                    Log.d("FtpService", "client unregistered");
                    if (service == null) return;
                    service.clients.remove(msg.replyTo);
                    break;
                case 4: // start the server with the given config
                    if (service == null) return;
                    FtpConfig config = (FtpConfig) msg.obj;
                    Messenger reply = msg.replyTo;
                    Exception error = null;

                    // Refuses a second start while the server is running. The error reaches the
                    // client through the shared sendError call at the end of this case.
                    if (service.config.status != 0) {
                        error = new Exception(service.getString(2131755057));
                    } else {
                        WifiManager wm = (WifiManager) service.getApplicationContext()
                                .getSystemService(WIFI_SERVICE);
                        // The address comes back as an int with the first octet in the low byte,
                        // so 0x0101A8C0 formats to 192.168.1.1. A value of 0 means there is no
                        // Wi-Fi address and produces an error.
                        int ip = wm.getConnectionInfo().getIpAddress();
                        String ip_s = (ip == 0) ? null :
                                String.format("%d.%d.%d.%d", ip & 0xff,
                                        ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
                        if (ip_s == null || "".equals(ip_s)) error = new Exception(service.getString(2131755061));
                        else {
                            service.config.ip = ip_s;
                            // Fills defaults into the shared config: a port of 0 or below becomes
                            // 2121, and a null path, username or password becomes an empty string.
                            service.config.port = config.port <= 0 ? 2121 : config.port;
                            service.config.path = config.path == null ? "" : config.path;
                            service.config.username = config.username == null ? "" : config.username;
                            service.config.password = config.password == null ? "" : config.password;

                            // An empty path serves the external storage root; any other path
                            // becomes the root as given.
                            File ftproot = "".equals(service.config.path) ?
                                    Environment.getExternalStorageDirectory() : new File(service.config.path);
                            ObservableFileSystem fs = new ObservableFileSystem(ftproot);
                            // File events on the served tree are forwarded to a listener that
                            // holds this service.
                            fs.listeners.add(new FileEventListener(service));
                            // An empty username selects the authenticator with no password check.
                            // Any other username uses the configured password.
                            IUserAuthenticator handler = "".equals(service.config.username) ?
                                    new NoOpAuthenticator(fs) : new PasswordAuthenticator(fs, service.config.password);

                            service.ftpServer = new FTPServer(handler);
                            // If listen throws, the server reference is cleared, the client gets
                            // the exception, and the case ends before the receiver or the
                            // foreground notification are touched.
                            try {
                                InetAddress addr = InetAddress.getByName(service.config.ip);
                                Log.d("FtpService", "start to listen at " + service.config.ip + ":" + service.config.port);
                                service.ftpServer.listen(addr, service.config.port);
                                // Status becomes 1 only after listen returns, so a failed attempt
                                // leaves the service idle and able to start again.
                                service.config.status = 1;
                                service.sendError(reply, null);
                            } catch (Exception e) {
                                service.ftpServer = null;
                                System.out.print(e);
                                service.sendError(reply, e);
                                break;
                            }
                            service.registerReceiver(service.connectivityReceiver, service.intentFilter);
                            service.notificationBuilder.setContentText(String.format(
                                    service.getString(2131755127), service.config.ip, service.config.port));
                            // Moves the service to the foreground under notification id 10, the
                            // same id stopServer later updates, then pushes the new config to
                            // every client.
                            service.startForeground(10, service.notificationBuilder.build());
                            service.notifyClients();
                            // Ends the case here so that the success reply sent above is not
                            // followed by the error reply below.
                            break;
                        }
                    }
                    service.sendError(reply, error);
                    break;
                case 5: // stop the server
                    if (service == null) return;
                    // When the server is running, stopping it removes the notification completely.
                    // Otherwise the client gets an error and nothing is changed.
                    Exception e = service.config.status == 1 ?
                            service.stopServer(true, null) : new Exception(service.getString(2131755058));
                    service.sendError(msg.replyTo, e);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Receiver of connectivity change event. Shut down server if not connected.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast reporting no connectivity at all stops the server. The notification
            // stays up with the stop reason as its text.
            if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
                if (config.status == 1 && ftpServer != null) {
                    stopServer(false, getString(2131755060));
                }
            }
        }
    }

    /**
     * Hook when a client is bound to this {@link Service}.
     * Just return the interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Hook when the service is created.
     * Just initialize some resources.
     */
    @Override
    public void onCreate() {
        Log.d("FtpService", "service created.");

        // This filter is reused on every start to register ConnectivityReceiver.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);

        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, 0);

        String channelId = "org.example.ftps";
        String name = FtpService.class.getSimpleName();
        // Notification channels exist only from Android O, so older versions build the
        // notification without one. The builder gets the same channel id either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(2131034159);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(2131165301);
        builder.setColor(getResources().getColor(2131034159));
        builder.setContentIntent(pendingIntent);
        builder.setTicker(getString(2131755128));

        notificationBuilder = builder;
    }

    /**
     * Hook when service is destroyed. Stops the server if it is running.
     */
    @Override
    public void onDestroy() {
        // Stops a running server when the service goes away, keeping the notification with the
        // stop text instead of removing it.
        if (config.status == 1 && ftpServer != null) {
            stopServer(false, getString(2131755059));
        }
        Log.d("FtpService", "service destroyed.");
    }

    /**
     * Stop the running server.
     * @param showOff Whether to remove the notification.
     * @param notificationText The text shown in the notification when not `showOff`.
     * @return The exception when stopping. null if succeeded
     */
    public final Exception stopServer(boolean showOff, String notificationText) {
        Exception e = null;
        try {
            ftpServer.close();
            Log.d("FtpService", "service stopped for " + notificationText);
        } catch (IOException ioe) {
            e = ioe;
            System.out.print(e);
        } finally {
            // Resetting state in finally marks the server stopped even when close throws, so a
            // failed close still leaves the service idle while the exception is returned to the
            // caller.
            config.status = 0;
            ftpServer = null;
        }
        unregisterReceiver(connectivityReceiver);

        // With showOff set, the foreground notification is removed. Otherwise it is reposted under
        // the same id 10 with the given text and stays visible after the service leaves the
        // foreground.
        if (showOff) stopForeground(true);
        else {
            notificationBuilder.setContentText(notificationText);
            notificationManager.notify(10, notificationBuilder.build());
            stopForeground(false);
        }
        // Runs after status is reset, so clients receive status 0.
        notifyClients();
        return e;
    }

    /**
     * Send error to the specified client.
     * @param client The client to notify.
     * @param e The exception to send. null to show success.
     */
    public final void sendError(Messenger client, Exception e) {
        try {
            // The exception travels as the message's obj, so null signals success. A client whose
            // send fails is dropped from the registered list.
            client.send(Message.obtain(null, 3, e));
        } catch (RemoteException ex) {
            clients.remove(client);
        }
    }

    /**
     * Send server info to all clients.
     */
    public final void notifyClients() {
        Message msg = Message.obtain(null, 6);
        msg.setData(config.toBundle());
        // Walks the list backwards so that removing a failed client by index does not skip the
        // next one.
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                clients.get(i).send(msg);
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
    }
}
