/*
 * Mutable holder for the port, folder path and login that MainActivity sends.
 */
package app.ftp.server;

public class FtpConfig {
    public int port;
    public String path;
    public String username;
    public String password;
}
