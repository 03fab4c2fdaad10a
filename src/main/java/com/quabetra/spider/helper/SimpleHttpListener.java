/*
 * Implements HttpRequestListener with empty start and finish callbacks, for callers that need a
 * listener but ignore progress.
 */
package com.quabetra.spider.helper;

import com.quabetra.spider.server.HttpRequestListener;
import com.quabetra.spider.server.ServerBase;

public class SimpleHttpListener implements HttpRequestListener {

	@Override
	public void onFinishedProgress(ServerBase request, int responseCode) {
		
	}

	@Override
	public void onStartProgress(ServerBase request) {
		
	}

}
