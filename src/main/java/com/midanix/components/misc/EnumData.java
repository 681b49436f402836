package com.midanix.components.misc;

import java.util.LinkedHashMap;

import lombok.Generated;
import lombok.Getter;

/**
 * Enumeraciones diversas para usar en componentes
 */
public class EnumData {

	/**
	 * Provincias
	 */
	public enum Provincia {

		//<editor-fold defaultstate="collapsed" desc="Provincias">
		P01("01", "Álava"),
		P02("02", "Albacete"),
		P03("03", "Alicante"),
		P04("04", "Almería"),

		P05("05", "Ávila"),
		P06("06", "Badajoz"),
		P07("07", "Illes Balears"),
		P08("08", "Barcelona"),

		P09("09", "Burgos"),
		P10("10", "Cáceres"),
		P11("11", "Cádiz"),
		P12("12", "Castellón"),

		P13("13", "Ciudad Real"),
		P14("14", "Córdoba"),
		P15("15", "Coruña"),
		P16("16", "Cuenca"),

		P17("17", "Girona"),
		P18("18", "Granada"),
		P19("19", "Guadalajara"),
		P20("20", "Guipuzcoa"),

		P21("21", "Huelva"),
		P22("22", "Huesca"),
		P23("23", "Jaén"),
		P24("24", "León"),

		P25("25", "Lleida"),
		P26("26", "La Rioja"),
		P27("27", "Lugo"),
		P28("28", "Madrid"),

		P29("29", "Málaga"),
		P30("30", "Murcia"),
		P31("31", "Navarra"),
		P32("32", "Ourense"),

		P33("33", "Asturias"),
		P34("34", "Palencia"),
		P35("35", "Las Palmas"),
		P36("36", "Pontevedra"),

		P37("37", "Salamanca"),
		P38("38", "S.C. Tenerife"),
		P39("39", "Cantabria"),
		P40("40", "Segovia"),

		P41("41", "Sevilla"),
		P42("42", "Soria"),
		P43("43", "Tarragona"),
		P44("44", "Teruel"),

		P45("45", "Toledo"),
		P46("46", "Valencia"),
		P47("47", "Valladolid"),
		P48("48", "Vizcaya"),

		P49("49", "Zamora"),
		P50("50", "Zaragoza"),
		P51("51", "Ceuta"),
		P52("52", "Melilla"),

		P99("99", " ");
		// </editor-fold>
		/**
		 * Código de 2 caracteres de la provincia
		 */
		@Getter
        private final String codigo;
		/**
		 * Descripción de la Provincia
		 */
		@Getter
        private final String text;

		/**
		 * Constructor privado de elemento único
		 *
		 * @param test Etiqueta de la provincia
		 * @param codigo Código de 2 caracteres de la provincia
		 */
		@Generated
        private Provincia(final String codigo, final String test) {
			this.codigo = codigo;
			text = test;
		}

		/**
		 * Obtiene una provincia basándose en su código
		 *
		 * @param codigo Código de la provincia (2 caracteres)
		 * @return Provincia encontrada
		 */
		public static Provincia get(final String codigo) {
			for (Provincia p : values()) {
				if (p.codigo.equals(codigo)) {
					return p;
				}
			}
			return null;
		}
	}

	/**
	 * Países con su código de 2 caracteres
	 */
	public enum Pais {
		// <editor-fold defaultstate="collapsed" desc="Países">

