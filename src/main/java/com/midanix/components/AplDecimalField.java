package com.midanix.components;

import com.midanix.components.misc.MiscComponent;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Componente per la gestione dell’inserimento di numeri decimali.
 *<p>
 * In visualizzazione il valore è formattato secondo la maschera (di default #,##0) ed allineato a destra;
 * il segno di default è POSITIVO.
 *<p>
 * In modalità editing il componente mostra il numero senza formattazione, allineato a sinistra.
 */
public class AplDecimalField extends AbstractAplField {

	private static final long serialVersionUID = 3801928092953273234L;

	/**
	 * La configurazione della maschera di default è #,##0.
	 * <p>
	 * '#'   significa suppressione dello zero iniziale.
	 * ','   è la virgola separatore delle migliaia.
	 * '0'   significa che queste posizioni sono valorizzate obbligatoriamente.
	 */
	public static final String DEFAULT_MASK = "#,##0";
	/**
	 * La lunghezza d’intero massima permessa. 
	 */
	private static final int MAX_INTEGER_DIGITS = 14;
	/**
	 * La lunghezza di decimale massima permessa. 
	 */
	private static final int MAX_FRACTION_DIGITS = 9;
	/**
	 * La lunghezza d’intero di default.
	 */
	public static final int DEFAULT_INTEGER = 8;
	/**
	 * La lunghezza di decimale di default.
	 */
	public static final int DEFAULT_FRACTION = 2;
	
	/**
	 * Il formattatore.
	 */
	private final DecimalFormat df;
	/**
	 * Il caratteri di formattazione.
	 */
	private final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance( Locale.getDefault() );
	/**
	 * Il pattern per la formattazione in visualizzazione.
	 */
	private Pattern displayPattern;
	/**
	 * Il pattern per la formattazione in editing.
	 */
	private Pattern editingPattern;
    /**
     * La flag della modalità editing.
     */
	private boolean editing;
	/**
	 * Il numero dei caratteri della parte intera.
	 */
	private int integer;
	/**
	 * Il numero dei caratteri della parte decimale. 
	 */
	private int fraction;
	/**
	 * Uno flag che indica se il campo è negativbile o no. 
	 */
	private boolean negative;
	/**
	 * La maschera di formattazione del numero.
	 */
	private String mask; 
	
	/**
	 * Costruttore di default.
	 * <p>
	 * Vedi {@link #AplDecimalField(int, int, boolean, String)}
	 */
	public AplDecimalField() {
		this(DEFAULT_INTEGER, DEFAULT_FRACTION, false, DEFAULT_MASK);
	}
	/**
	 * Costruttore semplificato.
	 *<p>
	 * Vedi {@link #AplDecimalField(int, int, boolean, String)}
	 */
	public AplDecimalField(final int integer, final int fraction) {
		this(integer, fraction, false, DEFAULT_MASK);	
	}
	/**
	 * Costruttore semplificato..
	 *<p>
	 * Vedi {@link #AplDecimalField(int, int, boolean, String)}
	 */
	public AplDecimalField(final int integer, final int fraction, final boolean negative) {
		this(integer, fraction, negative, DEFAULT_MASK);	
	}
	/**
	 * Costruttore completo.
	 *
	 * @param int integer    : lunghezza parte intera.
	 * @param int fraction   : lunghezza parte decimale.
	 * @param boolean negative : true/false
	 * @param String mask    : maschera formattazione. 
	 */
	public AplDecimalField(final int integer, final int fraction, final boolean negative, final String mask) {
		
		df = new DecimalFormat(mask, symbols);
		df.setParseBigDecimal(true);
		
		setFormat(integer, fraction, negative, mask);
		
		initComponent();
	}
	/**
	 * Imposta il formato in base alla descrizione del campo.
	 *<p>
	 * Vedi {@link #setFormat(int, int, boolean, String)}
	 * 
	 * @param class FileDati cl   : classe di riferimento in cui è descritto il campo.
	 * @param String                    : il nome del campo.
	 */
	public void setFormat(final Class<?> cl, final String field) {
		setFormat(cl, field, negative, mask);
	}
	/**
	 * Imposta il formato in base alla descrizione del campo.
	 *<p>
	 * Vedi {@link #setFormat(int, int, boolean, String)}
	 * 
	 * @param class FileDati cl   : classe di riferimento in cui è descritto il campo.
	 * @param String                    : il nome del campo.
	 * @param Boolean                   : valori possibili True | False
	 */
	public void setFormat(final Class<?> cl, final String field, final boolean negative) {
		setFormat(cl, field, negative, mask);
	}
	/**
	 * Imposta il formato in base alla descrizione del campo.
	 *<p>
	 * Vedi {@link #setFormat(int, int, boolean, String)}
	 *
	 * @param class FileDati cl        : classe di riferimento in cui è descritto il campo.
	 * @param String                   : il nome del campo.
	 * @param boolean                  : valori possibili True | False
	 * @param Stringa                  : maschera di formattazione; se assente è utilizzata la maschera di default.
	 */
	public void setFormat(final Class<?> cl, final String field, final boolean negative, final String mask) {
		int intLen = MiscComponent.getIntegerLength(cl, field);
		int fracLen = MiscComponent.getFractionLength(cl, field);
		
		setFormat(intLen, fracLen, negative, mask);
	}
	/**
	 * Imposta le caratteristiche caratteristiche numeriche.
	 *
	 * @param int integer    	: lunghezza dell'intero. 
	 * @param int fraction   	: lunghezza dei decimali, 
	 * @param boolean negative	: stabilisce se il campo numerico può assumere valori negativi.
	 * @param String mask    	: maschera formattazione in visualizzazione; se assente è utilizzata la maschera di default.
	 */
	public final void setFormat(final int integer, final int fraction, final boolean negative, final String mask) {
		// Limito i valori di INTERO/DECIMALI in base alle massime dichiarazioni consentite.
		this.integer = Math.min(integer, MAX_INTEGER_DIGITS);
		this.fraction = Math.min(fraction, MAX_FRACTION_DIGITS);
		this.negative = negative;
		this.mask = mask == null ? DEFAULT_MASK : mask; 

		// Null only while the constructor is running on subclasses that call setFormat before df
		// is assigned; the constructor itself creates df before calling here.
		if (df != null) {
			df.applyPattern(this.mask);
			df.setMinimumFractionDigits(this.fraction);
			df.setMaximumFractionDigits(this.fraction);
		}
		
		// In display mode the text must look like the formatted form with the locale grouping and
		// decimal separators, e.g. "1.234.567,89" with two fraction digits where those are '.' and
		// ','; either plain digits or groups of exactly three digits after the first group.
		final String groupSep = Pattern.quote(String.valueOf(symbols.getGroupingSeparator()));
		final String decSep = Pattern.quote(String.valueOf(symbols.getDecimalSeparator()));
		final String regexDisplay = String.format("^%s(\\d+|\\d{1,3}(%s\\d{3})+)(%s\\d{0,%d})?$", negative ? "-?" : "", groupSep, decSep, this.fraction);
		displayPattern = Pattern.compile(regexDisplay);

		// In editing mode only plain digits are accepted, up to integer digits, then an optional
		// '.' and up to fraction digits; with 8 and 2, "12345678.99" passes and "123456789" is
		// rejected.
		final String regexEdit = String.format("^%s\\d{0,%d}(\\.\\d{0,%d})?$", negative ? "-?" : "", this.integer, this.fraction);
		editingPattern = Pattern.compile(regexEdit);
		
		// Reformats the current text so it follows the new mask and fraction digits; an empty or
		// invalid field stays as it is.
		BigDecimal val = getValue();
		if (val != null) {
			setValue(val);
		}
	}
	/**
	 * @return BigDecimal : il valore del campo; NULL se il valore del campo non rappresenta un valore valido.
	 */
	public BigDecimal getValue() {
		if (getText() == null) {
			return null;
		}

		final String text = getText().trim();
		// A lone sign or separator is a partial entry the filter lets through; it has no numeric
		// value.
		if (text.isEmpty() ||
			text.equals("-") ||
			text.equals(".") ||
			text.equals(String.valueOf(symbols.getDecimalSeparator()))) {
			return null;
		}

		// In editing the text is plain ("1234.5"), so BigDecimal parses it directly; if that
		// fails, the formatted parse is tried next.
		if (editing) {
			try {
				return new BigDecimal(text);
			} catch (final NumberFormatException ex) { }
		}

		try {
			// Suppongo il formato di default.
			return (BigDecimal) df.parse(text);
		} catch (ParseException ex) {
			// Provo.
			try {
				// Fallback for text using the locale decimal separator without grouping, e.g.
				// "12,5" becomes "12.5" where the separator is ','.
				return new BigDecimal(text.replace(symbols.getDecimalSeparator(), '.')); 
			} catch (final NumberFormatException nfe) { }
		}
		return null;
	}
	/**
	 * Imposta il valore numerico.
	 *
	 * @param BigDecimal value : il valore numerico da impostare.
	 */
	public void setValue(final BigDecimal value) {
		setText(editing	? (value == null ? "" : value.toPlainString())
				        : format(mask, value, fraction));
	}
	/**
	 * Imposta il valore numerico.
	 *
	 * @param Double value : il valore numerico da impostare.
	 */
	public void setValue(final Double value) {
		setValue(value == null ? null : BigDecimal.valueOf(value));
	}
	/**
	 * @return boolean : true se il campo non contiene un valore numerico valido.
	 */
    @Override
    public boolean isEmpty() {
		return getValue() == null ? true : false;
    }
	/**
	 * Imposta se il numero può essere NEGATIVO.
	 *
	 * @param negative   : true/false
	 */
	public void setNegative(final boolean negative) {
        setFormat(integer, fraction, negative, mask);
	}
	/**
	 * Imposta la mappa numerica di formattazione.
	 *
	 * @param String mask : mappa  in cui il carattere 0 indica la posizione obbligatoria, , separatore delle migliaia.
	 */
	public void setMask(final String mask) {
		setFormat(integer, fraction, negative, mask);
	}
	/**
	 * Inizializza il componente.
	 */
	private void initComponent() {
		// Imposto il default per l'allineamento.
		setHorizontalAlignment(SwingConstants.TRAILING);

		// Filtro del documento.
		((AbstractDocument) getDocument()).setDocumentFilter(new DecimalDocumentFilter());

		// Gestisco i comportamenti del componente.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				handleFocusGained();
			}

			@Override
			public void focusLost(FocusEvent e) {
				handleFocusLost();
			}
		});
	}
	/**
	 * Gestisce l'ingresso del focus nel componente.
	 */
	private void handleFocusGained() {
		// The value is read before editing is switched on, so getValue still parses the formatted
		// display text.
		final BigDecimal val = getValue();
	
		editing = true;
	
		if (val != null) {
			// Mostro il valore senza formattazione.
			setText(val.toPlainString());
		}
		setHorizontalAlignment(SwingConstants.LEADING);
	
		selectAll();
	}

	/**
	 * Gestisce l'uscita del focus dal componente.
	 */
	private void handleFocusLost() {
		// Read while editing is still true, so the plain text is parsed with BigDecimal before the
		// flag changes.
		final BigDecimal val = getValue();

		editing = false;

		// Invalid or empty text is cleared when focus leaves.
		setText(val == null ? "" : df.format(val));

		// Reimposto l'allineamento.
		setHorizontalAlignment(SwingConstants.TRAILING);
	}
	/**
	 * Filtro numerico del componente.
	 */
	 private class DecimalDocumentFilter extends DocumentFilter {
		/* (non-Javadoc)
		 * @see javax.swing.text.DocumentFilter#insertString(javax.swing.text.DocumentFilter.FilterBypass, int, java.lang.String, javax.swing.text.AttributeSet)
		 */
		@Override
		public void insertString(final FilterBypass fb, final int offset, final String string, final AttributeSet attr) throws BadLocationException {
			if (isValid(fb, offset, 0, string)) {
				super.insertString(fb, offset, string, attr);
			}
		}
		/* (non-Javadoc)
		 * @see javax.swing.text.DocumentFilter#replace(javax.swing.text.DocumentFilter.FilterBypass, int, int, java.lang.String, javax.swing.text.AttributeSet)
		 */
		@Override
		public void replace(final FilterBypass fb, final int offset, final int length, final String text, final AttributeSet attrs) throws BadLocationException {
			if (isValid(fb, offset, length, text)) {
				super.replace(fb, offset, length, text, attrs);
			}
		}
		/**
		 * Effettua i controlli.
		 */
		private boolean isValid(final FilterBypass fb, final int offset, final int length, final String text) throws BadLocationException {
			// A null insertion changes nothing and is accepted.
			if (text == null) {
				return true;
			}

			final Document doc = fb.getDocument();
			final StringBuilder sb = new StringBuilder(doc.getText(0, doc.getLength()));

			// The candidate text is built as it would be after the edit and checked as a whole, so
			// partial inputs like "12." must match the pattern.
			sb.replace(offset, offset + length, text);

			final String result = sb.toString();
			// An empty field, and a lone "-" when negatives are allowed, are accepted so the user
			// can clear the field or start typing a sign.
			if (result.isEmpty() || (negative && "-".equals(result))) {
				return true;
			}
        
			return editing	? (editingPattern.matcher(result).matches())
							: (displayPattern.matcher(result).matches());
		}    
	}

	/*
	 * Metodi statici di formattazione per il presente componente.
	 */	
	/**
	 * Restituisce il valore formattato con la maschera e il numero di decimali di default.
	 * 
	 * @param Object value : valore da formattare.
	 * @return String : il valore formattato
	 * 
	 * @see #format(String, Object, int)
	 */
	public static String format(final Object value) {
		return format(DEFAULT_MASK, value, DEFAULT_FRACTION);
	}
	/**
	 * Restituisce il valore formattato con la maschera di default.
	 * 
	 * @param Object   value    : valore da formattare.
	 * @param integer  fraction : numero di decimali.
	 * @return String : il valore formattato
	 * 
	 * @see #format(String, Object, int)
	 */
	public static String format(final Object value, final int fraction) {
		return format(DEFAULT_MASK, value, fraction);
	}
	/**
	 * Restituisce il valore formattato nel rispetto dei parametri.
	 * 
	 * @param mask       : maschera da applicare 
	 * @param value      : valore da formattare; se NULL o vuoto restituisce una stringa vuota
	 * @param fraction   : numero di decimali.
	 * 
	 * @return String : il valore formattato; se errore restituisce value.toString()
	 */
	public static String format(final String mask, final Object value, final int fraction) {
		if (value == null || value.toString().trim().isEmpty()) {
			return "";
		}

		try {
			final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
			final DecimalFormat df = new DecimalFormat(mask, symbols);
			df.setParseBigDecimal(true);
			df.setMinimumFractionDigits(fraction);
			df.setMaximumFractionDigits(fraction);

			if (value instanceof String) {
				String s = (String) value;
				// A lone separator is returned as it is, since BigDecimal cannot parse it.
				if (s.equals(".") || s.equals(",")) {
					return s;
				}

				return df.format(new BigDecimal(s.replace(symbols.getDecimalSeparator(), '.')));
			}

			return df.format(value);
		} catch (final Exception ex) { }

		return value.toString();
	}
    /**
     * Controlla se il valore numerico di questo componente è maggiore del valore di un altro.
     * 
     * @param other : componente AplDecimalField con cui confrontare questo.
     * @return TRUE (questo > altro), FALSE (nullo, questo = altro, questo < altro)
     */
    public boolean isGreater(final AplDecimalField other) {
       
    	if (other == null) {
    		return false;
    	}
    	
    	final BigDecimal thisValue = getValue();
    	final BigDecimal otherValue = other.getValue();
       
    	// If either value is null the result is false.
    	if (thisValue != null && otherValue != null) {
    		if (thisValue.compareTo(otherValue) > 0) {
    			return true;
    		}
    	}
    	
    	return false;
    }
}
