package com.dorvatec.security;

/**
 * Obfuscator is an interface for obfuscating and unobfuscating data to be
 * persisted to a less-than-trusted storage system such SharedPreferences.
 * 
 */
public interface Obfuscator {
    /**
     * Obfuscate a string that is being stored in a shared preferences file
     * 
     * @param original the data to be obfuscated
     * @return an obfuscated version of the data
     */
    String obfuscate(String original);

    /**
     * Reverse obfuscation of a previously obfuscated string that came from a shared preferences
     * file. If the data fails to unobfuscate (e.g., the data has been modified or tampered with)
     * then an exception will be thrown
     * 
     * @param obfuscated previously obfuscated data
     * @return the original data
     * @throws SecurityValidationException
     */
    String unobfuscate(String obfuscated) throws SecurityValidationException;
}
