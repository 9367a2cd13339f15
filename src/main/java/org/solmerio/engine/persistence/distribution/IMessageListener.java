/*
 * Callback that receives each string message sent on a channel it is registered for.
 */
package org.solmerio.engine.persistence.distribution;

public interface IMessageListener {
	void receive(String message);
}
