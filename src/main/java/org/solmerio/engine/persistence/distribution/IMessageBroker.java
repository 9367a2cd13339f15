/*
 * Sends string messages to listeners on named channels and keeps named long counters that can be
 * read, incremented or reset.
 */
package org.solmerio.engine.persistence.distribution;

public interface IMessageBroker {
	void sendMessage(String channelName, String message);
	void registerListener(String channelName, IMessageListener messageListener);

	long getAndIncrementCounterValue(String counterName);
	long getCounterValue(String counterName);
	void resetCounterValue(String counterName);
}
