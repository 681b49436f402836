/*
 * Checks that FileCrypto.encrypt and decrypt round-trip text, including a non-ASCII character and
 * the empty string, that the cipher text does not contain the plain words, and that null or text
 * not produced by encrypt gives null.
 */
package com.midanix.base.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FileCryptoTest {

	@Test
	void roundTripStoresCipherText() {
		final String cifrado = FileCrypto.encrypt("clave secreta ñ");
		assertFalse(cifrado.contains("secreta"));
		assertEquals("clave secreta ñ", FileCrypto.decrypt(cifrado));
		assertEquals("", FileCrypto.decrypt(FileCrypto.encrypt("")));
	}

	@Test
	void nullAndForeignValuesGiveNull() {
		assertNull(FileCrypto.encrypt(null));
		assertNull(FileCrypto.decrypt(null));
		assertNull(FileCrypto.decrypt("texto plano"));
		assertNull(FileCrypto.decrypt("QUJD"));
	}
}
