/*
 * A proxy's host, port and MTProto secret, held in plain public fields.
 */
package tormeza.ldpro4.matrix;

public class ProxyInfo {
    public String server;
    public int port;
    public String secret;

    public ProxyInfo(String server, int port, String secret) {
        this.server = server;
        this.port = port;
        this.secret = secret;
    }
}
