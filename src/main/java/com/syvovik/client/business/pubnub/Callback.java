/*
 * Declares the hooks a subscriber is told about for each channel: messages, presence, connecting,
 * disconnecting, reconnecting and errors.
 */
package com.syvovik.client.business.pubnub;

/**
 * Callback interface
 * 
 */
public interface Callback {

	public boolean subscribeCallback(String channel, Object message);

	public boolean presenceCallback(String channel, Object message);

	public void connectCallback(String channel);

	public void disconnectCallback(String channel);

	public void reconnectCallback(String channel);

	public void errorCallback(String channel, Object message);

}
