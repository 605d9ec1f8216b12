// Stand-in for the Facebook SDK's GraphResponse (only passed to the callback).
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
