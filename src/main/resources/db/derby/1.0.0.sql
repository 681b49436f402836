-- Esquema de la base de datos de escritorio (Derby): el mismo modelo que db/migration/V1__tcap.sql en el
-- dialecto de Derby. Fija su versión en dbinfo.

CREATE SEQUENCE aer_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE alu_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE asg_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE ast_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE cba_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE cen_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE cer_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE cur_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE exa_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE gru_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE mal_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE mde_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE mer_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE mod_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE not_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE pex_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE pid_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE pre_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE prt_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE res_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE rex_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE rid_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE tem_sequence AS BIGINT START WITH 1;
CREATE SEQUENCE usu_sequence AS BIGINT START WITH 1;

CREATE TABLE alu_imagen (
	id bigint not null,
	imagen blob,
	original blob,
	primary key (id)
);

CREATE TABLE alumno (
	id bigint not null,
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
);

CREATE TABLE alumno_curso (
	alumno_id bigint not null,
	curso_id bigint not null,
	observaciones clob,
	primary key (alumno_id, curso_id)
);

CREATE TABLE asignar_error (
	id bigint not null,
	dni varchar(20),
	identificador varchar(20),
	mensaje clob,
	alumno_id bigint,
	curso_id bigint,
	examen_id bigint,
	nota_id bigint,
	primary key (id)
);

CREATE TABLE asignatura (
	id bigint not null,
	codigo varchar(20) not null,
	nombre varchar(100) not null,
	centro_id bigint not null,
	primary key (id)
);

CREATE TABLE asistencia (
	id bigint not null,
	estado char(1) default '' not null,
	fecha date,
	alumno_id bigint not null,
	curso_id bigint not null,
	primary key (id),
	check (estado IN ('', '1', '0', 'J'))
);

CREATE TABLE cen_imagen (
	id bigint not null,
	imagen blob,
	original blob,
	primary key (id)
);

CREATE TABLE centro (
	id bigint not null,
	codigo varchar(20) not null,
	nombre varchar(100),
	primary key (id)
);

CREATE TABLE codigo_barras (
	id bigint not null,
	final varchar(30) not null,
	inicial varchar(30) not null,
	examen_id bigint not null,
	primary key (id)
);

CREATE TABLE cor_imagen (
	id bigint not null,
	imagen blob,
	original blob,
	primary key (id)
);

CREATE TABLE correccion (
	id bigint not null,
	aciertos integer,
	blancos integer,
	fallos integer,
	modelo integer,
	resultados blob,
	primary key (id)
);

CREATE TABLE corregir_error (
	id bigint not null,
	fichero varchar(1024),
	imagen blob,
	mensaje clob,
	examen_id bigint not null,
	primary key (id)
);

CREATE TABLE curso (
	id bigint not null,
	codigo varchar(20) not null,
	nombre varchar(100),
	asignatura_id bigint not null,
	grupo_id bigint,
	primary key (id)
);

CREATE TABLE etiqueta (
	nombre varchar(60) not null,
	primary key (nombre)
);

CREATE TABLE etiqueta_audit (
	nombre varchar(60) not null,
	revision_id integer not null,
	revision_type smallint,
	primary key (nombre, revision_id)
);

CREATE TABLE examen (
	id bigint not null,
	descripcion varchar(255) not null,
	estado char(1) default 'N' not null,
	fecha date not null,
	curso_id bigint not null,
	primary key (id),
	check (estado IN ('N', 'O', 'C', 'S', 'D', 'E', 'F'))
);

CREATE TABLE formula (
	id bigint not null,
	criterio char(1) not null,
	formula clob,
	invalidado char(1) not null,
	nota_maxima decimal(6,3),
	penalizacion_blancos decimal(6,3),
	penalizacion_fallos decimal(6,3),
	total_preguntas integer default 0 not null,
	primary key (id),
	check (criterio IN ('E', 'P', 'R', 'F', 'A') AND invalidado IN ('E', 'C', 'T'))
);

CREATE TABLE grupo (
	id bigint not null,
	codigo varchar(20) not null,
	image blob,
	nombre varchar(100),
	original blob,
	primary key (id)
);

CREATE TABLE merito (
	id bigint not null,
	codigo varchar(20) not null,
	nombre varchar(255) not null,
	centro_id bigint,
	curso_id bigint,
	primary key (id)
);

CREATE TABLE merito_alumno (
	id bigint not null,
	puntuaciones blob,
	alumno_id bigint not null,
	curso_id bigint not null,
	primary key (id)
);

CREATE TABLE merito_det (
	id bigint not null,
	descripcion varchar(255) not null,
	orden integer,
	puntuacion_maxima decimal(6,3),
	puntuacion_minima decimal(6,3),
	tipo char(1) not null,
	merito_id bigint not null,
	primary key (id),
	check (tipo IN ('C', 'M'))
);

CREATE TABLE modelo_examen (
	id bigint not null,
	codigo integer not null,
	configuracion blob,
	examen_id bigint not null,
	primary key (id)
);

CREATE TABLE nota (
	id bigint not null,
	codigo_barras varchar(30),
	nota decimal(6,3),
	alumno_id bigint not null,
	curso_id bigint not null,
	examen_id bigint not null,
	primary key (id)
);

CREATE TABLE pex_imagen (
	id bigint not null,
	imagen blob,
	original blob,
	primary key (id)
);

CREATE TABLE pid_imagen (
	id bigint not null,
	imagen blob,
	original blob,
	primary key (id)
);

CREATE TABLE pre_imagen (
	id bigint not null,
	imagen blob,
	original blob,
	primary key (id)
);

CREATE TABLE pre_imagen_audit (
	id bigint not null,
	revision_id integer not null,
	revision_type smallint,
	imagen blob,
	original blob,
	primary key (id, revision_id)
);

