/*
 * Table model over the shared mappings hashtable for the node given to setCurrentClassNode, with
 * mapped, name, COM name and icon columns; rows are the node's indexed fields. On a class node
 * each row resolves its mapping in order: a global mapping keyed by the bare member name wins,
 * then an entry keyed by the member's full signature, where "" means unmapped and no entry means
 * mapped with an empty COM name cell. On the global-mapping node rows are the global names
 * themselves, and edits rename or change keys directly.
 */
package com.lantelio.java2com;

import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

class MappingTableModel extends DefaultTableModel {

	final static int COLUMN_MAPPED = 0;
	final static int COLUMN_NAME = 1;
	final static int COLUMN_COM_NAME = 2;
	final static int COLUMN_ICON = 3;

	private ClassTreeNode currentNode;
	private Hashtable mappings = null;
	/**
	 * The icon is loaded once when the class initialises, through resourceClass, which load fills
	 * on first use.
	 */
	final static ImageIcon mappedIcon = new ImageIcon((MappingTableModel.resourceClass == null
			? (MappingTableModel.resourceClass = load(decode("")))
			: MappingTableModel.resourceClass).getResource(decode("")));

	public ClassTreeNode getCurrentNode(){
		return currentNode;
	}
	public MappingTableModel(Hashtable mappings){
		super();
		this.mappings = mappings;
	}

	public void addGlobalMapping(String fullName, String comName){
		mappings.put(fullName, comName);
		currentNode.addField(fullName);
		fireTableDataChanged();
	}

	public void removeGlobalMapping(String fullName){
		mappings.remove(fullName);
		currentNode.removeField(fullName);
		fireTableDataChanged();
	}

	public void setCurrentClassNode(ClassTreeNode node){
		currentNode = node;
		fireTableDataChanged();
	}

	public int getRowCount(){
		// Zero rows until a node is set; the other accessors assume currentNode is non-null.
		return (currentNode == null ? 0 : currentNode.getFieldCount());
	}

	public int getColumnCount(){
		return 4;
	}

	public String getColumnName(int column){
		switch (column){
			case COLUMN_MAPPED : return decode("");
			case COLUMN_NAME : return decode("");
			case COLUMN_COM_NAME : return decode("");
			case COLUMN_ICON : return " ";
		}
		return null;
	}

	public Class getColumnClass(int column){
		// Each column class is loaded by name once and cached in a static field.
		return
			  (column == COLUMN_MAPPED
			   ? (booleanClass == null
				  ? (booleanClass = load(decode("")))
				  : booleanClass)
			   :
			   (column == COLUMN_ICON
				? (imageIconClass == null
				   ? (imageIconClass = load(decode("")))
				   : imageIconClass)
				: (stringClass == null
				   ? (stringClass = load(decode("")))
				   : stringClass)));
	}

	public boolean isCellEditable(int row, int column){
		// On the global-mapping node the mapped column is always editable and other columns are
		// unless the name maps to "". On a class node a row covered by a global mapping is
		// read-only; otherwise the COM name is editable unless the member maps to "", and the
		// mapped flag always is.
		if (currentNode.isGlobalMapping() &&
			(column == COLUMN_MAPPED || !"".equals(getGlobalMapping(row))))
			return true;
		if (getGlobalMapping(row) != null)
			return false;
		if (column == COLUMN_COM_NAME)
			return getMappedName(row) == null || !getMappedName(row).equals("");
		if (column == COLUMN_MAPPED)
			return true;
		return false;
	}

	private String getMappedName(int row){
		// A global mapping takes precedence over the signature entry; the result is null when
		// neither exists.
		return (getGlobalMapping(row) != null
				? getGlobalMapping(row)
				: (String)mappings.get(currentNode.getFieldSignature(row)));
	}

	public Object getValueAt(int row, int column){

		if (column == COLUMN_NAME){
			return currentNode.getFieldName(row);
		}

		if (column == COLUMN_ICON){
			return (getGlobalMapping(row) != null && !currentNode.isGlobalMapping()
					? mappedIcon
					: null);
		}

		String signature = currentNode.getFieldSignature(row);
		String value = (String)mappings.get(signature);

		if (column == COLUMN_COM_NAME){
			return (getGlobalMapping(row) != null ?
					getGlobalMapping(row)
					: (value == null ?
					   ""
					   : value));
		}

		// Mapped is false only when the effective value is ""; a missing entry counts as true.
		if (column == COLUMN_MAPPED){
			return (getGlobalMapping(row) != null ?
					new Boolean(!"".equals(getGlobalMapping(row)))
					: (value != null ?
					   new Boolean(!"".equals(value))
					   : new Boolean(true)));
		}
		return null;
	}

	public String getGlobalMapping(int row){
		String name = currentNode.getFieldName(row);
		// "f(int)" becomes "f", so one global mapping named f covers every overload of f.
		if (name.indexOf('(') != -1) name = name.substring(0, name.indexOf('('));
		return (String)mappings.get(name);
	}

	public void setValueAt(Object value, int row, int column){

		if (column == COLUMN_NAME){
			// A rename moves any existing value to the new key and renames the row in the node; on
			// class nodes the name column is ignored.
			if (currentNode.isGlobalMapping()){
				String mappedName = (String)mappings.get(currentNode.getFieldName(row));
				String fname = currentNode.getFieldName(row);
				if (mappedName != null){
					mappings.remove(fname);
					mappings.put(value, mappedName);
				}
				currentNode.updateFieldName(fname, (String)value);
				fireTableRowsUpdated(row, row);
			}
			return;
		}

		String signature = currentNode.getFieldSignature(row);
		// An empty COM name is ignored and the old value kept; text from '(' onward is dropped
		// before storing under the signature.
		if (column == COLUMN_COM_NAME && !value.equals("")){
			String v = (String)value;
			if (v.indexOf('(') != -1) v = v.substring(0, v.indexOf('('));
			mappings.put(signature, v);
			return;
		}

		if (column != COLUMN_MAPPED)
			return;

		// Checking removes the signature entry, and unchecking stores "" to mark the member
		// unmapped.
		if ( ((Boolean)value).booleanValue() ){
			mappings.remove(signature);
			return;
		}
		mappings.put(signature, "");
	}


	//***** Class lookup helpers *****************************************************************

	static Class resourceClass;
	static Class booleanClass;
	static Class imageIconClass;
	static Class stringClass;
	
	static Class load(String name){
		// ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError, so load can
		// sit inside field initialisers and expressions.
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe){
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	// Decodes an obfuscated string constant
	private static String decode(String s) {
		// Same rotating five-key XOR as the other classes, with its own keys.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 120; break;
				case 1: key = 33; break;
				case 2: key = 36; break;
				case 3: key = 111; break;
				default: key = 98; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
}
