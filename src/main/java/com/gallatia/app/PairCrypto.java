/*
 * Pairs two parties and then encrypts messages between them. The public constructor makes a fresh
 * P-256 key pair, and publicKey shares its public half. connect runs ECDH with the peer's key and
 * mixes the pairing code in through HMAC-SHA256 to get an AES key and a short fingerprint that
 * both users can compare. encrypt and decrypt need that key, from connect or restoreChannel, and
 * use AES-GCM with caller-supplied associated data. A restored instance has no identity, so it
 * serves only for encrypt, decrypt, fingerprint and export.
 */
package com.gallatia.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PairCrypto {
    private final KeyPair identity;
    private SecretKeySpec key;
    private String fingerprint;

    PairCrypto() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        identity = g.generateKeyPair();
    }

    /**
     * Accepts only 32-byte keys (AES-256) and fingerprints shaped like "3FA0 91BC", which is the
     * form connect produces.
     */
    private PairCrypto(byte[] raw, String print) throws InvalidKeyException {
        if (raw.length != 32 || print == null || !print.matches("[A-F0-9]{4} [A-F0-9]{4}")) {
            throw new InvalidKeyException();
        }
        identity = null;
        key = new SecretKeySpec(raw, "AES");
        fingerprint = print;
    }

    String exportChannel() { return Base64.getEncoder().encodeToString(key.getEncoded()); }
    /**
     * Malformed Base64 throws IllegalArgumentException, which is rethrown as InvalidKeyException
     * so callers see one checked exception type.
     */
    static PairCrypto restoreChannel(String encoded, String print) throws GeneralSecurityException {
        try { return new PairCrypto(Base64.getDecoder().decode(encoded), print); }
        catch (IllegalArgumentException e) { throw new InvalidKeyException(); }
    }

    String publicKey() { return Base64.getEncoder().encodeToString(identity.getPublic().getEncoded()); }

    void connect(String peerPublic, String code) throws GeneralSecurityException {
        PublicKey peer = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(peerPublic)));
        if (!(peer instanceof ECPublicKey)) throw new InvalidKeyException();
        ECParameterSpec mine = ((ECPublicKey) identity.getPublic()).getParams();
        ECParameterSpec hers = ((ECPublicKey) peer).getParams();
        // Order, generator and curve must all match, so a key on a different curve is rejected
        // before key agreement starts.
        if (!mine.getOrder().equals(hers.getOrder()) || !mine.getGenerator().equals(hers.getGenerator())
                || !mine.getCurve().equals(hers.getCurve())) {
            throw new InvalidKeyException();
        }
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(identity.getPrivate());
        ka.doPhase(peer, true);
        byte[] shared = ka.generateSecret();
        // This is an HKDF-style derivation. The pairing code keys an HMAC over the ECDH secret to
        // give a pseudorandom key. A second HMAC under that key, over a fixed label plus byte 1,
        // gives 32 bytes for AES.
        Mac kdf = Mac.getInstance("HmacSHA256");
        kdf.init(new SecretKeySpec(bytes(code), "HmacSHA256"));
        byte[] prk = kdf.doFinal(shared);
        kdf.init(new SecretKeySpec(prk, "HmacSHA256"));
        kdf.update(bytes("zeus-quick-login-v1"));
        key = new SecretKeySpec(kdf.doFinal(new byte[]{1}), "AES");
        // Clears the intermediate secret arrays once the AES key holds its own bytes.
        Arrays.fill(shared, (byte) 0); Arrays.fill(prk, (byte) 0);

        String mineBase64 = publicKey();
        // Sorting the two Base64 keys gives both sides the same string whichever side calls, so
        // equal keys and codes yield equal fingerprints.
        String ordered = mineBase64.compareTo(peerPublic) < 0 ? mineBase64 + "|" + peerPublic : peerPublic + "|" + mineBase64;
        byte[] fp = MessageDigest.getInstance("SHA-256").digest(bytes(ordered + "|" + code));
        StringBuilder visual = new StringBuilder();
        // The first four digest bytes become eight uppercase hex digits, which are then split in
        // half, for example "3FA091BC" becomes "3FA0 91BC".
        for (int i = 0; i < 4; i++) visual.append(String.format(Locale.US, "%02X", fp[i] & 0xFF));
        fingerprint = visual.substring(0, 4) + " " + visual.substring(4);
    }

    String fingerprint() { return fingerprint; }

    String[] encrypt(String plain, String aad) throws GeneralSecurityException {
        // Each call draws a new random 12-byte nonce. The result is {iv, ciphertext}, both in
        // Base64, and the ciphertext ends with a 16-byte tag.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        c.updateAAD(bytes(aad));
        return new String[]{
                Base64.getEncoder().encodeToString(iv),
                Base64.getEncoder().encodeToString(c.doFinal(bytes(plain)))
        };
    }

    String decrypt(String iv, String ciphertext, String aad) throws GeneralSecurityException {
        byte[] nonce = Base64.getDecoder().decode(iv);
        // A nonce that is not 12 bytes is refused here. A changed ciphertext or a different aad
        // makes doFinal throw instead of returning text.
        if (nonce.length != 12) throw new InvalidAlgorithmParameterException();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        c.updateAAD(bytes(aad));
        return new String(c.doFinal(Base64.getDecoder().decode(ciphertext)), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
