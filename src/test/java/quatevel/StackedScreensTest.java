package quatevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The capture job on two screens, one above the other. Xvfb cannot place screens so, and X reports
 * each screen's own display mode only without RandR, so a child JVM, started through main below,
 * runs on an X server with two dummy screens joined by Xinerama (Debian's xserver-xorg-core and
 * xserver-xorg-video-dummy).
 */
class StackedScreensTest {

    private static final String LAYOUT = """
            Section "ServerFlags"
                Option "Xinerama" "on"
            EndSection
            Section "Device"
                Identifier "top"
                Driver "dummy"
            EndSection
            Section "Device"
                Identifier "bottom"
                Driver "dummy"
            EndSection
            Section "Screen"
                Identifier "top"
                Device "top"
            EndSection
            Section "Screen"
                Identifier "bottom"
                Device "bottom"
            EndSection
            Section "ServerLayout"
                Identifier "stacked"
                Screen "top"
                Screen "bottom" Below "top"
            EndSection
            """;

    @TempDir
    Path dir;

    @Test
    void captureReachesTheLowerScreen() throws Exception {
        var config = Files.writeString(dir.resolve("xorg.conf"), LAYOUT).toString();
        var xorg = new ProcessBuilder("Xorg", "-config", config, "-logfile", dir.resolve("xorg.log").toString(), "-displayfd", "1", "-noreset", "-nolisten", "tcp")
                .redirectError(Redirect.DISCARD).start();
        Process child = null;
        try {
            // Xorg writes the display number it took once it is ready.
            var display = new BufferedReader(new InputStreamReader(xorg.getInputStream())).readLine();
            var builder = Desktop.childJvm(StackedScreensTest.class, dir.resolve("lower").toString());
            builder.environment().put("DISPLAY", ":" + display);
            child = builder.inheritIO().start();
            assertTrue(child.waitFor(90, TimeUnit.SECONDS), "still running");
            assertEquals(0, child.exitValue());

            var saved = ImageIO.read(dir.resolve("lower.png").toFile());
            assertEquals(100, saved.getWidth());
            Desktop.assertPictureFrom(saved, 20, 30);
        } finally {
            if (child != null) {
                child.destroyForcibly();
            }
            xorg.destroy();
            xorg.waitFor();
        }
    }

    /** Shows the test picture on the lower screen, then captures a part of it and saves that. */
    public static void main(String[] args) throws Exception {
        try {
            var lower = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds();
            var toolbar = Desktop.start();
            Desktop.showPicture(lower.x, lower.y);
            Desktop.click(Desktop.button(toolbar, "Capture"));
            var window = Desktop.showing(CaptureWindow.class);
            Desktop.drag(Desktop.imagePanel(window), lower.x + 20, lower.y + 30, lower.x + 120, lower.y + 90);
            // With no window manager keys go to the window under the pointer, and the save dialog
            // opens on the upper screen.
            Desktop.robot.mouseMove(100, 100);
            Desktop.saveAs(args[0]);
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
