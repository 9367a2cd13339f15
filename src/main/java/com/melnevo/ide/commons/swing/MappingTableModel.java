package com.melnevo.ide.commons.swing;

import com.melnevo.ide.commons.model.PrefixMapping;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model that shows {@link PrefixMapping}s: the local prefix in the first and the Melnevo prefix in
 * the second column.
 */
public class MappingTableModel extends AbstractTableModel {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The column names. */
	private static final String[] COLUMN_NAMES = { "Local Prefix", "Melnevo Prefix" };

	/** The shown mappings. */
	private final List<PrefixMapping> mappings;

	/** Constructor. */
	public MappingTableModel(List<PrefixMapping> mappings) {
		this.mappings = new ArrayList<>(mappings);
	}

	@Override
	public int getRowCount() {
		return mappings.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		PrefixMapping mapping = mappings.get(rowIndex);
		if (columnIndex == 0) {
			return mapping.getLocalPrefix();
		}
		return mapping.getMelnevoPrefix();
	}
}
