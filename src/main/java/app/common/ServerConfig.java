/*
 * Reads the stored "ServerPath" once, when the class loads; later changes are not seen.
 */
package app.common;

public class ServerConfig {
    public static boolean enabled = false;
    public static final String serverPath = AppPreferences.getInstance().getString("ServerPath");
}
