/*
 * Receives a request's start notice and its finish with an int status.
 */
package com.quabetra.spider.server;

public interface HttpRequestListener {
	public void onStartProgress(ServerBase request);
	public void onFinishedProgress(ServerBase request, int status);
}
