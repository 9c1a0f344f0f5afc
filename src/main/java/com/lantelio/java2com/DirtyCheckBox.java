/*
 * Paints the normal check box and, while dirty is set, fills a square of the foreground colour on
 * top; setDirty repaints at once.
 */
package com.lantelio.java2com;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JCheckBox;

/**
 * A check box that can also show a third, dirty state (part selected): a small square in its box.
 */
class DirtyCheckBox extends JCheckBox {

	private boolean dirty;

	void setDirty(boolean dirty) {
		this.dirty = dirty;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!dirty)
			return;
		Insets insets = getInsets();
		int size = getHeight() - insets.top - insets.bottom;
		g.setColor(getForeground());
		// The square's side is a third of the inner height, and it starts a third in: an inner
		// height of 18 gives a 6-pixel square at (left+6, top+6).
		g.fillRect(insets.left + size / 3, insets.top + size / 3, size / 3, size / 3);
	}
}
