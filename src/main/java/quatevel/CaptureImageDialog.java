/*
 * Shows a modal, non-resizable dialog over the QuateVel window with a two-button toolbar that
 * starts a screen capture, either right away or after ten seconds. Each button hides the dialog,
 * waits, then calls parent.capture(). Closing the window or pressing Escape hides and disposes the
 * dialog and then calls parent.closeApplication(), so dismissing this dialog ends the application
 * rather than returning to the parent.
 */
package quatevel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class CaptureImageDialog extends JDialog {

    /**
     * Owner frame. It is used for modality and for centring, it receives capture() from both
     * buttons, and it receives closeApplication() on every way of dismissing the dialog.
     */
    private QuateVel parent;

    public CaptureImageDialog(QuateVel parent) {
        // The true flag makes the dialog modal, so input to the parent is blocked while it is
        // shown.
        super(parent, "QuateVel", true);
        this.parent = parent;
        createGui();
    }

    private void createGui() {

        List<Image> imageIcons = new ArrayList<>();
        // Five icon sizes are loaded from the classpath so the platform can pick the one that fits
        // the title bar or task switcher.
        imageIcons.add(this.getToolkit().getImage(getClass().getResource("/icons/eye16.png")));
        imageIcons.add(this.getToolkit().getImage(getClass().getResource("/icons/eye24.png")));
        imageIcons.add(this.getToolkit().getImage(getClass().getResource("/icons/eye32.png")));
        imageIcons.add(this.getToolkit().getImage(getClass().getResource("/icons/eye48.png")));
        imageIcons.add(this.getToolkit().getImage(getClass().getResource("/icons/eye64.png")));
        this.setIconImages(imageIcons);

        setResizable(false);

        getContentPane().setLayout(new FlowLayout());

        getContentPane().add(createToolBar());

        // pack() must run before setLocationRelativeTo() so the dialog has its final size when it
        // is centred on the parent.
        pack();

        setLocationRelativeTo(parent);

        this.addWindowListener(new WindowEventHandler());

        // Escape follows the same path as windowClosing: hide, dispose, then close the
        // application.
        ActionListener escListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                CaptureImageDialog.this.setVisible(false);
                CaptureImageDialog.this.dispose();
                parent.closeApplication();
            }
        };

        // WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever component holds focus, including when
        // none of the unfocusable toolbar buttons can take it.
        getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    }

    class WindowEventHandler extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            CaptureImageDialog.this.setVisible(false);
            CaptureImageDialog.this.dispose();
            parent.closeApplication();
        }
    }

    protected JToolBar createToolBar() {

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);

        JButton capture = createButton("Capture", new ImageIcon(getToolkit().getImage(getClass().getResource("/icons/capture2.png"))));
        capture.setToolTipText("Capture an image");
        capture.setFocusable(false);

        JButton captureDelayed = createButton("Capture in 10s", new ImageIcon(getToolkit().getImage(getClass().getResource("/icons/timer2.png"))));
        captureDelayed.setToolTipText("Capture an image after a delay of 10 seconds");
        captureDelayed.setFocusable(false);

        toolBar.add(capture);
        toolBar.addSeparator();
        toolBar.add(captureDelayed);

        getContentPane().add(toolBar, BorderLayout.SOUTH);

        capture.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The dialog is hidden before the half-second pause so that it has left the screen
                // when parent.capture() runs. The pause happens on the thread delivering the
                // click, and an interrupt only cuts it short.
                CaptureImageDialog.this.setVisible(false);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                parent.capture();
            }
        });

        captureDelayed.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Same sequence as the Capture button, but the pause is 10000 ms, giving the user
                // ten seconds to prepare the screen.
                CaptureImageDialog.this.setVisible(false);
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                }
                parent.capture();
            }
        });

        return toolBar;
    }

    /**
     * Builds a button that shows both a text label and an icon.
     */
    private JButton createButton(String label, ImageIcon icon) {
        var button = new JButton(label);
        button.setIcon(icon);
        return button;
    }
}
