/*
 * Creates and drops per-tenant database spaces for one database type, using SQL directories found
 * on the classpath. Creation scans sql/<dbType> for subdirectories that each hold a provider file.
 * The lines of that file map provider ids to the subdirectory's name. One tenant name is built per
 * distinct subdirectory, the subclass is asked to create each space, and then every ddl file and
 * after that every dml file is run against it. The result is a JSON map from provider id to tenant
 * name, and dropping parses that same JSON and hands each distinct non-empty name to the subclass.
 * createTenantInternal1, dropTenantInternal1 and createSqlResource throw TenantException unless a
 * subclass overrides them.
 */
package com.lc.ibps.saas.base.db.tenant.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.db.model.OperatorParamter;
import com.lc.ibps.base.db.table.base.BaseDbType;
import com.lc.ibps.saas.base.db.tenant.ITenantOperator;
import com.lc.ibps.saas.base.db.tenant.exception.TenantException;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptException;
import org.springframework.jdbc.datasource.init.ScriptUtils;

public abstract class BaseTenantOperator extends BaseDbType implements ITenantOperator {

	protected static final String TENANT_SQL_ROOT = "sql/%s";
	protected static final String TENANT_SQL_DDL_ROOT = "sql/%s/%s/ddl";
	protected static final String TENANT_SQL_DML_ROOT = "sql/%s/%s/dml";
	protected static final String TENANT_SQL_SCHEMA_CREATE = "sql/%s/schema.create.sql";
	protected static final String TENANT_SQL_SCHEMA_DROP = "sql/%s/schema.drop.sql";
	/**
	 * Joins prefix, tenant identifier and database directory name with underscores, e.g.
	 * "ibps_saas_dev", "t1", "core" give "ibps_saas_dev_t1_core".
	 */
	protected static final String TENANT_NAME = "%s_%s_%s";
	/**
	 * Name of the file inside each database directory that lists provider ids, one per line.
	 */
	protected static final String PROVIDER_FILE_NAME = "provider";

	
	@Override
	public String createTenant(String identify, OperatorParamter... operatorParamters) {
		logger.info("Database type {} create tenant starting!", this.getDbType());
		String result = this.createTenantInternal(identify,operatorParamters);
		logger.info("Database type {} create tenant finished!", this.getDbType());
		return result;
	}
	
	/**
	 * Returns null without creating anything when no database directories are found. The prefix
	 * from db.tenant.prefix (default ibps_saas) gets the active profile appended, e.g.
	 * "ibps_saas_dev". Spaces are created before any script runs so the scripts have a target.
	 */
	protected String createTenantInternal(String identify, OperatorParamter... operatorParamters) {
		Map<String, String> tenantDatabases = this.listTenantDatabases();
		if (BeanUtils.isEmpty(tenantDatabases)) {
			logger.warn("Database type {} hasn't tenant sql!", this.getDbType());
			return null;
		}
		logger.info("Database type {} create tenant space starting!", this.getDbType());
		String tenantPrefix = AppUtil.getProperty("db.tenant.prefix", "ibps_saas");
		String active = AppUtil.getProfilesActive();
		tenantPrefix = tenantPrefix + "_" + active;
		String result = this.createTenantInternal0(tenantPrefix, identify, tenantDatabases);
		logger.info("Database type {} create tenant space finished!", this.getDbType());
		
		logger.info("Database type {} execute tenant sql starting!", this.getDbType());
		this.executeSqlScript(this.getDbType(), tenantPrefix, identify, tenantDatabases,operatorParamters);
		logger.info("Database type {} execute tenant sql finished!", this.getDbType());
		return result;
	}
	
