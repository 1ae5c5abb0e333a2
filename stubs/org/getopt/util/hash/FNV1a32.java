/*
 * Stand-in for an outside class that no registry serves: IntHashSet is its only caller. It holds
 * just what IntHashSet calls, the FNV-1a 32-bit hash of an int's four bytes.
 */
package org.getopt.util.hash;

public class FNV1a32 {
    private static final long OFFSET_BASIS = 2166136261L;
    private static final long PRIME = 16777619L;

    /**
     * Hashes the value's four bytes, lowest first, and returns the hash as an unsigned 32-bit
     * value (0 to 2^32-1), so a remainder taken from it is never negative.
     */
    public long getHash(int value) {
        long hash = OFFSET_BASIS;
        for (int i = 0; i < 4; i++) {
            hash ^= (value >>> (8 * i)) & 0xFF;
            hash = (hash * PRIME) & 0xFFFFFFFFL;
        }
        return hash;
    }
}
