package quatevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Quitting calls System.exit, so the program runs in a child JVM, started through main below.
 */
class QuitTest {

    @ParameterizedTest
    @ValueSource(strings = { "escape", "close" })
    void escapeOrTheCloseButtonOnTheToolbarEndsTheProgram(String how) throws Exception {
        var child = Desktop.childJvm(QuitTest.class, how).inheritIO().start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS), "still running");
        assertEquals(0, child.exitValue());
    }

    /** Starts the program, then presses Escape on its toolbar or closes it as the window manager does. */
    public static void main(String[] args) throws Exception {
        var toolbar = Desktop.start();
        if (args[0].equals("escape")) {
            Desktop.key(KeyEvent.VK_ESCAPE);
        } else {
            SwingUtilities.invokeLater(() -> toolbar.dispatchEvent(new WindowEvent(toolbar, WindowEvent.WINDOW_CLOSING)));
        }
        Thread.sleep(10000);
        // The program should have ended by now.
        System.exit(3);
    }
}
