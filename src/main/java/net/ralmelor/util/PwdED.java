/*
 * Encrypts and decrypts password strings with AES in CBC mode with PKCS5 padding, using one key
 * derived once at class load by PBKDF2 from built-in values. encPassword puts the IV in front of
 * the ciphertext and Base64-encodes the result. decPassword reverses that layout, and if it fails,
 * retries the data as ciphertext with no prefix and an all-zero IV. setJDBCpasswordProperty
 * decodes a value into a Properties entry and leaves props untouched when decoding yields null.
 */
package net.ralmelor.util;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PwdED {
    private static final Logger classlogger=Logger.getLogger(PwdED.class.getName());

    /**
     * Shared by every call and stays null if derivation fails; Cipher.init then throws inside the
     * catch-all handlers, so both encPassword and decPassword return null.
     */
    private static final SecretKeySpec sky;
    private static final IvParameterSpec zivspec;

    static {
        SecretKeySpec tsky=null;
        try {
            SecretKeyFactory kf=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            KeySpec ks=new PBEKeySpec("PLACEHOLDER_PASSPHRASE".toCharArray(), "PLACEHOLDER_SALT".getBytes(StandardCharsets.US_ASCII), 65536, 256);
            tsky=new SecretKeySpec(kf.generateSecret(ks).getEncoded(), "AES");
        } catch(NoSuchAlgorithmException|InvalidKeySpecException e) {
            classlogger.log(Level.WARNING,"Unable to create key", e);
        }
        sky=tsky;
        zivspec=new IvParameterSpec(new byte[16]);
    }

    public static String decPassword(String B64Password) {
        if(B64Password==null || B64Password.trim().isEmpty()) return null;

        try {
            byte[] b64dec=Base64.getDecoder().decode(B64Password.trim());

            // More than 16 bytes can hold a 16-byte IV plus at least one ciphertext block. Older
            // 32-byte data also passes this test, so a failure here is swallowed and the zero-IV
            // path below runs.
            if(b64dec.length>16) { // try with the IV prefixed to the data
                try {
                    Cipher c=Cipher.getInstance("AES/CBC/PKCS5Padding");
                    c.init(Cipher.DECRYPT_MODE, sky, new IvParameterSpec(b64dec, 0, 16));
                    return new String(c.doFinal(b64dec, 16, b64dec.length-16), StandardCharsets.UTF_8);
                } catch(Exception ignored) { } // if we get here we'll try the old way below
            }

            // the old zero IV way
            Cipher c=Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, sky, zivspec);
            return new String(c.doFinal(b64dec), StandardCharsets.UTF_8);
        } catch(Exception e) {
            classlogger.log(Level.WARNING,"Unable to decode password", e);
            return null;
        }
    }

    public static String encPassword(String password) {
        try {
            Cipher c=Cipher.getInstance("AES/CBC/PKCS5Padding"); // NOSONAR
            // The IV is read from the cipher's parameters before init and passed back in, so the
            // same bytes can be stored as the prefix.
            byte[] iv=c.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
            c.init(Cipher.ENCRYPT_MODE, sky, new IvParameterSpec(iv)); // NOSONAR
            byte[] pwd=c.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The output is the IV followed by the ciphertext, the layout decPassword splits at
            // offset 16. For example, a short password gives 16 + 16 = 32 bytes, which encode to
            // 44 Base64 characters.
            byte[] toenc=Arrays.copyOf(iv, iv.length+pwd.length);
            System.arraycopy(pwd, 0, toenc, iv.length, pwd.length);

            return Base64.getEncoder().encodeToString(toenc);
        } catch(Exception e) {
            classlogger.log(Level.WARNING,"Unable to encode password", e);
            return null;
        }
    }

    public static void setJDBCpasswordProperty(String encpwd, Properties props) { setJDBCpasswordProperty(encpwd, props, null); }

    public static void setJDBCpasswordProperty(String encpwd, Properties props, String key) {
        String pwd=decPassword(encpwd);
        // A null key stores the value under "password".
        if(pwd!=null) props.setProperty((key==null)?"password":key, pwd);
    }
}
