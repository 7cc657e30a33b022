/*
 * Screen that binds FtpService and talks to it only through Messenger messages with integer codes.
 * Binding starts in onCreate; once connected, the service's Messenger is kept and code 1 is sent.
 * Each outgoing message carries this activity's own Messenger as replyTo, so replies reach
 * handleMessage on the main thread. The start button packs the form into an FtpConfig under code
 * 4, stop sends code 5, and code 2 goes out before unbinding on destroy. Replies with code 3 show
 * an exception's message as a toast, and code 6 redraws the status line.
 */
package net.evsaria.ftps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.ftp.server.FtpConfig;

public class MainActivity extends FragmentActivity implements ServiceConnection, Handler.Callback {

    public Messenger service;
    public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindService(new Intent(this, FtpService.class), this, BIND_AUTO_CREATE);
        findViewById(R.id.start).setOnClickListener(view -> {
            FtpConfig config = new FtpConfig();
            // An empty port field gives 0 rather than parsing empty text.
            config.port = text(R.id.port).isEmpty() ? 0 : Integer.parseInt(text(R.id.port));
            config.path = text(R.id.path);
            config.username = text(R.id.username);
            config.password = text(R.id.password);
            send(4, config);
        });
        findViewById(R.id.stop).setOnClickListener(view -> send(5, null));
    }

    @Override
    protected void onDestroy() {
        // Skipped when the service never connected or its last send failed, because send writes
        // through the service field.
        if (service != null) send(2, null);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        send(1, null);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 3 && msg.obj != null) {
            // With code 3 the obj must be an Exception; a null obj shows nothing.
            Toast.makeText(this, ((Exception) msg.obj).getMessage(), Toast.LENGTH_LONG).show();
        } else if (msg.what == 6) {
            Bundle info = msg.getData();
            ((TextView) findViewById(R.id.status)).setText(info.getInt("status") == 1 ?
                    getString(2131755127, info.getString("ip"), info.getInt("port")) : getString(R.string.not_running));
        }
        // Every message counts as handled, unknown codes included.
        return true;
    }

    public final String text(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }

    public final void send(int what, Object obj) {
        Message msg = Message.obtain(null, what, obj);
        msg.replyTo = messenger;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            service = null;
        }
    }
}
