package com.lc.ibps.saas.base.db.tenant;

import com.lc.ibps.base.db.model.OperatorParamter;

public interface ITenantOperator {

	/**
	 * Creates the tenant spaces for one identify and returns JSON mapping provider id to tenant name.
	 */
	String createTenant(String identify, OperatorParamter... operatorParamters);

	/**
	 * Drops the tenant spaces that the JSON returned by createTenant names.
	 */
	void dropTenant(String tenant, OperatorParamter... operatorParamters);
}
