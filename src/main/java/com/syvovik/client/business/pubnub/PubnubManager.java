/*
 * Subscribes one Pubnub client to a unicast and a broadcast channel, and later unsubscribes it
 * from both. The constructor builds one Callback shared by both channels and runs each subscribe
 * on its own thread of a two-thread pool, returning without waiting. Messages are logged and
 * passed as text to the EventDispatcher singleton; the other hooks only log.
 */
package com.syvovik.client.business.pubnub;

import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventDispatcher;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PubnubManager {

	private static final Logger LOGGER = Logger.getInstance(PubnubManager.class);
	private Pubnub pubnub;
	private String unicastChannelId;
	private String broadcastChannelId;

	public PubnubManager(Pubnub pubnub, String unicastChannelId, String broadcastChannelId) {

		this.pubnub = pubnub;
		this.unicastChannelId = unicastChannelId;
		this.broadcastChannelId = broadcastChannelId;

		Callback callback = new Callback() {

			public boolean subscribeCallback(String channel, Object message) {

				LOGGER.d("SubscribeCallback(channel=" + channel);
				LOGGER.v("message=%s", message.toString());
				// Every message is forwarded by its toString text, with no check of which of the
				// two channels it came from.
				EventDispatcher.getInstance().publish(message.toString());
				return true;
			}

			public boolean presenceCallback(String channel, Object message) {

				LOGGER.d("PresenceCallback: Channel " + channel);
				return false;
			}

			public void errorCallback(String channel, Object message) {

				LOGGER.e("ErrorCallback: Channel " + channel);
			}

			public void connectCallback(String channel) {

				LOGGER.d("ConnectCallback: Connected to channel " + channel);
			}

			@Override
			public void reconnectCallback(String channel) {

				LOGGER.d("ReconnectCallback: Reconnecting to channel " + channel);

			}

			public void disconnectCallback(String channel) {

				LOGGER.d("DisconnectCallback: Disconnected to channel " + channel);
			}
		};

		/** Use the ExecutorService to suscribe to all chanels */
		ExecutorService executor = Executors.newFixedThreadPool(2);

		executor.execute(new Runnable() {

			@Override
			public void run() {

				try {
					// Inside these run methods the ids and the callback are the constructor's
					// parameter and local, captured by the anonymous classes.
					Thread.currentThread().setName("UnicastChannelThread [" + unicastChannelId + "]");
					LOGGER.v("PubnubManager.run() - start");
					pubnub.subscribe(unicastChannelId, callback);
					LOGGER.v("PubnubManager.run() - end");
				}
				catch (Exception e) {
					LOGGER.e("Exception caught while subscribing to PubNub.", e);
				}
			}
		});

		executor.execute(new Runnable() {

			@Override
			public void run() {

				try {
					Thread.currentThread().setName("BroadcastChannelThread [" + broadcastChannelId + "]");
					LOGGER.v("PubnubManager.run() - start");
					pubnub.subscribe(broadcastChannelId, callback);
					LOGGER.v("PubnubManager.run() - end");
				}
				catch (Exception e) {
					LOGGER.e("Exception caught while subscribing to PubNub.", e);
				}
			}
		});
		// shutdown still runs both queued tasks but accepts no new ones, so the pool threads end
		// once the two subscribe calls return.
		executor.shutdown();
	}

	public void unsubscribe() {

		LOGGER.i("unsubscribe()");

		// One map is reused: the second put replaces the channel entry, so the first call names
		// the unicast id and the second the broadcast id.
		HashMap<String, Object> args = new HashMap<String, Object>(1);
		args.put("channel", unicastChannelId);
		pubnub.unsubscribe(args);

		args.put("channel", broadcastChannelId);
		pubnub.unsubscribe(args);
	}
}
