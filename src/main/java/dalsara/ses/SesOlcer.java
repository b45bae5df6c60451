/*
 * A classroom noise meter: a daemon thread reads 16 kHz, 16-bit mono samples from the microphone,
 * turns each block into a 0..1 loudness value and publishes it through a volatile field. A 40 ms
 * Swing timer smooths that value and watches for loudness that stays above the slider's threshold.
 * When it does, the timer beeps, counts the alert and opens a four-second alert window, then
 * repaints the gauge. The painter reads the same fields on the event thread and shows red alert
 * text, the normal gauge or a microphone error. Samples are only measured, never stored.
 */
package dalsara.ses;

import dalsara.ui.Kit;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Dersliğin ses düzeyini gösteren göstergedir. Tahtanın mikrofonunu dinler;
 * sınır bir süre aşıldığında uyarı verir. Ses kaydedilmez.
 */
public final class SesOlcer {

    /**
     * Written only by the microphone thread and read by the timer; volatile so the event thread
     * sees each new value.
     */
    volatile double level = 0;      // 0..1, mikrofonun anlık değeri
    double shown = 0;               // akıcı biçimde takip edilen değer
    double peak = 0;
    /**
     * Percent, kept between 20 and 95 by the slider and compared against the smoothed level times
     * 100.
     */
    int threshold = 65;             // yüzde
    /**
     * overSince is 0 while the level is not above the threshold; alertUntil is the clock time in
     * milliseconds at which the current alert display ends.
     */
    long overSince = 0, alertUntil = 0;
    int alerts = 0;
    /**
     * Once set, the painter draws only this message instead of the gauge.
     */
    volatile String micError;

    JFrame frame;
    JComponent meter;

    /** Mikrofonu dinleyen iş parçacığı. Uygulama kapansa bile takılı kalmaz. */
    void listen() {
        // Signed little-endian samples at 32000 bytes per second, so each 1600-byte read covers 50
        // ms (800 samples) and the 3200-byte line buffer holds 100 ms.
        AudioFormat fmt = new AudioFormat(16000f, 16, 1, true, false);
        try (TargetDataLine line = AudioSystem.getTargetDataLine(fmt)) {
            line.open(fmt, 3200);
            line.start();
            byte[] buf = new byte[1600];
            while (true) {
                int n = line.read(buf, 0, buf.length);
                double sum = 0;
                for (int i = 0; i + 1 < n; i += 2) {
                    // The high byte keeps its sign; the low byte is masked so sign extension
                    // cannot corrupt the lower eight bits.
                    short s = (short) (buf[i + 1] << 8 | (buf[i] & 0xff));
                    sum += s * s;
                }
                // If fewer than two bytes arrive, the divisor becomes 1 instead of 0 and the RMS
                // is 0.
                double rms = Math.sqrt(sum / Math.max(1, n / 2));
                // Clamping to 1 maps silence to 0 dB instead of negative infinity.
                double db = 20 * Math.log10(Math.max(1, rms)); // dBFS benzeri
                // Maps 30 dB to 0 and 85 dB to 1; for example, an RMS of 1000 gives 60 dB, so the
                // level is (60-30)/55 ≈ 0.55.
                level = Math.max(0, Math.min(1, (db - 30) / 55.0));
            }
        } catch (Exception ex) {
            // Any failure to open or read the line ends this thread; the painter picks up the
            // message on its next repaint.
            micError = "Mikrofon bulunamadı ya da kullanılamıyor. Tahtanın mikrofonunu açıp uygulamayı yeniden başlatın.";
        }
    }

