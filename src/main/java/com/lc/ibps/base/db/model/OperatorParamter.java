package com.lc.ibps.base.db.model;

/**
 * Parameters that a caller hands through the tenant operations.
 */
public class OperatorParamter {
}
