/*
 * Tests of SesOlcer through its package-visible fields. The first writes a square-wave WAV and
 * names it in the "mikrofon" property, so the Mikrofon mixer provider plays it as a microphone
 * while listen() runs on a daemon thread; the second calls listen() with no property set and
 * expects micError. The timing and limit tests set level directly and call tick() on a bare
 * JComponent meter. The last builds the window on the event thread and works its reset button and
 * slider.
 */
package dalsara.ses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in in stubs/ plays the test's own WAV as the microphone; a display (Xvfb) is needed. */
class SesOlcerTest {

    @Test void measuresTheMicrophoneLoudness(@TempDir File dir) throws Exception {
        // A 1 kHz square wave of ±1000 has an RMS of 1000: 60 dB, so the level is (60-30)/55.
        byte[] pcm = new byte[16000 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Eight samples high, then eight low: a 16-sample period at 16 kHz is 1 kHz.
            short s = (short) (i % 16 < 8 ? 1000 : -1000);
            // Low byte first, as the little-endian format below requires.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        File wav = new File(dir, "kare.wav");
        AudioFormat fmt = new AudioFormat(16000f, 16, 1, true, false);
        // 32000 bytes over 2 bytes per frame gives 16000 frames, one second of sound.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length / 2),
                AudioFileFormat.Type.WAVE, wav);
        System.setProperty("mikrofon", wav.getPath());
        try {
            SesOlcer s = new SesOlcer();
            Thread t = new Thread(s::listen);
            t.setDaemon(true);
            t.start();
            // Polls for at most 100 × 20 ms = 2 s, ending as soon as a level arrives.
            for (int i = 0; i < 100 && s.level == 0; i++) Thread.sleep(20);
            assertEquals(30 / 55.0, s.level, 0.005);
            assertEquals(null, s.micError);
        } finally {
            // Cleared in finally so later tests find no mixer, which the no-microphone test
            // depends on.
            System.clearProperty("mikrofon");
        }
    }

    @Test void showsTheErrorWithoutAMicrophone() {
        SesOlcer s = new SesOlcer();
        s.listen();
        assertNotNull(s.micError);
    }

    @Test void alertsOnceAfterTwoSecondsOfNoise() throws Exception {
        SesOlcer s = new SesOlcer();
        s.meter = new JComponent() {};
        s.level = 1;
        long firstOver = 0, before = 0, after = 0;
        // At most 100 ticks 40 ms apart, about 4 s, stopping at the first alert.
        for (int i = 0; i < 100 && s.alerts == 0; i++) {
            before = System.currentTimeMillis();
            s.tick();
            after = System.currentTimeMillis();
            if (firstOver == 0) firstOver = s.overSince;
            Thread.sleep(40);
        }
        assertEquals(1, s.alerts);
        assertTrue(after - firstOver > 2000);
        // The bounds bracket the alerting tick, so alertUntil was that tick's clock time plus 4000
        // ms.
        assertTrue(s.alertUntil >= before + 4000 && s.alertUntil <= after + 4000);
        // Inside the four seconds the noise goes on without a second alert.
        for (int i = 0; i < 10; i++) {
            s.tick();
            Thread.sleep(40);
        }
        assertEquals(1, s.alerts);
        assertEquals(firstOver, s.overSince);
        // A dip to the limit or below starts the count again.
        s.level = 0;
        while (s.shown * 100 > s.threshold) s.tick();
        assertEquals(0, s.overSince);
    }

    @Test void theLimitDecidesWhatIsOver() {
        SesOlcer s = new SesOlcer();
        s.meter = new JComponent() {};
        s.level = 0.8;
        // Fifty ticks let shown settle near 0.8; a limit of 85 then puts 80 below it.
        for (int i = 0; i < 50; i++) s.tick();
        assertNotEquals(0, s.overSince);
        s.threshold = 85;
        s.tick();
        assertEquals(0, s.overSince);
    }

    @Test void theWindowResetsAlertsAndSetsTheLimit() throws Exception {
        SesOlcer s = new SesOlcer();
        SwingUtilities.invokeAndWait(() -> {
            s.show();
            Container root = s.frame.getContentPane();
            // The bar holds the slider at index 1 and the reset button at index 2.
            Container bar = (Container) ((BorderLayout) root.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
            s.alerts = 3;
            JButton reset = (JButton) bar.getComponent(2);
            assertEquals("Uyarıları sıfırla", reset.getText());
            reset.doClick();
            ((JSlider) bar.getComponent(1)).setValue(80);
            s.frame.dispose();
        });
        assertEquals(0, s.alerts);
        assertEquals(80, s.threshold);
    }
}
