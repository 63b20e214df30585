package com.dorvatec.security;

/**
 * SecurityValidationException is thrown when a policy violation attempt is
 * detected such as tampering with persistence storage.
 * 
 */
public class SecurityValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecurityValidationException() {
        super();
    }

    public SecurityValidationException(String s) {
        super(s);
    }
}
