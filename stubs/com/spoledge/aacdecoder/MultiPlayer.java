package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the native aacdecoder library, which no registry serves: it reads the stream on a
 * thread of its own but decodes and plays no sound.
 */
public class MultiPlayer {

    private final PlayerCallback callback;

    private volatile InputStream stream;

    public MultiPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    public void playAsync(final String url) {
        new Thread(() -> {
            try {
                stream = new URL(url).openStream();
            } catch (IOException e) {
                callback.playerException(e);
                return;
            }
            callback.playerStarted();

            try (InputStream playing = stream) {
                byte[] buffer = new byte[4096];
                while (playing.read(buffer) != -1) {
                }
            } catch (IOException e) {
                // A failed read ends the stream, as stop() does.
            }
            callback.playerStopped(0);
        }).start();
    }

    public void stop() {
        InputStream playing = stream;
        if (playing != null) {
            try {
                playing.close();
            } catch (IOException e) {
                // Closed already.
            }
        }
    }
}
