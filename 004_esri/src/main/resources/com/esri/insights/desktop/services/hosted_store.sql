-- The hosted data store of the desktop server: workbooks (workspaces), the results stored in them
-- (datasets) and the database objects each result uses (refs). Applied on each new connection of
-- the store's pool; every statement leaves existing objects as they are.
CREATE SCHEMA IF NOT EXISTS insights;
CREATE TABLE IF NOT EXISTS insights.workspaces (
  id serial PRIMARY KEY,
  name text NOT NULL,
  serviceItemId text,
  info json
);
CREATE TABLE IF NOT EXISTS insights.datasets (
  id text NOT NULL,
  workspace text NOT NULL,
  progress integer,
  info json,
  PRIMARY KEY (id, workspace)
);
CREATE TABLE IF NOT EXISTS insights.refs (
  dataset text NOT NULL,
  workspace text NOT NULL,
  type text NOT NULL,
  name text NOT NULL
)
