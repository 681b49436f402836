/*
 * Tests of FileMisc image and encoding helpers on data built in memory or in a JUnit temporary
 * folder: adapt scales down only images wider than a width given in points at a resolution,
 * resizeImagen forces an exact size, and getFileEncoding tells UTF-8 from a single-byte file.
 */
package com.midanix.base.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileMiscTest {

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes, so the tests need no image files.
	 */
	private static byte[] png(final int w, final int h) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static BufferedImage read(final byte[] data) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	@Test
	void adaptShrinksOnlyWiderImages() throws IOException {
		// 100 points at 144 dpi = 200 px
		final byte[] ancha = FileMisc.adapt(png(400, 100), 144, 100, true);
		// Height keeps the ratio: 400x100 scaled to 200 px wide gives 200x50.
		assertEquals(200, read(ancha).getWidth());
		assertEquals(50, read(ancha).getHeight());
		final byte[] estrecha = png(150, 100);
		// At 150 px the image already fits the 200 px limit, so the very same array object comes
		// back.
		assertSame(estrecha, FileMisc.adapt(estrecha, 144, 100, false));
	}

	@Test
	void resizeImagenGivesExactSize() throws IOException {
		// 300x300 becomes exactly 125x90, so the aspect ratio is not kept.
		final BufferedImage bi = read(FileMisc.resizeImagen(png(300, 300), 125, 90));
		assertEquals(125, bi.getWidth());
		assertEquals(90, bi.getHeight());
	}

	@Test
	void fileEncoding(@TempDir final Path dir) throws IOException {
		final Path utf8 = Files.writeString(dir.resolve("a.csv"), "año", StandardCharsets.UTF_8);
		// In ISO-8859-1 the ñ is a single byte that is not valid UTF-8, and for this file the
		// helper reports windows-1252.
		final Path ansi = Files.writeString(dir.resolve("b.csv"), "año", StandardCharsets.ISO_8859_1);
		assertEquals("UTF-8", FileMisc.getFileEncoding(utf8.toString()));
		assertEquals("windows-1252", FileMisc.getFileEncoding(ansi.toString()));
	}
}
