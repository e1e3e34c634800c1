package cn.velviren.netty;

/**
 * Connection state reported to the {@link OnConnectListener}s.
 */
public enum State {
    CONNECTING, CONNECTED, WAITING, DISCONNECTED
}
