package beldetia.marvin.io.formats.inchi.importservices;

import java.net.ServerSocket;

/**
 * Provides a free port on the machine where this is run.
 */
public class FreePortProvider {

    /**
     * Opens a temporary server socket on an unassigned port, closes it and returns its port number.
     *
     * The returned port may become unavailable before the caller uses it, as another party can
     * take it in the meantime. The method sleeps for 100ms after closing the temporary socket.
     *
     * @return An unassigned port number.
     */
    public static int getFreePort() {
        int localPort;
        try {
            ServerSocket serverSocket = new ServerSocket();
            try {
                // Reuse lets the caller bind this port soon after it is closed.
                serverSocket.setReuseAddress(true);
                // The socket is still unbound, so its local address is null and bind picks an
                // ephemeral port.
                serverSocket.bind(serverSocket.getLocalSocketAddress());
                localPort = serverSocket.getLocalPort();
            } finally {
                serverSocket.close();
            }
        } catch (Exception e) {
            // Any socket failure is rethrown unchecked, and no port is returned.
            throw new RuntimeException(e);
        }
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return localPort;
    }
}
