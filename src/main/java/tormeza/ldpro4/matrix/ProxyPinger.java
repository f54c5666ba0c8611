package tormeza.ldpro4.matrix;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

public class ProxyPinger {
    private static final int PROXY_CONNECT_TIMEOUT_MS = 5000;
    /**
     * The endpoint reached through the proxy; a setting, so that a run can point it elsewhere.
     */
    public static String TARGET_HOST = "8.8.8.8";
    public static int TARGET_PORT = 53;

    public static boolean pingProxy(String host, int port) {
        try {
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port));
            try (Socket socket = new Socket(proxy)) {
                // True only if the SOCKS proxy completes a connect to the target within 5000 ms.
                socket.connect(new InetSocketAddress(TARGET_HOST, TARGET_PORT), PROXY_CONNECT_TIMEOUT_MS);
            }
            return true;
        } catch (IOException e) {
            System.err.println("Proxy ping failed for " + host + ":" + port + " - " + e.getMessage());
            return false;
        }
    }
}
