/*
 * Loads eight stored text values from the first row of table NV, runs each through
 * CryptBlowFish.decrypt with MainMod.AEResult, and keeps the results as Base64 strings in the m_
 * fields. getPrivate and getPublic rebuild RSA key objects from those strings on every call. Sign
 * and VerifySignature use the keys for SHA1withRSA over the Windows-1252 bytes of a string, and
 * pass the signature around as single-line Base64. The constructor has to fill the fields before
 * any other method can work, because nothing reloads them later.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.NoSuchPaddingException;

public class RSASign  {

    public static final int Hash_Control=1;

    /**
     * Each field holds Base64 text once construction finishes. A field stays "" when NV has no
     * row, and any exception keeps the values reached up to that point.
     */
    String m_mod = "";
    String m_exponent = "";
    String m_P = "";
    String m_Q = "";
    String m_DP = "";
    String m_DQ = "";
    String m_InverseQ = "";
    String m_D = "";

    /**
     * Reads, checks and decrypts the stored values all in one go. Callers learn nothing of failure
     * here; a missing or bad value shows up later as an exception or a false result from the key
     * methods.
     */
    public RSASign(Context context) {

        try {
            DB_Config objDB_config = new DB_Config(context, MainMod.DB_ConfigName);
            objDB_config.open();
            Cursor ret;
            // The columns par1 to par8 map to the fields in a fixed order, and only the first row
            // returned is used.
            String sqlQry = "Select par1, par2, par3, par4, par5, par6, par7, par8 from NV";
            ret = objDB_config.Query(sqlQry);

            if (ret.moveToNext()) {
                // getColumnIndex looks the columns up by name, so these names have to match the
                // select list above.
                m_mod = ret.getString(ret.getColumnIndex("par1"));
                m_exponent = ret.getString(ret.getColumnIndex("par2"));
                m_P = ret.getString(ret.getColumnIndex("par3"));
                m_Q = ret.getString(ret.getColumnIndex("par4"));
                m_DP = ret.getString(ret.getColumnIndex("par5"));
                m_DQ = ret.getString(ret.getColumnIndex("par6"));
                m_InverseQ = ret.getString(ret.getColumnIndex("par7"));
                m_D = ret.getString(ret.getColumnIndex("par8"));
            }
            ret.close();
            objDB_config.close();

            // All-or-nothing check. If any value is empty, the method returns before decryption
            // and the fields keep the text as read.
            if(m_mod.length()==0 || m_exponent.length()==0 ||  m_P.length()==0 || m_Q.length()==0 || m_DP.length()==0 || m_DQ.length()==0 || m_InverseQ.length()==0 || m_D.length()==0) {
                return;
            }

            // Each value is replaced by the output of CryptBlowFish.decrypt with the same
            // MainMod.AEResult. getPrivate and getPublic expect that output to be Base64.
            m_mod = CryptBlowFish.decrypt(m_mod, MainMod.AEResult);
            m_exponent = CryptBlowFish.decrypt(m_exponent, MainMod.AEResult);
            m_P = CryptBlowFish.decrypt(m_P, MainMod.AEResult);
            m_Q = CryptBlowFish.decrypt(m_Q, MainMod.AEResult);
            m_DP = CryptBlowFish.decrypt(m_DP, MainMod.AEResult);
            m_DQ = CryptBlowFish.decrypt(m_DQ, MainMod.AEResult);
            m_InverseQ = CryptBlowFish.decrypt(m_InverseQ, MainMod.AEResult);
            m_D = CryptBlowFish.decrypt(m_D, MainMod.AEResult);

        } catch (Exception e) {
        }
    }

    /**
     * Decodes all eight fields and builds a CRT private key. Bad Base64 or an inconsistent key
     * spec ends in an exception, which the callers pass on or convert.
     */
    private PrivateKey getPrivate() throws Exception {

        byte[] mod_bin = Base64.decode(m_mod,0);
        byte[] exp_bin = Base64.decode(m_exponent, 0);
        byte[] P_bin = Base64.decode(m_P, 0);
        byte[] Q_bin = Base64.decode(m_Q, 0);
        byte[] DP_bin = Base64.decode(m_DP, 0);
        byte[] DQ_bin = Base64.decode(m_DQ, 0);
        byte[] InverseQ_bin = Base64.decode(m_InverseQ, 0);
        byte[] D_bin = Base64.decode(m_D, 0);

        // Signum 1 reads the bytes as an unsigned big-endian magnitude. A leading byte 0x80
        // therefore gives 128, not -128, which keeps large moduli positive.
        BigInteger modulus = new BigInteger(1,mod_bin);
        BigInteger expo = new BigInteger(1, exp_bin);
        BigInteger P = new BigInteger(1, P_bin);
        BigInteger Q = new BigInteger(1, Q_bin);
        BigInteger dp = new BigInteger(1, DP_bin);
        BigInteger dq = new BigInteger(1, DQ_bin);
        BigInteger InverseQ = new BigInteger(1, InverseQ_bin);
        BigInteger D = new BigInteger(1, D_bin);


        // The constructor takes modulus, public exponent, private exponent, P, Q, DP, DQ,
        // coefficient. So m_D goes in third even though it is read from par8.
        RSAPrivateCrtKeySpec rsaPriKS = new RSAPrivateCrtKeySpec(
                modulus,
                expo,
                D,
                P,
                Q,
                dp,
                dq,
                InverseQ);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey priv = keyFactory.generatePrivate(rsaPriKS);

        return priv;
    }

    /**
     * Needs only the modulus and the exponent. It returns null when Base64 decoding throws, and
     * KeyFactory errors go to the caller.
     */
    private PublicKey getPublic() throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] mod_bin;
        byte[] exp_bin;

        try {
            mod_bin = Base64.decode(m_mod,0);
            exp_bin = Base64.decode(m_exponent, 0);
        }
        catch(Exception e) {
            return null;
        }

        BigInteger modulus = new BigInteger(1,mod_bin);
        BigInteger expo = new BigInteger(1, exp_bin);
        RSAPublicKeySpec rsaPriKS = new RSAPublicKeySpec(
                modulus,
                expo);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey priv = keyFactory.generatePublic(rsaPriKS);
        return priv;
    }


    /**
     * String_Decrip is the text that was signed and String_Encrypt is its Base64 signature. The
     * result is true only when the signature matches under the public key, and false for each
     * exception caught here.
     */
    public boolean VerifySignature(String String_Decrip, String String_Encrypt) {
        PublicKey pubKey;
        Signature instance;

        try {
            pubKey = getPublic();
        } catch(NoSuchAlgorithmException e) {
            return false;
        } catch(InvalidKeySpecException e) {
            return false;
        }


        try {
            instance = Signature.getInstance("SHA1withRSA");

            instance.initVerify(pubKey);

            try {
                // The text is hashed as Windows-1252 bytes, the same as in Sign. A character such
                // as é is one byte here but two in UTF-8, so both sides must use this encoding.
                instance.update(String_Decrip.getBytes("Windows-1252"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch(NoSuchAlgorithmException e) {
            return false;
        }
        catch(InvalidKeyException e) {
            return false;
        }
        catch(SignatureException e) {
            return false;
        }

        try {
            // Flag 2 is NO_WRAP, matching what Sign produces. Malformed Base64 throws
            // IllegalArgumentException, which becomes false.
            Boolean bl = instance.verify(Base64.decode(String_Encrypt, 2));
            return (bl.booleanValue() == true);
        } catch (SignatureException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }


    /**
     * Builds the private key only to check that the stored values form one. It returns true on
     * success. Three checked exceptions are rethrown as plain Exception carrying only the message,
     * and any others go out unchanged.
     */
    public boolean TryReadKeys() throws Exception {
        try {
            getPrivate();
        } catch(NoSuchAlgorithmException e) {
            throw new Exception(e.getMessage());
        } catch(NoSuchPaddingException e) {
            throw new Exception(e.getMessage());
        } catch(InvalidKeySpecException e) {
            throw new Exception(e.getMessage());
        }

        return true;
    }



    /**
     * Rebuilds the private key on every call, signs the Windows-1252 bytes of the input, and
     * returns the signature as Base64.
     */
    public String Sign(String String_Encrypt) throws Exception {

        PrivateKey priv=getPrivate();

        Signature instance = Signature.getInstance("SHA1withRSA");

        instance.initSign(priv);

        try {
            instance.update(String_Encrypt.getBytes("Windows-1252"));

        }
        catch (UnsupportedEncodingException e) {
            throw e;
        }
        catch (SignatureException e ) {
            return e.getMessage();
        }

        byte[] signature_bytes=instance.sign();
        // Flag 2 (NO_WRAP) gives a single line with no breaks, which is what VerifySignature
        // decodes.
        String strSign=Base64.encodeToString(signature_bytes, 2);

        return strSign;
    }
}
