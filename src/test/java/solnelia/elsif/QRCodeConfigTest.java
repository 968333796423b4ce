/*
 * Builds a configuration document like a scanned one and checks that QRCodeConfig reads it. The
 * XML is passed Base64-encoded. A field marked enc="1" holds AES/CBC ciphertext, made here with a
 * key of the field name's bytes that also serves as the IV. Names match regardless of case, a
 * missing field reads as empty, and Init fails when the document has no WEuroGest section.
 */
package solnelia.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** frmConfig's QR job: a scanned configuration fills the server fields, plain or AES-encrypted. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeConfigTest {

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    @Test
    public void readsPlainAndEncryptedValues() throws Exception {
        // copyOf pads the 14-byte name with zeros to the 16 bytes AES-128 needs.
        byte[] key = Arrays.copyOf("WS_SQLPassword".getBytes(StandardCharsets.UTF_8), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        String secret = b64(c.doFinal("s3gredo".getBytes(StandardCharsets.UTF_8)));

        String xml = "<Cfg><WEuroGest><WS_Address enc=\"0\">127.0.0.1</WS_Address>"
                + "<WS_SQLPassword enc=\"1\">" + secret + "</WS_SQLPassword></WEuroGest></Cfg>";
        QRCodeConfig q = new QRCodeConfig("WEuroGest");
        assertTrue(q.Init(b64(xml.getBytes(StandardCharsets.UTF_8))));
        // The lower-case name still finds WS_Address.
        assertEquals("127.0.0.1", q.getValue("ws_address"));
        assertEquals("s3gredo", q.getValue("WS_SQLPassword"));
        assertEquals("", q.getValue("WS_Port"));

        assertFalse(new QRCodeConfig("WEuroGest").Init(b64("<Outro/>".getBytes(StandardCharsets.UTF_8))));
    }
}
