/*
 * Converts between Java objects and JSON through one shared ObjectMapper. Jackson's checked
 * JsonProcessingException is wrapped in an unchecked IllegalArgumentException, so callers need no
 * try block.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Reads a JSON object; a blank string gives an empty map.
	 */
	public static Map<String, Object> toMap(String json) {
		// StrUtil.isBlank is also true for null and whitespace-only text, so these inputs give an
		// empty map and never reach the parser.
		if (StrUtil.isBlank(json)) {
			return new HashMap<String, Object>();
		}
		try {
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
