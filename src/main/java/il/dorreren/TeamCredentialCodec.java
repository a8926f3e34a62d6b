/*
 * Encrypts and decrypts a string with AES-GCM, storing Base64 of the IV and Base64 of the
 * ciphertext with its tag, joined by a colon. Decryption failures caused by malformed stored text,
 * a vanished key or a failed tag check are all reported as Unavailable.
 */
package il.dorreren;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class TeamCredentialCodec {
    static final class Unavailable extends GeneralSecurityException {
        Unavailable(String message) { super(message); }
        Unavailable(String message, Throwable cause) { super(message, cause); }
    }

    interface Keys { SecretKey get(boolean create) throws Exception; }

    static String encrypt(String value, Keys keys) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Asks for the key with create set to true; the cipher generates a fresh IV, which is read
        // back for the stored prefix.
        cipher.init(Cipher.ENCRYPT_MODE, keys.get(true));
        return Base64.getEncoder().encodeToString(cipher.getIV()) + ":" +
            Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String stored, Keys keys) throws Exception {
        byte[] iv, payload;
        try {
            // A limit of -1 keeps trailing empty parts, so abc: splits into two parts and is then
            // rejected because its empty payload is shorter than the 16-byte tag.
            String[] part = stored.split(":", -1);
            if (part.length != 2) throw new IllegalArgumentException();
            iv = Base64.getDecoder().decode(part[0]);
            payload = Base64.getDecoder().decode(part[1]);
            if (iv.length != 12 || payload.length < 16) throw new IllegalArgumentException();
        } catch (IllegalArgumentException error) {
            throw new Unavailable("Stored connection is unreadable", error);
        }
        SecretKey key = keys.get(false);
        if (key == null) throw new Unavailable("Connection key is no longer available");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        try {
            return new String(cipher.doFinal(payload), StandardCharsets.UTF_8);
        } catch (BadPaddingException error) {
            throw new Unavailable("Stored connection cannot be authenticated", error);
        }
    }

    private TeamCredentialCodec() {}
}
