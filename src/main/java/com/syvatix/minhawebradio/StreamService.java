/*
 * Runs an AAC stream player as a bound Android service and reflects its state in notifications. A
 * client must bind first, because binding creates the shared MultiPlayer that playStream and
 * stopStream use. The client then sets a URL, starts and stops playback, and pushes the current
 * title through updatePlayingNow. Player callbacks drive the rest. A start posts the ongoing
 * notification 1. A stop the service did not ask for broadcasts an error intent, and when no
 * caller is active it also posts error notification 2 and sets a flag that checkHasError reads and
 * clears.
 */
package com.syvatix.minhawebradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.DrawableRes;
import android.util.Log;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

/**
 * Player state is held in static fields, shared by every instance of this service; the MultiPlayer is
 * released when its instance is destroyed.
 */
public class StreamService extends Service{
    private static MultiPlayer multiPlayer;

    private static String streamUrl = "";

    private static String whatIsPlaying = "";

    private static boolean isPlaying = false;

    /**
     * Set just before multiPlayer.stop() so the playerStopped callback treats the stop as
     * requested and skips error handling; that callback resets it to false.
     */
    private static boolean isStopingStream = false;

    private static boolean isNotificationOpen = false;

    /**
     * While true, an unrequested stop sends only the error broadcast, with no error notification
     * and no stored error flag.
     */
    private static boolean isCallerActive = false;

    /**
     * Set only by playerStopped and consumed by checkHasError.
     */
    private static boolean hasStreamError = false;

    final static int STREAM_SERVICE_ERROR = 1;

    final static String INTENT_STREAM_SERVICE = "WEBRADIO_STREAM_SERVICE";

    private static String LOGTAG = "StreamService";

    /**
     * Class for clients to access.
     */
    public class StreamBinder extends Binder {
        StreamService getService() {
            return StreamService.this;
        }
    }

    private NotificationManager mNM;
    private final IBinder mBinder = new StreamBinder();

    @Override
    public void onCreate() {

        this.mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent is ignored; START_STICKY asks the system to recreate the service if it is
        // killed.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(LOGTAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);

        // Only the playing notification is cancelled here; the stream itself is not stopped.
        closePlayingNotification();
    }

    @Override
    public void onDestroy() {
        stopStream();
        // Because the field is static, clearing it makes the next onBind build a fresh player for
        // every instance.
        multiPlayer = null;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // playStream and stopStream dereference multiPlayer, so they need at least one prior
        // onBind.
        if (multiPlayer == null) {
            multiPlayer = new MultiPlayer( new PlayerCallback() {

                public void playerStarted() {
                    openPlayingNotification();
                }

                public void playerPCMFeedBuffer(boolean playing, int bufSizeMs, int bufCapMs) {

                }

                public void playerStopped(int perf) {
                    closePlayingNotification();

                    // Any stop not requested through stopStream, such as a dropped connection, is
                    // treated as a stream failure.
                    if(!isStopingStream) {
                        triggerStreamError();

                        if (!isCallerActive) {
                            openStreamErrorNotification();
                            hasStreamError = true;
                        }
                    }

                    isStopingStream = false;
                }

                public void playerException(Throwable t) {
                    triggerStreamError();
                }

                public void playerMetadata(String key, String value) {}

                public void playerAudioTrackCreated(AudioTrack atrack) {}
            });
        }

        return mBinder;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setCallerActive(boolean isActive) {
        isCallerActive = isActive;
    }

    public boolean checkHasError() {

        // Reading the flag also removes error notification 2, so a second call returns false until
        // the next failure.
        closeStreamErrorNotification();

        boolean hasError = hasStreamError;

        hasStreamError = false;

        return hasError;
    }

    public void setStreamUrl(String customerStreamUrl) {

        streamUrl = customerStreamUrl;

        // A URL change while playing restarts the stream. stopStream marks the stop as requested
        // so it raises no error, and playStream then opens the new URL.
        if (isPlaying) {
            stopStream();
            playStream();
        }
    }

    public void playStream() {

        if (!isPlaying) {

            // With the URL still empty, the call does nothing and isPlaying stays false.
            if (!streamUrl.equals("")) {
                isPlaying = true;
                multiPlayer.playAsync(streamUrl);
            }
        }
    }

    public void stopStream() {

        if (isPlaying) {
            isStopingStream = true;
            multiPlayer.stop();
            // Cleared here for a requested stop; triggerStreamError clears it on failures.
            isPlaying = false;
        }
    }

    public void updatePlayingNow(String playing) {

        whatIsPlaying = playing;
        if (isPlaying) {
            openPlayingNotification();
        }
    }

    private void openPlayingNotification() {
        // An empty title falls back to the string resource text.
        String message = whatIsPlaying.equals("") ? getString(R.string.stream_nothing_playing_now) : whatIsPlaying;

        // ID 1 is the playing notification, which is ongoing so the user cannot swipe it away; the
        // error notification uses ID 2.
        openNotification(message, R.drawable.play_notification, 1, true);
    }

    private void closePlayingNotification() {
        mNM.cancel(1);
    }

    private void openStreamErrorNotification() {
        openNotification(getString(R.string.stream_execution_problem), R.drawable.play_notification_error, 2, false);
    }

    private void closeStreamErrorNotification() {
        mNM.cancel(2);
    }

    private void openNotification(String msg, @DrawableRes int icon, int notificationId, boolean isOngoing) {

        Intent resultIntent = new Intent(this, MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        Notification myNotification = new Notification.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(!isOngoing)
                .setOngoing(isOngoing)
                .build();

        mNM.notify(notificationId, myNotification);
    }

    private void triggerStreamError() {

        // Clearing the flag lets a later playStream call start the stream again.
        isPlaying = false;

        // The broadcast carries TYPE = STREAM_SERVICE_ERROR on the WEBRADIO_STREAM_SERVICE action.
        new Thread() {
            @Override
            public void run() {
                Intent errorIntent = new Intent(INTENT_STREAM_SERVICE);
                errorIntent.putExtra("TYPE", STREAM_SERVICE_ERROR);
                sendBroadcast(errorIntent);
            }
        }.start();
    }
}
