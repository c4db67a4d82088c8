// Stand-in for the CryptoToolkit of the maker's com.esri.secure.crypto library (not served by any
// registry): hands out the symmetric cipher that SecretKeyStore asks for, built on javax.crypto.
package com.esri.secure.crypto;

public final class CryptoToolkit {

    private static final CryptoToolkit INSTANCE = new CryptoToolkit();

    private CryptoToolkit() {
    }

    public static CryptoToolkit getInstance() {
        return INSTANCE;
    }

    /**
     * Only the AES-GCM scheme "sym-gcm", version "1", is known.
     */
    public SymmetricCrypto getSymmetricCrypto(String algorithm, String version) {
        if (SymmetricCrypto.ALGORITHM.equals(algorithm) && SymmetricCrypto.VERSION.equals(version)) {
            return new SymmetricCrypto();
        }
        throw new IllegalArgumentException("unsupported symmetric crypto: " + algorithm + " " + version);
    }
}
