package eu.galriro.solmerio.engine.testgap.scope.traces.abap;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;
import eu.galriro.solmerio.engine.testgap.melnevo.abap.AbapTableDumpXmlHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** Utils to read ABAP traces */
public class AbapTraceUtils {

	/**
	 * The columns of interest as provided in the scov trace report The using
	 * code (scov supplement) relies on those column names not changing
	 */
	private enum EColumns {
		/**
		 * Constant names must match the column names in the report, since the handler is built
		 * from this enum.
		 */
		PROGNAME, OBJTYPE, OBJNAME, TYPE, NAME, CLASS, PB_CNT_CUM, PB_RBX_CUM, PB_CNT_CUR, PB_RBX_CUR;
	}

	/** Creates the Feature based on the cleared id extracted from 'record'. */
	private static ScovIdFeature createFeature(Map<EColumns, String> record) {
		// The four columns passed here form the feature identity, so rows that agree on them share
		// one map key and have their counts summed.
		return new ScovIdFeature(record.get(EColumns.OBJNAME), record.get(EColumns.CLASS), record.get(EColumns.TYPE),
				record.get(EColumns.NAME));
	}

	/**
	 * Reads the execution counts for the given SCOV trace file, i.e. how often
	 * each feature was executed. Counts of rows with the same feature are summed.
	 *
	 * @param xmlContent the content of the XML file as returned by the SCOV rest API
	 *
	 * @throws SolmeRioException if it fails to parse the report
	 */
	public static Map<ScovIdFeature, Long> readExecutionCounts(String xmlContent) throws SolmeRioException {
		// Each "item" element of the dump becomes one record keyed by these columns.
		AbapTableDumpXmlHandler<EColumns> parser = new AbapTableDumpXmlHandler<>(EColumns.class, "item");
		try {
			XMLUtils.parseSAX(xmlContent, parser);
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Unable to parse report", e);
		}
		Map<ScovIdFeature, Long> entries = new HashMap<>();
		for (Map<EColumns, String> row : parser.getRecords()) {
			// Only the cumulative count column is read; a missing or non-numeric value throws
			// NumberFormatException, not SolmeRioException.
			long count = Long.parseLong(row.get(EColumns.PB_CNT_CUM));
			// Duplicate features are added together; a sum past Long.MAX_VALUE wraps around
			// without warning.
			entries.merge(createFeature(row), count, Long::sum);
		}
		return entries;
	}

}
