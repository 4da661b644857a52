package com.callanor.harvest.util;

/**
 * A failed in-app billing query.
 */
public class IabException extends Exception {

    public IabException(int response, String message) {
        super(new IabResult(response, message).toString());
    }
}
