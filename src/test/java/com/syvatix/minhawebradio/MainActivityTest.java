/*
 * Runs MainActivity and StreamService together under Robolectric and drives them through the
 * page's "Android" interface object, as the page would. Each test starts from startApp, which
 * clears StreamService's static fields and routes the activity's bind to one service instance, so
 * assertions can read both the service and the shadow notification manager. Streams come from a
 * local socket server on a background thread, so results arrive asynchronously and the helpers
 * poll, idling the main looper between checks so posted toasts and broadcasts run. Notification id
 * 1 is the playing notification and id 2 the error notification.
 */
package com.syvatix.minhawebradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private StreamService service;
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private WebAppInterface page;

    @Before
    public void startApp() throws Exception {
        // StreamService's static state outlives a test.
        for (Object[] field : new Object[][] {{"multiPlayer", null}, {"whatIsPlaying", ""}, {"isPlaying", false}, {"isCallerActive", false}}) {
            // Each pair is a field name and the value it is reset to, such as isPlaying back to
            // false.
            Field staticField = StreamService.class.getDeclaredField((String) field[0]);
            staticField.setAccessible(true);
            staticField.set(null, field[1]);
        }
        service = Robolectric.setupService(StreamService.class);
        // Without this the activity's bind would not reach the service object the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class), service.onBind(null));
        // setup drives create, start and resume, so the activity is in front and binding when a
        // test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The WebView set as content view is the first child of the content frame.
        webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void startShowsThePageWithItsInterfaceAndStartsAndBindsTheService() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Robolectric counts the bind as a start too.
        assertEquals(2, shadowOf(app).getAllStartedServices().size());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void playFromTheSetUrlShowsThePlayingNotification() throws Exception {
        // 10000 chunks of 100 ms keep the stream open far longer than any test runs.
        play(10000);
        assertEquals("Web Radio", shadowOf(playing()).getContentTitle());
        assertEquals("Nothing playing now", shadowOf(playing()).getContentText());
    }

    @Test
    public void emptyUrlStartsNothing() throws Exception {
        page.setStreamUrl("");
        page.playStream();
        assertNoMessage();
        assertFalse(service.isPlaying());
        assertNull(playing());
    }

    @Test
    public void stopRemovesThePlayingNotificationWithNoError() throws Exception {
        play(10000);
        page.stopStream();
        await(() -> playing() == null);
        assertNoMessage();
    }

    @Test
    public void nowPlayingShowsInThePlayingNotification() throws Exception {
        play(10000);
        page.updatePlayingNow("Song of the hour");
        assertEquals("Song of the hour", shadowOf(playing()).getContentText());
    }

    @Test
    public void streamThatEndsInFrontShowsTheMessageAndNoErrorNotification() throws Exception {
        // Five 100 ms chunks end the stream after about half a second, while the activity is still
        // in front.
        play(5);
        awaitStreamProblemMessage();
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void streamThatEndsAwayLeavesTheErrorNotificationUntilTheAppReturns() throws Exception {
        play(5);
        // Pausing before the stream ends makes the activity give up the caller role, so the end is
        // reported as notification 2 rather than a toast.
        controller.pause();
        await(() -> notifications.getNotification(2) != null);
        assertNoMessage();
        // Resuming runs becomeActiveCaller, whose checkHasError shows the message, and the test
        // then expects notification 2 to be gone.
        controller.resume();
        awaitStreamProblemMessage();
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void refusedConnectionShowsTheMessage() throws Exception {
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so the player's connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        play(closed);
        awaitStreamProblemMessage();
    }

    @Test
    public void externalLinkOpensInTheBrowser() {
        page.openExternalLink("https://example.org/radio");
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/radio", intent.getDataString());
    }

    @Test
    public void messagesShowAsShortAndLongToasts() {
        page.showFastMessage("fast");
        assertEquals("fast", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        page.showSlowMessage("slow");
        assertEquals("slow", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void taskRemovedClosesThePlayingNotification() throws Exception {
        play(10000);
        service.onTaskRemoved(new Intent());
        assertNull(playing());
    }

    @Test
    public void tappingTheNotificationOpensMainActivity() throws Exception {
        play(10000);
        playing().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Plays a stream served on 127.0.0.1 that ends by itself after so many 100 ms chunks. */
    private void play(int chunks) throws Exception {
        // A backlog of 1 is enough for the single player connection the thread accepts.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (server; Socket player = server.accept(); OutputStream out = player.getOutputStream()) {
                // A bare HTTP/1.0 status line and blank line make a response with no headers,
                // whose body then runs until the socket closes.
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[512]);
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // The player left.
            }
        }).start();
        play(server);
        // Returns only once playback shows its notification, or fails after await's five seconds.
        await(() -> playing() != null);
    }

    private void play(ServerSocket server) {
        page.setStreamUrl("http://127.0.0.1:" + server.getLocalPort() + "/");
        page.playStream();
    }

    private Notification playing() {
        return notifications.getNotification(1);
    }

    private void awaitStreamProblemMessage() throws Exception {
        await(() -> app.getString(R.string.stream_execution_problem).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertNoMessage() throws Exception {
        // The pause and a single idle give a late toast a chance to appear before asserting that
        // none did.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds in all; each idle runs work queued on the
        // main looper, such as a toast posted through runOnUiThread.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails on the condition's final value.
        assertTrue(condition.getAsBoolean());
    }
}
