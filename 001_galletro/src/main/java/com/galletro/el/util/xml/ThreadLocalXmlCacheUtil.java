package com.galletro.el.util.xml;

import com.galletro.adapters.util.dom.XmlCacheUtils;
import com.galletro.caf.util.cache.AdaptersLRUCache;
import com.galletro.caf.util.cache.Cache;
import com.galletro.el.mapping.context.ThreadLocalContexts;

import java.util.function.Function;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Node;

/**
 * Holds per-thread caches of parsed XML, keyed by the input object, so each cache is reached only
 * from the thread that created it.
 */
class ThreadLocalXmlCacheUtil {

	public static Node fetchNodeFromCacheForXmlString( String subject, boolean addIfMiss ) {
		return XmlCacheUtils.retrieveCachedNodeForXmlString( getCacheFromThreadLocalContext(), subject, addIfMiss );
	}

	/*
	 * Retrieves an instance of an AdaptersLRUCache<Object, Node> from the thread
	 * local context used by this call. If one wasn't added, it is created and
	 * registered in this context. The cache is only used from the current thread,
	 * so it is marked as not thread safe.
	 * 
	 */
	private static Cache<Object, Node> getCacheFromThreadLocalContext() {
		// use the thread local context within mapping ctx to hold this cache
		Cache<Object, Node> xmlNodeCache = (Cache<Object, Node>) ThreadLocalContexts.getThreadLocalContext("XML_NODE_CACHE");

		// First call on a thread finds nothing and creates the cache; later calls on that thread
		// reuse it.
		if (xmlNodeCache == null) {
			// create a DEFAULT LRU cache
			AdaptersLRUCache<Object, Node> lru = new AdaptersLRUCache<Object, Node>("XML_NODE_CACHE");
			// Thread safety is turned off because the cache lives in a thread-local context and no
			// other thread can see it.
			lru.setThreadSafe(false);
			xmlNodeCache = lru;
			// put it back into thread local
			ThreadLocalContexts.setThreadLocalContext("XML_NODE_CACHE", xmlNodeCache);
		}

		return xmlNodeCache;
	}

	 /**
   * Fetches a cached Saxon DOM tree for the actual input object, supplies the instance on
   * cache miss
   * 
   * @param input  input object which we are trying to locate cached saxon DOM tree for
   * @param nodeCreateSupplier function that supplies the new node when there is no instance found in cache
   * @return Saxon NodeInfo that represents the root of the internal DOM structure
   */
  public static NodeInfo getOrCreateCachedSaxonNode( Object input,
                                                     Function<Object, NodeInfo> nodeCreateSupplier )
      throws XPathException {
    // Kept apart from the XML_NODE_CACHE entry because the two caches hold different value types
    // under their own names.
    Cache<Object, NodeInfo> saxonNodeCache = (Cache<Object, NodeInfo>) ThreadLocalContexts.getThreadLocalContext( "SAXON_NODE_CACHE" );

    if ( saxonNodeCache == null ) {
      // create a DEFAULT LRU cache
      AdaptersLRUCache<Object, NodeInfo> lru = new AdaptersLRUCache<Object, NodeInfo>("SAXON_NODE_CACHE");
      lru.setThreadSafe( false );
      saxonNodeCache = lru;
      // put it back into thread local
      ThreadLocalContexts.setThreadLocalContext( "SAXON_NODE_CACHE", saxonNodeCache );
    }

    // Lookup is by the input object itself, so a repeated byte array or stream instance hits the
    // cache while an equal but distinct one depends on the cache's key equality.
    NodeInfo result = saxonNodeCache.getFromCache( input );
    if ( result == null ) {
      try {
        // The supplier is a Function and cannot throw checked exceptions, so parse failures arrive
        // wrapped in a RuntimeException.
        result = nodeCreateSupplier.apply( input );
      } catch ( RuntimeException e ) {
        // An XPathException cause is unwrapped and rethrown as the checked exception the method
        // declares; any other RuntimeException propagates unchanged.
        if ( e.getCause() != null && (XPathException.class.isAssignableFrom( e.getCause().getClass() )) ) {
          throw (XPathException) e.getCause();
        }

        throw e;
      }

      // Only reached when the supplier returned without throwing, so failed parses are never
      // cached; a null result is stored as returned.
      saxonNodeCache.addToCache( input, result );
    }

    return result;
	}
}
