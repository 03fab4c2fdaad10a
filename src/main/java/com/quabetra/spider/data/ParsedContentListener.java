/*
 * Single-method callback that delivers a result as an Object, which implementers must cast.
 */
package com.quabetra.spider.data;

public interface ParsedContentListener 
{
	public void onContentParsed(Object result);
}