		PAF("AF", "Afganistán"),
		PAL("AL", "Albania"),
		PDE("DE", "Alemania"),
		PAD("AD", "Andorra"),
		PAO("AO", "Angola"),
		PAI("AI", "Anguila"),
		PAQ("AQ", "Antártida"),
		PAG("AG", "Antigua y Barbuda"),
		PSA("SA", "Arabia Saudí"),
		PDZ("DZ", "Argelia"),
		PAR("AR", "Argentina"),
		PAM("AM", "Armenia"),
		PAW("AW", "Aruba"),
		PAU("AU", "Australia"),
		PAT("AT", "Austria"),
		PAZ("AZ", "Azerbaiyán"),
		PBS("BS", "Bahamas"),
		PBH("BH", "Bahréin"),
		PBD("BD", "Bangladesh"),
		PBB("BB", "Barbados"),
		PBE("BE", "Bélgica"),
		PBZ("BZ", "Belice"),
		PBJ("BJ", "Benín"),
		PBM("BM", "Bermudas"),
		PBY("BY", "Bielorrusia"),
		PBO("BO", "Bolivia"),
		PBA("BA", "Bosnia-Herzegovina"),
		PBW("BW", "Botsuana"),
		PBV("BV", "Bouvet, Isla"),
		PBR("BR", "Brasil"),
		PBN("BN", "Brunéi"),
		PBG("BG", "Bulgaria"),
		PBF("BF", "Burkina Faso"),
		PBI("BI", "Burundi"),
		PBT("BT", "Bután"),
		PCV("CV", "Cabo Verde, República de"),
		PKY("KY", "Caimán, Islas"),
		PKH("KH", "Camboya"),
		PCM("CM", "Camerún"),
		PCA("CA", "Canadá"),
		PCF("CF", "Centroafricana, República"),
		PCC("CC", "Cocos, Isla de"),
		PCO("CO", "Colombia"),
		PKM("KM", "Comoras"),
		PCG("CG", "Congo"),
		PCD("CD", "Congo, República Democrática del"),
		PCK("CK", "Cook, Islas"),
		PKP("KP", "Corea del Norte"),
		PKR("KR", "Corea del Sur"),
		PCI("CI", "Costa de Marfil"),
		PCR("CR", "Costa Rica"),
		PHR("HR", "Croacia"),
		PCU("CU", "Cuba"),
		PTD("TD", "Chad"),
		PCZ("CZ", "Checa, República"),
		PCL("CL", "Chile"),
		PCN("CN", "China"),
		PCY("CY", "Chipre"),
		PDK("DK", "Dinamarca"),
		PDM("DM", "Dominica"),
		PDO("DO", "Dominicana, República"),
		PEC("EC", "Ecuador"),
		PEG("EG", "Egipto"),
		PAE("AE", "Emiratos Árabes Unidos"),
		PER("ER", "Eritrea"),
		PSK("SK", "Eslovaquia"),
		PSI("SI", "Eslovenia"),
		PES("ES", "España"),
		PUS("US", "Estados Unidos de América"),
		PEE("EE", "Estonia"),
		PET("ET", "Etiopía"),
		PFO("FO", "Feroe, Islas"),
		PPH("PH", "Filipinas"),
		PFI("FI", "Finlandia"),
		PFJ("FJ", "Fiyi"),
		PFR("FR", "Francia"),
		PGA("GA", "Gabón"),
		PGM("GM", "Gambia"),
		PGE("GE", "Georgia"),
		PGS("GS", "Georgia del Sur y las Islas Sandwich del Sur"),
		PGH("GH", "Ghana"),
		PGI("GI", "Gibraltar"),
		PGD("GD", "Granada"),
		PGR("GR", "Grecia"),
		PGL("GL", "Groenlandia"),
		PGU("GU", "Guam"),
		PGT("GT", "Guatemala"),
		PGG("GG", "Guernesey"),
		PGN("GN", "Guinea"),
		PGQ("GQ", "Guinea Ecuatorial"),
		PGW("GW", "Guinea-Bissau"),
		PGY("GY", "Guyana"),
		PHT("HT", "Haití"),
		PHM("HM", "Heard y Mcdonald, Islas"),
		PHN("HN", "Honduras"),
		PHK("HK", "Hong-Kong"),
		PHU("HU", "Hungría"),
		PIN("IN", "India"),
		PID("ID", "Indonesia"),
		PIR("IR", "Irán"),
		PIQ("IQ", "Iraq"),
		PIE("IE", "Irlanda"),
		PIM("IM", "Isla de Man"),
		PIS("IS", "Islandia"),
		PIL("IL", "Israel"),
		PIT("IT", "Italia"),
		PJM("JM", "Jamaica"),
		PJP("JP", "Japón"),
		PJE("JE", "Jersey"),
		PJO("JO", "Jordania"),
		PKZ("KZ", "Kazajstán"),
		PKE("KE", "Kenia"),
		PKG("KG", "Kirguistán"),
		PKI("KI", "Kiribati"),
		PKW("KW", "Kuwait"),
		PLA("LA", "Laos"),
		PLS("LS", "Lesotho"),
		PLV("LV", "Letonia"),
		PLB("LB", "Líbano"),
		PLR("LR", "Liberia"),
		PLY("LY", "Libia"),
		PLI("LI", "Liechtenstein"),
		PLT("LT", "Lituania"),
		PLU("LU", "Luxemburgo"),
		PXG("XG", "Luxemburgo"),
		PMO("MO", "Macao"),
		PMK("MK", "Macedonia"),
		PMG("MG", "Madagascar"),
		PMY("MY", "Malasia"),
		PMW("MW", "Malawi"),
		PMV("MV", "Maldivas"),
		PML("ML", "Mali"),
		PMT("MT", "Malta"),
		PFK("FK", "Malvinas, Islas (Falklands)"),
		PMP("MP", "Marianas del Norte, Islas"),
		PMA("MA", "Marruecos"),
		PMH("MH", "Marshall, Islas"),
		PMU("MU", "Mauricio"),
		PMR("MR", "Mauritania"),
		PYT("YT", "Mayotte"),
		PUM("UM", "Menores alejadas de los EE.UU, Islas"),
		PMX("MX", "México"),
		PFM("FM", "Micronesia, Federación de Estados de"),
		PMD("MD", "Moldavia"),
		PMC("MC", "Mónaco"),
		PMN("MN", "Mongolia"),
		PMS("MS", "Montserrat"),
		PMZ("MZ", "Mozambique"),
		PMM("MM", "Myanmar"),
		PNA("NA", "Namibia"),
		PNR("NR", "Nauru"),
		PCX("CX", "Navidad, Isla"),
		PNP("NP", "Nepal"),
		PNI("NI", "Nicaragua"),
		PNE("NE", "Níger"),
		PNG("NG", "Nigeria"),
		PNU("NU", "Niue, Isla"),
		PNF("NF", "Norfolk, Isla"),
		PNO("NO", "Noruega"),
		PNC("NC", "Nueva Caledonia"),
		PNZ("NZ", "Nueva Zelanda"),
		PIO("IO", "Océano Índico, Territorio Británico del"),
		POM("OM", "Omán"),
		PNL("NL", "Países Bajos"),
		PPK("PK", "Pakistán"),
		PPW("PW", "Palau"),
		PPA("PA", "Panamá"),
		PPG("PG", "Papúa Nueva Guinea"),
		PPY("PY", "Paraguay"),
		PPE("PE", "Perú"),
		PPN("PN", "Pitcairn"),
		PPF("PF", "Polinesia Francesa"),
		PPL("PL", "Polonia"),
		PPT("PT", "Portugal"),
		PPR("PR", "Puerto Rico"),
		PQA("QA", "Qatar"),
		PGB("GB", "Reino Unido"),
		PRW("RW", "Ruanda"),
		PRO("RO", "Rumanía"),
		PRU("RU", "Rusia"),
		PSB("SB", "Salomón, Islas"),
		PSV("SV", "Salvador, El"),
		PWS("WS", "Samoa"),
		PAS("AS", "Samoa Americana"),
		PKN("KN", "San Cristóbal y Nieves"),
		PSM("SM", "San Marino"),
		PSX("SX", "San Martín"),
		PPM("PM", "San Pedro y Miquelón"),
		PVC("VC", "San Vicente y Las Granadinas"),
		PSH("SH", "Santa Elena"),
		PLC("LC", "Santa Lucía"),
		PST("ST", "Santo Tomé y Príncipe"),
		PSN("SN", "Senegal"),
		PCS("CS", "Serbia"),
		PSC("SC", "Seychelles"),
		PSL("SL", "Sierra Leona"),
		PSG("SG", "Singapur"),
		PSY("SY", "Siria (República Árabe)"),
		PSO("SO", "Somalia"),
		PLK("LK", "Sri Lanka"),
		PSZ("SZ", "Suazilandia"),
		PZA("ZA", "Sudáfrica"),
		PSD("SD", "Sudán"),
		PSS("SS", "Sudán del Sur"),
		PZE("SE", "Suecia"),
		PCH("CH", "Suiza"),
		PSR("SR", "Surinam"),
		PTH("TH", "Tailandia"),
		PTW("TW", "Taiwán"),
		PTZ("TZ", "Tanzania (República Unida de)"),
		PTJ("TJ", "Tayikistán"),
		PPS("PS", "Territorio Palestino Ocupado"),
		PTF("TF", "Tierras Australes Francesas"),
		PTL("TL", "Timor Leste"),
		PTG("TG", "Togo"),
		PTK("TK", "Tokelau, Islas"),
		PTO("TO", "Tonga"),
		PTT("TT", "Trinidad y Tobago"),
		PTN("TN", "Túnez"),
		PTC("TC", "Turcas y Caicos, Islas"),
		PTM("TM", "Turkmenistán"),
		PTR("TR", "Turquía"),
		PTV("TV", "Tuvalu"),
		PUA("UA", "Ucrania"),
		PUG("UG", "Uganda"),
		PUY("UY", "Uruguay"),
		PUZ("UZ", "Uzbekistán"),
		PVU("VU", "Vanuatu"),
		PVA("VA", "Vaticano, Ciudad del"),
		PVE("VE", "Venezuela"),
		PVN("VN", "Vietnam"),
		PVG("VG", "Vírgenes Británicas, Islas"),
		PVI("VI", "Vírgenes de los EE.UU, Islas"),
		PWF("WF", "Wallis y Futuna, Islas"),
		PYE("YE", "Yemen"),
		PDJ("DJ", "Yibuti"),
		PZM("ZM", "Zambia"),
		PZW("ZW", "Zimbabwe");
		// </editor-fold>
		/**
		 * Código del país
		 */
		@Getter
        private final String codigo;
		/**
		 * Nombre del país
		 */
		@Getter
        private final String text;

