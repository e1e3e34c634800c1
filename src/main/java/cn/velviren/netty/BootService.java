package cn.velviren.netty;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound once by the foreground core service so that the process keeps a second service alive.
 */
public class BootService extends Service {

    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }
}
