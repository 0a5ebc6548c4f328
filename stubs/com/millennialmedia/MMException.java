// Part of the Millennial Media stand-in: an SDK error.
package com.millennialmedia;

public class MMException extends Exception {
    public MMException(String message) {
        super(message);
    }
}
