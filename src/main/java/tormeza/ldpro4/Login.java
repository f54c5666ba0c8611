package tormeza.ldpro4;

public class Login {
    /**
     * The device id; MainActivity sets it at start. The proxy list is asked for under it.
     */
    public static String Imei = "";
}
