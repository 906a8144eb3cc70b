/*
 * Loads a PKCS#8 DER private key from assets and makes SHA256withRSA signatures. Both paths build
 * the key from its encoded bytes through toPrivateKey.
 */
package com.dalrirel.uapp_contexhub_lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs requests with the app's RSA private key (PKCS#8 DER file in assets).
 */
public class RSAHelper {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    /**
     * Reads the DER file fileName from the app's assets.
     */
    public static PrivateKey getPrivateKeyFromFileDer(String fileName, Context context) throws Exception {
        // Closed in finally, even when reading or key parsing throws.
        InputStream in = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 1 KB chunks until read returns -1, so a key file of any size is collected
            // whole.
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return toPrivateKey(out.toByteArray());
        } finally {
            in.close();
        }
    }

    /**
     * SHA256withRSA (PKCS#1 v1.5) signature of data.
     */
    public static byte[] sign(byte[] data, byte[] encodedPrivateKey) throws Exception {
        // Takes the encoded key rather than a PrivateKey, so the key is parsed again on every
        // call.
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);
        signature.initSign(toPrivateKey(encodedPrivateKey));
        signature.update(data);
        return signature.sign();
    }

    private static PrivateKey toPrivateKey(byte[] encoded) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        // Throws InvalidKeySpecException when the bytes aren't a PKCS#8 key, for example PEM text
        // or a PKCS#1 key.
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }
}
