package com.melnevo.ide.intellij.util.ui;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.intellij.UiPreferences;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for tool windows that extends a list tree table. This sets up a grid-like tree with a tree column and some
 * other columns that might be hidden. It automatically adds actions to show or hide the columns and it allows to save
 * the visible columns in the {@link UiPreferences}.
 */
public class TreeColumnToolWindowBase implements PropertyChangeListener, IColumnOwner, Disposable {

	/** Preference fields that save which additional columns should be displayed. */
	protected final UiPreferences uiPreferences;
	/** The property name used to read/write the set of visible columns. */
	private final String columnsPropertyName;
	/** The additional columns, which can be shown or hidden. */
	private final ImmutableList<ColumnInfo> additionalColumns;
	/** All columns that are available in this tree table. */
	private final ImmutableList<ColumnInfo> allColumns;
	/** The first and thus main column in which tree nodes are displayed. */
	private final ColumnInfo treeColumn;
	/** The toolwindow in which the tree table is displayed. */
	protected ToolWindow toolWindow;
	/** The panel that contains the tree table. */
	protected TreeTablePanel panel;

	/**
	 * Creates the basic setup for the column tool window.
	 *
	 * @param columnsPropertyName
	 * 		the name of the property in {@link UiPreferences} that is used to store the set of visible columns.
	 * @param treeColumn
	 * 		the tree column which displays the tree structure. It is always visible.
	 * @param additionalColumns
	 * 		the additional columns. Their {@link ColumnInfo#getName()} is what is stored in the set of visible columns
	 * 		in {@link UiPreferences}.
	 */
	public TreeColumnToolWindowBase(@NotNull Project project, String columnsPropertyName,
									ColumnInfo treeColumn, ColumnInfo... additionalColumns) {
		uiPreferences = project.getComponent(UiPreferences.class);
		this.columnsPropertyName = columnsPropertyName;

		this.treeColumn = treeColumn;
		this.additionalColumns = ImmutableList.copyOf(additionalColumns);
		// The tree column is placed first, so its model index is 0, which TreeTablePanel.reload
		// relies on to find the sort column.
		this.allColumns = ImmutableList.<ColumnInfo>builder().add(treeColumn).addAll(this.additionalColumns).build();
	}

	/** Must be called from the derived class {@link com.intellij.openapi.wm.ToolWindowFactory} just after it is
	 * initialized. */
	protected void initToolWindow(@NotNull ToolWindow toolWindow) {
		this.toolWindow = toolWindow;

		// The panel is built with the visible columns read from the preferences, so the saved
		// choice applies from the first display.
		this.panel = new TreeTablePanel(toolWindow.getTitle(), this.allColumns, getVisibleColumns());
		Content content = ContentFactory.SERVICE.getInstance().createContent(panel, toolWindow.getTitle(), false);
		toolWindow.getContentManager().addContent(content);
		// Registering this object as a child of the content makes dispose run when the content is
		// removed, which unhooks the preference listener.
		Disposer.register(content, this);

		((ToolWindowEx) toolWindow).setAdditionalGearActions(
				ToggleColumnVisibilityAction.createActions(this, additionalColumns));

		// The listener is added last, so no change event can reach propertyChange before the panel
		// field is set.
		uiPreferences.addPropertyChangeListener(this);
	}

	/** Is called when the tool window is disposed. Removes all listeners. */
	@Override
	public void dispose() {
		uiPreferences.removePropertyChangeListener(this);
	}

	/** Is called when a preference changes. */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Other preference changes reach this listener as well and are ignored; only the
		// configured property rebuilds the visible columns.
		if (event.getPropertyName().equals(columnsPropertyName)) {
			// Preference about columns has changed
			panel.updateVisibleColumns(getVisibleColumns());
		}
	}

	@NotNull
	private List<ColumnInfo> getVisibleColumns() {
		// Columns keep the order of allColumns, with the tree column first and always included.
		List<ColumnInfo> presentations = allColumns.stream().filter(this::isVisible).collect(Collectors.toList());
		return presentations;
	}

	/** Returns whether the given column is visible. */
	@Override
	public boolean isVisible(ColumnInfo column) {
		if (column.equals(treeColumn)) {
			// The tree column must always be visible
			return true;
		}

		// The preference is read anew for every column, so a change is seen right away, at the
		// cost of one reflective call per check.
		Set<String> visibleColumns = readColumnsProperty();
		return visibleColumns.contains(column.getName());
	}

	/** Sets the visibility of the given column. */
	@Override
	public void setVisible(ColumnInfo column, boolean visible) {
		// Hiding the tree column is rejected, while showing it again is allowed and only stores
		// its name.
		if (column.equals(this.treeColumn) && !visible) {
			throw new IllegalArgumentException();
		}
		// The set from the getter is changed in place and then passed back to the setter, so the
		// write goes through the setter and its change event.
		Set<String> visibleColumns = readColumnsProperty();
		if (visible) {
			visibleColumns.add(column.getName());
		} else {
			visibleColumns.remove(column.getName());
		}
		writeColumnsProperty(visibleColumns);
	}

	private Set<String> readColumnsProperty() {
		try {
			// The property is found by name through JavaBeans introspection, so UiPreferences
			// needs a getter and setter of Set type for columnsPropertyName.
			PropertyDescriptor propertyDescriptor = getPropertyDescriptor(uiPreferences, columnsPropertyName);
			// The unchecked cast holds only if the property really is a set of column names.
			return (Set<String>) propertyDescriptor.getReadMethod().invoke(uiPreferences);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Writes the set of visible columns immediately to the preferences. */
	private void writeColumnsProperty(Set<String> visibleColumns) {
		try {
			PropertyDescriptor propertyDescriptor = getPropertyDescriptor(uiPreferences, columnsPropertyName);
			propertyDescriptor.getWriteMethod().invoke(uiPreferences, visibleColumns);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static PropertyDescriptor getPropertyDescriptor(Object object, String name) {
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(object.getClass());
			for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
				if (name.equals(descriptor.getName())) {
					return descriptor;
				}
			}
			// An unknown property name ends as an IllegalArgumentException through the catch
			// below.
			throw new IllegalAccessException("Unknown property: " + name);
		} catch (IntrospectionException | IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
