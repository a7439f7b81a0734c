// Stand-in for the Facebook SDK (com.facebook.GraphResponse), for this build and its tests only.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
