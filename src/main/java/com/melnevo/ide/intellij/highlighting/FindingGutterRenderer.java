/*
 * Draws an orange bar in the editor gutter for a line that carries one or more findings, shows
 * their messages in a hint while the mouse is over the bar, and opens a popup of finding actions
 * on click. paint stores the rectangle it drew into in markerRegion, and canDoAction uses that
 * rectangle to test the mouse position and show the hint. doAction builds the popup from the
 * registered group "com.melnevo.ide.intellij.actionGroups.editorFindings", with each child action
 * wrapped so it receives its finding as the selected item. Until paint has run at least once,
 * canDoAction returns false.
 */
package com.melnevo.ide.intellij.highlighting;

import com.google.common.collect.Iterables;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.ActiveGutterRenderer;
import com.intellij.ui.HintHint;
import com.intellij.ui.JBColor;
import com.intellij.ui.LightweightHint;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.intellij.util.actionsystem.ActionSystemUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

public class FindingGutterRenderer implements ActiveGutterRenderer {

	/**
	 * The same color is given for the light and the dark theme, so the bar looks alike in both.
	 */
	private static final JBColor FINDINGS_COLOR = new JBColor(new Color(253, 123, 52), new Color(253, 123, 52));

	private final Editor editor;
	private List<Finding> findings;
	/**
	 * Set on every paint and read by canDoAction; it stays null until the first paint.
	 */
	private Rectangle markerRegion;

	FindingGutterRenderer(Editor editor, List<Finding> findings) {
		this.editor = editor;
		this.findings = findings;
	}

	@Override
	public void paint(Editor editor, Graphics g, Rectangle r) {
		markerRegion = r;
		g.setColor(FINDINGS_COLOR);
		// Several findings get a double stripe, each stripe 3 px wide; for r.x = 10 the stripes
		// cover pixels 8 to 10 and 12 to 14, leaving pixel 11 empty.
		if (findings.size() > 1) {
			g.fillRect(r.x - 2, r.y, 3, r.height);
			g.fillRect(r.x + 2, r.y, 3, r.height);
		} else {
			g.fillRect(r.x, r.y, 3, r.height);
		}
	}

	@Override
	public void doAction(Editor editor, MouseEvent e) {
		// The event is consumed so that later listeners can see the click was already handled.
		e.consume();

		ActionManager actionManager = ActionManager.getInstance();

		final ActionGroup popupGroup;
		// A single finding shows its actions at the top level; with several findings, each one
		// becomes a submenu titled with its message.
		if (findings.size() == 1) {
			Finding finding = Iterables.getOnlyElement(findings);
			popupGroup = createActionGroup(finding, actionManager);
		} else {
			popupGroup = new DefaultActionGroup(
					MessageBundles.getMessage(getClass(), "FindingGutterRenderer.findingsActionGroup.name"), true);
			for (Finding finding : findings) {
				((DefaultActionGroup) popupGroup).add(createActionGroup(finding, actionManager), actionManager);
			}
		}

		ActionPopupMenu popupMenu = actionManager.createActionPopupMenu("EditorGutter", popupGroup);
		popupMenu.getComponent().show(e.getComponent(), e.getX(), e.getY());
	}

	@NotNull
	private static ActionGroup createActionGroup(Finding finding, ActionManager actionManager) {
		// The cast requires the registered action to be an ActionGroup, and its children are read
		// without an event.
		ActionGroup group = (ActionGroup) actionManager.getAction("com.melnevo.ide.intellij.actionGroups.editorFindings");
		DefaultActionGroup enrichedGroup = new DefaultActionGroup(finding.getMessage(), true);
		for (AnAction action : group.getChildren(null)) {
			// Each action is wrapped so that it can read this finding through
			// PlatformDataKeys.SELECTED_ITEM.
			enrichedGroup.add(ActionSystemUtils.enrichDataContext(action, PlatformDataKeys.SELECTED_ITEM, finding),
					actionManager);
		}
		return enrichedGroup;
	}

	@Override
	public boolean canDoAction(MouseEvent e) {
		if (e == null || markerRegion == null) {
			return false;
		}

		// Both edges are inclusive, so a click exactly on the right or bottom border still counts
		// as over the bar.
		if (e.getX() >= markerRegion.getX()
				&& e.getX() <= markerRegion.getX() + markerRegion.getWidth()
				&& e.getY() >= markerRegion.getY()
				&& e.getY() <= markerRegion.getY() + markerRegion.getHeight()) {

			JComponent comp = (JComponent) e.getComponent();
			JRootPane rootPane = comp.getRootPane();
			JLayeredPane layeredPane = rootPane.getLayeredPane();

			// The hint is anchored at the right edge of the gutter at the mouse height, converted
			// into layered-pane coordinates as the hint manager expects.
			Point point = SwingUtilities.convertPoint(comp, comp.getWidth(), e.getY(), layeredPane);
			showHint(point);
			return true;
		}

		return false;
	}

	private void showHint(Point point) {
		// One column with a row per finding, with 5 px gaps and a 5 px margin.
		JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		for (Finding finding : findings) {
			panel.add(new JLabel(finding.getMessage()));
		}

		LightweightHint hint = new LightweightHint(panel);
		// The flag value passed here matches the one FindingRenderer uses to hide hints when the
		// mouse leaves the gutter.
		HintManagerImpl.getInstanceImpl().showEditorHint(hint, editor, point, 58, -1, false,
				new HintHint(editor, point));
	}
}
