/*
 * Callbacks that let a caller veto, precede and follow each SensorPipline post.
 */
package com.dalrirel.uapp_contexhub_lib;

public interface SensorPiplineDelegate {

	public boolean shouldPostEvent(Event event);

	public void willPostEvent(Event event);

	public void didPostEvent(Event event);
}
