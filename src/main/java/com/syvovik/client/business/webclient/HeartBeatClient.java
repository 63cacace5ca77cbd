/*
 * Keeps a heartbeat request going to the server every three minutes on its own background looper
 * thread, but only while the app is not paused. A single Runnable sends the request, records the
 * send time and posts itself again. pause() breaks that chain, and resume() restarts it with a
 * delay that accounts for the time already passed since the last beat. reset() pushes the next
 * beat a full period away, and WebClient calls it after other successful server requests, so a
 * beat only goes out after a quiet period.
 */
package com.syvovik.client.business.webclient;

import android.os.Handler;
import android.os.HandlerThread;

import com.syvovik.client.business.SyvoVikExceptionHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.business.webclient.model.DtoTypes;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HeartBeatClient {

    private static final Logger LOGGER = Logger.getInstance(HeartBeatClient.class);

    /** The heart beat period - every {@value}min */
    public static final long HEART_BEAT_PERIOD_IN_MIN = 3;

    /**
     * Three minutes becomes 180000 ms, the delay used for every reschedule.
     */
    private static final long HEART_BEAT_PERIOD_IN_MS = TimeUnit.MINUTES.toMillis(HEART_BEAT_PERIOD_IN_MIN);

    /**
     * Built eagerly when the class loads, so the background thread starts the first time the class
     * is touched.
     */
    private static final HeartBeatClient INSTANCE = new HeartBeatClient();

    private SyvoVikExceptionHandler exceptionHandler = new SyvoVikExceptionHandler(null);

    /**
     * Written by whichever thread calls pause() or resume() and read on the heartbeat thread,
     * hence volatile.
     */
    private volatile boolean isPaused;

    /**
     * Stays zero until the first beat or reset, so the first resume() sees the period as already
     * elapsed and beats at once.
     */
    private AtomicLong lastHeartBeatTime = new AtomicLong(0);

    public static HeartBeatClient get() {
        return INSTANCE;
    }

    private Runnable heartBeatTask = new Runnable() {
        @Override
        public void run() {
            // While paused, the task ends without reposting, which breaks the chain until resume()
            // or reset() posts it again.
            if (!isPaused) {
                sendHeartBeat();
                // The time is recorded whether or not the send succeeded, so a failed beat still
                // waits a full period before the next try.
                lastHeartBeatTime.set(System.currentTimeMillis());
                heartBeatHandler.postDelayed(heartBeatTask, HEART_BEAT_PERIOD_IN_MS);
            } else {
                LOGGER.v("Not sending heart beat because the application is paused.");
            }
        }
    };

    private final HandlerThread heartBeatThread;
    private final Handler heartBeatHandler;

    private HeartBeatClient() {
        heartBeatThread = new HandlerThread("HeartBeatThread");
        heartBeatThread.setUncaughtExceptionHandler(exceptionHandler);
        heartBeatThread.start();
        // The handler is bound to this thread's looper, so each beat, including its blocking
        // network call, runs off the caller's thread.
        heartBeatHandler = new Handler(heartBeatThread.getLooper());
    }

    public void pause() {
        LOGGER.v("pause()");
        isPaused = true;
        // Drops any pending post so no beat fires while paused.
        heartBeatHandler.removeCallbacks(heartBeatTask);
    }

    public void resume() {
        LOGGER.v("resume()");
        isPaused = false;

        long currentTime = System.currentTimeMillis();
        // Example: a last beat 60000 ms ago gives a delay of 180000 - 60000 = 120000 ms, while one
        // 200000 ms ago gives an immediate post.
        long nextHeartBeatTime = lastHeartBeatTime.get() + HEART_BEAT_PERIOD_IN_MS;

        if (currentTime >= nextHeartBeatTime) {
            LOGGER.v("sending heartbeat immediately.");
            heartBeatHandler.post(heartBeatTask);
        } else {
            LOGGER.v("need to wait some more.");
            heartBeatHandler.postDelayed(heartBeatTask, nextHeartBeatTime - currentTime);
        }
    }

    public void reset() {
        LOGGER.v("reset()");
        lastHeartBeatTime.set(System.currentTimeMillis());
        // Removing the pending post before reposting leaves one scheduled beat instead of two.
        heartBeatHandler.removeCallbacks(heartBeatTask);
        heartBeatHandler.postDelayed(heartBeatTask, HEART_BEAT_PERIOD_IN_MS);
    }

    private void sendHeartBeat() {
        LOGGER.v("sendHeartBeat()");

        // Every Exception is logged and swallowed here, so run() always goes on to record the time
        // and reschedule.
        try {
            // When offline, no request is made and nothing is thrown; the chain simply continues.
            if (SyvoVikApplication.getInstance().getNetworkInformer().isNetworkAvailable()) {
                UserSession userSession = UserSession.getCurrentSession();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("sessionId", userSession.getSessionId()));

                WebClient.getInstance().performApiHttp(WebClient.HEART_BEAT, WebClient.HttpType.HTTP_GET, params,
                        DtoTypes.STATUS);
            } else {
                LOGGER.v("Not sending heart beat because no Internet connection is available.");
            }
        } catch (IOException e) {
            LOGGER.v("Failed to send heart beat due to IOError.");
        } catch (RemoteBusinessException e) {
            LOGGER.v("Failed to send heart beat. errorCode=%d, userMessage=%s, errorMsg=%s",
                    e.getErrorCode(), e.getUserMessage(), e.getMessage());
        } catch (SyvoVikException e) {
            LOGGER.v("Not sending heart beat because session was destroyed.");
        } catch (Exception e) {
            LOGGER.w("Failed to send heart beat.", e);
        }
    }
}
