-- Esquema de TCap en MariaDB (10.3 o posterior). Nombres en snake_case (CamelCaseToUnderscoresNamingStrategy),
-- identificadores por secuencia (con valor por defecto para los INSERT nativos), lógicos en CHAR(1) 'T'/'F',
-- tablas de Envers con sufijo _audit y la versión del esquema en dbinfo.

CREATE SEQUENCE aer_sequence;
CREATE SEQUENCE alu_sequence;
CREATE SEQUENCE asg_sequence;
CREATE SEQUENCE ast_sequence;
CREATE SEQUENCE cba_sequence;
CREATE SEQUENCE cen_sequence;
CREATE SEQUENCE cer_sequence;
CREATE SEQUENCE cur_sequence;
CREATE SEQUENCE exa_sequence;
CREATE SEQUENCE gru_sequence;
CREATE SEQUENCE mal_sequence;
CREATE SEQUENCE mde_sequence;
CREATE SEQUENCE mer_sequence;
CREATE SEQUENCE mod_sequence;
CREATE SEQUENCE not_sequence;
CREATE SEQUENCE pex_sequence;
CREATE SEQUENCE pid_sequence;
CREATE SEQUENCE pre_sequence;
CREATE SEQUENCE prt_sequence;
CREATE SEQUENCE res_sequence;
CREATE SEQUENCE rex_sequence;
CREATE SEQUENCE rid_sequence;
CREATE SEQUENCE tem_sequence;
CREATE SEQUENCE usu_sequence;

CREATE TABLE alu_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) comment='Foto de un alumno' ENGINE=InnoDB;

CREATE TABLE alumno (
	id bigint default (next value for alu_sequence) not null,
	apellidos varchar(150) not null,
	correo varchar(128),
	dni varchar(20) not null,
	enviar_correo char(1) default 'F' not null,
	identificador integer,
	movil varchar(20),
	niu varchar(20),
	nombre varchar(100) not null,
	primary key (id),
	check (enviar_correo IN ('T', 'F'))
) comment='Alumno' ENGINE=InnoDB;

CREATE TABLE alumno_curso (
	alumno_id bigint not null,
	curso_id bigint not null,
	observaciones TEXT,
	primary key (alumno_id, curso_id)
) comment='Matrícula de un alumno en un curso' ENGINE=InnoDB;

CREATE TABLE asignar_error (
	id bigint default (next value for aer_sequence) not null,
	dni varchar(20),
	identificador varchar(20),
	mensaje TEXT,
	alumno_id bigint,
	curso_id bigint,
	examen_id bigint,
	nota_id bigint,
	primary key (id)
) comment='Problema pendiente al asignar identidades' ENGINE=InnoDB;

CREATE TABLE asignatura (
	id bigint default (next value for asg_sequence) not null,
	codigo varchar(20) not null,
	nombre varchar(100) not null,
	centro_id bigint not null,
	primary key (id)
) comment='Asignatura de un centro' ENGINE=InnoDB;

CREATE TABLE asistencia (
	id bigint default (next value for ast_sequence) not null,
	estado char(1) default '' not null,
	fecha date,
	alumno_id bigint not null,
	curso_id bigint not null,
	primary key (id),
	check (estado IN ('', '1', '0', 'J'))
) comment='Control de asistencia por alumno y curso' ENGINE=InnoDB;

CREATE TABLE cen_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) comment='Logotipo de un centro' ENGINE=InnoDB;

CREATE TABLE centro (
	id bigint default (next value for cen_sequence) not null,
	codigo varchar(20) not null,
	nombre varchar(100),
	primary key (id)
) comment='Centro educativo' ENGINE=InnoDB;

CREATE TABLE codigo_barras (
	id bigint default (next value for cba_sequence) not null,
	final varchar(30) not null,
	inicial varchar(30) not null,
	examen_id bigint not null,
	primary key (id)
) comment='Rango de códigos de barras de un examen' ENGINE=InnoDB;

CREATE TABLE cor_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) comment='Imagen de la hoja corregida' ENGINE=InnoDB;

CREATE TABLE correccion (
	id bigint not null,
	aciertos integer,
	blancos integer,
	fallos integer,
	modelo integer,
	resultados LONGBLOB,
	primary key (id)
) comment='Corrección de la hoja de un examen' ENGINE=InnoDB;

