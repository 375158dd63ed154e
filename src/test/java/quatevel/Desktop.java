package quatevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Test helper that uses the running program as a person does: it finds the program's windows and
 * drives them with java.awt.Robot on the X display (Xvfb in the tests).
 */
class Desktop {

    static final Robot robot = createRobot();

    private static Robot createRobot() {
        try {
            return new Robot();
        } catch (Exception e) {
            throw new IllegalStateException("no X display", e);
        }
    }

    /** Runs QuateVel.main as the command line does; it blocks on the modal toolbar dialog. */
    static CaptureImageDialog start() throws Exception {
        var main = new Thread(() -> QuateVel.main(new String[0]));
        main.setDaemon(true);
        main.start();
        return showing(CaptureImageDialog.class);
    }

    /** Waits up to 20 s for a showing window of the type, then gives the platform time to draw it. */
    static <T extends Window> T showing(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            var window = find(type);
            if (window != null) {
                robot.delay(1000);
                if (!(window instanceof FileDialog)) {
                    // With no window manager, AWT at times records 0,0 for a window that X shows
                    // elsewhere. Centring it again, where the program puts it, makes the two agree.
                    SwingUtilities.invokeAndWait(() -> window.setLocationRelativeTo(window.getOwner()));
                    robot.delay(200);
                }
                return window;
            }
            robot.delay(100);
        }
        throw new AssertionError(type.getSimpleName() + " did not show");
    }

    /** The showing window of the type, or null. */
    static <T extends Window> T find(Class<T> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                var found = button((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The panel that shows the screenshot, inside the capture window's scroll pane. */
    static Component imagePanel(CaptureWindow window) {
        for (Component component : window.getContentPane().getComponents()) {
            if (component instanceof JScrollPane) {
                return ((JScrollPane) component).getViewport().getView();
            }
        }
        throw new AssertionError("no scroll pane");
    }

    static void click(Component component, int x, int y, int buttons) {
        Point origin = component.getLocationOnScreen();
        robot.mouseMove(origin.x + x, origin.y + y);
        robot.delay(200);
        robot.mousePress(buttons);
        robot.mouseRelease(buttons);
        robot.delay(500);
    }

    static void click(Component component) {
        click(component, component.getWidth() / 2, component.getHeight() / 2, InputEvent.BUTTON1_DOWN_MASK);
    }

    /** A left-button drag from (x1, y1) to (x2, y2) in the component's coordinates. */
    static void drag(Component component, int x1, int y1, int x2, int y2) {
        Point origin = component.getLocationOnScreen();
        robot.mouseMove(origin.x + x1, origin.y + y1);
        robot.delay(200);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.delay(200);
        robot.mouseMove(origin.x + (x1 + x2) / 2, origin.y + (y1 + y2) / 2);
        robot.delay(200);
        robot.mouseMove(origin.x + x2, origin.y + y2);
        robot.delay(200);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.delay(500);
    }

    /** Presses the keys together and releases them in reverse order. */
    static void key(int... codes) {
        for (int code : codes) {
            robot.keyPress(code);
        }
        for (int i = codes.length - 1; i >= 0; i--) {
            robot.keyRelease(codes[i]);
        }
        robot.delay(100);
    }

    /** Types a full path into the Name field of the platform's save dialog and confirms it. */
    static void saveAs(String path) throws Exception {
        showing(FileDialog.class);
        key(KeyEvent.VK_CONTROL, KeyEvent.VK_A);
        for (char c : path.toCharArray()) {
            int code = KeyEvent.getExtendedKeyCodeForChar(c);
            if (Character.isUpperCase(c)) {
                key(KeyEvent.VK_SHIFT, code);
            } else {
                key(code);
            }
        }
        key(KeyEvent.VK_ENTER);
        robot.delay(1000);
    }

    /** The colour of the test picture at (x, y): red counts x, green counts y. */
    static int pictureColor(int x, int y) {
        return new Color(x, y, 77).getRGB() & 0xffffff;
    }

    /** Checks that every pixel of the image is the test picture's, from (left, top) on. */
    static void assertPictureFrom(BufferedImage image, int left, int top) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                assertEquals(pictureColor(left + x, top + y), image.getRGB(x, y) & 0xffffff, "pixel " + x + "," + y);
            }
        }
    }

    /** Shows a 200x200 test picture at (left, top), where no window of the program lies. */
    static void showPicture(int left, int top) {
        var picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setRGB(x, y, pictureColor(x, y));
            }
        }
        var window = new JWindow();
        window.add(new JLabel(new ImageIcon(picture)));
        window.setBounds(left, top, 200, 200);
        window.setVisible(true);
        robot.delay(1000);
    }

    /** Runs the class's main with the argument in a JVM of its own, on this test run's class path. */
    static ProcessBuilder childJvm(Class<?> mainClass, String arg) {
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass.getName(), arg);
    }

    static String clipboard() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    static void setClipboard(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }
}
