/*
 * Process-wide singleton: it copies NettyConfig into static AppSettings, holds the message and
 * connect listener lists, and starts or stops the background services. CoreWebService installs a
 * sender and a connection checker on it and reads isStop and the listener lists. init must run
 * before any start or stop call, because those return at once while appContext is null. The stop
 * methods set isStop so running services stop sending and reconnecting; the start methods clear
 * it.
 */
package cn.velviren.netty;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

public class NettyClient {
    /**
     * Created on first add and null until then; readers check for null and iterate over copies.
     */
    private ArrayList<OnMessageListener> messageListeners;
    private ArrayList<OnConnectListener> connectListeners;
    private Context appContext;
    /**
     * Public flag set by the stop methods and cleared by the start methods; CoreWebService checks
     * it before sending and reconnecting.
     */
    public boolean isStop = false;
    public boolean isDebug = false;
    /**
     * Both hooks are installed by CoreWebService, so sendMessage and checkNettyState do nothing
     * until that service has started.
     */
    private MessageSender messageSender;
    private ConnectionChecker connectionChecker;
    /**
     * Stored and returned through its getter; nothing else in this class uses it.
     */
    private OnPipelineConfigListener pipelineConfigListener;

    /**
     * Keeps the application context, so a passed-in Activity is not retained.
     */
    public void init(Context context, NettyConfig config) {
        appContext = context.getApplicationContext();
        if (config != null) {
            setConfig(config);
        }
    }

    /**
     * Writes static AppSettings, which the services read at their next start or connect. WebSocket
     * mode stores the URL as webUrl; other modes store key and url.
     */
    public void setConfig(NettyConfig config) {
        if (config == null) {
            return;
        }
        AppSettings.foreground = config.isForeground();
        AppSettings.notificationId = config.getNotificationId();
        AppSettings.debug = config.isDebug();
        isDebug = config.isDebug();
        if (config.isWebSocket()) {
            AppSettings.serviceMode = 1;
            AppSettings.webUrl = config.getUrl();
        } else {
            AppSettings.serviceMode = 0;
            AppSettings.key = config.getKey();
            AppSettings.url = config.getUrl();
        }
    }

    /**
     * The holder class is initialized on the first getInstance call, which makes the instance lazy
     * and thread-safe.
     */
    private static final class InstanceHolder {
        private final static NettyClient instance = new NettyClient();
    }

    public static NettyClient getInstance() {
        return InstanceHolder.instance;
    }

    ArrayList<OnMessageListener> getMessageListeners() {
        return messageListeners;
    }

    public ArrayList<OnConnectListener> getConnectListener() {
        return connectListeners;
    }

    /**
     * The list is created even for a null listener; duplicates are skipped by equals.
     */
    public void addOnMessageListener(OnMessageListener listener) {
        if (messageListeners == null) {
            messageListeners = new ArrayList<>();
        }
        if (listener == null) return;
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void addOnConnectListener(OnConnectListener listener) {
        if (connectListeners == null) {
            connectListeners = new ArrayList<>();
        }
        if (listener == null) return;
        if (!connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
    }

    public void removeOnConnectListener(OnConnectListener listener) {
        if (connectListeners == null) {
            return;
        }
        if (listener == null) return;
        if (connectListeners.contains(listener)) {
            connectListeners.remove(listener);
        }
    }

    public void removeOnMessageListener(OnMessageListener listener) {
        if (messageListeners == null) {
            return;
        }
        if (listener == null) return;
        if (messageListeners.contains(listener)) {
            messageListeners.remove(listener);
        }
    }

    void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    void setConnectionChecker(ConnectionChecker connectionChecker) {
        this.connectionChecker = connectionChecker;
    }

    /**
     * Without an installed sender, the message is dropped.
     */
    public void sendMessage(String msg) {
        if (messageSender != null) {
            messageSender.send(msg);
        }
    }

    public void checkNettyState() {
        if (connectionChecker != null) {
            connectionChecker.check();
        }
    }

    /**
     * If not stopped, it stops the running JobService, or CoreService below API 21, before
     * starting again. On 21 and later, JobService then picks the core service from
     * AppSettings.serviceMode.
     */
    public void startService() {
        if (appContext == null) {
            return;
        }
        if (!isStop) {
            // API 21 is the first level with JobScheduler.
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    Intent jobService = new Intent(getAppContext(), JobService.class);
                    appContext.stopService(jobService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent(appContext, CoreService.class);
                appContext.stopService(intent);
            }
        }
        isStop = false;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Intent jobService = new Intent(getAppContext(), JobService.class);
                appContext.startService(jobService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(appContext, CoreService.class);
            appContext.startService(intent);
        }
    }

    /**
     * Same sequence as startService; on API 21 and later the service that ends up running still
     * depends on serviceMode, not on this method.
     */
    public void startWebService() {
        if (appContext == null) {
            return;
        }
        if (!isStop) {
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    Intent jobService = new Intent(getAppContext(), JobService.class);
                    appContext.stopService(jobService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent(appContext, CoreWebService.class);
                appContext.stopService(intent);
            }
        }
        isStop = false;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Intent jobService = new Intent(getAppContext(), JobService.class);
                appContext.startService(jobService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(appContext, CoreWebService.class);
            appContext.startService(intent);
        }
    }

    /**
     * isStop is set first so running services stop retrying, then the job under the package-hash
     * id is cancelled and all three services are stopped.
     */
    public void stopService() {
        if (appContext == null) {
            return;
        }
        isStop = true;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                int jobId = appContext.getPackageName().hashCode();
                if (jobScheduler != null) {
                    jobScheduler.cancel(jobId);
                }
                appContext.stopService(new Intent(appContext, JobService.class));
                appContext.stopService(new Intent(appContext, CoreService.class));
                appContext.stopService(new Intent(appContext, CoreWebService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            appContext.stopService(new Intent(appContext, CoreService.class));
        }
    }

    /**
     * Like stopService, but CoreService is left running.
     */
    public void stopWebService() {
        if (appContext == null) {
            return;
        }
        isStop = true;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                int jobId = appContext.getPackageName().hashCode();
                if (jobScheduler != null) {
                    jobScheduler.cancel(jobId);
                }
                appContext.stopService(new Intent(appContext, JobService.class));
                appContext.stopService(new Intent(appContext, CoreWebService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            appContext.stopService(new Intent(appContext, CoreWebService.class));
        }
    }

    public void setOnPipelineConfigListener(OnPipelineConfigListener listener) {
        pipelineConfigListener = listener;
    }

    public OnPipelineConfigListener getOnPipelineConfigListener() {
        return pipelineConfigListener;
    }

    private Context getAppContext() {
        return appContext;
    }
}
