/*
 * Tracks device connectivity with a broadcast receiver and passes each change to registered
 * listeners. register installs one shared receiver on the application context for both the system
 * connectivity action and a custom action, which sendConnectivityChange broadcasts to force a
 * recheck. On each matching broadcast, onReceive asks NetworkChecker for the current state, stores
 * it in static fields, then calls every listener. isConnected and getNetworkType return whatever
 * the last broadcast recorded.
 */
package cn.velviren.netty.netStatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class NetStateReceiver extends BroadcastReceiver {
    public static final String SINATA_CONNECTIVITY_ACTION = "cn.sinata.net.conn.CONNECTIVITY_CHANGE";
    private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Only updated while the network is available, so after a disconnect it still holds the last
     * connected type.
     */
    private static NetworkChecker.NetworkType networkType;
    private static BroadcastReceiver receiver;
    /**
     * Stays false until the first matching broadcast arrives.
     */
    private static boolean isConnectedState;
    private static ArrayList<NetStateListener> listeners = new ArrayList<NetStateListener>();

    private static BroadcastReceiver getReceiver() {
        // The outer test skips the lock once the instance exists; the inner test stops a thread
        // that waited on the lock from creating a second one.
        if (receiver == null) {
            //采用双重判断创建单例
            synchronized (NetStateReceiver.class) {
                if (receiver == null) {
                    receiver = new NetStateReceiver();
                }
            }
        }
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stores the instance that actually receives broadcasts, so unregister removes that one.
        receiver = this;
        if (intent.getAction().equalsIgnoreCase(CONNECTIVITY_ACTION) ||
                intent.getAction().equalsIgnoreCase(SINATA_CONNECTIVITY_ACTION)) {

            if (!NetworkChecker.isNetworkAvailable(context)) {
                //网络不可用时重置连接状态
                isConnectedState = false;
            } else {
                isConnectedState = true;
                // The type is read only when a network is available.
                networkType = NetworkChecker.getNetworkType(context);
            }

            // Listeners are called on every matching broadcast, even when the state has not
            // changed.
            notifyListeners();
        }

    }

    /**
     * 注册监听
     *
     * @param context
     */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SINATA_CONNECTIVITY_ACTION);
        filter.addAction(CONNECTIVITY_ACTION);
        // The application context keeps the registration independent of the caller's lifecycle.
        context.getApplicationContext().registerReceiver(getReceiver(), filter);
    }

    /**
     * 发送网络变化广播
     *
     * @param context
     */
    public static void sendConnectivityChange(Context context) {
        Intent intent = new Intent();
        intent.setAction(SINATA_CONNECTIVITY_ACTION);
        // onReceive treats this like a system change and re-reads the real network state.
        context.sendBroadcast(intent);
    }

    /**
     * 反注册
     *
     * @param context
     */
    public static void unregister(Context context) {
        if (receiver != null) {
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // any exception is printed and ignored.
                context.getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static boolean isConnected() {
        return isConnectedState;
    }

    public static NetworkChecker.NetworkType getNetworkType() {
        return networkType;
    }

    private void notifyListeners() {
        if (!listeners.isEmpty()) {
            // Iterating a copy lets a callback add or remove listeners without breaking the loop.
            ArrayList<NetStateListener> snapshot = new ArrayList<NetStateListener>(listeners);
            int size = snapshot.size();
            for (int i = 0; i < size; i++) {
                NetStateListener listener = snapshot.get(i);
                if (listener != null) {
                    if (isConnected()) {
                        listener.onNetConnected(networkType);
                    } else {
                        listener.onNetDisconnected();
                    }
                }
            }
        }
    }

    public static void addListener(NetStateListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<NetStateListener>();
        }
        // Duplicates are not checked, so a listener added twice is called twice.
        listeners.add(listener);
    }

    public static void removeListener(NetStateListener listener) {
        // remove drops only the first occurrence of a duplicate.
        if (listeners != null && listeners.contains(listener))
            listeners.remove(listener);
    }
}
