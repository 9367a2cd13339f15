package org.solmerio.engine.commons.util;

/**
 * Serialization views for Jackson JSON serialization. Can be used as values for
 * the {@link com.fasterxml.jackson.annotation.JsonView} annotation.
 */
public class SerializationViews {

	/** Default view. */
	public static class DefaultView {
		/**
		 * Cannot be instantiated.
		 */
		private DefaultView() {
			// nothing to do
		}
	}

	/**
	 * A view that can be used when comparing serialized forms of objects with the
	 * same instance identity.
	 */
	public static final class InstanceComparisonView extends DefaultView {
		/**
		 * Cannot be instantiated.
		 */
		private InstanceComparisonView() {
			// nothing to do
		}
	}
}
