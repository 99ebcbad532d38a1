package com.midavex.auxlib;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CifradoUtils {

    /**
     * The one-way form in which the server keeps a user's password (the pass sent by
     * getUsuariosApp): the lowercase hex of SHA-256 over the UTF-8 bytes of the password. The
     * context is not used.
     */
    public static String cifrarContraseña(Context ctx, String contrasena) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(contrasena.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256
            throw new RuntimeException(e);
        }
    }
}
