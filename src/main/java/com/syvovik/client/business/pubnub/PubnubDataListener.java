package com.syvovik.client.business.pubnub;

import com.syvovik.client.business.webclient.model.dto.PubnubDto;

/**
 * Interface for listeners of PubNub data events.
 * 
 */
public interface PubnubDataListener {

	public void onPubnubDataReceived(PubnubDto data, String unicastChannelId, String broadcastChannelId);
}
