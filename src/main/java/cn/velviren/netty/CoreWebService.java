/*
 * Runs one WebSocket connection to AppSettings.webUrl with RxNetty and keeps it alive by
 * reconnecting on a timer whose delay grows after each failure. Text frames that arrive are passed
 * to the message listeners held by the NettyClient singleton. The service also installs a sender
 * and a connection checker on that singleton, so app code can send and probe without a handle to
 * the service. The state field controls the flow: onStartCommand → tryConnect → connect2 stores
 * the connection → connectSubscriber subscribes receiveSubscriber to its input, and any error
 * leads to scheduleReconnect → timer → tryConnect.
 */
package cn.velviren.netty;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.velviren.netty.netStatus.NetworkChecker;
import cn.velviren.netty.pipeline.WebSocketPipelineConfigurator;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.reactivex.netty.RxNetty;
import io.reactivex.netty.channel.ObservableConnection;
import io.reactivex.netty.client.RxClient;
import io.reactivex.netty.metrics.MetricEventsSubject;
import io.reactivex.netty.pipeline.PipelineConfigurator;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CoreWebService extends Service {

    /**
     * Partial wake lock, held at most one second after onCreate because of the acquire timeout.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Seconds until the next reconnect attempt: starts at 3, grows by 3 per failed attempt up to
     * 30, and returns to 3 on every successful connect.
     */
    private int retryDelay = 3;
    /**
     * Current connection; onConnection replaces it, and the reconnect timer closes it and sets it
     * to null before trying again.
     */
    ObservableConnection<WebSocketFrame, WebSocketFrame> connection;
    private Subscriber<WebSocketFrame> receiveSubscriber;
    private Subscriber<Boolean> connectSubscriber;
    private Subscriber<Long> timerSubscriber;
    /**
     * checkConnection does nothing while CONNECTING, and scheduleReconnect does nothing while
     * WAITING; both main-thread and Rx callbacks write it.
     */
    private State state;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "netty:web_core");
        // Not reference counted, so the single release in onDestroy undoes any number of acquires.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(1000);
    }

    /**
     * Each send first checks the connection, which may only schedule a reconnect, then writes to
     * whatever connection is current at that moment.
     */
    void registerSender() {
        NettyClient.getInstance().setMessageSender(new MessageSender() {
            @Override
            public void send(String msg) {
                // Once NettyClient is marked stopped, messages are dropped silently.
                if (NettyClient.getInstance().isStop) {
                    return;
                }
                if (AppSettings.debug)
                    Log.e("netty", "-------send-" + "-message->" + msg);
                if (AppSettings.debug) {
                    Log.e("netty", "----send channel--->" + connection);
                }
                checkConnection();
                Observable<Void> sentObservable = sendText(msg);
                // sendText returns null when there is no connection, so the message is dropped
                // without any error callback.
                if (sentObservable != null)
                    sentObservable.subscribe(new Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            onSent((Void) o);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            if (AppSettings.debug) {
                                Log.e("netty", "-------send-" + "-error->" + e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        public void onSent(Void unused) {
                        }
                    });
            }
        });
        // The checker is installed together with the sender, so both hooks exist from the first
        // start command.
        registerStateChecker();
    }

    /**
     * Returns early while a connect is in flight so it is not disturbed. A missing, inactive or
     * unwritable channel only requests a reconnect, and repeated requests during the wait are
     * ignored.
     */
    private void checkConnection() {
        if (state == State.CONNECTING) {
            return;
        }
        if (connection == null || connection.getChannel() == null || !connection.getChannel().isActive()
                || !connection.getChannel().isWritable()) {
            scheduleReconnect();
        }
    }

    /**
     * NettyClient.checkNettyState ends up here.
     */
    void registerStateChecker() {
        NettyClient.getInstance().setConnectionChecker(new ConnectionChecker() {
            @Override
            public void check() {
                checkConnection();
            }
        });
    }


    /**
     * Every start command re-registers the hooks and begins a new connect, which replaces any
     * earlier connect subscriber. START_NOT_STICKY keeps the system from recreating the service
     * after it is killed.
     */
    @SuppressLint("CheckResult")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerSender();
        tryConnect();
        if (AppSettings.foreground) {
            Notification notification = buildNotification("正在运行");
            startForeground(AppSettings.notificationId, notification);
            // BIND_AUTO_CREATE makes the system create BootService; the connection unbinds as soon
            // as a LocalBinder arrives.
            bindService(new Intent(this, BootService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (service instanceof BootService.LocalBinder) {
                        unbindService(this);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            }, Service.BIND_AUTO_CREATE);
        }
        return START_NOT_STICKY;
    }

    /**
     * The channel id is the package name's hash code as a decimal string.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification buildNotification(String text) {
        String CHANNEL_ID = getPackageName().hashCode() + "";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The app name is looked up by name in the host package; getIdentifier returns 0 when it
        // is not found, and "Core" is used instead.
        int appNameRes = getResources().getIdentifier("app_name", "string", getPackageName());
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appNameRes != 0 ? getString(appNameRes) : "Core",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(true);
        }
        builder.setAutoCancel(true);
        builder.setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()));
        builder.setContentText(text);
        if (appNameRes != 0)
            builder.setContentTitle(getString(appNameRes));
        else
            builder.setContentTitle("Core");
        // Tapping the notification sends a broadcast with this package-scoped action.
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 0.
        String action = getPackageName() + ".ACTION.NOTIFICATION.CLICK";
        Intent intent = new Intent(action);
        PendingIntent clickIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(clickIntent);
        return builder.build();
    }

    /**
     * Start-only service; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Unsubscribes all three Rx subscribers so that no callback runs after teardown, then closes
     * the socket, removes the notification and releases the wake lock.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectSubscriber != null && !connectSubscriber.isUnsubscribed()) {
            connectSubscriber.unsubscribe();
        }
        if (receiveSubscriber != null && !receiveSubscriber.isUnsubscribed()) {
            receiveSubscriber.unsubscribe();
        }
        if (timerSubscriber != null && !timerSubscriber.isUnsubscribed()) {
            timerSubscriber.unsubscribe();
        }
        if (connection != null) {
            connection.close();
        }
        if (AppSettings.foreground)
            stopForeground(true);
        if (wakeLock != null)
            wakeLock.release();
    }

    /**
     * State is set to CONNECTING before the subscribe, so checkConnection calls made during the
     * connect return early. With no network, the delay grows and a retry is queued instead.
     */
    private void tryConnect() {
        boolean connected = NetworkChecker.isConnected(this);
        if (connected) {
            notifyConnectState(State.CONNECTING);
            state = State.CONNECTING;
            resetConnectSubscriber();
            // connect2 runs on the io scheduler, so onConnection and the receive callbacks run off
            // the main thread.
            connect2(AppSettings.webUrl)
                    .subscribeOn(Schedulers.io())
                    .subscribe(connectSubscriber);
        } else {
            state = State.DISCONNECTED;
            increaseRetryDelay();
            scheduleReconnect();
        }
    }

    /**
     * Example: 3 → 6 → 9 … → 27 → 30, and it stays at 30. The first failure therefore waits 6 s,
     * not 3.
     */
    private void increaseRetryDelay() {
        retryDelay += 3;
        if (retryDelay >= 30) {
            retryDelay = 30;
        }
    }

    /**
     * A new subscriber is built for every attempt. Unsubscribing the old one stops a slower
     * earlier attempt from delivering its result.
     */
    private void resetConnectSubscriber() {
        if (connectSubscriber != null) {
            if (!connectSubscriber.isUnsubscribed()) {
                connectSubscriber.unsubscribe();
            }
            connectSubscriber = null;
        }
        connectSubscriber = new Subscriber() {
            @Override
            public void onNext(Object o) {
                onConnected((Boolean) o);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (AppSettings.debug)
                    Log.e("netty", "--connect-error->" + e.getMessage());
                e.printStackTrace();
                // Only connect failures raise the delay; receive errors reconnect with the current
                // delay.
                increaseRetryDelay();
                scheduleReconnect();
            }

            // Runs after onConnection has stored the new connection. It subscribes a fresh
            // receiver to that connection's input and first drops any previous receiver.
            public void onConnected(Boolean aBoolean) {
                Observable<WebSocketFrame> observable = getInput();
                if (observable != null) {
                    if (receiveSubscriber != null) {
                        if (!receiveSubscriber.isUnsubscribed())
                            receiveSubscriber.unsubscribe();
                        receiveSubscriber = null;
                    }
                    createReceiveSubscriber();
                    observable.subscribe(receiveSubscriber);
                }
            }
        };
    }

    /**
     * Builds the receiver used for the current connection's input stream; a stream error schedules
     * a reconnect.
     */
    private void createReceiveSubscriber() {
        receiveSubscriber = new Subscriber() {
            @Override
            public void onNext(Object o) {
                onReceive((WebSocketFrame) o);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (AppSettings.debug)
                    Log.e("netty", "--receive-error->" + e.getMessage());
                e.printStackTrace();
                scheduleReconnect();
            }

            public void onReceive(WebSocketFrame frame) {
                if (AppSettings.debug) {
                    Log.e("netty", "--receive-" + "-message--->" + frame);
                }
                // Only text frames reach listeners; every other frame type is only logged.
                if (frame instanceof TextWebSocketFrame) {
                    // Bytes that are invalid in UTF-8 decode to U+FFFD, so text that really
                    // contains U+FFFD is also decoded again as GBK.
                    String data = ((TextWebSocketFrame) frame).content().toString(Charset.forName("utf-8"));
                    if (data.contains("\uFFFD"))//utf-8解析失败时改用gbk解析
                    {
                        data = ((TextWebSocketFrame) frame).content().toString(Charset.forName("gbk"));
                    }
                    ArrayList<OnMessageListener> listeners = NettyClient.getInstance().getMessageListeners();
                    if (listeners != null) {
                        // The snapshot lets listeners add or remove themselves during dispatch
                        // without a ConcurrentModificationException.
                        ArrayList<OnMessageListener> destListeners = new ArrayList<>(listeners);
                        for (OnMessageListener listener : destListeners) {
                            if (listener != null) {
                                listener.onMessageReceived(data);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Synchronized, and does nothing while stopped or already WAITING, so at most one timer is
     * pending through this path.
     */
    private synchronized void scheduleReconnect() {
        if (NettyClient.getInstance().isStop) {
            return;
        }
        if (state == State.WAITING) {
            return;
        }
        timerSubscriber = new Subscriber() {
            @Override
            public void onNext(Object o) {
                onTimer((Long) o);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            public void onTimer(Long aLong) {
                // The old connection is closed before a new attempt, so a half-dead socket is not
                // left open.
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                if (NettyClient.getInstance().isStop) {
                    return;
                }
                // tryConnect moves the state out of WAITING, to CONNECTING or, when offline,
                // DISCONNECTED and then WAITING again.
                tryConnect();
            }
        };
        // WAITING is set before the timer starts, so calls that arrive during the delay return
        // early.
        notifyConnectState(State.WAITING);
        state = State.WAITING;
        // Observable.timer emits once after retryDelay seconds on the computation scheduler;
        // retryDelay is read here, at scheduling time.
        Observable.timer(retryDelay, TimeUnit.SECONDS).subscribe(timerSubscriber);
    }

    /**
     * Emits true once the TCP client connection is established and stored.
     */
    public Observable<Boolean> connect2(String webUrl) {
        URI target = null;
        // A null URL gives an empty URI, whose host is null.
        if (webUrl == null) {
            target = URI.create("");
        } else {
            target = URI.create(webUrl);
        }

        String host = target.getHost();
        int port = target.getPort();
        if (port == -1) {
            port = "wss".equalsIgnoreCase(target.getScheme()) ? 443 : 80;
        }

        if (AppSettings.debug) {
            System.err.println(webUrl);
        }
        PipelineConfigurator config = new WebSocketPipelineConfigurator(target, WebSocketVersion.V13, null, true, Integer.MAX_VALUE, false, new MetricEventsSubject<>());
        RxClient builder = RxNetty.createTcpClient(host, port, config);
        return builder.connect().flatMap(new Func1() {
            @Override
            public Object call(Object connection) {
                return onConnection((ObservableConnection<WebSocketFrame, WebSocketFrame>) connection);
            }

            public Observable<Boolean> onConnection(ObservableConnection<WebSocketFrame, WebSocketFrame> newConnection) {
                // A successful connection resets the backoff to 3 s.
                retryDelay = 3;
                // A different previous connection loses its receiver and is closed, leaving one
                // live connection.
                if (connection != null && connection != newConnection) {
                    if (receiveSubscriber != null && !receiveSubscriber.isUnsubscribed()) {
                        receiveSubscriber.unsubscribe();
                    }
                    connection.close();
                }
                connection = newConnection;
                if (AppSettings.debug) {
                    Log.e("netty", "----mConnection--->" + connection);
                }
                state = State.CONNECTED;
                notifyConnectState(State.CONNECTED);
                // Emits a single true and never completes; connectSubscriber ignores completion
                // anyway.
                return Observable.create(new Observable.OnSubscribe() {
                    @Override
                    public void call(Object o) {
                        emitTrue((Subscriber<? super Boolean>) o);
                    }

                    public void emitTrue(Subscriber<? super Boolean> o) {
                        o.onNext(true);
                    }
                });
            }
        });
    }

    /**
     * Returns null when not connected; onConnected checks for that.
     */
    public Observable<WebSocketFrame> getInput() {
        if (connection != null)
            return connection.getInput();
        return null;
    }

    /**
     * Wraps the text in a WebSocket text frame. Returns null without a connection.
     */
    public Observable<Void> sendText(String text) {
        if (connection != null)
            return connection.writeAndFlush(new TextWebSocketFrame(text));
        return null;
    }

    /**
     * Callers run on the main thread or on Rx scheduler threads, so listeners can be called on
     * either.
     */
    private void notifyConnectState(State state) {
        ArrayList<OnConnectListener> listeners = NettyClient.getInstance().getConnectListener();
        if (listeners != null) {
            ArrayList<OnConnectListener> destListeners = new ArrayList<>(listeners);
            for (OnConnectListener listener : destListeners) {
                if (listener != null) {
                    listener.onConnectStateChanged(state);
                }
            }
        }
    }
}
