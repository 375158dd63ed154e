package quatevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The capture job on a scaled screen. The scale must be set before AWT starts, so this class runs
 * in a JVM of its own (reuseForks false in pom.xml).
 */
class ScaledScreenTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void scaleTheScreen() {
        System.setProperty("sun.java2d.uiScale", "2");
    }

    @Test
    void scaledScreenGetsAZoomableFrameAndSavesInScreenshotPixels() throws Exception {
        var toolbar = Desktop.start();
        assertTrue(QuateVel.isScreenZoomed());
        Desktop.showPicture(0, 0);
        Desktop.click(Desktop.button(toolbar, "Capture"));
        var window = Desktop.showing(CaptureWindow.class);
        assertFalse(window.isUndecorated());
        assertEquals(new Dimension(400, 250), window.getContentPane().getSize());
        var fitTitle = window.getTitle();
        var matcher = Pattern.compile("Capture Window \\((\\d+)%\\)").matcher(fitTitle);
        assertTrue(matcher.matches(), fitTitle);
        int percent = Integer.parseInt(matcher.group(1));
        assertTrue(percent < 100, fitTitle);

        // The wheel shows actual pixels, scrolled to keep the pointer's area in view, and back.
        var panel = Desktop.imagePanel(window);
        var scrollPane = (JScrollPane) window.getContentPane().getComponent(0);
        var origin = panel.getLocationOnScreen();
        Desktop.robot.mouseMove(origin.x + 300, origin.y + 150);
        Desktop.robot.mouseWheel(1);
        Desktop.robot.delay(1000);
        assertEquals("Capture Window (100%)", window.getTitle());
        assertTrue(scrollPane.getHorizontalScrollBar().getValue() > 0);
        assertTrue(scrollPane.getVerticalScrollBar().getValue() > 0);
        Desktop.robot.mouseWheel(-1);
        Desktop.robot.delay(1000);
        assertEquals(fitTitle, window.getTitle());

        Desktop.drag(panel, 5, 6, 35, 36);
        Desktop.saveAs(dir.resolve("zoomed.b").toString());

        // A name with a dot is kept.
        assertFalse(Files.exists(dir.resolve("zoomed.b.png")));
        var saved = ImageIO.read(dir.resolve("zoomed.b").toFile());
        // 30 shown pixels are 30 * 100 / percent screenshot pixels, give or take the rounding of
        // the percentage; the crop holds the picture's pixels unscaled from there on.
        assertTrue(saved.getWidth() >= 30 * 100 / (percent + 1) && saved.getWidth() <= 30 * 100 / percent, "width " + saved.getWidth());
        assertEquals(saved.getWidth(), saved.getHeight());
        int startX = saved.getRGB(0, 0) >> 16 & 0xff;
        int startY = saved.getRGB(0, 0) >> 8 & 0xff;
        assertTrue(startX >= 5 * 100 / (percent + 1) && startX <= 5 * 100 / percent, "x " + startX);
        assertTrue(startY >= 6 * 100 / (percent + 1) && startY <= 6 * 100 / percent, "y " + startY);
        Desktop.assertPictureFrom(saved, startX, startY);
        Desktop.showing(CaptureImageDialog.class);
    }
}
