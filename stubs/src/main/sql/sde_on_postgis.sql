-- Stand-in for the maker's PostgreSQL geometry extension (schema sde, type sde.st_geometry), which
-- no registry serves. Written for this project from its callers (the PostgreSQL connector's SDE
-- branches): the type is a domain over PostGIS geometry, and every function hands its work on to
-- PostGIS. SDE srids are PostGIS srids: a known WKID is used as it is, and a spatial reference
-- known only by its WKT gets a new srid from sde.sde_sref_def_insert, registered in both
-- public.sde_spatial_references and public.spatial_ref_sys. Every statement can be run again.
CREATE EXTENSION IF NOT EXISTS postgis;
CREATE SCHEMA IF NOT EXISTS sde;
-- The connector calls some of the extension's functions unqualified (st_geometry_release, st_distance,
-- st_linestring), so the database's search path ends with sde; PostGIS's own functions, earlier in
-- the path, keep their names.
DO $$
BEGIN
  EXECUTE format('ALTER DATABASE %I SET search_path = "$user", public, sde', current_database());
END
$$;

-- The release of the extension, major.minor.index.
CREATE OR REPLACE FUNCTION sde.st_geometry_release() RETURNS text
  LANGUAGE sql IMMUTABLE PARALLEL SAFE AS $$ SELECT '1.0.0'::text $$;

DO $$
BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace
                 WHERE n.nspname = 'sde' AND t.typname = 'st_geometry') THEN
    CREATE DOMAIN sde.st_geometry AS public.geometry;
  END IF;
END
$$;

-- Spatial references: the grid parameters the connector computes and reads back by srid.
CREATE TABLE IF NOT EXISTS public.sde_spatial_references (
  srid integer PRIMARY KEY,
  description text,
  auth_name text,
  auth_srid integer,
  falsex numeric, falsey numeric, xyunits numeric,
  falsez numeric, zunits numeric,
  falsem numeric, munits numeric,
  xycluster_tol numeric, zcluster_tol numeric, mcluster_tol numeric,
  object_flags integer,
  srtext text NOT NULL,
  cs_id integer
);

-- Every srid a geometry can carry, as the catalog reads it (unqualified, through the search path).
CREATE OR REPLACE VIEW public.st_spatial_references AS
  SELECT srid, auth_name AS organization, auth_srid AS cs_id, srtext AS definition
  FROM public.spatial_ref_sys;

CREATE OR REPLACE FUNCTION sde.sde_sref_def_insert(p_srid integer, p_falsex numeric, p_falsey numeric,
    p_xyunits numeric, p_falsez numeric, p_zunits numeric, p_falsem numeric, p_munits numeric,
    p_srtext text, p_description text, p_auth_name text, p_auth_srid integer, p_object_flags integer,
    p_xycluster_tol numeric, p_zcluster_tol numeric, p_mcluster_tol numeric)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
  new_srid integer := p_srid;
BEGIN
  -- One definition at a time, so two callers never draw the same srid.
  LOCK TABLE public.sde_spatial_references IN EXCLUSIVE MODE;
  IF new_srid IS NULL OR new_srid = 0 THEN
    SELECT greatest(300000, max(srid) + 1) INTO new_srid
    FROM (SELECT srid FROM public.spatial_ref_sys WHERE srid BETWEEN 300000 AND 399999
          UNION ALL SELECT srid FROM public.sde_spatial_references) s;
  END IF;
  INSERT INTO public.sde_spatial_references (srid, description, auth_name, auth_srid, falsex, falsey,
      xyunits, falsez, zunits, falsem, munits, xycluster_tol, zcluster_tol, mcluster_tol,
      object_flags, srtext, cs_id)
    VALUES (new_srid, p_description, p_auth_name, nullif(p_auth_srid, 0), p_falsex, p_falsey,
      p_xyunits, p_falsez, p_zunits, p_falsem, p_munits, p_xycluster_tol, p_zcluster_tol,
      p_mcluster_tol, p_object_flags, p_srtext, p_auth_srid);
  -- PostGIS transforms through auth_name/auth_srid when they name a known system, else the WKT.
  INSERT INTO public.spatial_ref_sys (srid, auth_name, auth_srid, srtext)
    VALUES (new_srid, nullif(p_auth_name, ''), nullif(p_auth_srid, 0), p_srtext)
    ON CONFLICT (srid) DO NOTHING;
  RETURN new_srid;
