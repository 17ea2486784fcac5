/*
 * Hands a metadata result for one AudioItem back to its Audio590133 owner through access$3300.
 */
package com.SylaTia;

/**
 * Listener for a resolved stream metadata result from the LookupClient.
 */
final class Audio590133$16 implements LookupClient.ResultListener {
	final Audio590133 owner;
	final AudioItem item;
	
	Audio590133$16(Audio590133 paramAudio, AudioItem item) {
		owner = paramAudio;
		this.item = item;
	}
	
    @Override
	public final void onResult(StreamMetadata metadata) {
    	Audio590133.access$3300(owner, item, metadata);
    }
    
    @Override
    public final void onError(String url, int failState) {
		// Only fail states -3 and -1 record the URL; others are ignored.
		if (failState == -3 || failState == -1) {
			owner.lastFailedUrl = url;
		}
    }
}
