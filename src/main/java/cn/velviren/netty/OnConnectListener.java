/*
 * Callback told each time the connection moves to another State.
 */
package cn.velviren.netty;

public interface OnConnectListener {
    void onConnectStateChanged(State state);
}