END
$$;

-- Constructors
CREATE OR REPLACE FUNCTION sde.st_geometry(wkt text, srid integer) RETURNS sde.st_geometry
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_setsrid(wkt::public.geometry, srid) $$;
CREATE OR REPLACE FUNCTION sde.st_geomfromwkb(wkb bytea, srid integer) RETURNS sde.st_geometry
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_geomfromwkb(wkb, srid) $$;
CREATE OR REPLACE FUNCTION sde.st_linestring(wkt text, srid integer) RETURNS sde.st_geometry
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT sde.st_geometry(wkt, srid) $$;
CREATE OR REPLACE FUNCTION sde.st_point(x double precision, y double precision, srid integer)
  RETURNS sde.st_geometry
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_setsrid(public.st_makepoint(x, y), srid) $$;

-- Accessors
CREATE OR REPLACE FUNCTION sde.st_asbinary(g public.geometry) RETURNS bytea
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_asbinary(g) $$;
CREATE OR REPLACE FUNCTION sde.st_x(g public.geometry) RETURNS double precision
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_x(g) $$;
CREATE OR REPLACE FUNCTION sde.st_y(g public.geometry) RETURNS double precision
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_y(g) $$;
CREATE OR REPLACE FUNCTION sde.st_srid(g public.geometry) RETURNS integer
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_srid(g) $$;
CREATE OR REPLACE FUNCTION sde.st_isempty(g public.geometry) RETURNS boolean
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_isempty(g) $$;
CREATE OR REPLACE FUNCTION sde.st_geometrytype(g public.geometry) RETURNS text
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT upper(public.st_geometrytype(g)) $$;
CREATE OR REPLACE FUNCTION sde.st_minx(g public.geometry) RETURNS double precision
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_xmin(g) $$;
CREATE OR REPLACE FUNCTION sde.st_miny(g public.geometry) RETURNS double precision
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_ymin(g) $$;
CREATE OR REPLACE FUNCTION sde.st_maxx(g public.geometry) RETURNS double precision
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_xmax(g) $$;
CREATE OR REPLACE FUNCTION sde.st_maxy(g public.geometry) RETURNS double precision
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_ymax(g) $$;

-- Derived geometries
CREATE OR REPLACE FUNCTION sde.st_centroid(g public.geometry) RETURNS sde.st_geometry
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_centroid(g) $$;
CREATE OR REPLACE FUNCTION sde.st_envelope(g public.geometry) RETURNS sde.st_geometry
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_envelope(g) $$;
CREATE OR REPLACE FUNCTION sde.st_transform(g public.geometry, srid integer) RETURNS sde.st_geometry
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_transform(g, srid) $$;
-- The third argument names a geographic transformation; -1 (the only one the callers pass) lets
-- PROJ choose, as PostGIS always does.
CREATE OR REPLACE FUNCTION sde.st_transform(g public.geometry, srid integer, transformation integer)
  RETURNS sde.st_geometry
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_transform(g, srid) $$;

-- Measures in a named linear unit, taken on the spheroid.
CREATE OR REPLACE FUNCTION sde.meters_per_unit(unit text) RETURNS double precision
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$
  SELECT CASE lower(unit) WHEN 'meter' THEN 1 WHEN 'kilometer' THEN 1000
    WHEN 'foot' THEN 0.3048 WHEN 'mile' THEN 1609.344 WHEN 'mile_us' THEN 1609.3472186944
    WHEN 'nautical_mile' THEN 1852 END $$;
