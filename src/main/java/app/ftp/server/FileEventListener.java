/*
 * Hands each file it receives to Android's media scanner by absolute path, with no MIME types and
 * no completion callback.
 */
package app.ftp.server;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.function.Consumer;

public class FileEventListener implements Consumer<File> {
    public final Context context;

    public FileEventListener(Context context) {
        this.context = context;
    }

    @Override
    public void accept(File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
