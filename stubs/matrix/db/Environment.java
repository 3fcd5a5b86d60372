package matrix.db;

/**
 * Stand-in for the PLM server's Java API (not available): the session's environment.
 */
public class Environment {

    /**
     * @return the Java system property name, else the environment variable name, else null
     */
    public static String getValue(Context context, String name) {
        final String value = System.getProperty(name);
        return null != value ? value : System.getenv(name);
    }
}
