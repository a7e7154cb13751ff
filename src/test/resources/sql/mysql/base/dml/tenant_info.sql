INSERT INTO tenant_info (name) VALUES ('first tenant');
