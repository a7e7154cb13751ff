package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

public class BeanUtils {

	/**
	 * True for null and for an empty string, map, collection or array.
	 */
	public static boolean isEmpty(Object object) {
		return ObjectUtil.isEmpty(object);
	}

	public static boolean isNotEmpty(Object object) {
		return !isEmpty(object);
	}
}
