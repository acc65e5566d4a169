package org.flywaydb.core.internal.license;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.flywaydb.core.internal.util.FileUtils;

/**
 * Plain stand-in of the host's encryption helpers: AES-GCM under a key derived from the
 * encryption parameters, and a one-way hash.
 */
public class EncryptionUtils {
    private static final int IV_LENGTH = 12;

    public static String hashString(String value, String input) {
        return HexFormat.of().formatHex(sha256(input + ":" + value));
    }

    public static void writeRefreshTokenToDisk(String refreshToken, File file, String encryptionParams) throws Exception {
        FileUtils.writeToFile(file, Base64.getEncoder().encodeToString(encrypt(refreshToken.getBytes(StandardCharsets.UTF_8), encryptionParams)));
    }

    public static String readRefreshTokenFromDisk(File file, String encryptionParams) throws Exception {
        return new String(decrypt(Base64.getDecoder().decode(Files.readString(file.toPath()).trim()), encryptionParams), StandardCharsets.UTF_8);
    }

    public static byte[] encrypt(byte[] data, String encryptionParams) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(encryptionParams), "AES"), new GCMParameterSpec(128, iv));
        return ByteBuffer.allocate(IV_LENGTH + cipher.getOutputSize(data.length)).put(iv).put(cipher.doFinal(data)).array();
    }

    public static byte[] decrypt(byte[] data, String encryptionParams) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256(encryptionParams), "AES"), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
