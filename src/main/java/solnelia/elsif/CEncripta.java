/*
 * Holds RSA key components in static fields shared by every instance, loaded from the first row of
 * the NK_CRY table and each passed through CryptBlowFish.decrypt with MainMod.Device_ID as key.
 * Encripta encrypts with the modulus and public exponent, and Desencripta decrypts with the full
 * CRT private key. Both rebuild the key from the Base64 strings on every call and return an empty
 * string on failure. ClearKeys empties the fields so the next constructor loads them again.
 */
package solnelia.elsif;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CEncripta {

	private static String m_mod = "";
	private static String m_exponent = "";
	private static String m_P = "";
	private static String m_Q = "";
	private static String m_DP = "";
	private static String m_DQ = "";
	private static String m_InverseQ = "";
	private static String m_D = "";

	public CEncripta(Context context) {

		// Load ValoresEncriptacao from DB
		if (!m_mod.equals("") && !m_exponent.equals("") && !m_P.equals("") && !m_Q.equals("") && !m_DP.equals("")
				&& !m_DQ.equals("") && !m_InverseQ.equals("") && !m_D.equals("")) {
			// Reached only when all eight are already set, which skips the database and avoids
			// decrypting values a second time.
			return;
		}

		// Any exception from the query or a decryption is swallowed, so the constructor never
		// throws and the fields keep whatever was assigned before the failure.
		try {
			DB_Config DbConfig = new DB_Config(context, MainMod.DB_ConfigName);
			DbConfig.open();

			Cursor vCursor = DbConfig.Query(
					"Select par1, par2, par3, par4, par5, par6, par7, par8 from NK_CRY");
			// Only the first row of NK_CRY is read; with no rows the fields are left as they were.
			if (vCursor.moveToNext()) {
				m_mod = vCursor.getString(vCursor.getColumnIndex("par1"));
				m_exponent = vCursor.getString(vCursor.getColumnIndex("par2"));
				m_P = vCursor.getString(vCursor.getColumnIndex("par3"));
				m_Q = vCursor.getString(vCursor.getColumnIndex("par4"));
				m_DP = vCursor.getString(vCursor.getColumnIndex("par5"));
				m_DQ = vCursor.getString(vCursor.getColumnIndex("par6"));
				m_InverseQ = vCursor.getString(vCursor.getColumnIndex("par7"));
				m_D = vCursor.getString(vCursor.getColumnIndex("par8"));
			}
			vCursor.close();
			DbConfig.close();

			// Decode Valores Encriptacao
			String vKey = MainMod.Device_ID;
			// Decryption runs only when all eight values are non-empty; otherwise the values stay
			// exactly as read from the table.
			if (!(m_mod.length() == 0 || m_exponent.length() == 0 || m_P.length() == 0 || m_Q.length() == 0
					|| m_DP.length() == 0 || m_DQ.length() == 0 || m_InverseQ.length() == 0 || m_D.length() == 0)) {
				m_mod = CryptBlowFish.decrypt(m_mod, vKey);
				m_exponent = CryptBlowFish.decrypt(m_exponent, vKey);
				m_P = CryptBlowFish.decrypt(m_P, vKey);
				m_Q = CryptBlowFish.decrypt(m_Q, vKey);
				m_DP = CryptBlowFish.decrypt(m_DP, vKey);
				m_DQ = CryptBlowFish.decrypt(m_DQ, vKey);
				m_InverseQ = CryptBlowFish.decrypt(m_InverseQ, vKey);
				m_D = CryptBlowFish.decrypt(m_D, vKey);
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Each Base64 string is decoded and read by BigInteger(1, bytes) as an unsigned big-endian
	 * number, so a leading byte 0xFF gives 255 rather than -1. Decoding or key-factory exceptions
	 * propagate to Decrypt.
	 */
	private PrivateKey getPrivate() throws Exception {

		// Private Key

		byte[] decodedModulus = Base64.decode(m_mod, Base64.DEFAULT);
		byte[] decodedPublicExponent = Base64.decode(m_exponent, Base64.DEFAULT);
		byte[] decodedPrime1 = Base64.decode(m_P, Base64.DEFAULT);
		byte[] decodedPrime2 = Base64.decode(m_Q, Base64.DEFAULT);
		byte[] decodedExponent1 = Base64.decode(m_DP, Base64.DEFAULT);
		byte[] decodedExponent2 = Base64.decode(m_DQ, Base64.DEFAULT);
		byte[] decodedCoefficient = Base64.decode(m_InverseQ, Base64.DEFAULT);
		byte[] decodedPrivateExponent = Base64.decode(m_D, Base64.DEFAULT);
		BigInteger modulus = new BigInteger(1, decodedModulus);
		BigInteger publicExponent = new BigInteger(1, decodedPublicExponent);
		BigInteger prime1 = new BigInteger(1, decodedPrime1);
		BigInteger prime2 = new BigInteger(1, decodedPrime2);
		BigInteger exponent1 = new BigInteger(1, decodedExponent1);
		BigInteger exponent2 = new BigInteger(1, decodedExponent2);
		BigInteger coefficient = new BigInteger(1, decodedCoefficient);
		BigInteger privateExponent = new BigInteger(1, decodedPrivateExponent);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		// RSAPrivateCrtKeySpec takes the modulus, public exponent and private exponent first, then
		// P, Q, DP, DQ and the Q inverse, so m_D goes third.
		PrivateKey key = factory.generatePrivate(new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
				prime1, prime2, exponent1, exponent2, coefficient));
		return key;
	}

	/**
	 * A Base64 decoding error returns null instead of throwing, and the cipher init that follows
	 * in Encrypt then fails inside its catch-all, giving an empty result.
	 */
	private PublicKey getPublic() throws NoSuchAlgorithmException, InvalidKeySpecException {

		byte[] decodedModulus;
		byte[] decodedPublicExponent;

		// Public Key
		try {
			decodedModulus = Base64.decode(m_mod, Base64.DEFAULT);
			decodedPublicExponent = Base64.decode(m_exponent, Base64.DEFAULT);
		} catch (Exception ex) {
			return null;
		}

		BigInteger modulus = new BigInteger(1, decodedModulus);
		BigInteger publicExponent = new BigInteger(1, decodedPublicExponent);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		PublicKey key = factory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));

		return key;
	}

	/**
	 * Returns the plain text, or an empty string if a listed cipher exception reaches here;
	 * Decrypt already turns its own failures into an empty string.
	 */
	public String Desencripta(String pFraseOriginal) {
		try {
			String vDecStr = Decrypt(pFraseOriginal);
			return vDecStr;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String Encripta(String pFraseOriginal) {
		try {
			String vDecStr = Encrypt(pFraseOriginal);
			return vDecStr;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * After this, the next constructor reads and decrypts NK_CRY again instead of returning early.
	 */
	public static void ClearKeys() {
		m_mod = "";
		m_exponent = "";
		m_P = "";
		m_Q = "";
		m_DP = "";
		m_DQ = "";
		m_InverseQ = "";
		m_D = "";
	}

	/**
	 * Encrypts the whole text as one RSA block with PKCS#1 v1.5 padding, so the input is limited
	 * to the key size in bytes minus 11. For example, a 2048-bit key takes up to 245 bytes and
	 * yields 256 bytes, which is 344 Base64 characters plus the line breaks that Base64.DEFAULT
	 * inserts. Any failure, including input that is too long, is printed and gives an empty
	 * string.
	 */
	private String Encrypt(String pFraseOriginal) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {
		byte[] chiperBytes = null;
		String vPhraseEncription = "";

		try {
			PublicKey publicKey = getPublic();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			chiperBytes = cipher.doFinal(pFraseOriginal.getBytes());
			vPhraseEncription = new String(Base64.encodeToString(chiperBytes, Base64.DEFAULT));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return vPhraseEncription;
	}

	/**
	 * Base64-decodes the input, decrypts it with the private key and reads the bytes as UTF-8, the
	 * default charset Encrypt uses on Android. Malformed input, a wrong key or bad padding is
	 * printed and gives an empty string.
	 */
	private String Decrypt(String pFraseCodificada) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {

		String vPhraseClara = "";

		try {

			PrivateKey privKey = getPrivate();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privKey);
			byte[] plainChiper = cipher.doFinal(Base64.decode(pFraseCodificada, Base64.DEFAULT));
			vPhraseClara = new String(plainChiper, "UTF-8");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return vPhraseClara;
	}
}
