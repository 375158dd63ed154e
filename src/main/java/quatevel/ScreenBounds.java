package quatevel;

import java.awt.Rectangle;

/**
 * Pairs one screen's display-mode size (fullScreenBounds) with its default configuration bounds.
 * Both share the same origin. The setters store the given references without copying.
 */
public class ScreenBounds {
	private Rectangle fullScreenBounds;
	private Rectangle defaultScreenBounds;

	public ScreenBounds(Rectangle fullScreenBounds, Rectangle defaultScreenBounds) {
		this.fullScreenBounds = fullScreenBounds;
		this.defaultScreenBounds = defaultScreenBounds;
	}

	/**
	 * Returns the fullScreenBounds.
	 *
	 * @return Rectangle
	 */
	public Rectangle getFullScreenBounds() {
		return fullScreenBounds;
	}

	/**
	 * Sets the fullScreenBounds.
	 *
	 * @param fullScreenBounds The fullScreenBounds to set
	 */
	public void setFullScreenBounds(Rectangle fullScreenBounds) {
		this.fullScreenBounds = fullScreenBounds;
	}

	/**
	 * Returns the defaultScreenBounds.
	 *
	 * @return Rectangle
	 */
	public Rectangle getDefaultScreenBounds() {
		return defaultScreenBounds;
	}

	/**
	 * Sets the defaultScreenBounds.
	 *
	 * @param defaultScreenBounds The defaultScreenBounds to set
	 */
	public void setDefaultScreenBounds(Rectangle defaultScreenBounds) {
		this.defaultScreenBounds = defaultScreenBounds;
	}
}