CREATE TABLE corregir_error (
	id bigint default (next value for cer_sequence) not null,
	fichero varchar(1024),
	imagen longblob,
	mensaje TEXT,
	examen_id bigint not null,
	primary key (id)
) comment='Fallo corregible de la lectura de una hoja' ENGINE=InnoDB;

CREATE TABLE curso (
	id bigint default (next value for cur_sequence) not null,
	codigo varchar(20) not null,
	nombre varchar(100),
	asignatura_id bigint not null,
	grupo_id bigint,
	primary key (id)
) comment='Curso de una asignatura' ENGINE=InnoDB;

CREATE TABLE etiqueta (
	nombre varchar(60) not null,
	primary key (nombre)
) comment='Etiqueta/s de una pregunta' ENGINE=InnoDB;

CREATE TABLE etiqueta_audit (
	nombre varchar(60) not null,
	revision_id integer not null,
	revision_type tinyint,
	primary key (nombre, revision_id)
) ENGINE=InnoDB;

CREATE TABLE examen (
	id bigint default (next value for exa_sequence) not null,
	descripcion varchar(255) not null,
	estado char(1) default 'N' not null,
	fecha date not null,
	curso_id bigint not null,
	primary key (id),
	check (estado IN ('N', 'O', 'C', 'S', 'D', 'E', 'F'))
) comment='Examen de un curso' ENGINE=InnoDB;

CREATE TABLE formula (
	id bigint not null,
	criterio char(1) not null,
	formula longtext,
	invalidado char(1) not null,
	nota_maxima decimal(6,3),
	penalizacion_blancos decimal(6,3),
	penalizacion_fallos decimal(6,3),
	total_preguntas integer default 0 not null,
	primary key (id),
	check (criterio IN ('E', 'P', 'R', 'F', 'A') AND invalidado IN ('E', 'C', 'T'))
) comment='Cálculo de la nota de un examen' ENGINE=InnoDB;

CREATE TABLE grupo (
	id bigint default (next value for gru_sequence) not null,
	codigo varchar(20) not null,
	image longblob,
	nombre varchar(100),
	original longblob,
	primary key (id)
) comment='Grupo de usuarios' ENGINE=InnoDB;

CREATE TABLE merito (
	id bigint default (next value for mer_sequence) not null,
	codigo varchar(20) not null,
	nombre varchar(255) not null,
	centro_id bigint,
	curso_id bigint,
	primary key (id)
) comment='Baremo de méritos' ENGINE=InnoDB;

CREATE TABLE merito_alumno (
	id bigint default (next value for mal_sequence) not null,
	puntuaciones LONGBLOB,
	alumno_id bigint not null,
	curso_id bigint not null,
	primary key (id)
) comment='Puntuaciones de un alumno en un baremo' ENGINE=InnoDB;

CREATE TABLE merito_det (
	id bigint default (next value for mde_sequence) not null,
	descripcion varchar(255) not null,
	orden integer,
	puntuacion_maxima decimal(6,3),
	puntuacion_minima decimal(6,3),
	tipo char(1) not null,
	merito_id bigint not null,
	primary key (id),
	check (tipo IN ('C', 'M'))
) comment='Concepto de un baremo de méritos' ENGINE=InnoDB;

CREATE TABLE modelo_examen (
	id bigint default (next value for mod_sequence) not null,
	codigo integer not null,
	configuracion LONGBLOB,
	examen_id bigint not null,
	primary key (id)
) comment='Modelo de un examen' ENGINE=InnoDB;

CREATE TABLE nota (
	id bigint default (next value for not_sequence) not null,
	codigo_barras varchar(30),
	nota decimal(6,3),
	alumno_id bigint not null,
	curso_id bigint not null,
	examen_id bigint not null,
	primary key (id)
) comment='Nota de un alumno en un examen' ENGINE=InnoDB;

CREATE TABLE pex_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) comment='Imagen de una pregunta de un examen' ENGINE=InnoDB;

CREATE TABLE pid_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) comment='Imagen de la traducción de una pregunta' ENGINE=InnoDB;

CREATE TABLE pre_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) comment='Imagen de una pregunta' ENGINE=InnoDB;

CREATE TABLE pre_imagen_audit (
	id bigint not null,
	revision_id integer not null,
	revision_type tinyint,
	imagen longblob,
	original longblob,
	primary key (id, revision_id)
) ENGINE=InnoDB;

