package com.lc.ibps.saas.base.db.tenant.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;

import com.lc.ibps.base.db.model.OperatorParamter;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * Tenant operator for MySQL and MariaDB: one database per tenant name.
 */
public class MysqlTenantOperator extends BaseTenantOperator {

	@Override
	public String getDbType() {
		return "mysql";
	}

	@Override
	protected void createTenantInternal1(String tenantName) {
		this.executeSchemaSql(TENANT_SQL_SCHEMA_CREATE, tenantName);
	}

	@Override
	protected void dropTenantInternal1(String tenantName) {
		this.executeSchemaSql(TENANT_SQL_SCHEMA_DROP, tenantName);
	}

	/**
	 * Runs the statement of sql/mysql/schema.*.sql with the tenant name as the database's name.
	 */
	protected void executeSchemaSql(String pathFormat, String tenantName) {
		String sql = ResourceUtil.readUtf8Str(String.format(pathFormat, this.getDbType()));
		jdbcTemplate.execute(String.format(sql.trim(), tenantName));
	}

	/**
	 * The file's script, led by a USE of the tenant's database so that it runs there.
	 */
	@Override
	protected Resource createSqlResource(File databaseFile, String tenantName, OperatorParamter... operatorParamters) {
		String script = String.format("USE `%s`;%n", tenantName) + FileUtil.readUtf8String(databaseFile);
		return new ByteArrayResource(script.getBytes(StandardCharsets.UTF_8), databaseFile.getPath());
	}
}
