/*
 * Static, non-final address pairs for the update server and server list, one pair per build line:
 * dev, TEST, OB, and kakao TEST/OB. Each non-empty value puts a "port:80-" prefix ahead of the
 * HTTP URL, and the paths carry the 1.2.1 version.
 */
package com.dordenix.angelica.UpdateInfo;

public class UpdateUrl_KR {
	public static String updateServerUrl_dev = "";
	public static String serverListUrl_dev = "";
	public static String updateServerUrl_TEST = "port:80-http://patch-kr.example/ostchronicle_test/android/1.2.1/"; //测试服
	public static String serverListUrl_TEST = "port:80-http://patch-kr.example/ostchronicle_test/serverlist/test.xml"; //测试服
	public static String updateServerUrl_OB = "port:80-http://patch-kr.example/smyd_p4/android/1.2.1/"; //开发线开放时请更改
	public static String serverListUrl_OB = "port:80-http://patch-kr.example/smyd_p4/serverlist/android1.2.1.xml"; //开放时请更改
	/**
	 * The kakao pairs reuse the plain TEST and OB update paths; only the kakao OB server list
	 * points at its own file.
	 */
	public static String updateServerUrl_kakaoTEST = "port:80-http://patch-kr.example/ostchronicle_test/android/1.2.1/"; //开发线测试时请更改
	public static String serverListUrl_kakaoTEST = "port:80-http://patch-kr.example/ostchronicle_test/serverlist/test.xml"; //开发线测试时请更改
	public static String updateServerUrl_kakaoOB = "port:80-http://patch-kr.example/smyd_p4/android/1.2.1/"; //开发线开放时请更改
	public static String serverListUrl_kakaoOB = "port:80-http://patch-kr.example/smyd_p4/serverlist/kakao1.2.1.xml"; //开放时请更改
}
