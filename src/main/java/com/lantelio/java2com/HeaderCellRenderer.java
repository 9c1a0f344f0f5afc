/*
 * Paints table header cells as a panel holding a bold label, one instance shared by every column.
 * Each render call records the column, which decides whether doLayout centres the label (only the
 * mapped column) and whether paint draws a light grey separator five pixels from the right edge
 * (every column except the icon column).
 */
package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class HeaderCellRenderer extends JPanel implements TableCellRenderer {

		int column = 0;
		JLabel titleLabel = new JLabel();
		boolean drawSeparator = false;

		public HeaderCellRenderer(Color backColor) {
			super();
			add(titleLabel);
			titleLabel.setFont(new Font(decode(""), Font.BOLD, 12));
			setBackground(backColor);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
												boolean isSelected, boolean hasFocus,
												int row, int column) {
			// The icon column is the only one drawn without a right-hand separator.
			drawSeparator = column != MappingTableModel.COLUMN_ICON;
			this.column = column;
			titleLabel.setText((String)value);
			return this;
		}

		public void doLayout(){
			int x = 0;
			if (column == MappingTableModel.COLUMN_MAPPED)
				x = getWidth()/2 - titleLabel.getPreferredSize().width/2;
			titleLabel.setLocation(x, 0);
			titleLabel.setBounds(x, 0, titleLabel.getPreferredSize().width,
									titleLabel.getPreferredSize().height);
		}

		public Dimension getPreferredSize(){
			return titleLabel.getPreferredSize();
		}

		/**
		 * Background first, then the separator, then border and children, so the label is painted
		 * over the line.
		 */
		public void paint(Graphics g){
			paintComponent(g);
			if (drawSeparator){
				g.setColor(Color.lightGray);
				g.drawLine(getWidth() - 5, 0, getWidth() - 5, getHeight());
			}
			paintBorder(g);
			paintChildren(g);
		}

		// Decodes an obfuscated string constant
		private static String decode(String s) {
			// Same rotating five-key XOR as the other classes, with its own keys.
			char[] chars = s.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 93; break;
					case 1: key = 120; break;
					case 2: key = 56; break;
					case 3: key = 90; break;
					default: key = 66; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars);
		}
}
