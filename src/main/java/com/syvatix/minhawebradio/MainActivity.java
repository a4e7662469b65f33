/*
 * Hosts the bundled HTML page in a WebView and relays the page's requests to StreamService, which
 * it both starts and binds so the service keeps running after the activity unbinds. The page
 * reaches this activity through the WebAppInterface registered as "Android", and those calls land
 * in the package-private methods at the end. While in front, the activity marks itself the
 * service's active caller and listens for the service's error broadcast, showing errors as toasts.
 * When it pauses it gives that role back, and an error that happened meanwhile is shown on the
 * next resume through checkHasError.
 */
package com.syvatix.minhawebradio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;
import android.widget.Toast;

/** Shows the app's page and carries its calls to StreamService. */
public class MainActivity extends Activity {

    /**
     * Null until the binding connects, and again after onServiceDisconnected reports the
     * connection lost.
     */
    private StreamService streamService;

    /**
     * True only between onResume and onPause.
     */
    private boolean isInFront;

    private final ServiceConnection streamConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            streamService = ((StreamService.StreamBinder) binder).getService();

            // It connects after the first onResume.
            becomeActiveCaller();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            streamService = null;
        }
    };

    private final BroadcastReceiver streamErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showStreamError();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);

        Intent streamIntent = new Intent(this, StreamService.class);
        startService(streamIntent);
        bindService(streamIntent, streamConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isInFront = true;
        // Registered here and unregistered in onPause, so error broadcasts reach this activity
        // only while it is in front.
        registerReceiver(streamErrorReceiver, new IntentFilter(StreamService.INTENT_STREAM_SERVICE));
        // Whichever of this call and onServiceConnected comes last finds both the flag and the
        // service set and does the work.
        becomeActiveCaller();
    }

    @Override
    protected void onPause() {
        isInFront = false;
        unregisterReceiver(streamErrorReceiver);
        if (streamService != null) {
            // Giving up the caller role means a stream that fails while the activity is away is
            // left as a notification instead of a toast.
            streamService.setCallerActive(false);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinding does not stop the service, since onCreate also started it.
        unbindService(streamConnection);

        super.onDestroy();
    }

    private void becomeActiveCaller() {
        if (isInFront && streamService != null) {
            streamService.setCallerActive(true);

            if (streamService.checkHasError()) {
                showStreamError();
            }
        }
    }

    private void showStreamError() {
        showMessage(getString(R.string.stream_execution_problem), Toast.LENGTH_LONG);
    }

    void updatePlayingNow(String whatIsPlaying) {
        streamService.updatePlayingNow(whatIsPlaying);
    }

    void setStreamUrl(String streamUrl) {
        streamService.setStreamUrl(streamUrl);
    }

    void playStream() {
        streamService.playStream();
    }

    void stopStream() {
        streamService.stopStream();
    }

    void openExternalLink(String link) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    void showMessage(String message, int length) {
        // Posts the toast to the main thread, so callers on other threads can use this.
        runOnUiThread(() -> Toast.makeText(this, message, length).show());
    }
}
