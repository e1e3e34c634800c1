/*
 * Callbacks for network loss, and for connection with its NetworkType.
 */
package cn.velviren.netty.netStatus;

public interface NetStateListener {
    void onNetConnected(NetworkChecker.NetworkType type);

    void onNetDisconnected();
}
