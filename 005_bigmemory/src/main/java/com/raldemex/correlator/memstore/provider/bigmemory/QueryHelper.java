/*
 * Runs an Ehcache search with a caller-supplied Criteria over the cache named by table and returns
 * the matching keys as strings, in result order.
 */
package com.raldemex.correlator.memstore.provider.bigmemory;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.expression.Criteria;

/**
 * Helper to perform queries in Java.
 *
 */
public class QueryHelper
{

	static public String[] search(String table, Object query)
	{
		CacheManager cm = CacheManager.getCacheManager(null);
		Cache c = cm.getCache(table);
		// The query argument must be a Criteria; any other object fails here with
		// ClassCastException.
		Criteria criteria = (Criteria)query;
		List<Result> results = c.createQuery().includeKeys().addCriteria(criteria).execute().all();
		String[] keys = new String[results.size()];
		for (int i=0; i < results.size(); i++) {
			keys[i] = results.get(i).getKey().toString();
		}
		return keys;
	}
}