		/**
		 * Constructor privado de país
		 *
		 * @param codigo Código del país
		 * @param text Nombre del país
		 */
		@Generated
        private Pais(final String codigo, final String text) {
			this.codigo = codigo;
			this.text = text;
		}

		/**
		 * Recupera un país a partir del código de 2 caracteres
		 *
		 * @param codigo Código de 2 caracteres del país
		 * @return País correspondiente al código indicado
		 */
		public static Pais get(final String codigo) {
			for (Pais p : values()) {
				if (p.codigo.equals(codigo)) {
					return p;
				}
			}
			return null;
		}
	}

	/**
	 * Formatos de listado admitidos por la aplicación
	 */
	public enum FormatoListado {

		/**
		 * Formato de documento de Acrobat
		 */
		PDF,
		/**
		 * Formato de documento de Word
		 */
		DOCX,
		/**
		 * Formato de texto
		 */
		TXT,
		/**
		 * Formato de hojas de cálculo de Excel
		 */
		XLSX,
		/**
		 * Formato de documento de Open Office
		 */
		ODT,
		/**
		 * Formato de hoja de cálculo de Open Office
		 */
		ODS,
		/**
		 * Formato de presentación de Powerpoint
		 */
		PPTX,
		/**
		 * Formato de preguntas de Moodle
		 */
		GIFT;

