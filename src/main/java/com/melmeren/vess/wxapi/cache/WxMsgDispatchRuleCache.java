/*
 * Builds the contents of the cache named "wxMsgDispatchRule" from every dispatch rule whose
 * disabled flag is false, fetched in a single query through WxManagerService. canLazyBulid reports
 * true, and main only prints a random UUID.
 */
package com.melmeren.vess.wxapi.cache;

import com.melmeren.cube.common.util.MapUtils;
import com.melmeren.vess.wxapi.dispatch.DispatchRule;
import com.melmeren.vess.wxapi.service.WxManagerService;
import com.sagahl.horn.cache.GenericCacheBuilder;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class WxMsgDispatchRuleCache
		implements
			GenericCacheBuilder<DispatchRule> {

	@Resource(name = "wxManagerService")
	WxManagerService wxManagerService;

	@Override
	public Collection<DispatchRule> build() {
		// The primitive false is autoboxed, which gives the same filter value that WxAccountCache
		// passes.
		return this.wxManagerService
				.queryDispatchRules(MapUtils.makeMap("disabled", false));
	}

	@Override
	public boolean canLazyBulid() {

		return true;
	}

	@Override
	public String getName() {

		return "wxMsgDispatchRule";
	}

	public static void main(String[] args) {
		System.out.println(UUID.randomUUID());

	}

}
