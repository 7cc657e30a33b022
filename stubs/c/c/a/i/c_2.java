// Stand-in for the app's copy of MinimalFTP's NativeFileSystem: c_4 hears of each file written, deleted or renamed.
package c.c.a.i;

import com.guichaguri.minimalftp.impl.NativeFileSystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class c_2 extends NativeFileSystem {
    public List<Consumer<File>> c_4 = new ArrayList<>();

    public c_2(File root) {
        super(root);
    }

    @Override
    public OutputStream writeFile(File file, long start) throws IOException {
        return new BufferedOutputStream(super.writeFile(file, start)) {
            @Override
            public void close() throws IOException {
                super.close();
                c_4.forEach(listener -> listener.accept(file));
            }
        };
    }

    @Override
    public void delete(File file) throws IOException {
        super.delete(file);
        c_4.forEach(listener -> listener.accept(file));
    }

    @Override
    public void rename(File from, File to) throws IOException {
        super.rename(from, to);
        c_4.forEach(listener -> listener.accept(to));
    }
}
