/*
 * Renders each server list entry as a label showing the server name and an icon for its state. A
 * null state gets the pending icon, and any other state is mapped through ServerStateIconLookup.
 * The same label is reused for every cell, so each call resets its text, icon and colors.
 */
package com.melnevo.ide.intellij.servers.settings;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.intellij.servers.ServerStateIconLookup;

import icons.MelnevoIcons;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.solmerio.lib.commons.collections.Pair;

/** Renderer for the server list in the settings UI. */
public class IntellijServerListCellRenderer extends JLabel implements
		ListCellRenderer<Pair<String, EMelnevoServerState>> {

	/** Explicit UID. */
	private static final long serialVersionUID = 1L;

	public IntellijServerListCellRenderer() {
		// Opaque is required for the per-cell background to be painted at all.
		setOpaque(true);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends Pair<String, EMelnevoServerState>> list,
												  Pair<String, EMelnevoServerState> value,
												  int index, boolean isSelected, boolean cellHasFocus) {
		String serverName = value.getFirst();
		EMelnevoServerState state = value.getSecond();
		setText(serverName);

		// Handled here because a switch on a null enum, as in lookupIcon, throws a
		// NullPointerException.
		if (state == null) {
			setIcon(MelnevoIcons.States.PENDING);
		} else {
			setIcon(ServerStateIconLookup.lookupIcon(state));
		}

		// Colors come from the list's parent, except the selection background, which comes from
		// the list itself.
		setForeground(list.getParent().getForeground());
		if (isSelected) {
			setBackground(list.getSelectionBackground());
		} else {
			setBackground(list.getParent().getBackground());
		}
		return this;
	}

}
