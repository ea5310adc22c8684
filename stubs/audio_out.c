/* Stand-in for the device's audio output: plays nothing, and returns after the time that the
 * frames last at the given rate, so that playback keeps real time. */
#include <time.h>

void audio_out(const short *pcm, long frames, int channels, int rate)
{
    double seconds = (double) frames / rate;
    struct timespec wait = { (time_t) seconds, (long) ((seconds - (time_t) seconds) * 1e9) };
    (void) pcm;
    (void) channels;
    nanosleep(&wait, NULL);
}
