/*
 * Checks the account cache against database rows. A disabled account is not cached, while an
 * enabled account carries its function tags. Refreshing tags reads new WX_ACCOUNT_FUNC rows into
 * the same cached object. The main methods of both cache classes are run with System.out captured,
 * and two distinct UUIDs are expected in the output.
 */
package com.melmeren.vess.wxapi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.WxTestSupport;
import com.melmeren.vess.wxapi.service.WxManagerService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class WxAccountCacheTest extends WxTestSupport {

	@Autowired
	WxManagerService wxManagerService;

	@Test
	public void enabledAccountsLoadWithTheirTagsAndTagsReload() {
		addAccount("cache-off", "app1", "secret1");
		jdbc.update("UPDATE WX_ACCOUNT SET DISABLED = TRUE WHERE UUID = 'cache-off'");
		WxAccount acc = addAccount("cache-on", "app1", "secret1", "t1");
		// The account disabled above has no cache entry under wxAccountInfo.
		assertNull(cacheManager.getData("wxAccountInfo", "cache-off"));
		assertEquals(Collections.singleton("t1"), acc.getFuncSet());
		// An empty tag name counts as held, while a tag the account was never given, such as t2,
		// does not.
		assertTrue(acc.hasFuncTag("") && !acc.hasFuncTag("t2"));

		jdbc.update("INSERT INTO WX_ACCOUNT_FUNC (ACCOUNT_UUID, FUNC_TAG) VALUES ('cache-on', 't2')");
		// The refresh picks up the row inserted straight into the table, and the same acc instance
		// then reports t2.
		assertTrue(wxManagerService.refreshAccountFuncTags("cache-on"));
		assertTrue(acc.hasFuncTag("t2"));
		// The disabled account, which has no cache entry, makes the refresh report false.
		assertFalse(wxManagerService.refreshAccountFuncTags("cache-off"));
	}

	@Test
	public void mainPrintsANewUuid() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is redirected so that both main calls write into buf, and the finally block
		// restores the original stream even if a main throws.
		System.setOut(new PrintStream(buf));
		try {
			WxAccountCache.main(new String[0]);
			WxMsgDispatchRuleCache.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// After trimming, splitting on whitespace yields one token per printed UUID, so exactly
		// two tokens are expected and they must parse as different UUIDs.
		String[] lines = buf.toString().trim().split("\\s+");
		assertEquals(2, lines.length);
		assertFalse(UUID.fromString(lines[0]).equals(UUID.fromString(lines[1])));
	}
}
