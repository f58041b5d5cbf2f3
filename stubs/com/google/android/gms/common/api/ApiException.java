/* Stand-in for Google Play services' com.google.android.gms.common.api.ApiException: a failed call; its message starts with the status code. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super(statusCode + ": ");
    }
}
