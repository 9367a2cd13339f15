/*
 * One service call as a lambda, which pollRepeatedly reruns until it returns a value.
 */
package com.melnevo.ide.commons.client;

import org.solmerio.engine.service.shared.client.ServiceCallException;

@FunctionalInterface
public interface IServiceCallOperation<T> {

	T perform() throws ServiceCallException;

}
