/*
 * Renders tree rows whose value is a checkable MappingNode as a check box beside a label, and
 * hands every other row to a stock DefaultTreeCellRenderer. The panel has no layout manager, so
 * getPreferredSize and doLayout size and place the two children by hand from their preferred
 * sizes. One instance serves every painted row: getTreeCellRendererComponent rewrites the check
 * state, dirty flag, font, text and icon on each call before returning itself.
 */
package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

class ClassTreeCellRenderer extends JPanel
	implements TreeCellRenderer {

	protected DirtyCheckBox check;
	protected JLabel label;

	protected ImageIcon classIcon = null;

	/**
	 * Fallback renderer for rows that are not MappingNodes or whose node is not checkable.
	 */
	DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();

	public ClassTreeCellRenderer() {

		super();
		// With a null layout the children keep whatever bounds doLayout gives them.
		setLayout(null);
		add(check = new DirtyCheckBox());
		add(label = new JLabel());

		check.setBackground(UIManager.getColor(decode("")));
        classIcon = new ImageIcon(this.getClass().getResource(decode("")));

	}

	public Component getTreeCellRendererComponent(JTree tree,
													  Object value, boolean sel,
													  boolean expanded,
													  boolean leaf, int row,
													  boolean hasFocus) {
		if (!(value instanceof MappingNode) || !((MappingNode)value).checkable)
			  return defaultRenderer.getTreeCellRendererComponent(tree, value, sel,
																  expanded, leaf,
																  row, hasFocus);
		MappingNode mnode = (MappingNode)value;
		String stringValue = tree.convertValueToText(mnode, sel,
													 expanded, leaf, row, hasFocus);
		setEnabled(tree.isEnabled());
		// Selection and dirty state are read from the node on every call because this one
		// component is reused for all rows.
		check.setSelected(mnode.isSelected());
		check.setDirty(mnode.isDirty());
		label.setFont(tree.getFont());
		label.setText(stringValue);
		// Leaf rows get the class icon and return early, so only inner rows choose between the
		// expanded and collapsed icons below.
		if (leaf){
				label.setIcon(classIcon);
				return this;
			}
		if (expanded)
	        label.setIcon(UIManager.getIcon(decode("")));
		else
			label.setIcon(UIManager.getIcon(decode("")));

		return this;
	}

	/**
	 * Width is the sum of both children and height is the taller one; a 20x18 check box and an
	 * 80x16 label give 100x18.
	 */
	public Dimension getPreferredSize() {
		Dimension dcheck = check.getPreferredSize();
		Dimension dlabel = label.getPreferredSize();

		return new Dimension(dcheck.width + dlabel.width,
							 (dcheck.height < dlabel.height) ?
							 dlabel.height : dcheck.height);
	}

	public void doLayout() {
		Dimension dcheck = check.getPreferredSize();
		Dimension dlabel = label.getPreferredSize();
		int ycheck = 0;
		int ylabel = 0;

		// The shorter child is centred in the taller one's height; with heights 18 and 16 the
		// label gets y = (18 - 16) / 2 = 1 and the check box stays at 0.
		if (dcheck.height < dlabel.height) {
			ycheck = (dlabel.height - dcheck.height) / 2;
		} else {
			ylabel = (dcheck.height - dlabel.height) / 2;
		}

		check.setLocation(0, ycheck);
		check.setBounds(0, ycheck, dcheck.width, dcheck.height);

		label.setLocation(dcheck.width, ylabel);
		label.setBounds(dcheck.width, ylabel, dlabel.width, dlabel.height);

	}

	/**
	 * Colours that are ColorUIResource instances become null, so the panel inherits its parent's
	 * background, while plain colours pass through unchanged.
	 */
	public void setBackground(Color color) {
		if (color instanceof ColorUIResource)
			color = null;
		super.setBackground(color);
	}

	// Decodes an obfuscated string constant
	private static String decode(String s) {
		// Each character is XORed with a key picked by its index modulo 5, so the keys repeat
		// every five characters; running the result through again returns the input.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 92; break;
				case 1: key = 75; break;
				case 2: key = 10; break;
				case 3: key = 103; break;
				default: key = 28; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
}
