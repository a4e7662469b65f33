package com.syvatix.minhawebradio;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Every method casts mContext to MainActivity, so it must be built with that activity or each call
 * throws ClassCastException.
 */
public class WebAppInterface {

    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /** Atualiza a variavel do nome da musica que esta tocando */
    @JavascriptInterface
    public void updatePlayingNow(String whatIsPlaying) {
        ((MainActivity)mContext).updatePlayingNow(whatIsPlaying);
    }

    /** Seta a URL do stream */
    @JavascriptInterface
    public void setStreamUrl(String streamUrl) {
        ((MainActivity)mContext).setStreamUrl(streamUrl);
    }

    /** Inicia o stream */
    @JavascriptInterface
    public void playStream() {
        ((MainActivity)mContext).playStream();
    }

    /** Para o stream */
    @JavascriptInterface
    public void stopStream() {
        ((MainActivity)mContext).stopStream();
    }

    /** Open a url inside an external browser */
    @JavascriptInterface
    public void openExternalLink(String link) {
        ((MainActivity)mContext).openExternalLink(link);
    }

    /** Show fast message */
    @JavascriptInterface
    public void showFastMessage(String message) {
        ((MainActivity)mContext).showMessage(message, Toast.LENGTH_SHORT);
    }

    /** Show slow message */
    @JavascriptInterface
    public void showSlowMessage(String message) {
        ((MainActivity)mContext).showMessage(message, Toast.LENGTH_LONG);
    }
}
