/*
 * Shows a captured screen image in a scrollable panel and lets the user drag out a rectangle with
 * the left mouse button. On release the rectangle is mapped from panel coordinates to image
 * pixels, cropped, and handed to parent.insertCaptureResult; a right click hands over null.
 * showDialog() must run before setCurrentImage(), because createGui() builds fullScreenPanel and
 * scrollPane, and without scrollPane getScaledImage() yields null. When QuateVel reports a zoomed
 * screen, the window is a small decorated frame whose wheel toggles between fit-to-view and 100%.
 * Otherwise the window is undecorated, stays always on top and spans all screens. The mouse
 * listener, the painter and the zoom code all share the selection and mouse fields, which are kept
 * in displayed-image coordinates.
 */
package quatevel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class CaptureWindow extends JFrame implements ActionListener {

    private JPanel fullScreenPanel;

    /**
     * Current selection in panel coordinates. A width or height of 0 means no rectangle is drawn.
     */
    private int currentX = 0;
    private int currentY = 0;
    private int currentWidth = 0;
    private int currentHeight = 0;

    /**
     * Last known mouse position in panel coordinates. The value -1 means not yet known, and the
     * crosshair is painted only while this position lies inside the panel.
     */
    private int mouseX = -1;
    private int mouseY = -1;
    /**
     * Anchor corner of the drag, recorded on left press.
     */
    private int mouseStartX = 0;
    private int mouseStartY = 0;

    private QuateVel parent;
    private BufferedImage currentImage = null;

    /**
     * The image actually painted: either currentImage itself or a smaller scaled instance that
     * fits the viewport.
     */
    private Image currentScaledImage = null;

    /**
     * Set by setCurrentImage. It enables the crosshair, help text and rectangle overlay, and a
     * selection only produces a crop while it is true.
     */
    private boolean capturing = false;

    /**
     * 1 means fit-to-view and 2 means full resolution. zoomIn never goes above 2 and zoomOut never
     * goes below 1.
     */
    private int zoom = 1;
    /**
     * Mouse position and displayed image size captured when the zoom changes. The deferred
     * scrollbar adjustment reads them.
     */
    private int mouseZoomX = -1;
    private int mouseZoomY = -1;
    private int scaledImageWidth;
    private int scaledImageHeight;

    private JScrollPane scrollPane;

    private boolean screenZoomed = false;

    private Font captureFont;

    /**
     * Translucent fill (alpha 40) so the screen stays visible under the selection, with a stronger
     * border (alpha 200).
     */
    private static Color captureRectangleColor = new Color(255, 0, 0, 40);
    private static Color captureRectangleBorderColor = new Color(255, 0, 0, 200);

    public CaptureWindow(QuateVel parent) {
        setTitle("QuateVel");
        this.parent = parent;

        var screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
        // Converts 8 points to pixels for the screen DPI. For example, at 96 dpi 8 * 96 / 72 =
        // 10.67, which rounds to an 11 px font.
        int actualFontSize = (int) Math.round(8 * screenRes / 72.0);
        captureFont = new Font("Arial", Font.PLAIN, actualFontSize);
    }

    public boolean showDialog() {

        // Chooses the window style from the screen state. setUndecorated must be called before
        // createGui packs the frame. Always returns true.
        this.screenZoomed = QuateVel.isScreenZoomed();
        if (screenZoomed) {
            createGui();

        } else {
            setUndecorated(true);
            createGui();

            // Spans the union of all screen bounds so a selection can cover any monitor.
            this.setBounds(QuateVel.getAllScreenBounds());
            this.setAlwaysOnTop(true);
        }

        this.setVisible(true);

        return true;

    }

    private void createGui() {

        this.addWindowListener(new WindowEventHandler());

        getContentPane().setLayout(new BorderLayout());

        fullScreenPanel = new JPanel() {
            @Override
            public void update(Graphics g) {
                paint(g);
            }

            @Override
            public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                if (currentImage != null) {
                    // The painted image starts at the panel origin, so panel coordinates equal
                    // displayed-image coordinates, which getScaledX/Y rely on.
                    g2.drawImage(currentScaledImage, 0, 0, this);

                    if (capturing) {
                        if (mouseX >= 0 && mouseY >= 0 && mouseX < fullScreenPanel.getWidth() && mouseY < fullScreenPanel.getHeight()) {
                            g2.setColor(Color.red);
                            g2.drawLine(mouseX, mouseY - 50, mouseX, mouseY + 50);
                            g2.drawLine(mouseX - 50, mouseY, mouseX + 50, mouseY);

                            g2.setFont(captureFont);
                            var fm = g2.getFontMetrics();
                            String text;
                            if (screenZoomed) {
                                text = "Hold left mouse button and drag to select | Right click to cancel | Wheel to zoom";
                            } else {
                                text = "Hold left mouse button and drag to select | Right click to cancel";
                            }
                            var width = fm.stringWidth(text);
                            var height = fm.getHeight();
                            // Centres the help text horizontally under the crosshair, with its
                            // baseline one line height plus 80 px below the cursor.
                            g2.drawString(text, mouseX - width / 2, mouseY + 80 + height);
                        }

                        if (currentWidth > 0 && currentHeight > 0) {
                            g2.setColor(captureRectangleColor);
                            g2.fillRect(currentX, currentY, currentWidth, currentHeight);
                            g2.setColor(captureRectangleBorderColor);
                            g2.drawRect(currentX, currentY, currentWidth, currentHeight);
                        }

                    }
                }
            }
        };
        fullScreenPanel.setOpaque(false);

        if (screenZoomed) {
            // Only the zoomed-screen window gets a fixed 400x250 starting size. The full-screen
            // window takes its bounds from showDialog.
            getContentPane().setPreferredSize(new Dimension(400, 250));
        }

        scrollPane = new JScrollPane(fullScreenPanel);
        // Wheel scrolling is turned off so the wheel listener below can use it for zoom instead.
        scrollPane.setWheelScrollingEnabled(false);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        if (!screenZoomed) {
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
        }

        fullScreenPanel.addMouseListener(new MyMouseListener());
        fullScreenPanel.addMouseMotionListener(new MyMouseListener());

        fullScreenPanel.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent evt) {
                // Recomputes the fitted image whenever the panel is resized, so the fit follows
                // the window size.
                createScaledImage();
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }
        });

        fullScreenPanel.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {

                if (screenZoomed) {
                    var oldZoom = zoom;

                    // Rolling the wheel up or away (negative rotation) fits the image to the view,
                    // and rolling it down shows it at full size.
                    if (e.getWheelRotation() < 0) {
                        zoomOut();
                    } else {
                        zoomIn();
                    }

                    if (oldZoom != zoom) {
                        // we have actually zoomed: keep the area under the mouse in view

                        // Adjust the scrollbars once the new layout is in place
                        SwingUtilities.invokeLater(new Runnable() {
                            // Runs after revalidation so the scrollbar ranges already reflect the
                            // new panel size.
                            public void run() {

                                // Compute the percentage of the current mouse position, relative to the last image size                    
                                // Compute new pixel location
                                int percentX = mouseZoomX * 100 / scaledImageWidth;
                                // Places the scrollbar at the same fraction the mouse had across
                                // the old image. For example, mouse 300 of 600 gives 50%; with min
                                // 0, max 2000 and visible 800, deltaX = 1200 and the value becomes
                                // 600.
                                int minX = scrollPane.getHorizontalScrollBar().getMinimum();
                                int maxX = scrollPane.getHorizontalScrollBar().getMaximum();
                                int visibleX = scrollPane.getHorizontalScrollBar().getVisibleAmount();
                                int deltaX = maxX - visibleX - minX;
                                // Clamps the scrollbar value into the [min, max] range.
                                int x = Math.max(Math.min(minX + (deltaX * percentX / 100), maxX), minX);
                                scrollPane.getHorizontalScrollBar().setValue(x);

                                // Compute the percentage of the current mouse position, relative to the last image size                    
                                // Compute new pixel location
                                int percentY = mouseZoomY * 100 / scaledImageHeight;
                                int minY = scrollPane.getVerticalScrollBar().getMinimum();
                                int maxY = scrollPane.getVerticalScrollBar().getMaximum();
                                int visibleY = scrollPane.getVerticalScrollBar().getVisibleAmount();
                                int deltaY = maxY - visibleY - minY;
                                int y = Math.max(Math.min(minY + (deltaY * percentY / 100), maxY), minY);
                                scrollPane.getVerticalScrollBar().setValue(y);

                            }
                        });
                    }

                }
            }
        });
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        pack();

        setLocationRelativeTo(parent);

        ActionListener escListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        };

        getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fullScreenPanel.repaint();
            }
        });

    }

    private void createScaledImage() {
        // Rebuilds the painted image for the current viewport and zoom, then refreshes the title
        // percentage.
        currentScaledImage = getScaledImage(currentImage);
        updateZoomInfo();
    }
    
    
    private void updateZoomInfo() {
        if (currentScaledImage != null && currentImage != null) {
            // Ratio of displayed width to real width. For example, 960 of 1920 gives a title
            // showing 50%.
            int percentZoom = currentScaledImage.getWidth(null) * 100 / currentImage.getWidth();
            setTitle("Capture Window (" + percentZoom + "%)");
        }
    }

    
    private void zoomIn() {

        // Saves the mouse position and the old displayed size before swapping in the full image.
        // The panel's preferred size then grows to the image so the scroll pane shows scrollbars.
        if (zoom < 2) {
            ++zoom;

            setTitle("Capture Window (100%)");

            mouseZoomX = mouseX;
            mouseZoomY = mouseY;
            scaledImageWidth = currentScaledImage.getWidth(null);
            scaledImageHeight = currentScaledImage.getHeight(null);

            currentScaledImage = currentImage;

            fullScreenPanel.setPreferredSize(new Dimension(currentScaledImage.getWidth(null), currentScaledImage.getHeight(null)));
            fullScreenPanel.repaint();
            scrollPane.revalidate();
            scrollPane.repaint();

        }
    }

    private void zoomOut() {

        // zoom is decremented before createScaledImage because getScaledImage returns the unscaled
        // image while zoom > 1.
        if (zoom > 1) {
            --zoom;

            mouseZoomX = mouseX;
            mouseZoomY = mouseY;

            createScaledImage();

            fullScreenPanel.setPreferredSize(new Dimension(currentScaledImage.getWidth(null), currentScaledImage.getHeight(null)));
            fullScreenPanel.repaint();
            scrollPane.revalidate();
            scrollPane.repaint();

        }

    }

    class WindowEventHandler extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            closeDialog();
        }
    }

    protected void closeDialog() {
        // Called after a result is delivered and on Escape or window close. Nothing is handed to
        // the parent on this path itself.
        this.dispose();
        this.setVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    class MyMouseListener extends MouseAdapter implements MouseMotionListener {

        @Override
        public void mousePressed(MouseEvent e) {

            // A new left press resets the rectangle size, so the previous selection disappears
            // until the drag yields a valid one.
            if (SwingUtilities.isLeftMouseButton(e)) {
                mouseStartX = e.getX();
                mouseStartY = e.getY();
                currentWidth = 0;
                currentHeight = 0;
            }

        }

        @Override
        public void mouseReleased(MouseEvent e) {

            if (SwingUtilities.isLeftMouseButton(e)) {
                if (capturing) {
                    // Requires at least 10 image pixels in each direction, so clicks and tiny
                    // drags are ignored and the window stays open.
                    if (currentX >= 0 && currentY >= 0 && getScaledX(currentWidth) >= 10 && getScaledY(currentHeight) >= 10) {
                        try {
                            // Converts the selection to image pixels. For example, with 1920 px
                            // shown at 960, a panel x of 100 becomes 200. If cropping throws, the
                            // window stays open and capturing stays true.
                            BufferedImage imageCut = getSubimage(currentImage, getScaledX(currentX), getScaledY(currentY), getScaledX(currentWidth), getScaledY(currentHeight));
                            // Hides the window before the parent receives the crop, then clears
                            // capturing and disposes.
                            setVisible(false);
                            parent.insertCaptureResult(imageCut);
                            capturing = false;
                            closeDialog();
                        } catch (Exception ex) {
                        }
                    }
                }
            } else if (SwingUtilities.isRightMouseButton(e)) {
                // A right click cancels at any time, reporting null to the parent.
                setVisible(false);
                parent.insertCaptureResult(null);
                capturing = false;
                closeDialog();
            }

        }

        public void mouseDragged(MouseEvent e) {

            if (currentImage != null) {

                mouseX = e.getX();
                mouseY = e.getY();

                // Normalises the drag so that dragging up or left still gives a positive width and
                // height.
                int minX = Math.min(mouseStartX, mouseX);
                int minY = Math.min(mouseStartY, mouseY);
                int width = Math.abs(mouseStartX - mouseX);
                int height = Math.abs(mouseStartY - mouseY);
                // The rectangle is updated only while it lies fully inside the panel. Otherwise
                // the last valid selection stays, though the crosshair still follows the mouse.
                if (width > 0 && height > 0 && minX >= 0 && minX < fullScreenPanel.getWidth() && minY >= 0 && minY < fullScreenPanel.getHeight() && minX + width < fullScreenPanel.getWidth() && minY + height < fullScreenPanel.getHeight()) {

                    currentX = minX;
                    currentY = minY;
                    currentWidth = width;
                    currentHeight = height;

                }

                fullScreenPanel.repaint();

            }
        }

        public void mouseMoved(MouseEvent e) {
            if (currentImage != null) {
                mouseX = e.getX();
                mouseY = e.getY();
                fullScreenPanel.repaint();
            }
        }

        /**
         * The exit position usually lies outside the panel, which hides the crosshair on the next
         * paint.
         */
        public void mouseExited(MouseEvent e) {
            if (currentImage != null) {
                mouseX = e.getX();
                mouseY = e.getY();
                fullScreenPanel.repaint();
            }
        }

    }

    /**
     * Any read failure, including an unreadable file, yields null.
     */
    public BufferedImage loadImage(String filename) {

        try {
            File file = new File(filename);
            return ImageIO.read(file);
        } catch (Exception e) {
            return null;
        }
    }

    private Image getScaledImage(BufferedImage image) {

        // Returns null until both an image and the scroll pane exist.
        if (image != null && scrollPane != null) {

            if (zoom > 1) {
                return image;
            }

            float iw = image.getWidth();
            float ih = image.getHeight();
            // Available viewport size inside the scroll pane insets. zoom is 1 here, since larger
            // zooms returned above.
            float pw = (scrollPane.getWidth() - scrollPane.getInsets().left - scrollPane.getInsets().right) * zoom;
            float ph = (scrollPane.getHeight() - scrollPane.getInsets().top - scrollPane.getInsets().bottom) * zoom;
            // Only shrinks the image. An image that already fits is shown at its real size.
            if (pw < iw || ph < ih) {

                // Fit the image into the view, keeping its aspect ratio (-1 lets the other side follow)
                if (pw / ph > iw / ih) {
                    // For example, a view of 800x400 (ratio 2.0) with an image of 1920x1080 (ratio
                    // 1.78) is relatively wider, so the height is fixed at 400 and the width,
                    // passed as -1, follows at about 711.
                    iw = -1;
                    ih = ph;
                } else {
                    iw = pw;
                    ih = -1;
                }

                // A collapsed viewport can give 0, which getScaledInstance rejects, so that side
                // also becomes -1.
                if (iw == 0) {
                    iw = -1;
                }
                if (ih == 0) {
                    ih = -1;
                }

                return image.getScaledInstance((int) iw, (int) ih, Image.SCALE_SMOOTH);
            } else {
                return image;
            }

        } else {
            return null;
        }
    }

    public BufferedImage getCurrentImage() {
        return currentImage;
    }

    /**
     * Starts selection mode. fullScreenPanel must already exist, so createGui (via showDialog) has
     * to run first.
     */
    public void setCurrentImage(BufferedImage currentImage) {
        this.currentImage = currentImage;

        this.capturing = true;
        this.currentScaledImage = getScaledImage(currentImage);
        this.fullScreenPanel.repaint();
    }

    /**
     * Maps a panel x to an image x by the width ratio, and passes values through unchanged when
     * the image is shown unscaled. Returns 0 when no image is present.
     */
    private int getScaledX(int x) {
        if (currentImage == null || currentScaledImage == null) {
            return 0;
        } else {
            int width = currentImage.getWidth();
            int scaledWidth = currentScaledImage.getWidth(null);
            if (width == scaledWidth) {
                return x;
            } else {
                return x * width / scaledWidth;
            }
        }
    }

    private int getScaledY(int y) {
        if (currentImage == null || currentScaledImage == null) {
            return 0;
        } else {
            int height = currentImage.getHeight();
            int scaledHeight = currentScaledImage.getHeight(null);
            if (height == scaledHeight) {
                return y;
            } else {
                return y * height / scaledHeight;
            }
        }
    }

    /**
     * Returns -1 when the mouse is outside the displayed image, and otherwise its x in image
     * pixels.
     */
    public int getMouseX() {
        if (currentScaledImage != null) {
            if (mouseX < 0 || mouseX >= currentScaledImage.getWidth(null)) {
                return -1;
            }
        }
        return getScaledX(mouseX);
    }

    public int getMouseY() {
        if (currentScaledImage != null) {
            if (mouseY < 0 || mouseY >= currentScaledImage.getHeight(null)) {
                return -1;
            }
        }
        return getScaledY(mouseY);
    }

    /**
     * Clamps the origin into the image and trims the size to fit. For example, in an image 1920
     * wide, x = 1900 with width 50 becomes width 20.
     */
    private static BufferedImage getSubimage(BufferedImage capture, int x, int y, int width, int height) {

        x = Math.min(Math.max(0, x), capture.getWidth() - 1);
        y = Math.min(Math.max(0, y), capture.getHeight() - 1);
        width = Math.min(width, capture.getWidth() - x);
        height = Math.min(height, capture.getHeight() - y);

        return capture.getSubimage(x, y, width, height);
    }

}