CREATE TABLE pregunta (
	id bigint default (next value for pre_sequence) not null,
	es_barajar char(1) default 'F' not null,
	es_basica char(1) default 'F' not null,
	cuestion longtext not null,
	dificultad integer default 5 not null,
	est_acierto integer default 0 not null,
	est_total integer default 0 not null,
	fecha_modificacion datetime(6),
	idioma varchar(2),
	es_latex char(1) default 'F' not null,
	observaciones TEXT,
	tipo char(1) not null,
	primary key (id),
	check (tipo IN ('T', 'D') AND es_barajar IN ('T', 'F') AND es_latex IN ('T', 'F') AND es_basica IN ('T', 'F'))
) comment='Pregunta del banco de preguntas' ENGINE=InnoDB;

CREATE TABLE pregunta_audit (
	id bigint not null,
	revision_id integer not null,
	revision_type tinyint,
	es_barajar char(1),
	es_barajar_mod bit,
	es_basica char(1),
	es_basica_mod bit,
	cuestion longtext,
	cuestion_mod bit,
	dificultad integer,
	dificultad_mod bit,
	est_acierto integer,
	est_acierto_mod bit,
	est_total integer,
	est_total_mod bit,
	fecha_modificacion datetime(6),
	fecha_modificacion_mod bit,
	es_latex char(1),
	es_latex_mod bit,
	observaciones TEXT,
	observaciones_mod bit,
	tipo char(1),
	tipo_mod bit,
	etiquetas_mod bit,
	temas_mod bit,
	imagen_mod bit,
	primary key (id, revision_id)
) ENGINE=InnoDB;

CREATE TABLE pregunta_criterio (
	pregunta_id bigint not null,
	criterio varchar(255)
) ENGINE=InnoDB;

CREATE TABLE pregunta_en_examen (
	id bigint default (next value for pex_sequence) not null,
	barajar char(1) default 'F' not null,
	comparable varchar(40),
	cuestion longtext,
	invalida char(1) default 'F' not null,
	latex char(1) default 'F' not null,
	tipo char(1),
	examen_id bigint not null,
	pregunta_id bigint,
	primary key (id),
	check (barajar IN ('T', 'F') AND latex IN ('T', 'F') AND invalida IN ('T', 'F') AND (tipo IS NULL OR tipo IN ('T', 'D')))
) comment='Pregunta copiada en un examen' ENGINE=InnoDB;

CREATE TABLE pregunta_etiqueta (
	pregunta_id bigint not null,
	etiqueta_nombre varchar(60) not null,
	primary key (pregunta_id, etiqueta_nombre)
) ENGINE=InnoDB;

CREATE TABLE pregunta_etiqueta_audit (
	revision_id integer not null,
	pregunta_id bigint not null,
	etiqueta_nombre varchar(60) not null,
	revision_type tinyint,
	primary key (revision_id, pregunta_id, etiqueta_nombre)
) ENGINE=InnoDB;

CREATE TABLE pregunta_idioma (
	id bigint default (next value for pid_sequence) not null,
	cuestion longtext,
	idioma varchar(2) not null,
	pregunta_id bigint not null,
	primary key (id)
) comment='Traducción de una pregunta' ENGINE=InnoDB;

CREATE TABLE pregunta_tema (
	id bigint default (next value for prt_sequence) not null,
	orden integer,
	pregunta_id bigint not null,
	tema_id bigint not null,
	primary key (id)
) comment='Pregunta en un tema' ENGINE=InnoDB;

CREATE TABLE pregunta_tema_audit (
	id bigint not null,
	revision_id integer not null,
	revision_type tinyint,
	orden integer,
	pregunta_id bigint,
	tema_id bigint,
	primary key (id, revision_id)
) ENGINE=InnoDB;

CREATE TABLE rde_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) comment='Imagen de la respuesta de desarrollo de una pregunta' ENGINE=InnoDB;

CREATE TABLE res_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) comment='Imagen de una respuesta' ENGINE=InnoDB;

CREATE TABLE respuesta (
	id bigint default (next value for res_sequence) not null,
	correcta char(1) default 'F' not null,
	latex char(1) default 'F' not null,
	orden integer,
	texto longtext,
	pregunta_id bigint not null,
	primary key (id),
	check (correcta IN ('T', 'F') AND latex IN ('T', 'F'))
) comment='Respuesta de una pregunta' ENGINE=InnoDB;

