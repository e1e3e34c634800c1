/*
 * Callback receiving each text message; CApplication implements it for pushes.
 */
package cn.velviren.netty;

public interface OnMessageListener {
    void onMessageReceived(String msg);
}
