/*
 * Reads a configuration XML that arrives Base64-encoded, keeps the elements named by the
 * constructor's base name, and returns child values by name. Values flagged enc="1" are decrypted
 * with AES-CBC. Init must succeed before getValue is used, because getValue reads the first
 * element in lst without checking it. The cipher key for a value is built from its element name,
 * so each encrypted field is tied to the tag it sits under.
 */
package solnelia.elsif;

import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class QRCodeConfig {
	String baseName;
	NodeList lst;
	
    private final String characterEncoding = "UTF-8";
    private final String cipherTransformation = "AES/CBC/PKCS5Padding";
    private final String aesEncryptionAlgorithm = "AES";
    
	public QRCodeConfig(String xBaseName)
	{
		baseName = xBaseName;
	}
	
	public boolean Init(String xBase64String)
	{
		boolean bSucess = false;
		DocumentBuilderFactory dbf;
		DocumentBuilder docBuilder;
		
		
		try {

			// The decoded bytes are read as UTF-8 text before parsing.
			byte[] data = Base64.decode(xBase64String, Base64.DEFAULT);
			String xmlString = new String(data, "UTF-8");

			dbf = DocumentBuilderFactory.newInstance();   
			// Impede DTDs e entidades externas no XML lido
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ex) {
				// If the parser does not support that feature, entity expansion is turned off
				// instead.
				dbf.setExpandEntityReferences(false);
			}
			docBuilder = null;
			  
			try {  
				// On failure docBuilder stays null, parse below throws, and the outer catch makes
				// Init return false.
				docBuilder = dbf.newDocumentBuilder();  
			} catch (ParserConfigurationException ex) {  
			    ex.printStackTrace();  
			}  

			Document doc = null;    
			doc = docBuilder.parse(new InputSource(new StringReader(xmlString)));

			lst = doc.getElementsByTagName(baseName);

			// True only when at least one element has the base name; input that is not valid
			// Base64 or not valid XML also returns false.
			if(lst.getLength() != 0)
			{
				bSucess = true;
			}
						
			
		} catch (Exception ex) {
			
			ex.printStackTrace();

		}
		
		return bSucess;
	}
	
	public String getValue(String xKey)
	{
		String pValue = "";

		// Only the first matching element is read; if Init was never called or found nothing, lst
		// or this node is null and the call throws.
		Node lstNode = lst.item(0);
		NodeList lstM = lstNode.getChildNodes();

		for (int x = 0; x < lstM.getLength(); x++) {
			Node mNode = lstM.item(x);
			String nodeName = mNode.getNodeName();

			try {
				// Names are compared case-insensitively, and the first match ends the loop.
				if (nodeName.toLowerCase().equals(xKey.toLowerCase())) {
					pValue = mNode.getTextContent();

					NamedNodeMap mNodeAttribs = mNode.getAttributes();
					Node eKey = mNodeAttribs.getNamedItem("enc");

					if (eKey != null && "1".equals(eKey.getNodeValue())) {
						// The element's own name, in its document case, is the key, so an element
						// Porta with enc="1" decrypts with the bytes of "Porta".
						pValue = decrypt(pValue, nodeName);
					}

					break;
				}

			} catch (Exception ex) {
				// A failed decryption leaves the result empty and the loop goes on, so a later
				// child with the same name could still supply a value.
				ex.printStackTrace();

				// XMLConfig nao tem campos preenchidos, entao coloca vazio.
				pValue = "";
			}
		}
		
		return pValue;
	}
	
    //Encrypt text
    private String encrypt(String sSource, String sKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException{
    	
        byte[] bToEncrypt = sSource.getBytes("UTF-8");
        byte[] bKey = getKeyBytes(sKey);
        // The IV is the same 16 bytes as the key, which decrypt mirrors.
        byte[] bIv = bKey;

        byte[] bEncrypted = encrypt(bToEncrypt, bKey, bIv);

        // NO_WRAP gives one unbroken Base64 line, which the DEFAULT decode in decrypt accepts.
        return Base64.encodeToString(bEncrypted, Base64.NO_WRAP);
    } 
    
    //Decrypt text
    private String decrypt(String sSource, String sKey) throws KeyException, GeneralSecurityException, GeneralSecurityException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException{
    	
    	byte[] bSource = Base64.decode(sSource, Base64.DEFAULT);
    	byte[] bKey = getKeyBytes(sKey);
    	byte[] bIv = bKey;
    	byte[] bDecrypted = decrypt(bSource, bKey, bIv);

    	return new String(bDecrypted,"UTF-8");
    	
    }
    
    private  byte[] decrypt(byte[] bToDecrypt, byte[] bKey, byte[] bIv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
    	// With PKCS5 padding, doFinal throws BadPaddingException when the key and data do not fit
    	// together, and getValue turns that into an empty value.
    	Cipher c = Cipher.getInstance(cipherTransformation);
		SecretKeySpec k = new SecretKeySpec(bKey, aesEncryptionAlgorithm);
		IvParameterSpec iv = new IvParameterSpec(bIv);
		c.init(Cipher.DECRYPT_MODE, k, iv);
    	return c.doFinal(bToDecrypt);
    } 
    
    private  byte[] encrypt(byte[] bToEncrypt, byte[] bKey, byte[] bIv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
    	Cipher c = Cipher.getInstance(cipherTransformation);
		SecretKeySpec k = new SecretKeySpec(bKey, aesEncryptionAlgorithm);
		IvParameterSpec iv = new IvParameterSpec(bIv);
		c.init(Cipher.ENCRYPT_MODE, k, iv);
    	return c.doFinal(bToEncrypt);
    }
    
    private  byte[] getKeyBytes(String sKey) throws UnsupportedEncodingException{
        // AES-128 needs exactly 16 bytes. A name is cut to its first 16 UTF-8 bytes, and a shorter
        // one is padded with zero bytes, so "Porta" gives its 5 bytes followed by 11 zeros.
        byte[] keyBytes = new byte[16];
        byte[] pdkBytes = sKey.getBytes(characterEncoding);
        System.arraycopy(pdkBytes, 0, keyBytes, 0, Math.min(pdkBytes.length, keyBytes.length));
        return keyBytes;
    }
    
}