    /** Her kareyi çiz, aşım süresini izle, gerekirse uyar. */
    void tick() {
        // Moves 25% of the way toward the live level on each tick, so a jump from 0 to 1 shows
        // about 0.68 after four ticks (1-0.75⁴).
        shown += (level - shown) * 0.25;
        // The peak falls by 0.004 per 40 ms tick, or 0.1 per second, unless the smoothed level is
        // higher.
        peak = Math.max(shown, peak - 0.004);

        long now = System.currentTimeMillis();
        boolean over = shown * 100 > threshold;
        if (over) {
            if (overSince == 0) overSince = now;
            // İki saniyenin üzerinde sürekli aşımda uyar.
            if (now - overSince > 2000 && now > alertUntil) {
                // The alert window also blocks new beeps, so continuous noise beeps about once
                // every four seconds, and each beep is counted.
                alertUntil = now + 4000;
                alerts++;
                Toolkit.getDefaultToolkit().beep();
            }
        } else {
            // Any dip to the threshold or below restarts the two-second count.
            overSince = 0;
        }
        meter.repaint();
    }

    Kit.Btn btn(String text, Kit.Ico ico, Runnable r) {
        Kit.Btn b = new Kit.Btn(text, ico, Kit.PAPER, Kit.NAVY);
        b.addActionListener(e -> r.run());
        return b;
    }

