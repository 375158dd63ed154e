/*
 * Each test starts the program afresh, drives its toolbar, capture window and the platform save
 * dialog through the Desktop robot helpers, and then checks window state, the saved PNG and the
 * system clipboard. Setup puts a marker on the clipboard and waits for the modal toolbar. Teardown
 * disposes every window so that the next test sees only its own. Desktop.showing is called before
 * acting on any window, because the helpers poll for each window rather than being told when it
 * appears.
 */
package quatevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The capture jobs on an unscaled screen, each through QuateVel.main and the program's own
 * windows.
 */
class QuateVelTest {

    @TempDir
    Path dir;

    private CaptureImageDialog toolbar;

    @BeforeEach
    void start() throws Exception {
        // The cancel and failure tests compare the clipboard with this marker to show that no path
        // was copied.
        Desktop.setClipboard("before");
        // Returns once the toolbar is showing, while main stays blocked in that modal dialog on
        // its daemon thread.
        toolbar = Desktop.start();
    }

    @AfterEach
    void stop() throws Exception {
        // Disposing on the event thread also removes the test picture's JWindow, so Desktop.find
        // cannot later return a window from an earlier test.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void startShowsTheModalToolbarWithBothCaptures() throws Exception {
        assertEquals("QuateVel", toolbar.getTitle());
        assertTrue(toolbar.isModal());
        assertTrue(Desktop.button(toolbar, "Capture").isShowing());
        assertTrue(Desktop.button(toolbar, "Capture in 10s").isShowing());
    }

    @Test
    void captureSavesTheSelectedPixelsAsPngAndPutsThePathOnTheClipboard() throws Exception {
        Desktop.showPicture(0, 0);
        Desktop.click(Desktop.button(toolbar, "Capture"));
        var window = Desktop.showing(CaptureWindow.class);
        assertTrue(window.isUndecorated());
        assertTrue(window.isAlwaysOnTop());
        // The undecorated window spans the union of all screens, so any pixel on any screen can be
        // selected.
        assertEquals(QuateVel.getAllScreenBounds(), window.getBounds());
        assertFalse(toolbar.isShowing());

        // The drag from (20,30) to (120,90) selects 100x60 panel pixels, which map one to one to
        // screenshot pixels when the screen is unscaled, so the file must be 100x60 and must start
        // at picture pixel 20,30.
        Desktop.drag(Desktop.imagePanel(window), 20, 30, 120, 90);
        Desktop.saveAs(dir.resolve("shot").toString());

        // A name without a dot gets ".png".
        var file = dir.resolve("shot.png");
        var saved = ImageIO.read(file.toFile());
        assertEquals(100, saved.getWidth());
        assertEquals(60, saved.getHeight());
        Desktop.assertPictureFrom(saved, 20, 30);
        assertEquals(file.toAbsolutePath().toString(), Desktop.clipboard());
        assertFalse(window.isShowing());
        Desktop.showing(CaptureImageDialog.class);
    }

    @Test
    void aSaveThatFailsIsReportedAndLeavesTheClipboard() throws Exception {
        Desktop.click(Desktop.button(toolbar, "Capture"));
        Desktop.drag(Desktop.imagePanel(Desktop.showing(CaptureWindow.class)), 20, 30, 120, 90);
        // No file can be made in /proc, whoever runs the test.
        Desktop.saveAs("/proc/shot");
        var message = Desktop.showing(JDialog.class);
        // The message shows the path with ".png" added, just as the plain name "shot" became
        // "shot.png".
        assertEquals("Failed to save file \"/proc/shot.png\"", assertInstanceOf(JOptionPane.class, message.getContentPane().getComponent(0)).getMessage());
        Desktop.click(Desktop.button(message, "OK"));
        Desktop.showing(CaptureImageDialog.class);
        assertEquals("before", Desktop.clipboard());
    }

    @Test
    void delayedCaptureShowsNothingForTenSecondsAndRightClickCancels() throws Exception {
        long started = System.currentTimeMillis();
        Desktop.click(Desktop.button(toolbar, "Capture in 10s"));
        assertFalse(toolbar.isShowing());
        var window = Desktop.showing(CaptureWindow.class);
        // The capture window must not show until 10000 ms after the start time taken before the
        // click. Desktop.showing polls for up to 20 s, which leaves room for this delay.
        assertTrue(System.currentTimeMillis() - started >= 10000, "capture window before 10 s");

        // Button 3 cancels instead of starting a selection.
        Desktop.click(Desktop.imagePanel(window), 300, 300, InputEvent.BUTTON3_DOWN_MASK);
        assertCancelled(window);
    }

    @Test
    void selectionUnder10x10KeepsCapturingAndCancelInTheSaveDialogSavesNothing() throws Exception {
        Desktop.click(Desktop.button(toolbar, "Capture"));
        var window = Desktop.showing(CaptureWindow.class);
        var panel = Desktop.imagePanel(window);

        // 9x10 and 10x9 screenshot pixels are both too small.
        Desktop.drag(panel, 100, 100, 109, 110);
        // These two drags are each one pixel short in a single dimension, and 10x10 below is the
        // smallest size that opens the save dialog.
        Desktop.drag(panel, 100, 100, 110, 109);
        assertTrue(window.isShowing());
        assertNull(Desktop.find(FileDialog.class));

        Desktop.drag(panel, 100, 100, 110, 110);
        Desktop.showing(FileDialog.class);
        // This Escape goes to the save dialog and cancels it.
        Desktop.key(KeyEvent.VK_ESCAPE);
        assertCancelled(window);
    }

    @Test
    void escapeClosesOnlyTheCaptureWindow() throws Exception {
        Desktop.click(Desktop.button(toolbar, "Capture"));
        var window = Desktop.showing(CaptureWindow.class);
        Desktop.key(KeyEvent.VK_ESCAPE);
        Desktop.robot.delay(1000);
        assertFalse(window.isShowing());
        // Unlike a cancel, Escape in the capture window leaves the toolbar hidden too.
        assertFalse(toolbar.isShowing());
        assertEquals("before", Desktop.clipboard());
    }

    /** The capture window is closed, the toolbar is back and nothing was saved. */
    private static void assertCancelled(CaptureWindow window) throws Exception {
        // Waiting for the toolbar first gives the capture window time to close before it is
        // checked.
        Desktop.showing(CaptureImageDialog.class);
        assertFalse(window.isShowing());
        assertEquals("before", Desktop.clipboard());
    }
}
