package eu.galriro.check.java.comment;

import java.util.List;

/** The Javadoc block tags. */
public enum EJavaDocBlockTag implements IJavaDocTag {

	/** {@code @param name description}. */
	PARAM("@param", EJavaDocParameter.PARAMETER_NAME, EJavaDocParameter.DESCRIPTION),

	/** {@code @return description}. */
	RETURN("@return", EJavaDocParameter.DESCRIPTION),

	/** {@code @throws class [description]}. */
	THROWS("@throws", EJavaDocParameter.REFERENCE, EJavaDocParameter.OPTIONAL_DESCRIPTION),

	/** {@code @exception class [description]}. */
	EXCEPTION("@exception", EJavaDocParameter.REFERENCE, EJavaDocParameter.OPTIONAL_DESCRIPTION),

	/** {@code @see reference}. */
	SEE("@see", EJavaDocParameter.DESCRIPTION),

	/** {@code @since version}. */
	SINCE("@since", EJavaDocParameter.DESCRIPTION),

	/** {@code @author name}. */
	AUTHOR("@author", EJavaDocParameter.DESCRIPTION),

	/** {@code @version version}. */
	VERSION("@version", EJavaDocParameter.DESCRIPTION),

	/** {@code @deprecated [description]}. */
	DEPRECATED("@deprecated", EJavaDocParameter.OPTIONAL_DESCRIPTION),

	/** {@code @serial [description]}. */
	SERIAL("@serial", EJavaDocParameter.OPTIONAL_DESCRIPTION),

	/** {@code @serialData description}. */
	SERIAL_DATA("@serialData", EJavaDocParameter.DESCRIPTION),

	/** {@code @serialField name type description}. */
	SERIAL_FIELD("@serialField", EJavaDocParameter.REFERENCE, EJavaDocParameter.REFERENCE,
			EJavaDocParameter.DESCRIPTION);

	/** The name with {@code @}. */
	private final String name;

	/** The parameters. */
	private final List<EJavaDocParameter> parameters;

	/** Constructor. */
	EJavaDocBlockTag(String name, EJavaDocParameter... parameters) {
		this.name = name;
		this.parameters = List.of(parameters);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public List<EJavaDocParameter> getParameters() {
		return parameters;
	}

	/** Returns the expected form, e.g. {@code @param PARAMETER_NAME DESCRIPTION}. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(name);
		for (EJavaDocParameter parameter : parameters) {
			builder.append(' ').append(parameter.name());
		}
		return builder.toString();
	}
}
