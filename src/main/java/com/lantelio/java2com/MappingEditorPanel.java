/*
 * Edits the mappings of one selected tree node, backed by a shared Hashtable from Java names or
 * signatures to COM names. setCurrentClassNode loads a node into the table model and title and
 * shows one of two toolbars: add and remove buttons for the global-mapping node, or a check box
 * and name field for a class node. Button, check box, name field and focus events write straight
 * into the hashtable, where "" marks a class as unmapped and a missing entry means its default COM
 * name. Row selection sets a shared status label with a hint when a member has its own global
 * mapping.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MappingEditorPanel extends JPanel
							  implements ActionListener, FocusListener,
							  ListSelectionListener {

	final static Color textColor = Color.black;
	final static Color gridColor = new Color(186, 216, 246);
	final static Color headerColor = new Color(194, 228, 248);
	final static Color toolbarColor = new Color(15398138);
	final static Color accentColor = new Color(2073599);
	final static Color borderColor = new Color(4569595);

	JScrollPane scrollPane;
	JTable table = null;
	Hashtable mappings = null;
	MappingTableModel tableModel = null;
	HeaderCellRenderer headerRenderer = null;
	JLabel titleLabel = null;
	JPanel titlePanel = null;
	JToolBar globalToolBar = null;
	JLabel statusLabel = null;
	JButton addButton = null;
	JButton removeButton = null;
	JToolBar localToolBar = null;
	ClassTreeNode classNode = null;
	JCheckBox checkBox = null;
	JTextField nameField = null;
	JLabel nameLabel = null;

	/**
	 * Suffix for generated names so each added global mapping gets a distinct key; it only grows,
	 * so numbers are not reused after removals.
	 */
	int newMappingCount = 0;

	ImageIcon icon;

	MappingEditorPanel(Hashtable mappings, JLabel statusLabel){

		this.mappings = mappings;
		this.statusLabel = statusLabel;

		icon = new ImageIcon(getClass().getResource(decode("")));

		setLayout(new BorderLayout());

		//Create ToolBar
		globalToolBar = new JToolBar();
		globalToolBar.setFloatable(false);

		addButton = new JButton(decode(""),
						new ImageIcon(this.getClass().getResource(decode(""))));

		removeButton = new JButton(decode(""),
						new ImageIcon(this.getClass().getResource(decode(""))));

		globalToolBar.add(addButton);
		globalToolBar.add(removeButton);

		addButton.addActionListener(this);
		removeButton.addActionListener(this);

		// Buttons get a 1-pixel empty border and a 1-pixel inner margin on the toolbar background.
		styleButton(addButton, null, toolbarColor, 1, null, 1);
		styleButton(removeButton, null, toolbarColor, 1, null, 1);

		styleComponent(globalToolBar, null, toolbarColor, 2, null);

		//Create local ToolBar
		localToolBar = new JToolBar();
		localToolBar.setFloatable(false);
		nameField = new JTextField();
		checkBox = new JCheckBox(decode(""));
		nameLabel = new JLabel(decode(""));

		styleComponent(localToolBar, null, toolbarColor, 2, null);
		styleComponent(checkBox, null, toolbarColor, 2, null);
		styleComponent(nameLabel, null, null, -1, null);
		styleComponent(nameField, null, null, 1, headerColor);

		localToolBar.add(checkBox);
		localToolBar.addSeparator();
		localToolBar.add(nameLabel);
		localToolBar.add(nameField);
		nameField.addActionListener(this);
		nameField.addFocusListener(this);
		checkBox.addActionListener(this);

		//Create Table
		tableModel = new MappingTableModel(mappings);
		table = new JTable(tableModel);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(false);
		table.setGridColor(gridColor);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		styleComponent(table, null, Color.white, -1, null);
		table.getSelectionModel().addListSelectionListener(this);
		styleComponent(table.getTableHeader(), null, headerColor, -1, null);
		headerRenderer = new HeaderCellRenderer(headerColor);
		table.getTableHeader().setDefaultRenderer(headerRenderer);
		// The mapped column may shrink to 1 pixel and starts at 35, leaving width to the name
		// columns.
		table.getColumnModel().getColumn(MappingTableModel.COLUMN_MAPPED).setMinWidth(1);
		table.getColumnModel().getColumn(MappingTableModel.COLUMN_MAPPED).setPreferredWidth(35);

		//Add components
		styleComponent(this, null, Color.white, -1, null);
		scrollPane = new JScrollPane(table);
		// With the scroll bar always shown, the viewport width does not change as rows are added.
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		styleComponent(scrollPane, null, headerColor, 0, null);
		scrollPane.getViewport().setBackground(Color.white);
		add(scrollPane, decode(""));

		titleLabel = new JLabel();
		styleComponent(titleLabel, accentColor, Color.white, -1, null);
		titleLabel.setFont(new Font(decode(""), Font.PLAIN, 20));
		titleLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

		titlePanel = new JPanel(new BorderLayout());
		styleComponent(titlePanel, null, Color.white, 1, borderColor);
		titlePanel.add(titleLabel, decode(""));
		add(titlePanel, decode(""));
	}

	/**
	 * margins of -1 removes the border; otherwise it is a width, giving an empty border of that
	 * size when borderColor is null, else a line border that thick. Every call also resets the
	 * font to a plain 10-point face, so larger fonts must be set after styling, as titleLabel
	 * does.
	 */
	private void styleComponent(JComponent component, Color foreground, Color background,
		  	int margins, Color borderColor){

		if (foreground != null)
			component.setForeground(foreground);

		if (background != null)
			component.setBackground(background);

		component.setFont(new Font(decode(""), Font.PLAIN, 10));

		if (margins == -1) {
			component.setBorder(null);
			return;
		}

		if (borderColor == null) {
			component.setBorder(BorderFactory.createEmptyBorder(margins, margins, margins, margins));
			return;
		}
		component.setBorder(BorderFactory.createLineBorder(borderColor, margins));
	}

	/**
	 * Same as styleComponent plus uniform inner padding; border painting is switched off only when
	 * margins is -1.
	 */
	private void styleButton(AbstractButton button, Color foreground, Color background,
		  			int margins, Color borderColor, int padding){
		styleComponent(button, foreground, background, margins, borderColor);
		button.setMargin(new Insets(padding, padding, padding, padding));
		if (margins == -1)
			button.setBorderPainted(false);
	}

	public void setCurrentClassNode(ClassTreeNode node) {
		// Ends any active cell edit while the model still holds the old node, so the edited value
		// is written to the old node's row.
		if (table.getCellEditor() != null)
			table.getCellEditor().stopCellEditing();
		// Clearing the selection fires valueChanged, which resets the status label.
		table.getSelectionModel().clearSelection();
		classNode = node;
		tableModel.setCurrentClassNode(node);
		titleLabel.setText(node.getFullClassname());

		//Load toolbar
		titlePanel.add(classNode.isGlobalMapping() ?
									globalToolBar : localToolBar,
							decode(""));
		titlePanel.remove(classNode.isGlobalMapping() ? localToolBar : globalToolBar);
		globalToolBar.setVisible(classNode.isGlobalMapping());
		localToolBar.setVisible(!classNode.isGlobalMapping());

		//Load mapping info for node
		if (classNode.isClass()){

			// Lookup by full class name: null means no entry, so the box is checked and the
			// default COM name shown; "" means unchecked; any other text is a custom name.
			String name = (String)mappings.get(node.getFullClassname());
			if (name != null){
				nameField.setText(name);
				checkBox.setSelected(!name.equals(""));
			}		else {
				checkBox.setSelected(true);
				nameField.setText(classNode.getCOMName());
			}
			// Only a stored value of exactly "" disables editing; null and custom names leave it
			// enabled.
			setEnabled(!"".equals(name));
		}

		repaint();
	}

	public void actionPerformed(ActionEvent e){

		// Checking removes the entry so the class reverts to its default COM name; unchecking
		// stores "" to mark it unmapped; setEnabled greys the table to match.
		if (e.getSource() == checkBox){
			setEnabled(checkBox.isSelected());
			if (checkBox.isSelected()){
				mappings.remove(classNode.getFullClassname());
				nameField.setText(classNode.getCOMName());
				return;
			}
			mappings.put(classNode.getFullClassname(), "");
			return;
		}

		if (e.getSource() == addButton){
			// Incremented before use, so the first added mapping gets suffix 1.
			newMappingCount++;
			tableModel.addGlobalMapping(decode("") + newMappingCount,
										decode("") + newMappingCount);
			// Scrolls toward the bottom, where the new name is appended to the node's field list.
			table.scrollRectToVisible(new Rectangle(table.getVisibleRect().width,
													table.getVisibleRect().height,
													0, table.getHeight()));
			return;
		}

		if (e.getSource() == removeButton){
			// With no row selected nothing is removed; otherwise the selected row's name column
			// text is the key removed.
			if (table.getSelectedRow() == -1)
				return;
			tableModel.removeGlobalMapping((String)tableModel.getValueAt(table.getSelectedRow(),
																	MappingTableModel.COLUMN_NAME));
			return;
		}

		if (e.getSource() == nameField){
			applyName(nameField.getText());
		}
	}

	/**
	 * Overrides setEnabled without calling super, so the panel itself stays enabled and only the
	 * table, name field, label and header colours change.
	 */
	public void setEnabled(boolean enabled){

		if (enabled){
			table.setEnabled(true);
			table.setForeground(textColor);
			table.setGridColor(gridColor);
			headerRenderer.setBackground(headerColor);
			table.getTableHeader().repaint();
			nameField.setEnabled(true);
			nameLabel.setForeground(Color.black);
			return;
		}

		nameField.setEnabled(false);
		table.setEnabled(false);
		table.setForeground(Color.lightGray);
		table.setGridColor(Color.lightGray);
		headerRenderer.setBackground(Color.lightGray);
		nameLabel.setForeground(Color.lightGray);
		table.getTableHeader().repaint();

	}

	/**
	 * A name equal to the default COM name is stored as no entry; typing the default back
	 * therefore clears a custom name.
	 */
	private void applyName(String name){
		String fullclassName = classNode.getFullClassname();
		mappings.remove(fullclassName);
		if (!name.equals(classNode.getCOMName()))
			mappings.put(fullclassName, name);
	}

	/**
	 * Commits the name on focus loss as well as on Enter, so an edit is kept when the user clicks
	 * elsewhere.
	 */
	public void focusLost(FocusEvent e){
		if (e.getSource() == nameField){
			applyName(nameField.getText());
		}
	}

	public void focusGained(FocusEvent e){}

	public void valueChanged(ListSelectionEvent e){

		//Show tip
		if (table.getSelectedRow() != -1
			&& tableModel.getGlobalMapping(table.getSelectedRow()) != null
			&& !tableModel.getCurrentNode().isGlobalMapping()){

			String name = tableModel.getCurrentNode().getFieldName(table.getSelectedRow());
			// Method rows read like "f(int)"; cutting at '(' leaves "f", the key global mappings
			// use.
			if (name.indexOf('(') != -1) name = name.substring(0, name.indexOf('('));
			statusLabel.setText(decode("") + name + decode(""));
			statusLabel.setIcon(icon);
		}
		else {
			statusLabel.setText("");
			statusLabel.setIcon(null);
		}
	}

	// Decodes an obfuscated string constant
	private static String decode(String s) {
		// Same rotating five-key XOR as the other classes, with its own keys.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 20; break;
				case 1: key = 30; break;
				case 2: key = 51; break;
				case 3: key = 89; break;
				default: key = 21; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
}
