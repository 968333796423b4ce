/*
 * Encrypts strings with Blowfish under ISO 10126-2 padding and returns Base64 text, and decrypt
 * reverses this, using the raw bytes of the key string as the key. The cipher wraps the bare
 * engine, so each 8-byte block is enciphered on its own. Both calls apply PRNGFixes first and
 * build a fresh cipher, keeping no state between calls. Two helpers convert between byte arrays
 * and uppercase hex.
 */
package solnelia.elsif;

import android.annotation.SuppressLint;

import java.security.SecureRandom;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.engines.BlowfishEngine;
import org.spongycastle.crypto.paddings.ISO10126d2Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.util.encoders.Base64;

@SuppressLint("TrulyRandom")
public class CryptBlowFish {
    private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String encrypt(String srcEncrypt, String encryptionKey)
            throws Exception {

        PRNGFixes.apply();

        // Uses the platform default charset, so decrypt must get the same key string to derive the
        // same bytes.
        byte[] key = encryptionKey.getBytes();

        // Padding do ISO 10126-2
        ISO10126d2Padding pad = new ISO10126d2Padding();
        pad.init(new SecureRandom());
        byte[] buf = new byte[8];
        pad.addPadding(buf, 7);

        BlowfishEngine bloEng = new BlowfishEngine();
        PaddedBufferedBlockCipher bloCipher = new PaddedBufferedBlockCipher(bloEng, pad);
        bloCipher.init(true, new KeyParameter(key)); // true for encrypt!
        byte[] encrypted = srcEncrypt.getBytes();

        // With padding, the output is the input rounded up to the next multiple of 8, plus a full
        // block when already aligned: 5 bytes give 8, and 8 give 16.
        byte[] result = new byte[bloCipher.getOutputSize(encrypted.length)];

        int outputLen = bloCipher.processBytes(encrypted, 0, encrypted.length, result, 0);

        try {
            bloCipher.doFinal(result, outputLen);
        } catch (CryptoException e) {
            e.printStackTrace();
            // Padding failures are rethrown as a plain Exception carrying only the message.
            throw new Exception(e.getMessage());
        }


        // Encodes the whole buffer, so 8 cipher bytes become 12 Base64 characters.
        return new String(Base64.encode(result));
    }


    /**
     * decrypt with given parms
     *
     * @param src    source string to be decrypted
     * @param encryptionKey
     * @return
     * @throws Exception
     */
    public static String decrypt(String src, String encryptionKey)
            throws Exception {

        PRNGFixes.apply();


        ISO10126d2Padding pad = new ISO10126d2Padding();
        pad.init(new SecureRandom());

        byte[] key = encryptionKey.getBytes();


        BlowfishEngine bloEng = new BlowfishEngine();
        PaddedBufferedBlockCipher bloCipher = new PaddedBufferedBlockCipher(bloEng, pad);


        StringBuffer out = new StringBuffer();
        bloCipher.init(false, new KeyParameter(key));

        byte[] encrypted = Base64.decode(src);

        // For decryption this equals the ciphertext length, longer than the plaintext once padding
        // is stripped, so the tail of result stays zero.
        byte[] result = new byte[bloCipher.getOutputSize(encrypted.length)];

        int l = bloCipher.processBytes(encrypted, 0, encrypted.length, result, 0);

        bloCipher.doFinal(result, l);

        String decrypted = new String(result);
        // RetiraPadding
        for (int i = 0; i < decrypted.length(); i++) {
            char c = decrypted.charAt(i);
            // Drops every NUL character: both the zero tail left after doFinal and any NUL that
            // was in the original text.
            if (c != 0x00)
                out.append(c);
        }
        return out.toString();
    }


    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking makes the byte unsigned, so -1 becomes 255 and yields "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] HexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Reads two characters per byte, high nibble first, so "0A" gives 10. An odd-length string
        // fails on the last charAt.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


}
