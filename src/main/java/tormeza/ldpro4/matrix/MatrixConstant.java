package tormeza.ldpro4.matrix;

import okhttp3.OkHttpClient;

public class MatrixConstant {
    /**
     * A setting: MainActivity loads it from the settings row when it is set.
     */
    public static String MATRIX_HOMESERVER = "https://matrix.org";
    /**
     * Empty means unset; matrixSync does nothing until user and password are filled.
     */
    public static String MATRIX_USER = "";
    public static String MATRIX_PWD = "";
    public static String ACCESS_TOKEN = "";
    public static final OkHttpClient client = new OkHttpClient();
}
