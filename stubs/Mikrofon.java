/*
 * Stand-in for the classroom board's microphone, for machines that have none; not part of the
 * program, and only on the test class path. Java Sound finds it through META-INF/services. With
 * the system property "mikrofon" naming a WAV file, its one mixer offers a TargetDataLine that
 * plays that file in real time, from its top again at its end; without the property it offers no
 * mixer, as on a machine without a microphone.
 */
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class Mikrofon extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Mikrofon", "stubs", "WAV dosyasını çalan mikrofon", "1") {};

    @Override public Mixer.Info[] getMixerInfo() {
        return System.getProperty("mikrofon") == null ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) throw new IllegalArgumentException(String.valueOf(info));
        return proxy(Mixer.class, (p, m, a) -> switch (m.getName()) {
            case "isLineSupported" -> ((Line.Info) a[0]).getLineClass() == TargetDataLine.class;
            case "getLine" -> proxy(TargetDataLine.class, new Hat(new File(System.getProperty("mikrofon"))));
            default -> throw new UnsupportedOperationException(m.getName());
        });
    }

    static <T> T proxy(Class<T> type, InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(Mikrofon.class.getClassLoader(), new Class<?>[] {type}, h));
    }

    /** The line: the file converted to the format asked for, paced like a microphone. */
    static class Hat implements InvocationHandler {
        final File file;
        AudioFormat fmt;
        AudioInputStream in;
        long started, delivered;    // nanoTime at start(), bytes handed out since

        Hat(File file) { this.file = file; }

        @Override public Object invoke(Object p, Method m, Object[] a) throws Exception {
            switch (m.getName()) {
                case "open" -> { fmt = (AudioFormat) a[0]; in = load(); }
                case "start" -> started = System.nanoTime();
                case "read" -> { return read((byte[]) a[0], (int) a[1], (int) a[2]); }
                case "close" -> { if (in != null) in.close(); }
                default -> throw new UnsupportedOperationException(m.getName());
            }
            return null;
        }

        AudioInputStream load() throws LineUnavailableException {
            try {
                return AudioSystem.getAudioInputStream(fmt, AudioSystem.getAudioInputStream(file));
            } catch (Exception ex) {
                throw (LineUnavailableException) new LineUnavailableException(file + ": " + ex.getMessage()).initCause(ex);
            }
        }

        int read(byte[] b, int off, int len) throws Exception {
            for (int n = 0; n < len; ) {
                int r = in.read(b, off + n, len - n);
                if (r < 0) {
                    // Bir mikrofon hiç susmaz: dosya başa sarar.
                    in.close();
                    in = load();
                } else n += r;
            }
            // Waits until the moment a microphone would have delivered these bytes, counted from
            // start(), so slow readers do not drift behind the file.
            delivered += len;
            long due = started + (long) (delivered * 1e9 / (fmt.getFrameRate() * fmt.getFrameSize()));
            long wait = due - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            return len;
        }
    }
}
