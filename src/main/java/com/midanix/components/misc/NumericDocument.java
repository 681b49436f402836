/*
 * Swing document that accepts only inserts made of digits and the characters '.' and ','. The
 * digits can be limited to an allowed set, and the field's digit count is capped. An insert is
 * kept only if it holds a digit and matches its own parsed form, either through
 * format(parse(value)) or through the parsed number's toString. The parsed number's text must also
 * fit maxLength.
 */
package com.midanix.components.misc;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumericDocument extends PlainDocument {

	private static final long serialVersionUID = -8182620297045393576L;

	private NumberFormat nf;

	private int maxLength;

	/**
	 * Allowed digit characters as one-character strings; null allows every digit.
	 */
	private final List<String> list;

	public NumericDocument() {
		// The default limit is the integer instance's maximum integer digits.
		this(Misc.getNumberFormat(), NumberFormat.getIntegerInstance().getMaximumIntegerDigits(), null);
	}

	public NumericDocument(final NumberFormat nf) {
		this(nf, NumberFormat.getIntegerInstance().getMaximumIntegerDigits(), null);
	}

	public NumericDocument(final int maxLength) {
		this(NumberFormat.getIntegerInstance(), maxLength, null);
	}

	public NumericDocument(final NumberFormat nf, final int maxLength, final List<String> list) {
		this.nf = nf;
		this.maxLength = maxLength;
		this.list = list;
	}

	@Override
	public void insertString(final int offset, final String value, final AttributeSet attributes) throws BadLocationException {
		boolean hasDigit = false;

		// An insert that would take the digit count past maxLength is dropped; separators do not
		// count, as in the parsed-length check below.
		if (value == null || (getText(0, getLength()) + value).replaceAll("\\D", "").length() > maxLength) {
			return;
		}

		for (char c : value.toCharArray()) {
			if (Character.isDigit(c)) {
				if (list == null || list.contains(String.valueOf(c))) {
					hasDigit = true;
				} else {
					return;
				}
			} else if (c != '.' && c != ',') {
				// Any other character, such as a minus sign or a space, rejects the whole insert.
				return;
			}
		}

		try {
			// Each insert is checked on its own, not the resulting text: with an integer format,
			// "5" parses to 5 and formats back to "5", so it is kept, but "05" gives "5" both ways
			// and is dropped.
			if (hasDigit && (nf.format(nf.parse(value)).equals(value) || nf.parse(value).toString().equals(value)) && nf.parse(value).toString().length() <= maxLength) {
				super.insertString(offset, value, attributes);
			}
		} catch (ParseException e) {
			// A value that does not parse is reported as a bad location at the insert offset.
			throw new BadLocationException(e.getLocalizedMessage(), offset);
		}
	}

	public void setMaxLength(final int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setNumberFormat(final NumberFormat nf) {
		this.nf = nf;
	}

	public NumberFormat getNumberFormat() {
		return nf;
	}
}
