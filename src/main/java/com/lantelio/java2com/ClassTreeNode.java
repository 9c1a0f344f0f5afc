/*
 * Tree node for a reflected class, a list of global mapping names, or another entry, exposing one
 * indexed list of "fields" to the mapping table. For a class node the list is its methods followed
 * by its fields, both sorted once at construction; for a global-mapping node it is the name vector
 * passed in. getFieldCount, getFieldName and getFieldSignature share that index space, so on a
 * class node an index below the method count is a method.
 */
package com.lantelio.java2com;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

class ClassTreeNode extends DefaultMutableTreeNode {

	/**
	 * Only TYPE_CLASS and TYPE_GLOBAL_MAPPING change how the field accessors behave; other types
	 * report no fields.
	 */
	final static int TYPE_ROOT = 0;
	final static int TYPE_CLASS = 1;
	final static int TYPE_GLOBAL_MAPPING = 2;
	final static int TYPE_OTHER = 3;

	private int nodeType;
	private String fullName;
	private Vector fieldNames;
	private TypeWrapper classInfo;

	public ClassTreeNode(int type, String name, Vector fields){
		nodeType = type;
		fullName = name;
		fieldNames = fields;
	}

	/**
	 * Sorts the wrapped class's method and field lists in place, so row indexes stay tied to the
	 * same members for the node's lifetime.
	 */
	public ClassTreeNode(TypeWrapper classInfo){
		this.classInfo = classInfo;

		//Sort members ...
		MemberComparator sorter = new MemberComparator();
		Collections.sort(this.classInfo.getMethods(), sorter);
		Collections.sort(this.classInfo.getFields(), sorter);

		String sLongName = this.classInfo.wrappedClass.toString();
		int nEndPackage = sLongName.lastIndexOf("");
		if (nEndPackage != -1)
			sLongName = sLongName.substring(nEndPackage+1, sLongName.length());
		fullName = sLongName;
		nodeType = TYPE_CLASS;
	}

	public boolean isClass(){
		return nodeType == TYPE_CLASS;
	}

	public boolean isGlobalMapping() {
		return (nodeType == TYPE_GLOBAL_MAPPING);
	}

	public String getFieldName(int index){

			if (isGlobalMapping()){
				return (String)fieldNames.get(index);
			}

			if (isClass()){

				int nMethodsCount = classInfo.getMethods().size();

				if (index < nMethodsCount){
					//Method
					Method m = (Method)classInfo.getMethods().get(index);
					String mStr = m.toString();
					// The parameter list is cut from Method.toString between the first '(' and the
					// first ')', so "public void a.B.f(int,java.lang.String)" yields
					// "int,java.lang.String".
					String args = mStr.substring(mStr.indexOf('(') + 1, mStr.indexOf(')'));
					return m.getName() + "" + args + "";
				}

				//Field
				return ((Field)classInfo.getFields().get(index - nMethodsCount)).getName();
			}

			return decode("");
	}

	public String getFieldSignature(int index) {

			// Global-mapping rows have no reflected member, so their signature is the name itself.
			if (isGlobalMapping()){
				return getFieldName(index);
			}

			if (isClass()){

				int nMethodsCount = classInfo.getMethods().size();

				if (index < nMethodsCount){
					return classInfo.getMethods().get(index).toString();
				}

				return classInfo.getFields().get(index - nMethodsCount).toString();
			}

			return "";
		}

	/**
	 * Any node type other than class or global mapping has 0 fields, so a table built on it shows
	 * no rows.
	 */
	public int getFieldCount (){
		if (isGlobalMapping())
			return fieldNames.size();
		if (isClass())
			return classInfo.getMethods().size() + classInfo.getFields().size();
		return 0;
	}

	/**
	 * fieldNames is set only by the three-argument constructor, so addField, removeField and
	 * updateFieldName are meant for global-mapping nodes.
	 */
	public void addField(String name){
		fieldNames.add(name);
	}

	public void removeField(String name){
		fieldNames.remove(name);
	}

	public void updateFieldName(String oldName, String newName){
		// Replaces the first entry equal to oldName in place, keeping its row position.
		fieldNames.setElementAt(newName, fieldNames.indexOf(oldName));
	}

	public String getFullClassname(){
		return isClass() ? classInfo.wrappedClass.toString() : fullName;
	}

	public String getCOMName(){
		// Needs a class node, since classInfo is set only by the TypeWrapper constructor;
		// interfaces get the IDL interface name, others the IDL class name.
		return classInfo.isInterface() ? classInfo.getIdlInterfaceName() : classInfo.getIdlClassName();
	}

	public String toString(){
		return fullName;
	}

	// Decodes an obfuscated string constant
	private static String decode(String s) {
		// XORs each character with one of five keys chosen by index modulo 5; applying it twice
		// restores the input.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 98; break;
				case 1: key = 28; break;
				case 2: key = 115; break;
				case 3: key = 36; break;
				default: key = 87; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
}
