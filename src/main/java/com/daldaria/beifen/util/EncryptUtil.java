package com.daldaria.beifen.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of uploaded files. AES/CBC/PKCS5Padding with a 128-bit key, the first 16 bytes of
 * SHA-256 over the UTF-8 bytes of APP_SECRET. Every encrypted file or byte array is a random
 * 16-byte IV followed by the cipher text, so decrypting an encrypted copy gives the input back.
 */
public class EncryptUtil {

    private static final String APP_SECRET = "com.daldaria.beifen/file-secret";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static Cipher newCipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(APP_SECRET.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] newIv() {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static byte[] encryptBytes(byte[] data) {
        try {
            byte[] iv = newIv();
            byte[] body = newCipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the encrypted form of src to dst; src is left as it is.
     */
    public static void encryptFile(File src, File dst) throws IOException, GeneralSecurityException {
        byte[] iv = newIv();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            out.write(iv);
            copy(in, new CipherOutputStream(out, newCipher(Cipher.ENCRYPT_MODE, iv)));
        }
    }

    /**
     * The plain content of an encrypted stream (the IV, then the cipher text).
     */
    public static InputStream decryptStream(InputStream in) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new DataInputStream(in).readFully(iv);
        return new CipherInputStream(in, newCipher(Cipher.DECRYPT_MODE, iv));
    }

    /**
     * Replaces the encrypted file by its plain content. Returns false, leaving the file as it
     * was, when it could not be decrypted.
     */
    public static boolean decryptFile(File file) {
        File temp = new File(file.getPath() + ".tmp");
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(temp)) {
            byte[] iv = new byte[IV_LENGTH];
            if (in.read(iv) != IV_LENGTH) {
                throw new IOException("too short: " + file);
            }
            // Not through CipherOutputStream: its close() drops a bad-padding error, so a file
            // that is no encrypted copy would be replaced by garbage instead of left alone.
            Cipher cipher = newCipher(Cipher.DECRYPT_MODE, iv);
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                byte[] part = cipher.update(buffer, 0, len);
                if (part != null) {
                    out.write(part);
                }
            }
            out.write(cipher.doFinal());
        } catch (Exception e) {
            e.printStackTrace();
            temp.delete();
            return false;
        }
        return file.delete() && temp.renameTo(file);
    }

    /**
     * Copies in to out and closes out, which flushes the cipher's last block.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.close();
    }
}
