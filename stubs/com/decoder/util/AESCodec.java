/*
 * A stand-in for the vendor's native AES helper (com.decoder.util.AESCodec), written from its
 * callers (P2PDev, P2PDevBaseOpt, P2PDevOVSeriesOpt). It hands the work on to javax.crypto:
 * AES in ECB mode without padding, one 16-byte block at a time as the callers pass it.
 *
 * Key: keyBits / 8 bytes (128 -> 16), made of the first keyLen bytes of key, cut or filled up with
 * zero bytes (the callers pass a 16-byte session key or a password of any length).
 * Input: the first inLen bytes of in, filled up with zero bytes to a multiple of 16.
 * Both functions write the result to out and return its length, or -1 when the key size is not
 * 128, 192 or 256 bits or the cipher fails.
 */
package com.decoder.util;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCodec {

    /** javax.crypto needs no set-up; kept for the callers' init/deinit pairing. */
    public static void AES_Init() {
    }

    public static void AES_Deinit() {
    }

    public static int AES_Encrypt(int keyBits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        return run(Cipher.ENCRYPT_MODE, keyBits, in, inLen, key, keyLen, out);
    }

    public static int AES_Decrypt(int keyBits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        return run(Cipher.DECRYPT_MODE, keyBits, in, inLen, key, keyLen, out);
    }

    private static int run(int cipherMode, int keyBits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        if (keyBits != 128 && keyBits != 192 && keyBits != 256) {
            return -1;
        }
        byte[] keyBytes = Arrays.copyOf(Arrays.copyOf(key, keyLen), keyBits / 8);
        byte[] blocks = Arrays.copyOf(in, (inLen + 15) / 16 * 16);
        Arrays.fill(blocks, inLen, blocks.length, (byte) 0);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(cipherMode, new SecretKeySpec(keyBytes, "AES"));
            return cipher.doFinal(blocks, 0, blocks.length, out, 0);
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }
}
