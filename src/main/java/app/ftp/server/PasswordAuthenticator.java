/*
 * Login check that always asks for both a username and a password but ignores the username. A
 * login whose password differs from the one given at construction fails with AuthException;
 * otherwise the parent NoOpAuthenticator handles it with the same arguments.
 */
package app.ftp.server;

import com.guichaguri.minimalftp.FTPConnection;
import com.guichaguri.minimalftp.api.IFileSystem;
import com.guichaguri.minimalftp.impl.NoOpAuthenticator;

import java.net.InetAddress;

public class PasswordAuthenticator extends NoOpAuthenticator {
    public final String password;

    public PasswordAuthenticator(IFileSystem fs, String password) {
        super(fs);
        this.password = password;
    }

    @Override
    public boolean needsUsername(FTPConnection con) {
        return true;
    }

    @Override
    public boolean needsPassword(FTPConnection con, String username, InetAddress host) {
        return true;
    }

    @Override
    public IFileSystem authenticate(FTPConnection con, InetAddress host, String username, String password) {
        if (!this.password.equals(password)) throw new AuthException();
        return super.authenticate(con, host, username, password);
    }
}
