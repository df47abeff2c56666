/*
 * Decrypts AES-256-CBC content using a key derived from a SHA-256 hash of a passphrase, and builds
 * HS256-signed JSON Web Tokens that describe one request to the platform. aes256Init must run
 * before aes256Decrypt: the cipher it creates is stored in the instance and used by each later
 * decrypt.
 */
package com.melvarel.sdk;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.MessageDigest;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptographyHelper {
    /**
     * Null until aes256Init receives a non-empty key and IV; it is set back to null when either
     * one is empty.
     */
    private Cipher cipher;

    long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    byte[] getSha256Hash(String input) throws Exception {
        // Hashes the ASCII bytes of the key. The 32-byte digest is the AES-256 key length, so a
        // passphrase of any length gives a valid key.
        return MessageDigest.getInstance("SHA-256").digest(input.getBytes("US-ASCII"));
    }

    void aes256Init(String key, String iv) throws Exception {
        if (key != null && !key.isEmpty() && iv != null && !iv.isEmpty()) {
            // Create the decipher
            SecretKeySpec cipherKey = new SecretKeySpec(this.getSha256Hash(key), "AES");
            // The IV arrives as base64 and must decode to the 16 bytes AES-CBC needs, or init
            // throws to the caller.
            IvParameterSpec cipherIv = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // This helper can only decrypt.
            this.cipher.init(Cipher.DECRYPT_MODE, cipherKey, cipherIv);
            SMLog.i("SM_SDK", "AES decryption correctly initialized");
        } else {
            this.cipher = null;
            SMLog.d("SM_SDK", "Attempting to initialize AES decryption with null or empty key or IV");
        }

    }

    String aes256Decrypt(String content) throws Exception {
        String decrypted;
        if (this.cipher != null) {
            byte[] encryptedContent = Base64.decode(content, Base64.NO_WRAP);
            // A wrong key, wrong IV or corrupt input makes doFinal throw, and the exception
            // propagates to the caller.
            decrypted = new String(this.cipher.doFinal(encryptedContent), "UTF-8");
            SMLog.i("SM_SDK", "AES decryption successful!");
        } else {
            // Without an initialized cipher, the input is returned unchanged rather than failing.
            decrypted = content;
            SMLog.d("SM_SDK", "Attempting AES decryption without initializing first. The encrypted string will be returned.");
        }

        return decrypted;
    }

    String getJsonWebToken(String authenticationKey, String keyId, String url, String method) {
        // Backdated by 60 seconds, giving a window from 60 s before to 120 s after signing. For
        // example, at 1,000,000 ms: iat and nbf are 940 and exp is 1120.
        int iat = (int) (this.getCurrentTimeInMillis() / 1000L) - 60;
        int exp = iat + 180;
        // Stays empty if signing fails, so callers receive an empty token and no exception.
        String token = "";

        try {
            SecretKeySpec sk = new SecretKeySpec(authenticationKey.getBytes("UTF-8"), "HmacSHA256");
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.enableComplexMapKeySerialization();
            Gson gson = gsonBuilder.create();
            HashMap<String, Object> headerMap = new HashMap<>();
            HashMap<String, Object> jwtMap = new HashMap<>();
            headerMap.put("alg", "HS256");
            jwtMap.put("iss", this.getSdkVersion());
            jwtMap.put("aud", keyId);
            jwtMap.put("nbf", iat);
            jwtMap.put("iat", iat);
            jwtMap.put("exp", exp);
            jwtMap.put("url", url);
            jwtMap.put("method", method);
            // The unpadded base64url form that JWT uses.
            String base64Header = Base64.encodeToString(gson.toJson(headerMap).getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
            String base64Jwt = Base64.encodeToString(gson.toJson(jwtMap).getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
            // The HMAC covers the encoded header and payload joined by a dot, and its encoded
            // value becomes the third part of the token.
            String signingInput = base64Header + "." + base64Jwt;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(sk);
            byte[] hmac = mac.doFinal(signingInput.getBytes("UTF-8"));
            token = signingInput + "." + Base64.encodeToString(hmac, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Cannot create the Json Web Token required to communicate with the platform", e);
        }

        return token;
    }

    String getSdkVersion() {
        return SMManager.VERSION_LIB;
    }
}
