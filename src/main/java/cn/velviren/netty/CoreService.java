/*
 * Connects over TCP through RxNetty with a length-field pipeline and wires itself into the shared
 * NettyClient. It installs a MessageSender that writes UTF-8 strings to the current connection. It
 * reports state changes to NettyClient's connect listeners and passes each received frame, as a
 * UTF-8 string, to its message listeners.
 */
package cn.velviren.netty;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.velviren.netty.pipeline.LengthFieldPipelineConfigurator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.reactivex.netty.RxNetty;
import io.reactivex.netty.channel.ObservableConnection;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * The TCP counterpart of CoreWebService: one connection to AppSettings.url ("host:port") with
 * 4-byte length-prefixed frames, redialed 3 s after a failure. The key is sent first on connect.
 */
public class CoreService extends Service {
    /**
     * Set when a connection opens and nulled on error or completion; sends made while it is null
     * are dropped.
     */
    private ObservableConnection<ByteBuf, ByteBuf> connection;
    private Subscription subscription;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NettyClient.getInstance().setMessageSender(new MessageSender() {
            @Override
            public void send(String msg) {
                // Messages sent while disconnected or after isStop is set are dropped, not queued.
                if (connection != null && !NettyClient.getInstance().isStop) {
                    connection.writeAndFlush(Unpooled.copiedBuffer(msg, Charset.forName("utf-8"))).subscribe();
                }
            }
        });
        connect();
        // The system does not recreate the service after killing it, so reconnection depends on
        // the timer loop while the service lives.
        return START_NOT_STICKY;
    }

    private void connect() {
        // Checked on every retry as well, so setting isStop or clearing url ends the retry loop.
        if (NettyClient.getInstance().isStop || AppSettings.url == null) {
            return;
        }
        // url must have the form host:port; address[0] is the host and address[1] the port.
        String[] address = AppSettings.url.split(":");
        subscription = RxNetty.createTcpClient(address[0], Integer.parseInt(address[1]), new LengthFieldPipelineConfigurator())
                .connect()
                .flatMap(newConnection -> {
                    connection = newConnection;
                    notifyState(State.CONNECTED);
                    if (AppSettings.key != null) {
                        NettyClient.getInstance().sendMessage(AppSettings.key);
                    }
                    return newConnection.getInput();
                })
                .subscribeOn(Schedulers.io())
                .subscribe(frame -> {
                    String data = frame.toString(Charset.forName("utf-8"));
                    ArrayList<OnMessageListener> listeners = NettyClient.getInstance().getMessageListeners();
                    if (listeners != null) {
                        // Iterating over a copy lets a listener add or remove listeners during its
                        // callback.
                        for (OnMessageListener listener : new ArrayList<>(listeners)) {
                            listener.onMessageReceived(data);
                        }
                    }
                }, e -> {
                    connection = null;
                    notifyState(State.WAITING);
                    // Each retry runs a fresh connect, which stores a new subscription over the
                    // old one.
                    Observable.timer(3, TimeUnit.SECONDS).subscribe(t -> connect());
                }, () -> {
                    connection = null;
                    notifyState(State.WAITING);
                    Observable.timer(3, TimeUnit.SECONDS).subscribe(t -> connect());
                });
    }

    private void notifyState(State state) {
        ArrayList<OnConnectListener> listeners = NettyClient.getInstance().getConnectListener();
        if (listeners != null) {
            for (OnConnectListener listener : new ArrayList<>(listeners)) {
                listener.onConnectStateChanged(state);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (connection != null) {
            connection.close();
        }
    }
}