CREATE OR REPLACE FUNCTION sde.st_area(g public.geometry, unit text) RETURNS double precision
  LANGUAGE sql IMMUTABLE PARALLEL SAFE AS $$
  SELECT public.st_area(public.geography(public.st_transform(g, 4326))) / sde.meters_per_unit(unit) ^ 2 $$;
CREATE OR REPLACE FUNCTION sde.st_perimeter(g public.geometry, unit text) RETURNS double precision
  LANGUAGE sql IMMUTABLE PARALLEL SAFE AS $$
  SELECT public.st_perimeter(public.geography(public.st_transform(g, 4326))) / sde.meters_per_unit(unit) $$;
CREATE OR REPLACE FUNCTION sde.st_distance(a public.geometry, b public.geometry, unit text) RETURNS double precision
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$
  SELECT public.st_distance(public.geography(public.st_transform(a, 4326)), public.geography(public.st_transform(b, 4326)))
    / sde.meters_per_unit(unit) $$;
CREATE OR REPLACE FUNCTION sde.st_buffer(g public.geometry, distance double precision, unit text)
  RETURNS sde.st_geometry
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$
  SELECT public.st_transform(public.geometry(public.st_buffer(public.geography(public.st_transform(g, 4326)),
    distance * sde.meters_per_unit(unit))), public.st_srid(g)) $$;

-- Relations
CREATE OR REPLACE FUNCTION sde.st_intersects(a public.geometry, b public.geometry) RETURNS boolean
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_intersects(a, b) $$;
CREATE OR REPLACE FUNCTION sde.st_within(a public.geometry, b public.geometry) RETURNS boolean
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_within(a, b) $$;
CREATE OR REPLACE FUNCTION sde.st_contains(a public.geometry, b public.geometry) RETURNS boolean
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_contains(a, b) $$;
CREATE OR REPLACE FUNCTION sde.st_crosses(a public.geometry, b public.geometry) RETURNS boolean
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_crosses(a, b) $$;
CREATE OR REPLACE FUNCTION sde.st_overlaps(a public.geometry, b public.geometry) RETURNS boolean
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_overlaps(a, b) $$;
CREATE OR REPLACE FUNCTION sde.st_touches(a public.geometry, b public.geometry) RETURNS boolean
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE AS $$ SELECT public.st_touches(a, b) $$;

-- The geodatabase catalog the connector reads for registered tables, domains and subtypes. Nothing
-- here registers geodatabase items, so it stays empty unless a geodatabase fills it.
CREATE TABLE IF NOT EXISTS sde.sde_table_registry (
  registration_id integer PRIMARY KEY,
  table_name text NOT NULL,
  owner text NOT NULL,
  rowid_column text,
  description text,
  object_flags integer NOT NULL DEFAULT 0,
  registration_date integer,
  config_keyword text,
  minimum_id integer,
  imv_view_name text
);
CREATE TABLE IF NOT EXISTS sde.gdb_itemtypes (
  objectid integer PRIMARY KEY,
  uuid text NOT NULL,
  parenttypeid text,
  name text
);
CREATE TABLE IF NOT EXISTS sde.gdb_itemrelationshiptypes (
  objectid integer PRIMARY KEY,
  uuid text NOT NULL,
  origitemtypeid text,
  destitemtypeid text,
  name text,
  forwardlabel text,
  backwardlabel text,
  iscontainment smallint
);
CREATE TABLE IF NOT EXISTS sde.gdb_items (
  objectid integer PRIMARY KEY,
  uuid text NOT NULL,
  type text NOT NULL,
  name text,
  physicalname text,
  path text,
  url text,
  properties integer,
  defaults bytea,
  datasetsubtype1 integer,
  datasetsubtype2 integer,
  datasetinfo1 text,
  datasetinfo2 text,
  definition xml,
  documentation xml,
  iteminfo xml,
  shape sde.st_geometry
);
CREATE TABLE IF NOT EXISTS sde.gdb_itemrelationships (
  objectid integer PRIMARY KEY,
  uuid text NOT NULL,
  type text NOT NULL,
  originid text NOT NULL,
  destid text NOT NULL,
  properties integer,
  attributes xml
);
