/*
 * Builds one shared Retrofit RestAdapter for the library's JSON API. createAdapter creates it on
 * the first call with a Gson converter, a request interceptor and a filtering logger, and every
 * later call returns that same instance. The interceptor adds the bearer token, JSON content type,
 * User-Agent and device query parameters to each request. createUserAgent supplies the User-Agent
 * value.
 */
package com.norlanex.link.common;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ApiClient {
    private static RestAdapter adapter = null;

    /**
     * Only the first call's baseEndpoint takes effect; later calls ignore their argument and
     * return the cached adapter.
     */
    public static RestAdapter createAdapter(String baseEndpoint) {
        if(adapter == null) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade requestFacade) {
                    // Runs on every request, so the token is read fresh each time instead of being
                    // fixed when the adapter was built.
                    String linkAccessToken = AimingLinkGlobal.getInstance().getLinkAccessToken();
                    String auth = "Bearer " + linkAccessToken;

                    String userAgent = createUserAgent();

                    requestFacade.addHeader("Authorization", auth);
                    requestFacade.addHeader("Content-Type", "application/json");
                    requestFacade.addHeader("User-Agent", userAgent);
                    requestFacade.addQueryParam("os_name", "android");
                    requestFacade.addQueryParam("os_version", Build.VERSION.RELEASE);
                    requestFacade.addQueryParam("device", Build.BRAND + " " + Build.MODEL);
                }
            };

            adapter = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setEndpoint(baseEndpoint)
                    .setConverter(new GsonConverter(gson))
                    .setRequestInterceptor(requestInterceptor)
                    .setLog(new RestAdapter.Log() {
                        private String[] logFilter = {
                                "Authorization",
                                "Access-Control", "Cache-Control", "Connection",
                                "Content-Type", "Keep-Alive", "Pragma", "Server",
                                "Vary", "X-Powered-By", "Transfer-Encoding",
                                "X-Frame-Options", "X-XSS-Protection", "X-Content-Type-Options",
                                "ETag", "X-Request-Id", "OkHttp-Sent-Millis", "OkHttp-Received-Millis"
                        };

                        @Override
                        public void log(String message) {
                            // Drops any log line that begins with one of the names above (a
                            // case-sensitive prefix match), for example "Content-Type:
                            // application/json". All other lines, such as URL and body lines, go
                            // to the info log.
                            boolean filtered = false;
                            for (String filter : logFilter) {
                                if (message.startsWith(filter)) {
                                    filtered = true;
                                    break;
                                }
                            }

                            if (!filtered) {
                                AimingLinkLogger.info("LinkLib_HTTP", message);
                            }
                        }
                    })
                    .build();
        }

        return adapter;
    }

    private static String createUserAgent() {
        String agent;

        try {
            agent = "";
            agent += "(";

            String packageName = "com.norlanex.link";
            agent += packageName;

            String libraryName = "LinkLib";
            String libraryVersion = "1.0.0";
            String libraryCode = "1";
            // The package name and library name are joined with no separator, giving
            // "(com.norlanex.linkLinkLib /1.0.0/1; Android <release>; <brand> <model>)".
            agent += libraryName + " /" + libraryVersion + "/" + libraryCode;

            String osName = "Android";
            String osVersion = Build.VERSION.RELEASE;
            agent += "; " + osName + " " + osVersion;

            String deviceModel = Build.BRAND + " " + Build.MODEL;
            agent += "; " + deviceModel;

            agent += ")";
        } catch (Exception ex) {
            // If building the string throws, the exception's text is sent as the User-Agent
            // instead.
            agent = ex.toString();
        }

        return agent;
    }
}
