/*
 * Static, non-final update-server and server-list addresses for the TW build, as dev, TEST
 * (staging host) and OB (live host) pairs, each in the "port:80-" prefixed form.
 */
package com.dordenix.angelica.UpdateInfo;

public class UpdateUrl_TW {
	public static String updateServerUrl_dev = "";
	public static String serverListUrl_dev = "";
	public static String updateServerUrl_TEST = "port:80-http://staging-tw.example/smyd_p4/android/1.3.1/";
	public static String serverListUrl_TEST = "port:80-http://staging-tw.example/smyd_p4/serverlist/androidtest.xml"; 
	public static String updateServerUrl_OB = "port:80-http://live-tw.example/smyd_p4/android/1.3.1/";
	public static String serverListUrl_OB = "port:80-http://live-tw.example/smyd_p4/serverlist/android1.3.1.xml";
}
