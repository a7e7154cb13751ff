/*
 * Integration tests that run MysqlTenantOperator against the live database named by the db.url
 * setting. Each test creates a tenant from a fresh identify and checks it through
 * information_schema and the tenant's tenant_info table. The tests that create a tenant drop it
 * again with the returned JSON, mostly in finally blocks, so a failed assertion still cleans up.
 */
package com.lc.ibps.saas.base.db.tenant.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import com.lc.ibps.base.core.util.JacksonUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

class MysqlTenantOperatorTest {

	private final JdbcTemplate jdbcTemplate = MysqlTenantExample.createJdbcTemplate();

	private final MysqlTenantOperator operator = MysqlTenantExample.createOperator(jdbcTemplate);

	// A new identify each run, so that a failed run leaves no name that the next one meets.
	private final String identify = "t" + System.nanoTime();

	/**
	 * Gives 1 when a database of exactly this name exists and 0 otherwise.
	 */
	private int countDatabases(String name) {
		return jdbcTemplate.queryForObject(
				"SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?", Integer.class, name);
	}

	@Test
	void createTenantMakesOneDatabaseForBothProvidersAndRunsDdlBeforeDml() {
		String json = operator.createTenant(identify);
		try {
			Map<String, Object> tenants = JacksonUtil.toMap(json);
			String name = (String) tenants.get("p1");
			// Both provider keys map to the same name, so one database serves p1 and p2.
			assertEquals(2, tenants.size());
			assertEquals(name, tenants.get("p2"));
			assertTrue(name.endsWith("_" + identify + "_base"), name);
			assertEquals(1, countDatabases(name));
			// One row in tenant_info shows that the table existed before the row was inserted.
			assertEquals(1, jdbcTemplate.queryForObject(
					"SELECT COUNT(*) FROM `" + name + "`.tenant_info", Integer.class));
		} finally {
			operator.dropTenant(json);
		}
	}

	@Test
	void createTenantReadsTheTenantSqlFromAPathWithASpace(@TempDir File dir) throws Exception {
		File root = new File(dir, "a b");
		FileUtil.copyContent(FileUtil.file(getClass().getResource("/sql/mysql/base")), new File(root, "sql/mysql/base"), false);
		Thread thread = Thread.currentThread();
		ClassLoader classLoader = thread.getContextClassLoader();
		// Resources are looked up in "a b" first, so the tenant SQL folders are read from there.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { root.toURI().toURL() }, classLoader) {
			@Override
			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		}) {
			thread.setContextClassLoader(loader);
			String json = operator.createTenant(identify);
			try {
				String name = (String) JacksonUtil.toMap(json).get("p1");
				assertEquals(1, jdbcTemplate.queryForObject(
						"SELECT COUNT(*) FROM `" + name + "`.tenant_info", Integer.class));
			} finally {
				operator.dropTenant(json);
			}
		} finally {
			// Restoring the original loader keeps later code on this thread from reading the
			// temporary copy.
			thread.setContextClassLoader(classLoader);
		}
	}

	@Test
	void dropTenantRemovesTheDatabaseThatCreateTenantNamed() {
		String json = operator.createTenant(identify);
		String name = (String) JacksonUtil.toMap(json).get("p1");
		// Not in a finally block: the drop is what is under test, and a count of 0 proves the
		// database is gone.
		operator.dropTenant(json);
		assertEquals(0, countDatabases(name));
	}

	@Test
	void dropTenantSkipsABlankTenantAndEmptyNames() {
		// Covers both cases that are skipped: JSON that is blank as a whole, and a map whose
		// tenant name is empty.
		assertDoesNotThrow(() -> operator.dropTenant(" "));
		assertDoesNotThrow(() -> operator.dropTenant("{\"p1\":\"\"}"));
	}
}
