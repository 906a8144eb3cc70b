/*
 * Numeric error codes for the pipeline: timeout, missing event and missing name key.
 */
package com.dalrirel.uapp_contexhub_lib;

public class SensorPiplineError {

	public static final int PipleTimeOutError = 1;

	public static final int PipleMissingEventError = 2;

	public static final int PipleMissingNameKeyError = 3;
}
