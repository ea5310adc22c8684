/*
 * Drives one EasyAudioPlayer through a full play and then a conversion of the same file. The test
 * thread blocks on a latch until onComplete releases it. Every callback prints, but PCM output is
 * throttled to about one line per second of position.
 */
package com.taldelor.live.audioplayer;

import com.taldelor.live.publisher.OnAudioPlayerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

/**
 * Plays, then converts, the file named by the audio property, printing each callback:
 * mvn test -Dtest=PlayerExample -Daudio=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void playAndConvert() throws InterruptedException {
        String file = System.getProperty("audio", "");
        CountDownLatch complete = new CountDownLatch(1);
        EasyAudioPlayer player = new EasyAudioPlayer();
        player.setPlayerCallback(new OnAudioPlayerInterface() {
            // Position threshold the next PCM chunk must reach to be printed.
            private int nextSecondMs = 0;

            public void onConversionComplete(String path, String error) {
                System.out.println("onConversionComplete path=" + path + " error=" + error);
            }

            public void onStart() {
                System.out.println("onStart");
            }

            public void onStop() {
                System.out.println("onStop");
            }

            public void onPlayerPCM(byte[] data, int startPosition, int length) {
                if (startPosition >= nextSecondMs) {
                    System.out.println("onPlayerPCM position=" + startPosition + " ms length=" + length);
                    // Rounds down to the whole second and adds one; e.g. position 2350 moves the
                    // next print to 3000.
                    nextSecondMs = startPosition / 1000 * 1000 + 1000;
                }
            }

            public void onEndofStream() {
                System.out.println("onEndofStream");
            }

            public void onComplete() {
                System.out.println("onComplete");
                complete.countDown();
            }
        });
        if (player.open(file, 0)) {
            System.out.println("duration " + player.getDuration() + " ms");
            player.play();
            // Waits without a timeout until onComplete counts the latch down.
            complete.await();
            System.out.println("position " + player.getCurrentPosition() + " ms");
            player.close();
        } else {
            System.out.println("cannot open " + file);
        }
        // Conversion runs even if open failed, so its return value is printed either way.
        System.out.println("startConversion returned " + player.startConversion(file, 0, 0));
    }
}
