package com.dalrevex.tool;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key passwords of the {SSL} and {GMSSL} blocks are stored encrypted: AES of the UTF-8
 * password, written as upper-case hex. Run {@code java com.dalrevex.tool.SSLTool <password>} to get
 * the value for the configuration.
 */
public final class SSLTool {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String KEY_SEED = "com.dalrevex.tool.SSLTool";

    private SSLTool() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: java com.dalrevex.tool.SSLTool <password>");
            System.exit(1);
        }
        System.out.println(encryptPin(args[0]));
    }

    public static String encryptPin(String pin) {
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, pin.getBytes(UTF8));
        StringBuilder hex = new StringBuilder();
        for (byte b : encrypted) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * An empty value stays empty; a value that encryptPin did not make throws
     * IllegalArgumentException.
     */
    public static String decryptPin(String encrypted) {
        if (encrypted.isEmpty()) {
            return encrypted;
        }
        if (encrypted.length() % 2 != 0 || !encrypted.matches("[0-9A-Fa-f]+")) {
            throw new IllegalArgumentException(" API :: the password is not stored as SSLTool.encryptPin gives it.");
        }
        byte[] bytes = new byte[encrypted.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(crypt(Cipher.DECRYPT_MODE, bytes), UTF8);
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(UTF8)), 16);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(" API :: the password is not stored as SSLTool.encryptPin gives it.", e);
        }
    }
}
