package com.midanix.components;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.TextDocument;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Componente per la digitazione dei codici contabili e dei codici di sezione.
 * <p>
 * All'uscita dal campo il codice digitato viene sviluppato secondo la struttura configurata.
 * Salvo la ricerca per descrizione, per i codici contabili sono ammessi solo cifre e un unico carattere PUNTO.
 */
public class AplDevelopmentField extends AbstractAplField {

	private static final long serialVersionUID = 2480198203982195842L;

	/**
	 * Tipo di codice gestito dal campo.
	 */
	public static enum DevelopmentFieldType
	{
		ACCOUNT,
		SECTION
	};

	private String development = null;
	private DevelopmentFieldType developmentFieldType = DevelopmentFieldType.ACCOUNT;
    private boolean searchByDescription = MiscComponent.isSearchByDescription();

    /**
     * Costruttore di default.
    */
    public AplDevelopmentField() {
    	addFocusListener
    	(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				if (isEditable()) {
					// Seleziono il contenuto se richiesto.
					final JTextField jTex = (JTextField) e.getComponent();

					if (isSelectOnFocus()) {
						jTex.selectAll();
					}
				}
			}

			public void focusLost(FocusEvent fEv) {
				// All'uscita sviluppo il codice secondo la struttura.
				develop();
			}
    	});
    	
    	addKeyListener
    	(new KeyAdapter() {
			public void keyTyped(KeyEvent fEv) {
    			/*
    			   Normalizzo la digitazione in base al TIPO e alla possibilità di SEARCH_BY_DESCRIPTION
    			 */
    			char car = fEv.getKeyChar();
    			
    			// Only one '.' may be typed; a second is dropped. Pasted text is not checked here.
    			if (car == '.' && getText() != null && getText().contains(".")) {
    				fEv.consume();
    			}

    			if (developmentFieldType != DevelopmentFieldType.SECTION && !searchByDescription) {
    				if (car != '.' && !Character.isDigit(car)) {
    					// Blocco la digitazione di caratteri diversi da . e numeri
    					fEv.consume();
    				}
    			}
    			else {
    				// This consumes only a space, and only when search by description is off;
    				// letters and other characters pass for sections.
    				if (car != '.' && !Character.isDigit(car) && !Character.isLetter(car) && !searchByDescription && car == ' ') {
    					// Blocco lo spazio se non è attiva la ricerca per descrizione
    					fEv.consume();
    				}
    			}
       		}
    	});
    }
   /**
 	* Sviluppa il codice digitato secondo la struttura configurata.
 	*/
    public void develop() {
		   setText(Misc.develop(getText(), development));
    }
   /**
	* @return il tipo di codice gestito
	*/
	public DevelopmentFieldType getDevelopmentFieldType() {
		return developmentFieldType;
	}
	public String getDevelopment() {
		return development;
	}
   /**
	* @return la lunghezza massima del codice secondo lo sviluppo; 0 se non impostato
	*/
	public int getMaxLenght() {
		int lenght;
		if (development == null) {
			lenght = 0;
		} else {
			// The maximum length is the position of the last 'S' in the development plus one, e.g.
			// "SS.SSS" gives 6; with no 'S' it is 0.
			lenght = development.lastIndexOf('S') + 1;
		}
		return lenght;
	}
    /**
     * Imposta lo sviluppo per il tipo di codice indicato.
     *
     * @param developmentFieldType
     */
	public void setDevelopment(final DevelopmentFieldType developmentFieldType) {
		setDevelopment(developmentFieldType, searchByDescription);
	}
    /**
     * Imposta lo sviluppo per il tipo di codice indicato.
     * <p>
     * Con la ricerca per descrizione il documento accetta fino a 60 caratteri,
     * altrimenti la lunghezza è quella dello sviluppo.
     *
     * @param developmentFieldType
     * @param searchByDescription
     */
    public void setDevelopment(final DevelopmentFieldType developmentFieldType, final boolean searchByDescription) {
 	   	this.developmentFieldType = developmentFieldType;
 	   	this.searchByDescription = searchByDescription;
 	   
 	   	development = developmentFieldType == DevelopmentFieldType.ACCOUNT ?
 	    				   	MiscComponent.getAccountDevelopment() :
 	 	    		   		MiscComponent.getSectionDevelopment();
 	   
 	   	if (searchByDescription) {
 		   // Replacing the document drops any text the field held.
 		   setDocument(new TextDocument(60));
 	   	} else {
 		   setDocument(new TextDocument(development.lastIndexOf('S') + 1));
 	   	}
    }
    /**
     * @param developmentFieldType
     */
	public void setDevelopmentFieldType(final DevelopmentFieldType developmentFieldType) {
		this.developmentFieldType = developmentFieldType;
	}
    /**
     * Controlla se il testo di questo componente è maggiore di quello di un altro.
     * 
     * @param developmentField : componente AplDevelopmentField con cui confrontare questo.
     * @return TRUE (questo > altro), FALSE (nullo, questo = altro, questo < altro)
     */
    public boolean isGreater(final AplDevelopmentField developmentField) {
    	// Text is compared as strings, so "9" is greater than "10". A null developmentField
    	// throws.
    	if (getText() != null && developmentField.getText() != null) {
    		if (getText().compareTo(developmentField.getText()) > 0) {
    			return true;
    		}
    	}
    	
    	return false;
    }
	/**
	 * Imposta il testo.
	 *
	 * @param String t.
	 */
	@Override
	public void setText(final String t) {
		super.setText(t);
		
		// Reimposto la proprietà client "bind".
		putClientProperty("bind", false);
	}
    /**
     * @return il codice se numerico, altrimenti null.
     */
    public String getCode() {
	   	String code = getText();
     
	   	return code == null || !isNumeric(code) ? null : code;
    }
   /**
    * Controlla se una stringa non è NULLA e se è numerica.
    * 
    * @param text : stringa da controllare.
    * @return  true se text è non null ed è numerica.
    */
   public static boolean isNumeric(final String text) {
		
		if (text == null) {
			   return false;
		   }
		  
		   for (char c : text.toCharArray()) {
			   if (c < '0' || c > '9') {
				   // Any non-digit except a single '.' makes the text non-numeric; an empty string
				   // counts as numeric.
				   if (c != '.' || text.lastIndexOf('.') != text.indexOf('.')) {
					   return false;
				   }
			   }
		   }
		  
		   return true;
	  }
}
