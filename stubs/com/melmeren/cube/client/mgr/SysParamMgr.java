package com.melmeren.cube.client.mgr;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host framework's system parameter manager: a parameter is read from the
 * system property of the same name.
 */
@Component
public class SysParamMgr {

	public Integer getIntSysParamValue(String name, int defaultValue) {
		return Integer.getInteger(name, defaultValue);
	}
}