CREATE TABLE respuesta_desarrollo (
	id bigint not null,
	texto longtext,
	primary key (id)
) comment='Respuesta modelo de una pregunta de desarrollo' ENGINE=InnoDB;

CREATE TABLE respuesta_en_examen (
	id bigint default (next value for rex_sequence) not null,
	comparable varchar(40),
	correcta char(1) default 'F' not null,
	invalida char(1) default 'F' not null,
	latex char(1) default 'F' not null,
	texto longtext,
	pregunta_en_examen_id bigint not null,
	primary key (id),
	check (correcta IN ('T', 'F') AND latex IN ('T', 'F') AND invalida IN ('T', 'F'))
) comment='Respuesta copiada en un examen' ENGINE=InnoDB;

CREATE TABLE respuesta_idioma (
	id bigint default (next value for rid_sequence) not null,
	correcta char(1) default 'F' not null,
	orden integer,
	texto longtext,
	pregunta_idioma_id bigint not null,
	primary key (id),
	check (correcta IN ('T', 'F'))
) comment='Traducción de una respuesta' ENGINE=InnoDB;

CREATE TABLE revision_info (
	id integer not null auto_increment,
	timestamp bigint,
	user_name varchar(128),
	primary key (id)
) ENGINE=InnoDB;

CREATE TABLE rex_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) comment='Imagen de una respuesta de un examen' ENGINE=InnoDB;

CREATE TABLE rid_imagen (
	id bigint not null,
	imagen longblob,
	original longblob,
	primary key (id)
) comment='Imagen de la traducción de una respuesta' ENGINE=InnoDB;

CREATE TABLE tema (
	id bigint default (next value for tem_sequence) not null,
	capitulo integer not null,
	titulo varchar(255) not null,
	curso_id bigint not null,
	primary key (id)
) comment='Tema de un curso' ENGINE=InnoDB;

CREATE TABLE usuario (
	id bigint default (next value for usu_sequence) not null,
	admin char(1) default 'F' not null,
	codigo varchar(128) not null,
	primary key (id),
	check (admin IN ('T', 'F'))
) comment='Usuario de la aplicación' ENGINE=InnoDB;

CREATE TABLE usuario_grupo (
	usuario_id bigint not null,
	grupo_id bigint not null,
	coordinador char(1) default 'F' not null,
	primary key (usuario_id, grupo_id),
	check (coordinador IN ('T', 'F'))
) ENGINE=InnoDB;