CREATE TABLE pregunta (
	id bigint not null,
	es_barajar char(1) default 'F' not null,
	es_basica char(1) default 'F' not null,
	cuestion clob not null,
	dificultad integer default 5 not null,
	est_acierto integer default 0 not null,
	est_total integer default 0 not null,
	fecha_modificacion timestamp,
	idioma varchar(2),
	es_latex char(1) default 'F' not null,
	observaciones clob,
	tipo char(1) not null,
	primary key (id),
	check (tipo IN ('T', 'D') AND es_barajar IN ('T', 'F') AND es_latex IN ('T', 'F') AND es_basica IN ('T', 'F'))
);

CREATE TABLE pregunta_audit (
	id bigint not null,
	revision_id integer not null,
	revision_type smallint,
	es_barajar char(1),
	es_barajar_mod boolean,
	es_basica char(1),
	es_basica_mod boolean,
	cuestion clob,
	cuestion_mod boolean,
	dificultad integer,
	dificultad_mod boolean,
	est_acierto integer,
	est_acierto_mod boolean,
	est_total integer,
	est_total_mod boolean,
	fecha_modificacion timestamp,
	fecha_modificacion_mod boolean,
	es_latex char(1),
	es_latex_mod boolean,
	observaciones clob,
	observaciones_mod boolean,
	tipo char(1),
	tipo_mod boolean,
	etiquetas_mod boolean,
	temas_mod boolean,
	imagen_mod boolean,
	primary key (id, revision_id)
);

CREATE TABLE pregunta_criterio (
	pregunta_id bigint not null,
	criterio varchar(255)
);

CREATE TABLE pregunta_en_examen (
	id bigint not null,
	barajar char(1) default 'F' not null,
	comparable varchar(40),
	cuestion clob,
	invalida char(1) default 'F' not null,
	latex char(1) default 'F' not null,
	tipo char(1),
	examen_id bigint not null,
	pregunta_id bigint,
	primary key (id),
	check (barajar IN ('T', 'F') AND latex IN ('T', 'F') AND invalida IN ('T', 'F') AND (tipo IS NULL OR tipo IN ('T', 'D')))
);

CREATE TABLE pregunta_etiqueta (
	pregunta_id bigint not null,
	etiqueta_nombre varchar(60) not null,
	primary key (pregunta_id, etiqueta_nombre)
);

CREATE TABLE pregunta_etiqueta_audit (
	revision_id integer not null,
	pregunta_id bigint not null,
	etiqueta_nombre varchar(60) not null,
	revision_type smallint,
	primary key (revision_id, pregunta_id, etiqueta_nombre)
);

CREATE TABLE pregunta_idioma (
	id bigint not null,
	cuestion clob,
	idioma varchar(2) not null,
	pregunta_id bigint not null,
	primary key (id)
);

CREATE TABLE pregunta_tema (
	id bigint not null,
	orden integer,
	pregunta_id bigint not null,
	tema_id bigint not null,
	primary key (id)
);

CREATE TABLE pregunta_tema_audit (
	id bigint not null,
	revision_id integer not null,
	revision_type smallint,
	orden integer,
	pregunta_id bigint,
	tema_id bigint,
	primary key (id, revision_id)
);

CREATE TABLE rde_imagen (
	id bigint not null,
	imagen blob,
	original blob,
	primary key (id)
);

CREATE TABLE res_imagen (
	id bigint not null,
	imagen blob,
	original blob,
	primary key (id)
);

CREATE TABLE respuesta (
	id bigint not null,
	correcta char(1) default 'F' not null,
	latex char(1) default 'F' not null,
	orden integer,
	texto clob,
	pregunta_id bigint not null,
	primary key (id),
	check (correcta IN ('T', 'F') AND latex IN ('T', 'F'))
);

CREATE TABLE respuesta_desarrollo (
	id bigint not null,
	texto clob,
	primary key (id)
);

CREATE TABLE respuesta_en_examen (
	id bigint not null,
	comparable varchar(40),
	correcta char(1) default 'F' not null,
	invalida char(1) default 'F' not null,
	latex char(1) default 'F' not null,
	texto clob,
	pregunta_en_examen_id bigint not null,
	primary key (id),
	check (correcta IN ('T', 'F') AND latex IN ('T', 'F') AND invalida IN ('T', 'F'))
);

CREATE TABLE respuesta_idioma (
	id bigint not null,
	correcta char(1) default 'F' not null,
	orden integer,
	texto clob,
	pregunta_idioma_id bigint not null,
	primary key (id),
	check (correcta IN ('T', 'F'))
);

CREATE TABLE revision_info (
	id integer not null generated by default as identity,
	timestamp bigint,
	user_name varchar(128),
	primary key (id)
);

CREATE TABLE rex_imagen (
	id bigint not null,
	imagen blob,
	original blob,
	primary key (id)
);

CREATE TABLE rid_imagen (
	id bigint not null,
	imagen blob,
	original blob,
	primary key (id)
);

CREATE TABLE tema (
	id bigint not null,
	capitulo integer not null,
	titulo varchar(255) not null,
	curso_id bigint not null,
	primary key (id)
);

CREATE TABLE usuario (
	id bigint not null,
	admin char(1) default 'F' not null,
	codigo varchar(128) not null,
	primary key (id),
	check (admin IN ('T', 'F'))
);

CREATE TABLE usuario_grupo (
	usuario_id bigint not null,
	grupo_id bigint not null,
	coordinador char(1) default 'F' not null,
	primary key (usuario_id, grupo_id),
	check (coordinador IN ('T', 'F'))
);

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
);
INSERT INTO dbinfo (db_version) VALUES ('1.0.0');
