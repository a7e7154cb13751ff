CREATE TABLE tenant_info (name VARCHAR(64) NOT NULL);
