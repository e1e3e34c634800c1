/*
 * Restarts the core service chosen by AppSettings.serviceMode (CoreWebService when 1, CoreService
 * otherwise), both when started directly and when its periodic job fires. It does so only when a
 * task of this package is listed and the service is not already running. onCreate schedules the
 * job, using the package name's hash as its id; NettyClient cancels that same id when stopping.
 */
package cn.velviren.netty;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.List;

public class JobService extends android.app.job.JobService {
    /**
     * Compared with running-service class names, so these must match the actual service classes.
     */
    private final String serviceClassName = "cn.velviren.netty.CoreService";
    private final String webServiceClassName = "cn.velviren.netty.CoreWebService";

    @Override
    public void onCreate() {
        super.onCreate();
        // Each creation reschedules the job under the same id, which replaces the earlier job.
        scheduleJob();
    }

    public void scheduleJob() {
        try {
            int jobId = getPackageName().hashCode();
            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(getPackageName(), JobService.class.getName()));
            // Requests a 60 s period; newer Android versions raise periods below their minimum.
            builder.setPeriodic(60 * 1000);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // A persisted job needs RECEIVE_BOOT_COMPLETED, otherwise schedule throws; that
            // exception is caught and printed below.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED) {
                builder.setPersisted(true);
            }
            ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no task of this package, the started service stops itself and starts nothing.
        if (!isAppForeground(this, getPackageName())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (AppSettings.serviceMode == 1) {
            startCoreWebService();
        } else {
            startCoreService();
        }
        return START_NOT_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startCoreService() {
        if (!isServiceRunning(this, serviceClassName)) {
            // The foreground start is used only on P and later when foreground mode is configured.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && AppSettings.foreground) {
                startForegroundService(new Intent(getApplicationContext(), CoreService.class));
            } else {
                startService(new Intent(getApplicationContext(), CoreService.class));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startCoreWebService() {
        if (!isServiceRunning(this, webServiceClassName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && AppSettings.foreground) {
                startForegroundService(new Intent(getApplicationContext(), CoreWebService.class));
            } else {
                startService(new Intent(getApplicationContext(), CoreWebService.class));
            }
        }
    }

    /**
     * Does its work synchronously: calls jobFinished without a reschedule and returns false, since
     * no work continues afterwards.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        if (!isAppForeground(this, getPackageName())) {
            jobFinished(params, false);
            stopSelf();
            return false;
        }
        if (AppSettings.serviceMode == 1) {
            startCoreWebService();
        } else {
            startCoreService();
        }
        jobFinished(params, false);
        return false;
    }

    /**
     * Scans up to 100 running services for one with the given class name in this package; returns
     * false if the manager is null or the list is empty.
     */
    public boolean isServiceRunning(Context context, String serviceClassName) {

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(100);
        boolean running = false;
        if (services.size() <= 0)
            return false;
        for (int i = 0; i < services.size(); i++) {
            String className = services.get(i).service.getClassName();
            String packageName = services.get(i).service.getPackageName();
            if (className.equals(serviceClassName) && TextUtils.equals(packageName, getPackageName())) {
                running = true;
                break;
            }
        }
        return running;
    }

    /**
     * True if any of up to 100 returned tasks has a base activity in the package. A background
     * task counts too, because every returned task is checked, not only the top one.
     */
    public boolean isAppForeground(Context context, String packageName) {

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
        boolean running = false;
        if (tasks.size() <= 0) {
            return false;
        }
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).baseActivity.getPackageName().equals(packageName)) {
                running = true;
                break;
            }
        }
        return running;
    }

    /**
     * False asks the scheduler not to retry this run.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
