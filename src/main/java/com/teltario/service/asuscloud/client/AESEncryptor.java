/*
 * Keeps one random 128-bit AES key per install in private preferences and uses it to turn a string
 * into Base64 of a fresh 16-byte IV followed by the CBC cipher text, and back again. Every
 * instance reads the same stored key, so text encrypted by one instance decrypts with another.
 * convertToMD5 is a separate static hex-digest helper.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored account password with AES (CBC, random IV in front of the cipher text) under
 * a key made once per install and kept in private preferences, so that it can be decrypted later
 * for a silent sign-in.
 */
public class AESEncryptor {
    private static final String PREFS = "pref.asus.account.key";
    private static final String KEY = "aes_key";
    private final SecretKeySpec mKey;

    public AESEncryptor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        byte[] key;
        if (stored == null) {
            key = new byte[16];
            new SecureRandom().nextBytes(key);
            // commit writes synchronously, so an instance created right after sees the same key;
            // if the preferences are cleared a new key is made and earlier encrypted values no
            // longer decrypt.
            prefs.edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        } else {
            key = Base64.decode(stored, Base64.NO_WRAP);
        }
        mKey = new SecretKeySpec(key, "AES");
    }

    public String encryption(String plain) {
        if (plain == null)
            return null;
        try {
            byte[] iv = new byte[16];
            // A new IV on every call means the same password encrypts to different text each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes("UTF-8"));
            // Layout is 16 IV bytes, then the cipher text, which PKCS5 padding rounds up to whole
            // 16-byte blocks: a 5-byte password gives 16 + 16 = 32 bytes, or 44 Base64 characters.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String decryption(String encrypted) {
        if (encrypted == null)
            return null;
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 decoded bytes are the IV and the rest the cipher text; input shorter
            // than 16 bytes makes the IV constructor throw and gives null.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Lower-case hex MD5 of the UTF-8 bytes, or null for null. */
    public static String convertToMD5(String text) {
        if (text == null)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0 to 255, so each byte is exactly two hex digits: -1 becomes "ff"
                // and 10 becomes "0a"; the result always has 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
