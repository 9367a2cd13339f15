package com.melnevo.commons.service;

/**
 * <p>
 * The names for the (extension) properties to communicate Java container types (List, Set, Map) to code generators via
 * OpenAPI.
 * </p>
 * <p>
 * The client generator will expand the following definitions:
 * <pre>
 * {@code
 * someCollectionField:
 *   x-Melnevo:
 *     type: list
 *     import: java.util.List
 *     parameterType: package.someClass
 *     parameterImport: java.util.Date
 *   $ref: '#/definitions/someClass'
 * }
 * </pre>
 * <p>
 *  into java fields as follows:
 * <pre>
 *  {@code
 * private List<someClass> someCollectionField;
 * private Date someCollectionField;
 * }
 * </pre>
 *
 */
public final class MelnevoOpenApiExtension {

	/**
	 * Key of the vendor extension object in a schema property; the other constants name the
	 * properties inside it. OpenAPI vendor extension keys must start with "x-".
	 */
	public static final String NAME = "x-Melnevo";

	/**
	 * The expected values are:
	 * <ul>
	 * <li>list</li>
	 * <li>set</li>
	 * <li>object (optional)</li>
	 * </ul>
	 */
	public static final String TYPE_PROPERTY_NAME = "type";

	/**
	 * Names the import for the container type given under TYPE_PROPERTY_NAME, such as
	 * java.util.List.
	 */
	public static final String IMPORT_PROPERTY_NAME = "import";

	/**
	 * In addition to the usual {@code $ref} you can give Java code fragments such as {@code String} or {@code Foo<Bar>}
	 * that should appear as the type parameter instead of the {@code $ref} target schema.
	 */
	public static final String PARAMETER_TYPE_PROPERTY_NAME = "parameterType";

	/**
	 * In addition to the usual {@code $ref} you can give an import statement such as {@code java.lang.String} that will
	 * be added to the imports of the generated class so the type statement given in {@code parameterType} can be used
	 * directly.
	 */
	public static final String PARAMETER_IMPORT_PROPERTY_NAME = "parameterImport";

	/**
	 * Holds only constants and is not meant to be instantiated.
	 */
	private MelnevoOpenApiExtension() {
	}
}
