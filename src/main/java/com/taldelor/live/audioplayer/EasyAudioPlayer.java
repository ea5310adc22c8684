/*
 * Wraps a native audio library, loaded when the class is first used, for playback and for
 * converting audio files to MP4. Playback calls (open, play, pause, resume, seek, volume, loop,
 * close) forward to native methods, and the shared speedLevel is passed to both play and resume.
 * Conversion has two stages: startConversion(filePath, ...) stores pcmPath and has native code
 * decode into it, then onConversionComplete(sampleRate) encodes that PCM into a time-stamped MP4
 * through encodeMp4 and reports the path. The private on* methods have no Java callers and relay
 * events to the registered callback.
 */
package com.taldelor.live.audioplayer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.taldelor.live.core.utils.LogUtil;
import com.taldelor.live.publisher.OnAudioPlayerInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EasyAudioPlayer {
    /**
     * Passed as the timeout of MediaCodec's dequeue calls, which take microseconds, so the wait
     * per call is 5 ms.
     */
    public final static int CODEC_TIMEOUT_IN_MS = 5000;

    private OnAudioPlayerInterface callback;
    /**
     * Read only when play or resume is called, so a change made during playback takes effect at
     * the next play or resume.
     */
    private int speedLevel = 0;
    /**
     * Null until the four-argument startConversion runs, and onConversionComplete depends on it
     * being set.
     */
    private String pcmPath;
    static {
        // If the library cannot be loaded, the class fails to initialise with an
        // UnsatisfiedLinkError.
        System.loadLibrary("TaldelorLiveAudioPlayer");
    }

    public void setPlayerCallback(OnAudioPlayerInterface callback) {
        this.callback = callback;
    }

    public boolean open(String filePath, int startPositionMs) {
        return nativeOpen(filePath, startPositionMs);
    }

    /**
     * Start audio conversion from file to pcm
     */
    public boolean startConversion(String filePath, int startPositionMs, int cachePath) {
        // Appends to the full name, so "/a/song.mp3" becomes "/a/song.mp3.pcm".
        pcmPath = filePath + ".pcm";
        boolean result = nativeConversion(filePath, pcmPath, startPositionMs, cachePath);
        // Only failure is reported here; success is reported later by onConversionComplete once
        // encoding finishes.
        if (!result) {
            if (callback != null) {
                callback.onConversionComplete("", "audio conversion failed");
            }
        }
        return result;
    }

    /**
     * play pcm file
     */
    public boolean play() {
        // onStart fires before nativePlay runs, even if that call then returns false.
        if (callback != null) {
            callback.onStart();
        }
        return nativePlay(speedLevel);
    }

    public void setSpeedLevel(int level) {
        speedLevel = level;
    }

    public int getSpeedLevel() {
        return speedLevel;
    }

    /**
     * Encodes raw PCM, timed as 16-bit mono, to AAC-LC at 64 kbps inside an MPEG-4 file and
     * deletes the PCM on success. It returns false if the input is missing or an IO or
     * null-pointer error occurs, reporting the message to the callback.
     */
    public boolean encodeMp4(String pcmFile, String audioFile, int sampleRate) {
        int numChannels = 1;
        String ENCODING_MIME_TYPE = "audio/mp4a-latm";
        FileInputStream fin = null;
        File preConvertedFile;
        File audioRecordFile;
        MediaMuxer muxer = null;
        MediaCodec codec = null;  // aac encoder
        try {
            preConvertedFile = new File(pcmFile);
            if (!preConvertedFile.exists()) {
                return false;
            }
            fin = new FileInputStream(preConvertedFile);
            audioRecordFile = new File(audioFile);
            // Any earlier output is removed so the muxer starts a fresh file.
            if (audioRecordFile.exists()) {
                audioRecordFile.delete();
            }
            muxer = new MediaMuxer(audioRecordFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat outputFormat = MediaFormat.createAudioFormat(ENCODING_MIME_TYPE, sampleRate,
                    numChannels);

            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

            codec = MediaCodec.createEncoderByType(ENCODING_MIME_TYPE);
            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            int totalPcmIn = 0;
            //AAC ENCODER
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();

            // The scratch buffer is sampleRate bytes long, so at 44100 Hz each read takes at most
            // min(input buffer limit, 44100) bytes.
            byte[] tempBuffer = new byte[sampleRate];
            boolean hasMoreData = true;
            int inputIdAAC = 0;
            int outputIdAAC = 0;
            double presentationTimeUs = 0;

            MediaFormat newFormat = null;
            int audioTrackIdx = 0;
            while (true) {
                inputIdAAC = 0;
                // Fills every input buffer the codec frees up, stopping when dequeue returns -1
                // (none free within the timeout) or the file is exhausted.
                while (hasMoreData && inputIdAAC != -1) {
                    inputIdAAC = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);
                    if (inputIdAAC >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputIdAAC];
                        dstBuf.clear();

                        int remaining = dstBuf.limit();

                        int bytesRead = fin.read(tempBuffer, 0, Math.min(remaining, tempBuffer.length));

                        if (bytesRead == -1) {
                            hasMoreData = false;
                            // End of input is signalled with an empty buffer flagged END_OF_STREAM
                            // at the last computed timestamp.
                            codec.queueInputBuffer(inputIdAAC, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            break;
                        } else {
                            totalPcmIn += bytesRead;
                            dstBuf.put(tempBuffer, 0, bytesRead);
                        }

                        codec.queueInputBuffer(inputIdAAC, 0, bytesRead, (long) presentationTimeUs, 0);
                        // 16 bit mono samples: two bytes per sample
                        presentationTimeUs = 1000000l * (totalPcmIn / 2) / sampleRate;
                    }
                }

                outputIdAAC = 0;
                // Drains encoded output until dequeue returns -1, the try-again-later code; the
                // outer loop then alternates feeding and draining.
                while (outputIdAAC != -1) {
                    outputIdAAC = codec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_MS);

                    if (outputIdAAC >= 0) {
                        ByteBuffer outBuffer = codecOutputBuffers[outputIdAAC];
                        // Narrows the buffer to the valid encoded bytes that the muxer will copy.
                        outBuffer.position(outBuffInfo.offset);
                        outBuffer.limit(outBuffInfo.offset + outBuffInfo.size);

                        // Codec-config data is not written as a sample, because the muxer gets it
                        // from the format added at the format change.
                        if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
                            codec.releaseOutputBuffer(outputIdAAC, false);
                        } else {
                            muxer.writeSampleData(audioTrackIdx, codecOutputBuffers[outputIdAAC], outBuffInfo);
                            codec.releaseOutputBuffer(outputIdAAC, false);
                        }

                    } else if (outputIdAAC == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        newFormat = codec.getOutputFormat();
                        Log.v("EasyAudioPlayer", "Output format changed - " + newFormat);
                        // MediaCodec reports the format change before its first encoded buffer, so
                        // the track exists and the muxer is started before writeSampleData is
                        // called.
                        audioTrackIdx = muxer.addTrack(newFormat);
                        muxer.start();
                    } else if (outputIdAAC == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.e("EasyAudioPlayer", "Output buffers changed during encode!");
                        // The old array is stale once the codec reports new output buffers.
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else if (outputIdAAC == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    } else {
                        Log.e("EasyAudioPlayer", "Unknown return code from dequeueOutputBuffer - " + outputIdAAC);
                    }
                }
                // Exits only when the last dequeued output buffer's flags equal END_OF_STREAM
                // exactly.
                if (outBuffInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    break;      // out of while
                }
            }
            fin.close();
            codec.stop();
            muxer.stop();
            muxer.release();
            // The PCM source is deleted only after a complete encode; on any caught error it is
            // kept.
            if (preConvertedFile.exists()) {
                preConvertedFile.delete();
            }

        } catch (FileNotFoundException e) {
            if (callback != null) {
                callback.onConversionComplete("", e.getMessage());
            }
            return false;
        } catch (IOException e) {
            if (callback != null) {
                callback.onConversionComplete("", e.getMessage());
            }
            return false;
        } catch (NullPointerException e) {
            if (callback != null) {
                callback.onConversionComplete("", e.getMessage());
            }
            return false;
        } finally {
            if (codec != null) {
                codec.release();
            }
            if (muxer != null) {
                muxer.release();
            }
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ignored) {
            }
        }

        return true;
    }

    public void setLoop(boolean loop) {
        nativeSetLoop(loop);
    }

    public void pause() {
        nativePause();
    }

    public void resume() {
        nativeResume(speedLevel);
    }

    public int getCurrentPosition() {
        return nativeGetCurrentPosition();
    }

    public int getDuration() {
        return nativeGetDuration();
    }

    public void setVolume(float value) {
        // Accepts 0 to 1 inclusive; a value like 1.5 is logged and ignored, leaving the current
        // volume unchanged.
        if (value <= 1.0f && value >= 0) {
            nativeSetVolume(value);
        } else {
            LogUtil.warn("EasyAudioPlayer", "invalid volumn value: " + value);
        }
    }

    public void seekTo(long dstPosition) {
        nativeSeekTo(dstPosition);
    }

    public float getVolume() {
        return nativeGetVolume();
    }

    public void close() {
        // onStop fires before the native player is closed.
        if (callback != null) {
            callback.onStop();
        }
        nativeClose();
    }

    private native boolean nativeOpen(String filePath, int startPositionMs);
    private native int nativeGetDuration();
    private native int nativeGetCurrentPosition();
    private native boolean nativePlay(int speedLevel);
    private native void nativePause();
    private native void nativeResume(int speedLevel);
    private native void nativeSetLoop(boolean loop);
    private native void nativeSetVolume(float value);
    private native void nativeSeekTo(long dstPosition);
    private native float nativeGetVolume();
    private native void nativeClose();
    private native boolean nativeConversion(String filePathUtf8, String pcmFilePathUtf8, int startPositionMs, int cachePath);

    /**
     * Forwards each chunk unchanged, as an array with an offset and length, to the callback's
     * onPlayerPCM.
     */
    private void onPCMData(byte[] data, int startPosition, int length) {
       if (callback != null) {
           callback.onPlayerPCM(data, startPosition, length);
       }
    }

    private void onEndofStream() {
        if (callback != null) {
            callback.onEndofStream();
        }
    }

    private void onComplete() {
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Encodes the given pcm file into a time-stamped mp4 file at 44100 Hz.
     */
    public boolean startConversion(String pcmFile) {
        boolean result = false;
        // The timestamp is inserted before the extension, so "x.pcm" becomes "x" + yyyyMMdd_HHmmss
        // + ".mp4"; String.replace changes every ".pcm" in the path.
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String date = s.format(new Date());
        String audioFile = pcmFile.replace(".pcm", date + ".mp4");
        int sampleRate = 44100;

        result = encodeMp4(pcmFile, audioFile, sampleRate);
        // Failures are already reported inside encodeMp4, so only success is reported here.
        if (result) {
            if (callback != null) {
                callback.onConversionComplete(audioFile, "");
            }
        }
        return result;
    }

    /**
     * Uses the sample rate supplied by the caller and the pcmPath stored by startConversion,
     * naming the output the same way as the single-argument startConversion.
     */
    private void onConversionComplete(int sampleRate) {
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String date = s.format(new Date());
        String aacPath = pcmPath.replace(".pcm", date + ".mp4");
        if (encodeMp4(pcmPath, aacPath, sampleRate)) {
            if (callback != null) {
                callback.onConversionComplete(aacPath, "");
            }
        }
    }
}
