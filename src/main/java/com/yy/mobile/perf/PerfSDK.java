/*
 * Times named tasks between a start and an end call and reports each duration, with a service code
 * and response code, through HiidoSDK.reportReturnCode. Caller threads only record timestamps and
 * ids; every change to the task map is posted to one handler thread. On that thread a start stores
 * the task and schedules a timeout message keyed by its id, and an end cancels that timeout,
 * removes the task and reports it. A timed-out task is dropped, and a network change clears every
 * queued message. init must run first because it creates the handler that start and end post to.
 */
package com.yy.mobile.perf;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.collect.Collecter;
import com.yy.mobile.perf.encrypt.IEncrypt;
import com.yy.mobile.perf.executor.PerfReportHandlerThread;
import com.yy.mobile.perf.log.ILog;
import com.yy.mobile.perf.log.Log;
import com.yy.mobile.perf.loggable.LogReporter;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.LogData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PerfSDK, entrance, start and end.
 *
 */
public class PerfSDK {
    private static final String TAG = "PerfSDK";

    /**
     * Live tasks keyed by task name, so at most one task per name is tracked and a later start
     * under the same name replaces the entry. Entries are added and removed on the handler thread,
     * read by startInternal on the caller thread, and cleared by destroy.
     */
    private Map<String, TaskInfo> taskMap = new ConcurrentHashMap<>();
    /**
     * Every task name ever passed to start, used only by checkTaskName to log repeats; entries are
     * removed only by destroy.
     */
    private Map<String, String> debugMap = new ConcurrentHashMap<>();

    //default timeout, 60s
    private static final int DEFAULT_TIMEOUT = 60000;

    /**
     * Ids begin at 1 and are shared by every task. The id is also the Message.what of that task's
     * timeout message; a posted Runnable is a message whose what is 0, so removeMessages(id)
     * cancels that timeout and no queued start or end.
     */
    private static AtomicInteger idGenerator = new AtomicInteger(1);

    /**
     * Set by the first init call; later init calls return at once, including after destroy, which
     * never resets it. getCollecter throws while it is false.
     */
    private static final AtomicBoolean sInited = new AtomicBoolean(false);

    /**
     * Performance report object
     */
    private static final PerfSDK sApi = new PerfSDK();

    /**
     * Guards the store-and-schedule step of a start runnable.
     */
    private static final Object LOCK = new Object();

    private static Application sApplication;

    private static String sAppKey = null;
    //version name
    private static String sVersion = null;
    /**
     * Created by init on the report thread's looper; start and end post to it without a null
     * check, so init must run before them while reporting is on.
     */
    private Handler handler;

    HandlerThread handlerThread;

    private IEncrypt mIEncrypt;

    //report to hiido or not
    private boolean isReportToHiido = true;
    private LogReporter logReporter;
    private int[] scodeArray;

    /**
     * Runs on the report thread and receives the delayed messages scheduled by startInternal,
     * whose what is the task id and obj the TaskInfo. If one fires, the task was not ended within
     * timeoutMillis, so it is removed from taskMap unreported and a later end for it finds
     * nothing.
     */
    private class TimeoutHandler extends Handler {

        TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int taskId = msg.what;
            TaskInfo taskInfo = (TaskInfo) msg.obj;
            if (taskInfo != null) {
                taskMap.remove(taskInfo.taskName);
                Log.w(TAG, "task %s (id:%d) %d millis timeout", taskInfo.taskName, taskId, taskInfo.timeoutMillis);
            } else {
                Log.d(TAG, "handle timeout task, not found, null");
            }
        }
    }

    /**
     * Registered in init and unregistered in destroy. Because it clears the whole queue, tasks
     * already in taskMap lose their timeout and stay until ended, while starts and ends still
     * queued are discarded.
     */
    private NetworkState.Callback networkChangedCallback = new NetworkState.Callback() {
        @Override
        public void notifyChanged(String networkType) {
            //drop all pending timeouts and posted work if network changes or breaks.
            handler.removeCallbacksAndMessages(null);
        }
    };

    /**
     * private construct
     */
    private PerfSDK() {
    }

    /**
     * This must be called before use.
     *
     * @param application Application
     * @param appId       app id
     * @param version     Version
     */
    public void init(Application application, String appId, String version) {
        init(application, appId, version, null,true);
    }

    public void init(Application application, String appId, String version,boolean isReportToHiido) {
        init(application, appId, version, null,isReportToHiido);
    }

    public void init(Application application, String appId, String version, ILog log) {
        init(application, appId, version, log,true);
    }

    public void init(Application application, String appId, String version, ILog log,boolean isReportToHiido) {
        init(application, appId, version, log,isReportToHiido,null);
    }

    public void init(Application application, String appId, String version, ILog log,boolean isReportToHiido, HandlerThread handlerThread) {
        // getAndSet lets only the first caller proceed even when two threads call init at once;
        // every argument of a later call is ignored.
        if (sInited.getAndSet(true)) return;
        sApplication = application;
        sAppKey = appId;
        sVersion = version;
        this.isReportToHiido = isReportToHiido;
        Log.setLog(log);
        // Without a supplied thread a PerfReportHandlerThread is created, which destroy later
        // quits.
        if (handlerThread == null) {
            this.handlerThread = new PerfReportHandlerThread("YYPerfSDK-report-thread");
        } else {
            this.handlerThread = handlerThread;
        }
        // A supplied thread may already be running, so start is called only when it is not alive;
        // starting a thread twice throws.
        if (!this.handlerThread.isAlive()) {
            try {
                this.handlerThread.start();
                Log.i(TAG, "handlerThread:%s start", this.handlerThread);
            } catch (Exception e) {
                Log.e(TAG, "start fail cause:%s", e.getMessage());
            }
        }
        // getLooper blocks until the thread has prepared its looper, and returns null if the
        // thread is not alive, as after a failed start above.
        handler = new TimeoutHandler(this.handlerThread.getLooper());
        // The callback clears this handler's queue, so registration has to follow the handler's
        // creation.
        NetworkState.registerNetworkChangeBroadcastReceiver(application, networkChangedCallback);
        Log.i(TAG, "isReportToHiido：%s,Performance report SDK init", isReportToHiido);
    }

    /**
     * Stops network callbacks, quits the report thread only when it is a PerfReportHandlerThread,
     * and forgets all tracked tasks and seen names. The handler and sInited are left as they are,
     * so a later init returns without setting anything up.
     */
    public void destroy() {
        NetworkState.unregisterNetworkChangeBroadcastReceiver(sApplication, networkChangedCallback);
        if (handlerThread instanceof PerfReportHandlerThread) {
            handlerThread.quit();
        }
        debugMap.clear();
        taskMap.clear();
    }

    /**
     * get perfSDK instance
     *
     * @return PerfSDK
     */
    public static PerfSDK instance() {
        return sApi;
    }

    /**
     * start task
     *
     * @param scode    service code
     * @param taskName taskName
     * @return id
     */
    public int start(int scode, String taskName) {
        // Uses the 60 000 ms default timeout.
        return start(scode, taskName, DEFAULT_TIMEOUT);
    }

    /**
     * -1 means reporting is off and nothing is tracked. Real ids start at 1.
     */
    public int start(int scode, String taskName, int timeoutMillis) {
        // isReportToHiido is fixed by init; when false nothing is tracked, timed or reported.
        if (isReportToHiido) {
            return startInternal(scode, taskName, timeoutMillis);
        }
        return -1;
    }

    /**
     * end task
     * @param scode scode
     * @param taskName taskName
     */
    public void end(int scode, final String taskName) {
        end(scode, taskName, "0");
    }

    /**
     * end task
     * @param scode scode
     * @param taskName taskName
     * @param respCode respCode reported
     */
    public void end(int scode, final String taskName, final String respCode) {
        // Timestamps and the thread description are taken on the caller's thread before posting,
        // so the measured duration excludes the wait in the handler queue.
        if (isReportToHiido) {
            final long endSysTime = System.currentTimeMillis();
            final long endThreadTime = SystemClock.currentThreadTimeMillis();
            final String endThreadInfo = Thread.currentThread().toString();
            Log.d(TAG,"end [%s]",taskName);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the report thread after any start posted earlier, so a start then
                    // end from one thread normally finds its entry unless it timed out or the
                    // queue was cleared.
                    TaskInfo info = taskMap.get(taskName);
                    if (info == null) {
                        Log.w(TAG, "task %s never started.", taskName);
                        return;
                    } else {
                        // The timeout is cancelled and the entry removed first, so a second end
                        // for the same name logs "never started" rather than reporting twice.
                        handler.removeMessages(info.id);
                        taskMap.remove(info.taskName);
                    }
                    info.endSysTime = endSysTime;
                    info.endThreadTime = endThreadTime;
                    // The scode given to end overrides the one passed to start.
                    info.scode = scode;
                    info.respCode = respCode;
                    info.endThreadInfo = endThreadInfo;
                    report(info);
                }
            });
        }
    }

    /**
     * end task
     * <br>
     *
     * @param scode    service code
     * @param id   start returned id.
     */
    public void end(int scode, final int id) {
        end(scode, id, "0");
    }

    /**
     * end task
     * <br>
     *
     * @param scode    service code
     * @param id   start returned id.
     * @param respCode respCode reported
     */
    public void end(final int scode, final int id, final String respCode) {
        if (isReportToHiido) {
            final long endSysTime = System.currentTimeMillis();
            final long endThreadTime = SystemClock.currentThreadTimeMillis();
            final String endThreadInfo = Thread.currentThread().toString();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // taskMap is keyed by name, so ending by id scans every live task; ids are
                    // distinct, so the first match is the only one.
                    for (TaskInfo info : taskMap.values()) {
                        if (info.id == id) {
                            handler.removeMessages(info.id);
                            taskMap.remove(info.taskName);
                            info.scode = scode;
                            info.endSysTime = endSysTime;
                            info.endThreadTime = endThreadTime;
                            info.respCode = respCode;
                            info.endThreadInfo = endThreadInfo;
                            report(info);
                            return;
                        }
                    }
                    Log.w(TAG, "not found taskId=%d, maybe had ended or timed out", id);
                }
            });
        }
    }

    /**
     * call end after task finished and report time cost directly.
     * @param scode scode
     * @param taskName taskname
     * @param costTime cost time(ms)
     */
    public void end(final int scode, final String taskName,final long costTime) {
        end(scode, taskName, "0",costTime);
    }

    /**
     * call end after task finished and report time cost directly.
     * @param scode scode
     * @param taskName taskName
     * @param respCode respCode reported
     * @param costTime cost time(ms)
     */
    public void end(final int scode, final String taskName, String respCode,final long costTime) {
        // Builds a finished task straight from the cost: with costTime 250 and the clock at 10
        // 000, startSysTime is 9 750 and report sends 250. The task gets a fresh id but never
        // enters taskMap or gets a timeout, and its thread times stay 0.
        if (isReportToHiido) {
            final TaskInfo info = new TaskInfo();
            info.id = generateId();
            info.taskName = taskName;
            info.scode = scode;
            info.endSysTime = System.currentTimeMillis();
            info.startSysTime=info.endSysTime-costTime;
            info.respCode = respCode;
            info.endThreadInfo = Thread.currentThread().toString();
            // Posting keeps all reporting on the report thread, in order with other ends.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    report(info);
                }
            });
        }
    }

    /**
     * Records a name on first sight and logs each repeat; the result only says whether the name
     * was new.
     */
    private boolean checkTaskName(String taskName) {
        if (debugMap.containsKey(taskName)) {
            Log.d(TAG, "******repeat*******" + taskName);
            return false;
        } else {
            debugMap.put(taskName, taskName);
            return true;
        }
    }

    /**
     * 开始
     *
     * @param scode    业务码
     * @param taskName 任务名，唯一键值
     */
    private int startInternal(int scode, final String taskName, final int timeoutMillis) {
        // The id is returned synchronously, before the runnable has put the task into taskMap. The
        // earlier task's timeout is cancelled here on the caller thread, and again when the
        // runnable overwrites its map entry, for an earlier start that was still queued.
        checkTaskName(taskName);
        final TaskInfo info = new TaskInfo();
        info.startThreadTime = SystemClock.currentThreadTimeMillis();
        info.startSysTime = System.currentTimeMillis();
        info.scode = scode;
        info.id = generateId();
        info.taskName = taskName;
        info.startThreadInfo = Thread.currentThread().toString();
        info.timeoutMillis = timeoutMillis;

        // This read happens on the caller thread and sees only starts whose runnables have already
        // run.
        TaskInfo cacheInfo = taskMap.get(taskName);
        if (cacheInfo != null) {
            Log.w(TAG, String.format("start [%s] again.", taskName));
            handler.removeMessages(cacheInfo.id);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    // put returns the entry this start replaces, and cancelling its timeout means
                    // the replaced task can neither be reported nor time out; only the newest
                    // start under a name is tracked.
                    TaskInfo earlier = taskMap.put(taskName, info);
                    if (earlier != null) {
                        handler.removeMessages(earlier.id);
                    }
                    // what is the id and obj the task, as TimeoutHandler expects; with the default
                    // timeout the message fires 60 000 ms later unless an end cancels it.
                    Message message = handler.obtainMessage(info.id, info);
                    handler.sendMessageDelayed(message, timeoutMillis);
                }
            }
        });
        // The id can be passed to end(scode, id) at once, even though the entry appears in taskMap
        // only when the runnable runs.
        return info.id;
    }

    /**
     * Duration is wall-clock end minus start: start 1 000 and end 62 500 give 61 500 ms, which is
     * reported and also logged as an error because it exceeds 60 000.
     */
    private void report(TaskInfo taskInfo) {
        Log.d(TAG, "report [%s:%s:ms]", taskInfo.taskName, (taskInfo.endSysTime - taskInfo.startSysTime));
        HiidoSDK.instance().reportReturnCode(taskInfo.scode, taskInfo.taskName, taskInfo.endSysTime - taskInfo.startSysTime, taskInfo.respCode);
        if ((taskInfo.endSysTime - taskInfo.startSysTime) > DEFAULT_TIMEOUT) {    //task cost more than 60s
            Log.e(TAG, String.format("this task:%s cost more than 60s!!!!", taskInfo.taskName));
        }
    }

    //Encrypt&unEncrypt data
    public void setIEncrypt(IEncrypt iEncrypt) {
        mIEncrypt = iEncrypt;
    }

    public IEncrypt getIEncrypt() {
        return mIEncrypt;
    }

    /**
     * Shared by tracked and cost-only tasks; getAndIncrement gives each caller a distinct id even
     * across threads.
     */
    private static int generateId() {
        return idGenerator.getAndIncrement();
    }

    Application getApplication() {
        return sApplication;
    }

    /**
     * One task's timing record, filled on the caller thread before posting and completed on the
     * report thread. Thread times come from SystemClock.currentThreadTimeMillis, which counts time
     * spent running in the calling thread, so their difference means something only when start and
     * end ran on the same thread.
     */
    private static class TaskInfo {

        int id;
        String taskName;
        long startThreadTime;
        long endThreadTime;
        long startSysTime;
        long endSysTime;
        int scode;
        String startThreadInfo;
        String endThreadInfo;
        /**
         * Default when a response code is never set.
         */
        String respCode = "0";
        int timeoutMillis;

        @Override
        public String toString() {
            return "TaskInfo{" +
                    "taskName='" + taskName + '\'' +
                    ", threadTimeCost=" + (endThreadTime - startThreadTime) +
                    ", sysTimeCost=" + (endSysTime - startSysTime) +
                    ", startThreadInfo=" + startThreadInfo +
                    ", endThreadInfo=" + endThreadInfo +
                    ", respCode='" + respCode + '\'' +
                    ", id=" + id +
                    ", scode=" + scode +
                    ", timeoutMillis=" + timeoutMillis +
                    '}';
        }
    }


    /**
     * volatile so the double-checked creation in getCollecter publishes a fully built instance.
     */
    private static volatile Collecter sCollecter;

    /**
     * Built once, under a lock on the Collecter class, from the application, key and version init
     * stored; later calls return the same object.
     */
    public Collecter getCollecter() {
        if (!sInited.get()) {
            throw new RuntimeException("PerfSdk must init first!");
        }

        if (sCollecter == null) {
            synchronized (Collecter.class) {
                if (sCollecter == null) {
                    sCollecter = new Collecter(sApplication, sAppKey, sVersion);
                }
            }
        }
        return sCollecter;
    }


   /**
    * The LogReporter is created on first use and only schedules the post on PerfTaskExecutor, so
    * this returns before sending finishes. Nothing is sent when reporting is off.
    */
   public void reportLog(LogData logData) {
       if (isReportToHiido) {
           if (logReporter == null) {
               logReporter = new LogReporter();
           }
           logReporter.send(logData);
       }
   }

    /**
     * Like reportLog but into the common-log store; callback learns the outcome of the post and is
     * never called when reporting is off.
     */
    public void reportCommonLog(CommonLogData commonLogData, LogReporter.Callback callback) {
        if (isReportToHiido) {
            if (logReporter == null) {
                logReporter = new LogReporter();
            }
            logReporter.sendCommonLog(commonLogData, callback);
        }

    }
}
