package com.lc.ibps.base.db.table.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class BaseDbType {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	protected JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * The database type, such as "mysql", whose folder sql/&lt;dbType&gt; is read.
	 */
	public abstract String getDbType();
}
