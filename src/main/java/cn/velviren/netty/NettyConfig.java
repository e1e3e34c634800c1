/*
 * Holds the options for a NettyClient connection. Each setter returns the same instance, so calls
 * can be chained, as CApplication does with setWebSocket(true).setUrl(...). Unset fields keep the
 * Java defaults: false for the flags and null for url and key. The one exception is
 * notificationId, which starts at 1.
 */
package cn.velviren.netty;

public class NettyConfig {
    private boolean webSocket;
    private String url;
    private String key;
    private boolean foreground;
    /**
     * Starts at 1 rather than 0 and keeps that value until setNotificationId replaces it.
     */
    private int notificationId = 1;
    private boolean debug;

    public NettyConfig setWebSocket(boolean webSocket) {
        this.webSocket = webSocket;
        return this;
    }

    public NettyConfig setUrl(String url) {
        this.url = url;
        return this;
    }

    public NettyConfig setKey(String key) {
        this.key = key;
        return this;
    }

    public NettyConfig setForeground(boolean foreground) {
        this.foreground = foreground;
        return this;
    }

    public NettyConfig setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    public NettyConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isWebSocket() {
        return webSocket;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public boolean isForeground() {
        return foreground;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public boolean isDebug() {
        return debug;
    }
}
