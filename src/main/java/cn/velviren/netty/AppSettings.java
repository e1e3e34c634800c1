package cn.velviren.netty;

/**
 * Settings copied from {@link NettyConfig} by NettyClient and read by the services.
 */
public class AppSettings {
    public static boolean foreground = false;
    public static int notificationId = 1;
    public static boolean debug = false;
    /**
     * 1: CoreWebService (WebSocket), otherwise CoreService (length-prefixed TCP).
     */
    public static int serviceMode = 0;
    public static String webUrl;
    public static String url;
    public static String key;
}
