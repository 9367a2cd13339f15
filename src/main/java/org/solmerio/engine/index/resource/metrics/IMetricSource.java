package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Abstraction allowing lazy initialization of a metric value. This might be
 * raw data stored in the index or a derived metric from another value.
 */
public interface IMetricSource extends Serializable {

	/** Initializes the metric source. */
	void init(int metricOffset, MetricDirectorySchema schema) throws SolmeRioException;

	/**
	 * Optional aggregation used to compute the values at the root node.
	 * 
	 * @return <code>null</code> if the aggregated values are not computed
	 *         manually.
	 */
	Object aggregate(List<Object> children, MetricDirectorySchemaEntry schemaEntry);

	/**
	 * If true, this type will be used as derived value and should be computed
	 * before a container-node is evaluated manually. Otherwise the children
	 * will determine the results and the result will not be set when a
	 * container-node is evaluated.
	 */
	boolean isDerived();

	/**
	 * Generates the value and sets it in the values array.
	 * 
	 * @param metricValues
	 *            All metric values at the position of this node
	 * @param hasChildren
	 *            Indicates the presence of child nodes.
	 */
	void generateValue(Object[] metricValues, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry);
}
