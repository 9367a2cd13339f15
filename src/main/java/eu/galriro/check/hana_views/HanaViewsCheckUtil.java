package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.ICheckContext;

import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Constants and utility methods for the checks of SAP HANA views (XML files). */
public final class HanaViewsCheckUtil {

	/** The XML elements of calculated attributes (calculation, attribute and analytic views). */
	public static final Set<String> ELEMENTS_CALCULATED_ATTRIBUTE = Set.of("calculatedViewAttribute",
			"calculatedAttribute");

	/** The XML elements of the fields (attributes and measures) of views. */
	public static final Set<String> FIELD_ELEMENTS = Set.of("attribute", "viewAttribute", "calculatedViewAttribute",
			"calculatedAttribute", "measure", "calculatedMeasure", "restrictedMeasure", "baseMeasure");

	/** Not instantiable. */
	private HanaViewsCheckUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the name of the repository object of the view: the file name of
	 * the element without directory and extension.
	 */
	public static String getRepositoryObjectName(ICheckContext context) {
		String path = context.getUniformPath();
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		int dot = fileName.indexOf('.');
		if (dot > 0) {
			return fileName.substring(0, dot);
		}
		return fileName;
	}
}
