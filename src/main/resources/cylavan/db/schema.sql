-- Schema of the cylavan database with its seed data. scripts/db-start.sh loads it once, when the
-- schema_version table is missing. Dates are timestamps; the program reads them as epoch
-- milliseconds.

create table schema_version (
	version varchar(20) not null
);

create table app_user (
	id_user serial primary key,
	username varchar(100) not null unique
);

create table setting (
	id_user integer not null references app_user on delete cascade,
	setting_key varchar(200) not null,
	setting_value text,
	primary key (id_user, setting_key)
);

-- A project; id_experiment_type is the type picked on the splash (1 iBeam, 2 3D Lattice).
create table experiment (
	id_experiment serial primary key,
	experiment_name varchar(200) not null,
	images_folder_name varchar(500) not null unique,
	id_experiment_type integer not null,
	date_created timestamp not null default now(),
	date_modified timestamp not null default now()
);

-- Frames are numbered 1..n within their project; 0 intensities mean unset.
create table frame (
	id_frame serial primary key,
	id_experiment integer not null references experiment on delete cascade,
	frame_no integer not null,
	raster_size integer not null default 10,
	y0 integer not null default 100,
	sp integer not null default 100,
	orig_image_file_name varchar(500) not null,
	min_intensity bigint not null default 0,
	max_intensity bigint not null default 0
);

create table frame_algorithm (
	id_frame integer not null references frame on delete cascade,
	algorithm_class_name varchar(500) not null,
	primary key (id_frame, algorithm_class_name)
);

create table roi (
	id_frame integer not null references frame on delete cascade,
	roi_name varchar(200) not null,
	roi_blob bytea,
	primary key (id_frame, roi_name)
);

-- params_name is the hash of the params.
create table fit_params (
	id_params serial primary key,
	id_frame integer not null references frame on delete cascade,
	params_name varchar(100) not null,
	description text,
	model_class_name varchar(500) not null,
	date_created timestamp not null default now(),
	unique (id_frame, params_name)
);

create table fit_params_value (
	id_params integer not null references fit_params on delete cascade,
	param_key varchar(200) not null,
	param_value text,
	param_lbound varchar(100),
	param_ubound varchar(100),
	primary key (id_params, param_key)
);

create table fit_params_algorithm (
	id_params integer not null references fit_params on delete cascade,
	algorithm_class_name varchar(500) not null,
	primary key (id_params, algorithm_class_name)
);

create table result (
	id_result serial primary key,
	id_params integer not null references fit_params on delete cascade,
	alg_name varchar(200),
	mse double precision,
	date_created timestamp not null default now()
);

create table result_detail (
	id_result integer not null references result on delete cascade,
	ordinal integer not null,
	value double precision,
	primary key (id_result, ordinal)
);

create table batch (
	id_batch serial primary key,
	id_frame integer not null references frame on delete cascade,
	batch_name varchar(200) not null,
	date_created timestamp not null default now()
);

-- A params row cannot be deleted while a batch item refers to it; the check waits for the end of
-- the transaction so that deleting a frame or project takes its batches and params together.
-- date_completed is null until the item has run.
create table batch_item (
	id_batch integer not null references batch on delete cascade,
	id_params integer not null references fit_params deferrable initially deferred,
	ordinal integer not null,
	date_completed timestamp,
	primary key (id_batch, id_params)
);

create table palette (
	id_palette serial primary key,
	palette_name varchar(100) not null unique
);

create table palette_color (
	id_palette integer not null references palette on delete cascade,
	ordinal integer not null,
	red integer not null,
	green integer not null,
	blue integer not null,
	primary key (id_palette, ordinal)
);

-- Seed data

insert into schema_version (version) values ('1');

insert into app_user (username) values ('everybody');

insert into palette (palette_name) values ('Alex''s palette'), ('Grayscale');

insert into palette_color (id_palette, ordinal, red, green, blue)
select id_palette, c.ordinal, c.red, c.green, c.blue
from palette, (values
	(0, 0, 0, 128), (1, 0, 0, 255), (2, 0, 128, 255), (3, 0, 255, 255), (4, 128, 255, 128),
	(5, 255, 255, 0), (6, 255, 128, 0), (7, 255, 0, 0), (8, 128, 0, 0)
) as c (ordinal, red, green, blue)
where palette_name = 'Alex''s palette';

insert into palette_color (id_palette, ordinal, red, green, blue)
select id_palette, c.ordinal, c.red, c.green, c.blue
from palette, (values
	(0, 0, 0, 0), (1, 64, 64, 64), (2, 128, 128, 128), (3, 192, 192, 192), (4, 255, 255, 255)
) as c (ordinal, red, green, blue)
where palette_name = 'Grayscale';
