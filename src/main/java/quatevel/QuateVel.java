/*
 * Takes a screenshot covering every attached screen and saves it as a PNG file chosen by the user.
 * The constructor creates a Robot and shows an always-on-top CaptureImageDialog owned by this
 * frame, and that dialog is the visible UI. capture() grabs the screen and hands the image to a
 * CaptureWindow. insertCaptureResult asks for a file name, writes the file and copies its path to
 * the clipboard. fullScreenCaptureSize rebuilds the per-screen list and start coordinates on every
 * call, so they reflect the screens at the last capture.
 */
package quatevel;

import java.awt.FileDialog;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class QuateVel extends JFrame {
	private static final String PRODUCT_NAME = "QuateVel";

	private String imageFolder = "images";

	/**
	 * Kept between calls so a second capture reuses the window while it is still visible.
	 */
	private CaptureWindow captureWindow;
	private Robot robot;

	private int startScreenX = 0; // Screen start coordinate X
	private int startScreenY = 0; // Screen start coordinate Y
	/**
	 * Rebuilt by each fullScreenCaptureSize call; each entry pairs a screen's display-mode-sized
	 * rectangle with its configuration bounds.
	 */
	private List<ScreenBounds> screenBoundsList = null;

	private CaptureImageDialog captureImageDialog;

	static {
		// Use the platform look and feel when available
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
	}

	public QuateVel() {
		setTitle(PRODUCT_NAME);

		// If the Robot cannot be created, the constructor returns before building the dialog, so
		// nothing is shown and captureImageDialog stays null.
		try {
			robot = new Robot();
		} catch (Exception e) {
			return;
		}

		captureImageDialog = new CaptureImageDialog(this);
		captureImageDialog.setAlwaysOnTop(true);
		captureImageDialog.setVisible(true);
	}

	public static void main(String[] args) {
		new QuateVel();
	}

	/**
	 * Close application
	 */
	public void closeApplication() {
		setVisible(false);
		dispose();

		System.exit(0);
	}

	/**
	 * Capture Screen
	 */
	public void capture() {
		if (!isCaptureWindowVisible()) {
			// The screenshot is taken before the capture window is created, so the new window
			// cannot appear in the image.
			BufferedImage screenCapture = createScreenCapture();

			captureWindow = new CaptureWindow(this); // Create Capture window
			captureWindow.showDialog();
			captureWindow.setCurrentImage(screenCapture);
		} else {
			// An open window is refilled with a fresh capture and raised instead of opening a
			// second one.
			captureWindow.setCurrentImage(createScreenCapture());
			captureWindow.toFront();
		}
	}

	public boolean isCaptureWindowVisible() {
		if ((captureWindow != null) && captureWindow.isVisible()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get image folder
	 */
	public String getImageFolder() {
		return imageFolder;
	}

	/**
	 * Set image folder
	 */
	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}

	/**
	 * Screen capture (currently always full screen)
	 */
	public BufferedImage createScreenCapture() {
		return createFullScreenCapture();
	}

	/**
	 * Full screen capture
	 */
	public BufferedImage createFullScreenCapture() {
		return robot.createScreenCapture(fullScreenCaptureSize());
	}

	/*
	 * Obtain the total dimensions of all screens
	 */
	public Rectangle fullScreenCaptureSize() {
		startScreenX = 0;
		startScreenY = 0;

		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] screens = ge.getScreenDevices();
			Rectangle allScreenBounds = new Rectangle();

			screenBoundsList = new ArrayList<ScreenBounds>();

			// Add each screen bounds
			for (GraphicsDevice screen : screens) {
				Rectangle defaultScreenBounds = screen.getDefaultConfiguration().getBounds();

				// The display mode gives the device's pixel size, which can exceed the
				// configuration bounds on a scaled screen, so the capture keeps full resolution.
				int width = screen.getDisplayMode().getWidth();
				int height = screen.getDisplayMode().getHeight();
				Rectangle screenBounds = new Rectangle((int) defaultScreenBounds.getX(), (int) defaultScreenBounds.getY(), width, height);

				screenBoundsList.add(new ScreenBounds(screenBounds, defaultScreenBounds));

				// The union of all screens, so two 1920x1080 screens give 3840x1080 side by side
				// and 1920x2160 one above the other.
				allScreenBounds.add(screenBounds);
			}

			// The union starts from an empty rectangle at (0,0), so it always includes the origin.
			// With a screen at x -1920 left of a primary screen, the union and startScreenX both
			// start at -1920.
			startScreenX = (int) allScreenBounds.getX();
			startScreenY = (int) allScreenBounds.getY();

			return allScreenBounds;
		} catch (Exception e) {
			// On any failure the capture falls back to the toolkit's screen size at the origin,
			// and startScreenX and startScreenY stay 0.
			return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		}
	}

	private Point adjustLocationFromScreenBounds(int x, int y) {
		int actualX = 0;
		if (screenBoundsList == null) {
			// Make sure screenBoundsList is not null.
			fullScreenCaptureSize();
		}

		if (screenBoundsList != null) {
			for (ScreenBounds screenBound : screenBoundsList) {
				int actualWidth = (int) screenBound.getFullScreenBounds().getWidth();
				int actualHeight = (int) screenBound.getFullScreenBounds().getHeight();

				if ((x >= actualX) && (x < actualX + actualWidth)) {
					int virtualWidth = (int) screenBound.getDefaultScreenBounds().getWidth();
					int virtualHeight = (int) screenBound.getDefaultScreenBounds().getHeight();

					int remainingX = x - actualX;

					int adjustedX = actualX + (remainingX * virtualWidth) / actualWidth;
					int adjustedY = (y * virtualHeight) / actualHeight;

					return new Point(adjustedX, adjustedY);
				}

				actualX += actualWidth;
			}
		}

		return new Point(x, y);
	}

	/**
	 * Builds the same union as fullScreenCaptureSize, but leaves startScreenX, startScreenY and
	 * screenBoundsList unchanged, so it can be called statically.
	 */
	public static Rectangle getAllScreenBounds() {
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] screens = ge.getScreenDevices();
			Rectangle allScreenBounds = new Rectangle();

			for (GraphicsDevice screen : screens) {
				int width = screen.getDisplayMode().getWidth();
				int height = screen.getDisplayMode().getHeight();
				Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();

				allScreenBounds.add(new Rectangle(screenBounds.x, screenBounds.y, width, height));
			}

			return allScreenBounds;
		} catch (Exception e) {
			return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		}
	}

	/**
	 * Returns true if any screen's bounds differ from its display mode size (screen is scaled)
	 */
	public static boolean isScreenZoomed() {
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] screens = ge.getScreenDevices();

			for (GraphicsDevice screen : screens) {
				int width = screen.getDisplayMode().getWidth();
				int height = screen.getDisplayMode().getHeight();
				Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();

				// For example, a 3840x2160 display mode with 2560x1440 bounds (150% scaling)
				// returns true on the first such screen.
				if ((screenBounds.getWidth() != width) || (screenBounds.getHeight() != height)) {
					return true;
				}
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Save capture result to a file chosen by the user
	 */
	public void insertCaptureResult(BufferedImage imageCut) {
		// A null image skips the file dialog but still re-shows the capture dialog at the end.
		if (imageCut != null) {
			FileDialog fileDialog = new FileDialog(this, "Save image", FileDialog.SAVE);
			fileDialog.setFile("*.png");
			fileDialog.setVisible(true);

			// If Cancel is selected
			if (fileDialog.getFile() == null) {
				captureImageDialog.setVisible(true);
				return;
			}

			String capturedFilename = fileDialog.getDirectory() + fileDialog.getFile();

			// Only a name with no dot gets the extension, so "shot" becomes "shot.png" while
			// "shot.jpg" keeps its name and is still written in PNG format.
			if (fileDialog.getFile().indexOf('.') == -1) {
				capturedFilename += ".png";
			}

			if (capturedFilename.length() > 0) {
				// Save capture image file to disk
				saveImage(imageCut, capturedFilename);
			}
		}

		captureImageDialog.setVisible(true);
	}

	private boolean saveImage(BufferedImage image, String filepath) {
		try {
			File file = new File(filepath);

			// The write-protected case is named as such; any other failure is reported below.
			if (file.exists() && (file.canWrite() == false)) {
				JOptionPane.showMessageDialog(this, "Failed to save file \"" + filepath + "\" since it is write protected");
				return false;
			}

			ImageIO.write(image, "png", file);
			// The clipboard is updated only after the write succeeds, so a failed save leaves the
			// clipboard unchanged.
			writeToClipboard(file.getAbsolutePath());

			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Failed to save file \"" + filepath + "\"");
			return false;
		}
	}

	private void writeToClipboard(String text) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// A null owner means no callback is run when another program later replaces the clipboard
		// contents.
		clipboard.setContents(new StringSelection(text), null);
	}
}
