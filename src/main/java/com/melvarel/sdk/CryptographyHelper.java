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
    private Cipher cipher;

    long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    byte[] getSha256Hash(String input) throws Exception {
        byte[] hash = null;
        // Hashing turns a key string of any length into the 32 bytes an AES-256 key needs.
        // Characters outside ASCII are replaced before hashing.
        byte[] secretKey = MessageDigest.getInstance("SHA-256").digest(input.getBytes("US-ASCII"));
        hash = secretKey;
        return hash;
    }

    void aes256Init(String key, String iv) throws Exception {
        if (key != null && !key.isEmpty() && iv != null && !iv.isEmpty()) {
            // Create the decipher
            SecretKeySpec cipherKey = new SecretKeySpec(this.getSha256Hash(key), "AES");
            // Flag 2 is Base64.NO_WRAP.
            IvParameterSpec cipherIv = new IvParameterSpec(Base64.decode(iv, 2));
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE, so this helper can only decrypt.
            this.cipher.init(2, cipherKey, cipherIv);
            SMLog.i("SM_SDK", "AES decryption correctly initialized");
        } else {
            // Without a key or IV, aes256Decrypt returns its input unchanged.
            this.cipher = null;
            SMLog.d("SM_SDK", "Attempting to initialize AES decryption with null or empty key or IV");
        }

    }

    String aes256Decrypt(String content) throws Exception {
        String decrypted;
        if (this.cipher != null) {
            byte[] encryptedContent = Base64.decode(content, 2);
            decrypted = new String(this.cipher.doFinal(encryptedContent), "UTF-8");
            SMLog.i("SM_SDK", "AES decryption successful!");
        } else {
            decrypted = content;
            SMLog.d("SM_SDK", "Attempting AES decryption without initializing first. The encrypted string will be returned.");
        }

        return decrypted;
    }

    String getJsonWebToken(String authenticationKey, String keyId, String url, String method) {
        // Issued 60 s in the past to allow for clock skew, and valid for 180 s from then, which is
        // two minutes from now. Example: at 1,700,000,000,000 ms, iat = 1,699,999,940 and exp =
        // 1,700,000,120.
        int iat = (int) (this.getCurrentTimeInMillis() / 1000L) - 60;
        int exp = iat + 180;
        String token = "";

        try {
            SecretKeySpec sk = new SecretKeySpec(authenticationKey.getBytes("UTF-8"), "HmacSHA256");
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.enableComplexMapKeySerialization();
            Gson gson = gsonBuilder.create();
            HashMap<String, Object> headerMap = new HashMap();
            HashMap<String, Object> jwtMap = new HashMap();
            headerMap.put("alg", "HS256");
            jwtMap.put("iss", this.getSdkVersion());
            jwtMap.put("aud", keyId);
            jwtMap.put("nbf", iat);
            jwtMap.put("iat", iat);
            jwtMap.put("exp", exp);
            jwtMap.put("url", url);
            jwtMap.put("method", method);
            // 2|1|8 is NO_WRAP|NO_PADDING|URL_SAFE, the unpadded base64url form that JWT uses.
            String base64Header = Base64.encodeToString(gson.toJson(headerMap).getBytes("UTF-8"), 2 | 1 | 8);
            String base64Jwt = Base64.encodeToString(gson.toJson(jwtMap).getBytes("UTF-8"), 2 | 1 | 8);
            String eventData = base64Header + "." + base64Jwt;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(sk);
            byte[] hmac = mac.doFinal(eventData.getBytes("UTF-8"));
            token = eventData + "." + Base64.encodeToString(hmac, 2 | 1 | 8);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Cannot create the Json Web Token required to communicate with the platform", e);
        }

        // Returns an empty string when anything fails, including a null authentication key.
        return token;
    }

    String getSdkVersion() {
        return "4.5.0";
    }
}
