// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/** A tree of {@link CheckedTreeNode}s; clicking a check box sets the node and all its descendants. */
public class CheckboxTree extends JTree {

	private static final long serialVersionUID = 1L;

	/** Creates the tree. */
	public CheckboxTree(CheckboxTreeCellRenderer cellRenderer, CheckedTreeNode root) {
		super(root);
		setCellRenderer(cellRenderer);
		// Only a mouse click toggles here; the platform tree also toggles with the space key.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (path == null || !(path.getLastPathComponent() instanceof CheckedTreeNode)) {
					return;
				}
				Rectangle bounds = getPathBounds(path);
				if (e.getX() < bounds.x + cellRenderer.checkBox.getPreferredSize().width) {
					CheckedTreeNode node = (CheckedTreeNode) path.getLastPathComponent();
					setCheckedRecursively(node, !node.isChecked());
					repaint();
				}
			}
		});
	}

	private static void setCheckedRecursively(CheckedTreeNode node, boolean checked) {
		node.setChecked(checked);
		for (Enumeration<TreeNode> children = node.children(); children.hasMoreElements();) {
			TreeNode child = children.nextElement();
			if (child instanceof CheckedTreeNode) {
				setCheckedRecursively((CheckedTreeNode) child, checked);
			}
		}
	}

	/** Renders a check box followed by the text renderer. */
	public abstract static class CheckboxTreeCellRenderer extends JPanel implements TreeCellRenderer {

		private static final long serialVersionUID = 1L;

		private final JCheckBox checkBox = new JCheckBox();

		private final ColoredTreeCellRenderer textRenderer = new ColoredTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
			}
		};

		/** Creates the renderer. */
		protected CheckboxTreeCellRenderer() {
			super(new BorderLayout());
			checkBox.setOpaque(false);
			setOpaque(false);
			add(checkBox, BorderLayout.WEST);
			add(textRenderer, BorderLayout.CENTER);
		}

		@Override
		public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			checkBox.setVisible(value instanceof CheckedTreeNode);
			checkBox.setSelected(value instanceof CheckedTreeNode && ((CheckedTreeNode) value).isChecked());
			textRenderer.clear();
			textRenderer.setIcon(null);
			setToolTipText(null);
			customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
			return this;
		}

		/** Fills the text renderer for the value. */
		public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {
		}

		/** The renderer of the text after the check box. */
		public ColoredTreeCellRenderer getTextRenderer() {
			return textRenderer;
		}
	}
}
