package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;

/**
 * Interface for loaders that is responsible for retrieving all the information
 * necessary from an uploaded file in order to run a SolmeRio specification. A
 * typical file loader will extract a specification document as well as
 * resources referenced by the document.
 */
public interface IFileLoader {

	/**
	 * Retrieve a specification document (from file) and all information
	 * necessary for the SolmeRio specification to run.
	 * 
	 * @param specFile
	 *            the specification document to be stored in order to fulfill
	 *            the request.
	 * @param systemProvider
	 *            the {@link IStorageSystemProvider} the specFile can be stored
	 *            to.
	 * @return the document content.
	 */
	String loadFile(File specFile, IStorageSystemProvider systemProvider,
			IMessageBroker messageBroker, SpecificationLoader specificationLoader)
			throws IOException;
}
