/*
 * Callbacks a player uses to report start, stop, end-of-stream and completion, each PCM chunk with
 * its start position, and conversion results.
 */
package com.taldelor.live.publisher;

public interface OnAudioPlayerInterface {
    void onConversionComplete(String path, String error);

    void onStart();

    void onStop();

    void onPlayerPCM(byte[] data, int startPosition, int length);

    void onEndofStream();

    void onComplete();
}
