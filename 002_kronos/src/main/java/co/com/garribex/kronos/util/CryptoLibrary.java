package co.com.garribex.kronos.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class allows to perform operations with cryptographic hashes.
 */
public class CryptoLibrary {

    /**
     * Calculate the hash of the given data and returns a String with the hash encoded in hexadecimal.
     *
     * @param hashAlgorithm
     *            the algorithm to use to calculate the hash.
     * @param data
     *            an array of bytes whose hash will be calculated.
     * @return A String containing the hash encoded in hexadecimal, or null if the algorithm is not available.
     */
    public static String calculateHashString(String hashAlgorithm, byte[] data) {

        String hash = null;

        try {
            // An unknown algorithm name is caught below, so callers get null instead of an
            // exception.
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);

            md.update(data);
            byte[] theHash = md.digest();
            // The signum 1 makes the digest read as a positive number; the width keeps two hex
            // digits for each byte, leading zeros included.
            hash = String.format("%0" + (theHash.length * 2) + "x", new BigInteger(1, theHash));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    
    /**
     * Calculate the hash of the given data and returns it as a byte[].
     *
     * @param hashAlgorithm
     *            the algorithm to use to calculate the hash.
     * @param data
     *            an array of bytes whose hash will be calculated.          
     *
     * @return a byte[] holding the hash of the data, or null if the algorithm is not available.
     */
        public static byte[] calculateHash(String hashAlgorithm, byte[] data) {

        byte[] theHash = null;

        try {
            // Each call makes a fresh MessageDigest, so no digest state is shared between calls.
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            md.update(data);
            theHash = md.digest();
            return theHash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return theHash;
    }
	
}