    void show() {
        frame = new JFrame("Dalsara Ses Ölçer");
        Kit.decorate(frame, Kit.Ico.MIC);
        // Closing the window exits the JVM, which also stops the microphone thread.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Kit.PAGE);

        meter = new JComponent() {
            @Override protected void paintComponent(Graphics g0) {
                // A copy, so stroke and font changes do not leak into other painting; it is
                // disposed on both return paths.
                Graphics2D g = (Graphics2D) g0.create();
                Kit.aa(g);
                int W = getWidth(), H = getHeight();

                // The alert state comes from the clock, so the red screen clears by itself once
                // the four seconds pass.
                boolean alert = System.currentTimeMillis() < alertUntil;
                g.setColor(alert ? Kit.RED : Kit.PAGE);
                g.fillRect(0, 0, W, H);

                if (micError != null) {
                    g.setColor(Kit.RED);
                    g.setFont(Kit.font(Font.BOLD, 20));
                    drawCentered(g, micError, W, H / 2, W - Kit.px(60));
                    g.dispose();
                    return;
                }

                int pct = (int) Math.round(shown * 100);
                // With a threshold of 65, below 39 is quiet, 39 to 64 is normal and 65 or more is
                // loud.
                String state = alert ? "LÜTFEN SESSİZ OLALIM"
                        : pct < threshold * 0.6 ? "Sessiz"
                        : pct < threshold ? "Normal" : "Gürültülü";
                Color stateColor = pct < threshold * 0.6 ? Kit.GREEN
                        : pct < threshold ? new Color(0xD97706) : Kit.RED;

                // Büyük gösterge: yarım daire.
                int size = Math.min(W - Kit.px(80), (int) (H * 1.4));
                int left = (W - size) / 2, top = Kit.px(40);
                g.setStroke(new BasicStroke(Kit.px(34), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(alert ? new Color(255, 255, 255, 70) : Kit.LINE);
                // Starting at 180° and sweeping -180° traces the upper half of the circle from
                // left to right; the second arc covers the share given by the smoothed level.
                g.draw(new Arc2D.Float(left, top, size, size, 180, -180, Arc2D.OPEN));
                g.setColor(alert ? Color.WHITE : stateColor);
                g.draw(new Arc2D.Float(left, top, size, size, 180, (float) (-180 * shown), Arc2D.OPEN));

                // Sınır çizgisi.
                double ang = Math.toRadians(180 - 180 * threshold / 100.0);
                // Y is subtracted because screen y grows downward; at a threshold of 65 the angle
                // is 63°, so the tick sits right of the top.
                double cx = left + size / 2.0, cy = top + size / 2.0;
                // The tick extends 30 px inside and outside the arc's radius so it crosses the
                // thick stroke.
                double r1 = size / 2.0 - Kit.px(30), r2 = size / 2.0 + Kit.px(30);
                g.setStroke(new BasicStroke(Kit.px(4)));
                g.setColor(alert ? Color.WHITE : Kit.NAVY);
                g.draw(new Line2D.Double(cx + Math.cos(ang) * r1, cy - Math.sin(ang) * r1,
                        cx + Math.cos(ang) * r2, cy - Math.sin(ang) * r2));

                // Ortadaki durum yazısı.
                g.setFont(Kit.font(Font.BOLD, alert ? 52 : 64));
                g.setColor(alert ? Color.WHITE : stateColor);
                FontMetrics fm = g.getFontMetrics();
                g.drawString(state, (W - fm.stringWidth(state)) / 2, (int) cy - Kit.px(10));

                g.setFont(Kit.font(Font.PLAIN, 18));
                g.setColor(alert ? Color.WHITE : Kit.MUTED);
                String sub = "Ses düzeyi %" + pct + "   ·   Sınır %" + threshold + "   ·   Uyarı: " + alerts;
                g.drawString(sub, (W - g.getFontMetrics().stringWidth(sub)) / 2, (int) cy + Kit.px(30));

                g.dispose();
            }
        };
        root.add(meter, BorderLayout.CENTER);

        // Alt denetim çubuğu.
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.CENTER, Kit.px(10), Kit.px(12)));
        bar.setOpaque(false);
        bar.add(Kit.label("Sınır:", Font.BOLD, 16, Kit.FG));
        JSlider sl = new JSlider(20, 95, threshold);
        sl.setOpaque(false);
        sl.setPreferredSize(new Dimension(Kit.px(320), Kit.px(40)));
        // Applied directly on the event thread; the next tick uses the new threshold.
        sl.addChangeListener(e -> threshold = sl.getValue());
        bar.add(sl);
        // Clears only the counter, not any running alert.
        bar.add(btn("Uyarıları sıfırla", Kit.Ico.RESET, () -> alerts = 0));
        bar.add(btn("Tam ekran", Kit.Ico.SCREEN, () ->
                frame.setExtendedState(frame.getExtendedState() == JFrame.MAXIMIZED_BOTH
                        ? JFrame.NORMAL : JFrame.MAXIMIZED_BOTH)));
        root.add(bar, BorderLayout.SOUTH);

        root.add(Kit.header("Dalsara Ses Ölçer",
                "Sınıfın ses düzeyi · ses kaydedilmez", Kit.Ico.MIC), BorderLayout.NORTH);
        root.setBorder(new EmptyBorder(0, 0, Kit.px(6), 0));
        frame.setContentPane(root);
        frame.setSize(Kit.px(960), Kit.px(640));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        Thread mic = new Thread(this::listen, "mikrofon");
        // A daemon thread, so its endless read loop never keeps the JVM alive.
        mic.setDaemon(true);
        mic.start();
        // 40 ms gives about 25 updates per second, and Swing timers fire on the event thread, like
        // the painter.
        new Timer(40, e -> tick()).start();
    }

    /** Metni metin kutusuna sığacak biçimde sararak ortalar. */
    static void drawCentered(Graphics2D g, String s, int W, int y, int maxW) {
        // Greedy word wrap: a single word wider than maxW still gets a line of its own and is
        // never split.
        FontMetrics fm = g.getFontMetrics();
        StringBuilder line = new StringBuilder();
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String w : s.split(" ")) {
            String t = line.length() == 0 ? w : line + " " + w;
            if (fm.stringWidth(t) > maxW && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(w);
            } else {
                if (line.length() > 0) line.append(' ');
                line.append(w);
            }
        }
        lines.add(line.toString());
        // y is the block's vertical center; the first baseline starts half the total line height
        // above it.
        int yy = y - (lines.size() * fm.getHeight()) / 2;
        for (String ln : lines) {
            g.drawString(ln, (W - fm.stringWidth(ln)) / 2, yy);
            yy += fm.getHeight();
        }
    }

    public static void main(String[] args) {
        Kit.init();
        // The frame is built on the event thread; show() then starts the microphone thread and the
        // timer.
        SwingUtilities.invokeLater(() -> new SesOlcer().show());
    }
}
