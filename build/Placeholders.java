import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder art (res/drawable/*.png): one solid oval or rectangle each, sized in dp (1 px at mdpi), and
 * on an icon-only button the word that its layout names as contentDescription, in the machine's sans font.
 * Run from the project's root: java build/Placeholders.java
 */
public class Placeholders {
    static final int DARK = 0x212121, LIGHT = 0xFFFFFF;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        shape("star", "oval", 15, 15, LIGHT);                // tinted by ScatterView, on the dark dashboard
        shape("ico_error", "oval", 24, 24, 0xD32F2F);
        shape("ico_warning", "oval", 24, 24, 0xF57C00);
        shape("ico_success", "oval", 24, 24, 0x388E3C);
        shape("welranor_plus_banner", "rect", 320, 120, 0x3949AB);
        shape("progressopen", "oval", 16, 16, 0xFDD835);
        shape("progressoff", "oval", 16, 16, 0x9E9E9E);
        shape("progressfail", "oval", 16, 16, 0xE53935);
        shape("ic_progresscoach", "oval", 16, 16, 0x43A047);
        shape("ic_mna_live", "oval", 48, 48, 0x1E88E5);     // the red live badge sits on it
        shape("ic_mna_live_disabled", "oval", 48, 48, 0xBDBDBD);
        // Buttons: a shape that shows on the bar or screen behind it, the word in a colour that reads on the shape.
        button("ic_back", "rect", 48, LIGHT, "Back", DARK);
        button("ic_profile_back", "rect", 40, 0x1565C0, "Back", LIGHT);
        button("ic_close", "rect", 48, 0xD32F2F, "Close", LIGHT);
        button("ico_close", "rect", 48, 0x616161, "Close", LIGHT);
        button("ic_menu", "rect", 40, 0xFFCA28, "Menu", DARK);
        button("ic_more", "rect", 48, 0xFFCA28, "More", DARK);
        button("ic_language", "rect", 48, 0x26C6DA, "Media Language", DARK);
        button("ico_live_chat", "rect", 40, 0x1976D2, "Chat", LIGHT);
        button("ico_live_end", "rect", 40, 0xC62828, "End session", LIGHT);
        button("ico_play", "oval", 64, 0xE53935, "Watch how it works", LIGHT);
        button("ico_study", "rect", 64, 0x2E7D32, "Study now", LIGHT);
    }

    static void shape(String name, String shape, int width, int height, int colour) throws Exception {
        write(name, draw(shape, width, height, colour));
    }

    /** A square button's shape with its word, wrapped and at the largest size that fits inside the shape. */
    static void button(String name, String shape, int size, int colour, String word, int wordColour) throws Exception {
        BufferedImage image = draw(shape, size, size, colour);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(wordColour));
        int box = shape.equals("oval") ? (int) (size / Math.sqrt(2)) : size - 4;
        for (int points = 14; points >= 6; points--) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, points));
            FontMetrics metrics = g.getFontMetrics();
            List<String> lines = wrap(word, metrics, box);
            if (lines == null || lines.size() * metrics.getHeight() > box) continue;
            int y = (size - lines.size() * metrics.getHeight()) / 2 + metrics.getAscent();
            for (String line : lines) {
                g.drawString(line, (size - metrics.stringWidth(line)) / 2, y);
                y += metrics.getHeight();
            }
            break;
        }
        g.dispose();
        write(name, image);
    }

    /** The word's lines within the width, or null when one part is wider. */
    static List<String> wrap(String word, FontMetrics metrics, int width) {
        List<String> lines = new ArrayList<>();
        for (String part : word.split(" ")) {
            if (metrics.stringWidth(part) > width) return null;
            int last = lines.size() - 1;
            if (last >= 0 && metrics.stringWidth(lines.get(last) + " " + part) <= width) lines.set(last, lines.get(last) + " " + part);
            else lines.add(part);
        }
        return lines;
    }

    static BufferedImage draw(String shape, int width, int height, int colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(colour));
        if (shape.equals("oval")) g.fillOval(0, 0, width, height);
        else g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    static void write(String name, BufferedImage image) throws Exception {
        ImageIO.write(image, "png", new File("src/main/res/drawable/" + name + ".png"));
    }
}
