/*
 * Builds a Swing split view with a JTree on the left and a MappingEditorPanel on the right that
 * edits whichever node is selected. The constructor copies the caller's mappings into a table of
 * its own, and the editor changes that copy; getNameMappings hands the copy back, so the caller's
 * table stays as it was unless the caller takes the copy. Analysed classes are added after
 * construction, one addClass call each.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * The tree of the analysed classes (with the global name mappings first) beside the editor of
 * the selected node's name mappings. It works on a copy of the mappings.
 */
class ClassPropertyPanel extends JPanel implements TreeSelectionListener {

  private Hashtable mappings;
  private ClassTreeNode root = new ClassTreeNode(ClassTreeNode.TYPE_ROOT, Messages.EXISTING_CLASSES_INTERFACES, null);
  private JTree tree = new JTree(root);
  private MappingEditorPanel editor;

  ClassPropertyPanel(Hashtable mappings, JLabel messageLabel) {
    // Hashtable's copy constructor is shallow: the table is new, but its keys and values are the
    // caller's own objects.
    this.mappings = new Hashtable(mappings);

    // mappings keyed by a bare member name (no space) apply to every class...
    Vector globalNames = new Vector();
    for (Enumeration e = this.mappings.keys(); e.hasMoreElements(); ) {
      String key = String.valueOf(e.nextElement());
      if (key.indexOf(' ') == -1)
        globalNames.addElement(key);
    }
    root.add(new ClassTreeNode(ClassTreeNode.TYPE_GLOBAL_MAPPING, Messages.NAMES, globalNames));

    editor = new MappingEditorPanel(this.mappings, messageLabel);
    tree.setCellRenderer(new ClassTreeCellRenderer());
    tree.addTreeSelectionListener(this);

    setLayout(new BorderLayout());
    add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), editor));
  }

  void addClass(TypeWrapper classInfo) {
    root.add(new ClassTreeNode(classInfo));
    ((DefaultTreeModel)tree.getModel()).reload();
    tree.expandRow(0);
  }

  Map getNameMappings() {
    return mappings;
  }

  public void valueChanged(TreeSelectionEvent e) {
    Object node = tree.getLastSelectedPathComponent();
    // Deselection (null) and the root are ignored, so the editor keeps showing the last real node.
    if (node != null && node != root)
      editor.setCurrentClassNode((ClassTreeNode)node);
  }
}
