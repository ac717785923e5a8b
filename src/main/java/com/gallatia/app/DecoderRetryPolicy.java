/*
 * Remembers at most one decoder name to skip until `reset` is called. Only a non-empty name that
 * was explicitly reported is accepted.
 */
package com.gallatia.app;

/** Excludes at most one failed decoder until reset. */
final class DecoderRetryPolicy {
    private String excluded;

    synchronized boolean exclude(String decoderName, boolean explicitlyReported) {
        if (excluded != null || decoderName == null || decoderName.isEmpty()
                || !explicitlyReported) return false;
        excluded = decoderName;
        return true;
    }

    synchronized boolean allows(String decoderName) { return !decoderName.equals(excluded); }
    synchronized void reset() { excluded = null; }
}
