-- Stand-in for the PLM server's storage, in its plainest form (see README.md).
CREATE TABLE bus (physicalid VARCHAR(64) PRIMARY KEY, type VARCHAR(128));
CREATE TABLE path (id VARCHAR(64) PRIMARY KEY, physicalid VARCHAR(64), type VARCHAR(128),
    vault VARCHAR(128), owner VARCHAR(64));
CREATE TABLE path_element (pathid VARCHAR(64), elemnum INT, type VARCHAR(128), physicalid VARCHAR(64),
    PRIMARY KEY (pathid, elemnum));
-- objectid is a path's id or an object's physicalid; value is a reserved word in H2
CREATE TABLE attribute (objectid VARCHAR(64), name VARCHAR(128), val VARCHAR(4000),
    PRIMARY KEY (objectid, name));
CREATE TABLE interface (objectid VARCHAR(64), name VARCHAR(128), PRIMARY KEY (objectid, name));
