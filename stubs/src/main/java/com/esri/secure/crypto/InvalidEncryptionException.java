// Stand-in for InvalidEncryptionException of the maker's com.esri.secure.crypto library (not served
// by any registry): thrown when encrypted text cannot be decrypted.
package com.esri.secure.crypto;

public class InvalidEncryptionException extends Exception {

    public InvalidEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
