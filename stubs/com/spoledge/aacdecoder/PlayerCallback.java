package com.spoledge.aacdecoder;

/** Stand-in for the native aacdecoder library's callback, with what MultiPlayer calls. */
public interface PlayerCallback {

    void playerStarted();

    void playerStopped(int perf);

    void playerException(Throwable t);
}
