package com.galletro.el.mapping;

import com.galletro.el.util.xml.XFormCacheRepository;
import com.galletro.el.util.xml.XFormUtil;

import java.util.Map;

/**
 * Base of the XML mapping actions.
 */
public abstract class BaseMappingAction {

	/**
	 * @param mctx
	 *            the mapping context, or null
	 * @return an XFormUtil with the namespaces of the running rule ("NAMESPACE_MAP") and the
	 *         XFormCacheRepository of the mapping context, when it has them
	 */
	@SuppressWarnings("unchecked")
	protected XFormUtil getXFormUtil(MappingContext mctx) {
		// Without a mapping context the XFormUtil gets neither namespaces nor a cache repository.
		if (mctx == null) {
			return new XFormUtil(null, null);
		}
		// The keys are the string "NAMESPACE_MAP" and the class object XFormCacheRepository; a
		// missing key passes null.
		return new XFormUtil((Map<String, String>) mctx.getObject("NAMESPACE_MAP"),
				(XFormCacheRepository) mctx.getObject(XFormCacheRepository.class));
	}
}