	/**
	 * Several providers can share one directory, so the containsValue check creates each tenant
	 * name once while every provider still gets an entry. E.g. providers a and b both in "core"
	 * create one space, and the result is {"a":"..._core","b":"..._core"}.
	 */
	protected String createTenantInternal0(String tenantPrefix, String tenant, Map<String, String> tenantDatabases) {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, String> tenantDatabaseEntry : tenantDatabases.entrySet()) {
			String tenantDatabase = tenantDatabaseEntry.getValue();
			String providerId = tenantDatabaseEntry.getKey();
			String tenantName = String.format(TENANT_NAME, tenantPrefix, tenant, tenantDatabase);
			if (!result.containsValue(tenantName)) {
				this.createTenantInternal1(tenantName);
			}
			result.put(providerId, tenantName);
		}
		return JacksonUtil.toJsonString(result);
	}
	
	/**
	 * Hook that creates one tenant space by name; here it always throws.
	 */
	protected void createTenantInternal1(String tenantName) {
		throw new TenantException("No supported!");
	}

	/**
	 * Directory names are deduplicated so each database's scripts run once. For each one, all ddl
	 * files run before the dml files, so tables exist before data is inserted.
	 */
	protected void executeSqlScript(String dbType, String tenantPrefix, String tenant, Map<String, String> tenantDatabases, OperatorParamter... operatorParamters) {
		File[] databaseFiles = null;
		
		Set<String> valueSet = new HashSet<>(tenantDatabases.values());
		for (String tenantDatabase : valueSet) {
			// Rebuilt with the same format as in createTenantInternal0 so the scripts target the
			// space that was created.
			String tenantName = String.format(TENANT_NAME, tenantPrefix, tenant, tenantDatabase);
			
			logger.info("Database type {} execute tenant ddl sql starting!", this.getDbType());
			databaseFiles = this.listTenantDatabaseSqlFiles(TENANT_SQL_DDL_ROOT, dbType, tenantDatabase);
			for (File databaseFile : databaseFiles) {
				this.executeSqlScript(databaseFile, tenantName,operatorParamters);
			}
			logger.info("Database type {} execute tenant ddl sql finished!", this.getDbType());
			
			logger.info("Database type {} execute tenant dml sql starting!", this.getDbType());
			databaseFiles = this.listTenantDatabaseSqlFiles(TENANT_SQL_DML_ROOT, dbType, tenantDatabase);
			for (File databaseFile : databaseFiles) {
				this.executeSqlScript(databaseFile, tenantName,operatorParamters);
			}
			logger.info("Database type {} execute tenant dml sql finished!", this.getDbType());
		}
	}

	@Override
	public void dropTenant(String tenant, OperatorParamter... operatorParamters) {
		logger.info("Database type {} drop tenant starting!", this.getDbType());
		this.dropTenantInternal(tenant,operatorParamters);
		logger.info("Database type {} drop tenant finished!", this.getDbType());
	}

	/**
	 * tenant is the JSON string returned by createTenant; an empty map only logs a warning and
	 * returns.
	 */
	protected void dropTenantInternal(String tenant, OperatorParamter... operatorParamters) {
		Map<String, Object> tenantDatabases = JacksonUtil.toMap(tenant);
		if (BeanUtils.isEmpty(tenantDatabases)) {
			logger.warn("Database type {} hasn't tenant sql!", this.getDbType());
			return;
		}
		this.dropTenantInternal0(tenantDatabases);
	}
	
	/**
	 * Values are deduplicated because providers can share one tenant name; null or empty values
	 * are skipped.
	 */
	protected void dropTenantInternal0(Map<String, Object> tenantDatabases) {
		Set<Object> valueSet = new HashSet<>(tenantDatabases.values());
		for (Object tenantDatabase : valueSet) {
			if (BeanUtils.isEmpty(tenantDatabase)) {
				continue;
			}
			this.dropTenantInternal1(tenantDatabase.toString());
		}
	}
	
	protected void dropTenantInternal1(String tenantName) {
		throw new TenantException("No supported!");
	}
	
	/**
	 * Returns an empty map when sql/<dbType> is not on the classpath or is not a directory on
	 * disk. A subdirectory without a provider file throws TenantException. A provider id listed in
	 * two directories keeps the one visited last.
	 */
	protected Map<String, String> listTenantDatabases() {
		Map<String, String> result = new HashMap<String, String>();
		
		String tenantSqlRootDirPath = String.format(TENANT_SQL_ROOT, this.getDbType());
		URL url = URLUtil.getURL(tenantSqlRootDirPath);
		if(null == url){
			return result;
		}
		logger.debug("Dir of tenant sql dir {}.", url.getFile());
		File tenantSqlRootDirFile = new File(URLUtil.getDecodedPath(url));
		if (!tenantSqlRootDirFile.exists() || !tenantSqlRootDirFile.isDirectory()) {
			return result;
		}
		
		File[] tenantSqlDirFiles = tenantSqlRootDirFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return FileUtil.isDirectory(file);
			}
		});
		
		if (BeanUtils.isNotEmpty(tenantSqlDirFiles)) {
			for (File tenantSqlDirFile : tenantSqlDirFiles) {
				File[] providerFiles = tenantSqlDirFile.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return FileUtil.isFile(file) && PROVIDER_FILE_NAME.equals(file.getName());
					}
				});
				if(BeanUtils.isEmpty(providerFiles)){
					throw new TenantException(String.format("Don't have file '%s'", PROVIDER_FILE_NAME));
				}
				// Each line is used as is as a provider id key.
				List<String> providers = FileUtil.readUtf8Lines(providerFiles[0]);
				for (String providerId : providers) {
					result.put(providerId, tenantSqlDirFile.getName());
				}
			}
		}
		return result;
	}
	
	/**
	 * pathFormat is the ddl or dml format, e.g. ("sql/%s/%s/ddl", "mysql", "core") gives
	 * sql/mysql/core/ddl. Returns an empty array when that path is missing or is not a directory,
	 * otherwise only its regular files.
	 */
	protected File[] listTenantDatabaseSqlFiles(String pathFormat, String dbType, String database) {
		
		String databaseSqlFilePath = String.format(pathFormat, dbType, database);
		URL url = URLUtil.getURL(databaseSqlFilePath);
		if(null == url){
			return new File[0];
		}
		
		logger.debug("Dir of tenant database sql dir {}.", url.getFile());
		File databaseSqlDirFile = new File(URLUtil.getDecodedPath(url));
		if (!databaseSqlDirFile.exists() || !databaseSqlDirFile.isDirectory()) {
			return new File[0];
		}

		return databaseSqlDirFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return FileUtil.isFile(file);
			}
		});
	}
	
	/**
	 * When createSqlResource returns null the file is skipped and no connection is opened. Script
	 * and SQL errors are rethrown as TenantException. The finally block releases the connection on
	 * every path, including when none was obtained.
	 */
	protected void executeSqlScript(File databaseFile, String tenantName, OperatorParamter... operatorParamters) {
		Connection connection = null;
		try {
			Resource resource = this.createSqlResource(databaseFile, tenantName,operatorParamters);
			if (resource != null) {
				connection = jdbcTemplate.getDataSource().getConnection();
				ScriptUtils.executeSqlScript(connection, resource);
			}
		} catch (ScriptException | SQLException e) {
			throw new TenantException("执行SaaS SQL脚本发生错误", e);
		} finally {
			DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		}
	}
	
	/**
	 * Hook that turns a script file into an executable resource for the given tenant; returning
	 * null skips the file.
	 */
	protected Resource createSqlResource(File databaseFile, String tenantName, OperatorParamter... operatorParamters) {
		throw new TenantException("No supported!");
	}
}
