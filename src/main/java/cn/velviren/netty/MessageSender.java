package cn.velviren.netty;

/**
 * Installed in NettyClient by the running core service.
 */
public interface MessageSender {
    void send(String msg);
}
