package eu.galriro.check.java.comment;

import java.util.List;

/** A Javadoc tag with the parameters it expects. */
public interface IJavaDocTag {

	/** Returns the name of the tag, with {@code @}. */
	String getName();

	/** Returns the parameters the tag expects, in order. */
	List<EJavaDocParameter> getParameters();
}
