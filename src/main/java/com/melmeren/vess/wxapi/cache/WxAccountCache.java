/*
 * Builds the contents of the cache named "wxAccountInfo": every account whose disabled flag is
 * false, each given its function tags. canLazyBulid reports true, and main only prints a random
 * UUID and takes no part in the cache.
 */
package com.melmeren.vess.wxapi.cache;

import com.melmeren.cube.common.util.MapUtils;
import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.service.WxManagerService;
import com.sagahl.horn.cache.GenericCacheBuilder;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class WxAccountCache
		implements
			GenericCacheBuilder<WxAccount> {

	@Resource(name = "wxManagerService")
	WxManagerService wxManagerService;

	@Override
	public Collection<WxAccount> build() {
		List<WxAccount> dataList = this.wxManagerService.queryAccounts(MapUtils
				.makeMap("disabled", Boolean.FALSE));
		for (WxAccount acc : dataList) {
			// Each account needs one extra query, so a build costs one query plus one per enabled
			// account.
			List<String> funcList = this.wxManagerService
					.queryAccountFuncTagByUuid(acc.getUuid());
			acc.addFuncTags(funcList);
		}
		return dataList;
	}

	@Override
	public boolean canLazyBulid() {

		return true;
	}

	@Override
	public String getName() {

		return "wxAccountInfo";
	}

	public static void main(String[] args) {
		System.out.println(UUID.randomUUID());

	}

}