ALTER TABLE asistencia ADD CONSTRAINT ast_unq_acf UNIQUE (alumno_id, curso_id, fecha);
ALTER TABLE alumno ADD CONSTRAINT alu_unq_dni UNIQUE (dni);
ALTER TABLE alumno ADD CONSTRAINT alu_unq_identificador UNIQUE (identificador);
ALTER TABLE alumno ADD CONSTRAINT alu_unq_niu UNIQUE (niu);
ALTER TABLE alumno ADD CONSTRAINT alu_unq_correo UNIQUE (correo);
ALTER TABLE asignatura ADD CONSTRAINT asg_unq_centro_codigo UNIQUE (centro_id, codigo);
ALTER TABLE centro ADD CONSTRAINT cen_unq_codigo UNIQUE (codigo);
ALTER TABLE grupo ADD CONSTRAINT gru_unq_codigo UNIQUE (codigo);
ALTER TABLE merito ADD CONSTRAINT mer_unq_codigo_curso UNIQUE (codigo, curso_id);
ALTER TABLE modelo_examen ADD CONSTRAINT mod_unq_examen_codigo UNIQUE (examen_id, codigo);
ALTER TABLE nota ADD CONSTRAINT not_unq_alumno_curso_examen UNIQUE (alumno_id, curso_id, examen_id);
ALTER TABLE pregunta_idioma ADD CONSTRAINT pid_unq_pregunta_idioma UNIQUE (pregunta_id, idioma);
ALTER TABLE pregunta_tema ADD CONSTRAINT prt_unq_pregunta_tema UNIQUE (pregunta_id, tema_id);
ALTER TABLE tema ADD CONSTRAINT tem_unq_curso_capitulo UNIQUE (curso_id, capitulo);
ALTER TABLE usuario ADD CONSTRAINT usu_unq_codigo UNIQUE (codigo);
ALTER TABLE alu_imagen ADD CONSTRAINT alu_imagen_fk_alumno FOREIGN KEY (id) REFERENCES alumno (id) ON DELETE CASCADE;
ALTER TABLE alumno_curso ADD CONSTRAINT alc_fk_alumno FOREIGN KEY (alumno_id) REFERENCES alumno (id);
ALTER TABLE alumno_curso ADD CONSTRAINT alc_fk_curso FOREIGN KEY (curso_id) REFERENCES curso (id);
ALTER TABLE asistencia ADD CONSTRAINT ast_fk_alumno_curso FOREIGN KEY (alumno_id, curso_id) REFERENCES alumno_curso (alumno_id, curso_id);
ALTER TABLE asignar_error ADD CONSTRAINT aer_fk_alumno FOREIGN KEY (alumno_id) REFERENCES alumno (id);
ALTER TABLE asignar_error ADD CONSTRAINT aer_fk_curso FOREIGN KEY (curso_id) REFERENCES curso (id);
ALTER TABLE asignar_error ADD CONSTRAINT aer_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id) ON DELETE CASCADE;
ALTER TABLE asignar_error ADD CONSTRAINT aer_fk_nota FOREIGN KEY (nota_id) REFERENCES nota (id) ON DELETE CASCADE;
ALTER TABLE asignatura ADD CONSTRAINT asg_fk_centro FOREIGN KEY (centro_id) REFERENCES centro (id);
ALTER TABLE cen_imagen ADD CONSTRAINT cen_imagen_fk_centro FOREIGN KEY (id) REFERENCES centro (id) ON DELETE CASCADE;
ALTER TABLE codigo_barras ADD CONSTRAINT cba_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE cor_imagen ADD CONSTRAINT cor_imagen_fk_correccion FOREIGN KEY (id) REFERENCES correccion (id) ON DELETE CASCADE;
ALTER TABLE correccion ADD CONSTRAINT cor_fk_nota FOREIGN KEY (id) REFERENCES nota (id) ON DELETE CASCADE;
ALTER TABLE corregir_error ADD CONSTRAINT cer_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id) ON DELETE CASCADE;
ALTER TABLE curso ADD CONSTRAINT cur_fk_asignatura FOREIGN KEY (asignatura_id) REFERENCES asignatura (id);
ALTER TABLE curso ADD CONSTRAINT cur_fk_grupo FOREIGN KEY (grupo_id) REFERENCES grupo (id);
ALTER TABLE etiqueta_audit ADD CONSTRAINT etiqueta_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE examen ADD CONSTRAINT exa_fk_curso FOREIGN KEY (curso_id) REFERENCES curso (id);
ALTER TABLE formula ADD CONSTRAINT for_fk_examen FOREIGN KEY (id) REFERENCES examen (id);
ALTER TABLE merito ADD CONSTRAINT mer_fk_centro FOREIGN KEY (centro_id) REFERENCES centro (id);
ALTER TABLE merito ADD CONSTRAINT mer_fk_curso FOREIGN KEY (curso_id) REFERENCES curso (id);
ALTER TABLE merito_alumno ADD CONSTRAINT mal_fk_alumno_curso FOREIGN KEY (alumno_id, curso_id) REFERENCES alumno_curso (alumno_id, curso_id);
ALTER TABLE merito_det ADD CONSTRAINT mde_fk_merito FOREIGN KEY (merito_id) REFERENCES merito (id) ON DELETE CASCADE;
ALTER TABLE modelo_examen ADD CONSTRAINT mod_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE nota ADD CONSTRAINT not_fk_alumno_curso FOREIGN KEY (alumno_id, curso_id) REFERENCES alumno_curso (alumno_id, curso_id);
ALTER TABLE nota ADD CONSTRAINT not_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id) ON DELETE CASCADE;
ALTER TABLE pex_imagen ADD CONSTRAINT pex_imagen_fk_pregunta_en_examen FOREIGN KEY (id) REFERENCES pregunta_en_examen (id) ON DELETE CASCADE;
ALTER TABLE pid_imagen ADD CONSTRAINT pid_imagen_fk_pregunta_idioma FOREIGN KEY (id) REFERENCES pregunta_idioma (id) ON DELETE CASCADE;
ALTER TABLE pre_imagen ADD CONSTRAINT pre_imagen_fk_pregunta FOREIGN KEY (id) REFERENCES pregunta (id) ON DELETE CASCADE;
ALTER TABLE pre_imagen_audit ADD CONSTRAINT pre_imagen_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE pregunta_audit ADD CONSTRAINT pregunta_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE pregunta_criterio ADD CONSTRAINT pregunta_criterio_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id) ON DELETE CASCADE;
ALTER TABLE pregunta_en_examen ADD CONSTRAINT pex_fk_examen FOREIGN KEY (examen_id) REFERENCES examen (id);
ALTER TABLE pregunta_en_examen ADD CONSTRAINT pex_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id) ON DELETE SET NULL;
ALTER TABLE pregunta_etiqueta ADD CONSTRAINT pregunta_etiqueta_fk_etiqueta FOREIGN KEY (etiqueta_nombre) REFERENCES etiqueta (nombre);
ALTER TABLE pregunta_etiqueta ADD CONSTRAINT pregunta_etiqueta_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id) ON DELETE CASCADE;
ALTER TABLE pregunta_etiqueta_audit ADD CONSTRAINT pregunta_etiqueta_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE pregunta_idioma ADD CONSTRAINT pid_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id) ON DELETE CASCADE;
ALTER TABLE pregunta_tema ADD CONSTRAINT prt_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id) ON DELETE CASCADE;
ALTER TABLE pregunta_tema ADD CONSTRAINT prt_fk_tema FOREIGN KEY (tema_id) REFERENCES tema (id);
ALTER TABLE pregunta_tema_audit ADD CONSTRAINT pregunta_tema_audit_fk_revision FOREIGN KEY (revision_id) REFERENCES revision_info (id);
ALTER TABLE rde_imagen ADD CONSTRAINT rde_imagen_fk_respuesta_desarrollo FOREIGN KEY (id) REFERENCES respuesta_desarrollo (id) ON DELETE CASCADE;
ALTER TABLE res_imagen ADD CONSTRAINT res_imagen_fk_respuesta FOREIGN KEY (id) REFERENCES respuesta (id) ON DELETE CASCADE;
ALTER TABLE respuesta ADD CONSTRAINT res_fk_pregunta FOREIGN KEY (pregunta_id) REFERENCES pregunta (id) ON DELETE CASCADE;
ALTER TABLE respuesta_desarrollo ADD CONSTRAINT rde_fk_pregunta FOREIGN KEY (id) REFERENCES pregunta (id) ON DELETE CASCADE;
ALTER TABLE respuesta_en_examen ADD CONSTRAINT rex_fk_pregunta_en_examen FOREIGN KEY (pregunta_en_examen_id) REFERENCES pregunta_en_examen (id);
ALTER TABLE respuesta_idioma ADD CONSTRAINT rid_fk_pregunta_idioma FOREIGN KEY (pregunta_idioma_id) REFERENCES pregunta_idioma (id) ON DELETE CASCADE;
ALTER TABLE rex_imagen ADD CONSTRAINT rex_imagen_fk_respuesta_en_examen FOREIGN KEY (id) REFERENCES respuesta_en_examen (id) ON DELETE CASCADE;
ALTER TABLE rid_imagen ADD CONSTRAINT rid_imagen_fk_respuesta_idioma FOREIGN KEY (id) REFERENCES respuesta_idioma (id) ON DELETE CASCADE;
ALTER TABLE tema ADD CONSTRAINT tem_fk_curso FOREIGN KEY (curso_id) REFERENCES curso (id);
ALTER TABLE usuario_grupo ADD CONSTRAINT usuario_grupo_fk_grupo FOREIGN KEY (grupo_id) REFERENCES grupo (id) ON DELETE CASCADE;
ALTER TABLE usuario_grupo ADD CONSTRAINT usuario_grupo_fk_usuario FOREIGN KEY (usuario_id) REFERENCES usuario (id) ON DELETE CASCADE;

-- Versión del esquema
CREATE TABLE dbinfo (
	db_version varchar(20) not null
) comment='Versión del esquema' ENGINE=InnoDB;
INSERT INTO dbinfo (db_version) VALUES ('1.0.0');
