/*
 * Turns texts into Base64 tokens and back with AES-GCM under one key fixed at class load; both
 * methods share the cipher name, the IV length and the 128-bit tag length, which must stay equal
 * on both sides. Null passes through each method unchanged. encrypt wraps cipher failures in
 * InfrastructureException, while decrypt treats a bad Base64 string, a token shorter than the IV
 * or a failed tag check alike and returns null.
 */
package com.midanix.base.tool;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.midanix.base.exception.InfrastructureException;

/**
 * Cifrado de las claves guardadas en el fichero de propiedades: AES-GCM con la clave del programa,
 * texto Base64 de IV (12 bytes) + cifrado.
 */
public final class FileCrypto {

	private static final String ALGORITMO = "AES/GCM/NoPadding";
	private static final int IV = 12;
	/**
	 * Built once in the static block from the first 16 bytes of a SHA-256 digest, giving a 128-bit
	 * AES key; any failure there aborts class loading.
	 */
	private static final SecretKeySpec CLAVE;

	static {
		try {
			CLAVE = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256")
					.digest("com.midanix.tcap.propiedades".getBytes(StandardCharsets.UTF_8)), 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private FileCrypto() {
	}

	public static String encrypt(final String text) {
		if (text == null) {
			return null;
		}
		try {
			final byte[] iv = new byte[IV];
			// A fresh random IV on each call, so encrypting the same text twice gives different
			// tokens; GCM must never reuse an IV with the same key.
			new SecureRandom().nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(ALGORITMO);
			cipher.init(Cipher.ENCRYPT_MODE, CLAVE, new GCMParameterSpec(128, iv));
			final byte[] cifrado = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV + cifrado.length).put(iv).put(cifrado).array());
		} catch (GeneralSecurityException e) {
			throw new InfrastructureException(e);
		}
	}

	/** Texto descifrado; null si es null o no es un valor cifrado por encrypt */
	public static String decrypt(final String text) {
		if (text == null) {
			return null;
		}
		try {
			final byte[] datos = Base64.getDecoder().decode(text);
			final Cipher cipher = Cipher.getInstance(ALGORITMO);
			cipher.init(Cipher.DECRYPT_MODE, CLAVE, new GCMParameterSpec(128, datos, 0, IV));
			return new String(cipher.doFinal(datos, IV, datos.length - IV), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
