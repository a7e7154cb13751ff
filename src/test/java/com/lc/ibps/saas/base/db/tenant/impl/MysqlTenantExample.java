package com.lc.ibps.saas.base.db.tenant.impl;

import com.lc.ibps.base.core.util.AppUtil;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The library's example: "create &lt;identify&gt;" prints the tenant JSON, "drop &lt;json&gt;" drops what it names.
 * The database URL is the setting db.url.
 */
public class MysqlTenantExample {

	public static JdbcTemplate createJdbcTemplate() {
		String url = AppUtil.getProperty("db.url", "jdbc:mariadb://localhost:3306/test?user=root&password=");
		return new JdbcTemplate(new DriverManagerDataSource(url));
	}

	public static MysqlTenantOperator createOperator(JdbcTemplate jdbcTemplate) {
		MysqlTenantOperator operator = new MysqlTenantOperator();
		operator.setJdbcTemplate(jdbcTemplate);
		return operator;
	}

	public static void main(String[] args) {
		MysqlTenantOperator operator = createOperator(createJdbcTemplate());
		if ("create".equals(args[0])) {
			System.out.println(operator.createTenant(args[1]));
		} else if ("drop".equals(args[0])) {
			operator.dropTenant(args[1]);
		}
	}
}
