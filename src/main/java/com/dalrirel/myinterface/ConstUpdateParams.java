/*
 * Intent extra key that carries an update file's path to AppUpdateReceiver.
 */
package com.dalrirel.myinterface;

public interface ConstUpdateParams {

    final static String P_FILE_PATH = "download_url";
}
