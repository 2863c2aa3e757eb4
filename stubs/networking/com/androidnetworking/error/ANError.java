/* Stand-in for Fast Android Networking's ANError: a failed request. */
package com.androidnetworking.error;

public class ANError extends Exception {

    /**
     * Only wraps a cause here; the library's ANError also carries an error code, body and detail.
     */
    public ANError(Throwable cause) {
        super(cause);
    }
}
