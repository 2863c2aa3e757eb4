/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves.
 * Only the members the app calls. Requests really go out over HttpURLConnection.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    /**
     * Does nothing in this stub; the library sets up its networking client here.
     */
    public static void initialize(Context context) {
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
