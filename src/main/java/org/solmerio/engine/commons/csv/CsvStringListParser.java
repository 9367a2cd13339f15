package org.solmerio.engine.commons.csv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** CSV parser that collects the records (after the header) as lists of strings. */
public class CsvStringListParser extends CSVParserBase implements Iterable<List<String>> {

	/** The records read. */
	private final List<List<String>> records = new ArrayList<>();

	/** Constructor. */
	public CsvStringListParser(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected void processRecord(List<String> record) {
		records.add(record);
	}

	/** Iterates the records (after the header) in file order. */
	@Override
	public Iterator<List<String>> iterator() {
		return records.iterator();
	}
}
