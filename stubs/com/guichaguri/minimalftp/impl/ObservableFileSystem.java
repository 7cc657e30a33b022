// Stand-in: the app's copy of NativeFileSystem, telling listeners of changed files.
package com.guichaguri.minimalftp.impl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ObservableFileSystem extends NativeFileSystem {
    public List<Consumer<File>> listeners = new ArrayList<>();

    public ObservableFileSystem(File root) {
        super(root);
    }

    @Override
    public OutputStream writeFile(File file, long start) throws IOException {
        return new BufferedOutputStream(super.writeFile(file, start)) {
            @Override
            public void close() throws IOException {
                super.close();
                listeners.forEach(listener -> listener.accept(file));
            }
        };
    }

    @Override
    public void delete(File file) throws IOException {
        super.delete(file);
        listeners.forEach(listener -> listener.accept(file));
    }

    @Override
    public void rename(File from, File to) throws IOException {
        super.rename(from, to);
        listeners.forEach(listener -> listener.accept(to));
    }
}