		/**
		 * Obtiene la extensión utilizada para cada formato de listado
		 *
		 * @return Extensión utilizada para cada formato de listado
		 */
		public String getExtension() {
			return name().toLowerCase(Misc.getLocale());
		}

		/**
		 * Obtiene un <code>FormatoListado</code> a partir de la cadena
		 * correspondiente al formato
		 *
		 * @param format Cadena correspondiente al formato del listado
		 * @return FormatoListado encontrado
		 */
		public static FormatoListado get(final String format) {
			for (FormatoListado f : values()) {
				if (f.getExtension().equals(format)) {
					return f;
				}
			}
			return null;
		}

		/**
		 * Obtiene el nombre del formato de listado
		 *
		 * @return Nombre traducido para el formato de listado
		 */
		public String getText() {
			return Misc.getComponentBundle("FormatoListado." + name());
		}

		/**
		 * Obtiene el mapa de <code>mapFiltros</code> a partir del listado de
		 * formatos
		 *
		 * @return Mapa de <code>mapFiltros</code> correspondiente a los
		 * formatos de listado
		 */
		public static LinkedHashMap<String, String[]> getFiltersMap() {
			LinkedHashMap<String, String[]> map = new LinkedHashMap<>();
			for (FormatoListado aux : values()) {
				map.put(aux.getText(), new String[]{aux.getExtension()});
			}
			return map;
		}
	}

	/**
	 * Días de la semana
	 */
	public enum Dia {

		/**
		 * Día de la semana
		 */
		LUNES,
		MARTES,
		MIERCOLES,
		JUEVES,
		VIERNES,
		SABADO,
		DOMINGO;

		/**
		 * Obtiene el texto del día de la semana
		 *
		 * @return Texto del día de la semana
		 */
		public String getText() {
			return Misc.getComponentBundle("Dia." + name());
		}
	}
}
