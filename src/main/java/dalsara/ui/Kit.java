/*
 * The small UI kit that the meter's window is built from: one scale for every pixel size, so the
 * gauge reads alike on a large classroom board, one font, one palette, three vector glyphs, a flat
 * button, a label and the header band.
 */
package dalsara.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Pencerenin ortak parçaları: ölçek, yazı tipi, renkler, simgeler. */
public final class Kit {

    private Kit() {}

    /** Stays 1 until init() runs, so headless tests get plain pixel sizes. */
    private static double scale = 1;

    public static final Color PAGE = new Color(0xF8FAFC), PAPER = Color.WHITE, NAVY = new Color(0x1E3A8A),
            RED = new Color(0xDC2626), GREEN = new Color(0x16A34A), LINE = new Color(0xE2E8F0),
            MUTED = new Color(0x64748B), FG = new Color(0x0F172A);

    /** Ekran çözünürlüğünden ölçeği bulur; 96 dpi ve altı 1 sayılır. */
    public static void init() { scale = Math.max(1, Toolkit.getDefaultToolkit().getScreenResolution() / 96.0); }

    public static int px(int n) { return (int) Math.round(n * scale); }

    /** The logical sans serif font carries the Turkish letters on every platform. */
    public static Font font(int style, int size) { return new Font(Font.SANS_SERIF, style, px(size)); }

    public static void aa(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** Üç simge; gösteren bileşenin yazı rengiyle çizilir. */
    public enum Ico implements Icon {
        MIC, RESET, SCREEN;

        @Override public int getIconWidth() { return px(24); }
        @Override public int getIconHeight() { return px(24); }

        @Override public void paintIcon(Component c, Graphics g0, int x, int y) {
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            g.translate(x, y);
            g.setColor(c.getForeground());
            draw(g, getIconWidth());
            g.dispose();
        }

        /** Drawn on a 24-unit grid scaled to s pixels, so the window icon and the buttons share it. */
        void draw(Graphics2D g, int s) {
            g.scale(s / 24.0, s / 24.0);
            g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (this) {
                case MIC -> {
                    g.draw(new RoundRectangle2D.Float(9, 2, 6, 12, 6, 6));
                    g.draw(new Arc2D.Float(5, 6, 14, 12, 180, 180, Arc2D.OPEN));
                    g.draw(new Line2D.Float(12, 18, 12, 22));
                    g.draw(new Line2D.Float(8, 22, 16, 22));
                }
                case RESET -> {
                    // Saat yönünde dönen ok; ucu yukarı bakar.
                    g.draw(new Arc2D.Float(4, 4, 16, 16, 90, -270, Arc2D.OPEN));
                    Path2D.Float head = new Path2D.Float();
                    head.moveTo(0.5f, 12);
                    head.lineTo(7.5f, 12);
                    head.lineTo(4, 7);
                    head.closePath();
                    g.fill(head);
                }
                case SCREEN -> {
                    g.draw(new RoundRectangle2D.Float(2, 3, 20, 15, 3, 3));
                    g.draw(new Line2D.Float(8, 22, 16, 22));
                    g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // Dört köşe işareti.
                    for (int[] k : new int[][] {{6, 7, 1, 1}, {18, 7, -1, 1}, {6, 14, 1, -1}, {18, 14, -1, -1}}) {
                        Path2D.Float p = new Path2D.Float();
                        p.moveTo(k[0], k[1] + 2 * k[3]);
                        p.lineTo(k[0], k[1]);
                        p.lineTo(k[0] + 2 * k[2], k[1]);
                        g.draw(p);
                    }
                }
            }
        }
    }

    /** Düz, dolgulu düğme. */
    public static class Btn extends JButton {
        public Btn(String text, Ico ico, Color bg, Color fg) {
            super(text, ico);
            setFont(font(Font.BOLD, 16));
            // A plain (non-UIResource) background makes the look and feel fill it flat, with no
            // gradient.
            setBackground(bg);
            setForeground(fg);
            setFocusPainted(false);
            setIconTextGap(px(8));
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),
                    BorderFactory.createEmptyBorder(px(8), px(14), px(8), px(16))));
        }
    }

    public static JLabel label(String text, int style, int size, Color fg) {
        JLabel l = new JLabel(text);
        l.setFont(font(style, size));
        l.setForeground(fg);
        return l;
    }

    /** Pencerenin üst bandı: simge, başlık ve altında soluk alt başlık. */
    public static JComponent header(String title, String subtitle, Ico ico) {
        JPanel p = new JPanel(new BorderLayout(px(12), 0));
        p.setBackground(PAPER);
        p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, LINE),
                BorderFactory.createEmptyBorder(px(12), px(20), px(12), px(20))));
        JLabel glyph = new JLabel(ico);
        glyph.setForeground(NAVY);
        p.add(glyph, BorderLayout.WEST);
        JPanel texts = new JPanel(new GridLayout(2, 1));
        texts.setOpaque(false);
        texts.add(label(title, Font.BOLD, 22, FG));
        texts.add(label(subtitle, Font.PLAIN, 14, MUTED));
        p.add(texts, BorderLayout.CENTER);
        return p;
    }

    /** Simgeyi pencere simgesi olarak verir. */
    public static void decorate(JFrame f, Ico ico) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        aa(g);
        g.setColor(NAVY);
        ico.draw(g, 64);
        g.dispose();
        f.setIconImage(img);
    }
}
