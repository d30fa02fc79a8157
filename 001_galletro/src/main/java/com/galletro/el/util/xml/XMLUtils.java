package com.galletro.el.util.xml;

import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.caf.util.cache.Cache;
import com.galletro.el.util.MappingConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The XMLUtils class is a collection of methods for computing XPATH's
 * and XSLT's using Saxon, with caching of parsed sources, compiled
 * expressions and transformers.
 * 
 */

public abstract class XMLUtils {
	// logger instance
	private static final Logger LOG = Logger.getLogger(XMLUtils.class);

	// Pre-Created XPathNamespaceContext - for use when no additional specific
	// prefix mappings are provided
	private static final NamespaceContextImpl shared_NamespaceContext = new NamespaceContextImpl();

	// Per-thread repository shared by all XML mapping utilities without specific namespaces
	private static final ThreadLocal<XFormCacheRepository> shared_repository = ThreadLocal.withInitial( () -> {
		// One repository per thread, so its caches can skip locking.
		return new XFormCacheRepository( false );
	} );

  /**
   * Saxon configuration used for XPath evaluation, one instance per thread
   */
  private static final ThreadLocal<Configuration> xpathConfigurationThreadLocal = ThreadLocal.withInitial( () -> {
    // Each thread gets its own Saxon Configuration rather than sharing one instance across
    // threads.
    return createConfiguration();
  } );

  /* A per-thread transformer factory configured with its own saxon configuration */
	private static final ThreadLocal<TransformerFactory> transformerFactoryThreadLocal = ThreadLocal.withInitial( () -> {
		// The factory gets a separate Configuration from the XPath one, so XSLT compilation and
		// XPath evaluation do not share configuration state.
		return createTransformer( createConfiguration() );
	} );

	// Namespace information for use by this utility
	private final NamespaceContextImpl m_namespaceContext;

	// Cache pointers to individual caches - stored once here as local instances for non-thread-local access
	private final Cache<String, XPathExpression> m_namespaceExpressionsCache;
	/**
	 * Transformers from this cache may be shared by every XMLUtils on the same repository, so each
	 * transform call locks on the transformer.
	 */
	private final Cache<String, Transformer> m_xsltFileTransformerCache;
	private final Cache<String, Templates> m_xsltFileTemplateCache;

	// Cache configuration properties for Saxon
	private final Configuration xpath_configuration;
	/**
	 * Taken from the thread-local at construction, so an instance keeps the factory of the thread
	 * that built it even if later used on another thread.
	 */
	private final TransformerFactory transformer_factory;

	/**
	 * Instantiates a new XML utils instance.
	 * 
	 * @param nameSpaces            A Map of Namespaces to apply to the XML
	 *                              document, when null - a default set of prefix
	 *                              mappings will be used. If non-null,
	 *                              thread-local repository will not be used.
	 * @param mappingContextCacheRepository XForm Cache Repository to use for XForm operations, 
	 *                                      if it is null NEW instance is used
	 */
	public XMLUtils( Map<String, String> nameSpaces, XFormCacheRepository mappingContextCacheRepository ) {
		// Without custom namespaces one resolver instance is shared by all instances.
		m_namespaceContext = ( nameSpaces != null ) ? new NamespaceContextImpl( nameSpaces ) : shared_NamespaceContext;

		XFormCacheRepository repo;
		String repoUsed;
		// Compiled XPath expressions depend on the namespace resolver, so the thread-local
		// repository is shared only when the default resolver is used; custom namespaces need
		// their own or a supplied repository.
		if ( nameSpaces == null ) {
			// without specific namespaces the thread local repo is used
			repo = shared_repository.get();
			repoUsed = "SHARED (but thread-local)";
		} else {
			if ( mappingContextCacheRepository == null ) {
				// A new repository uses the thread-safe default because it may be reached from any
				// thread holding this instance.
				repo = new XFormCacheRepository();
				repoUsed = "NEW";
			} else { // use repo from provided mapping ctx by copying to local ref
        repo = mappingContextCacheRepository;
        repoUsed = "EXISTING (from mapping ctx)";
			}
		}
		if ( LOG.debugEnabled() ) {
			LOG.debug( "Using " + repoUsed + " XML cache repository " + getObjectIdentity( repo ) + " with "
					+ ( nameSpaces == null ? "SHARED" : "NEW" ) + " namespace resolver "
					+ getObjectIdentity( m_namespaceContext ) );
		}
		// assign private locals
		m_namespaceExpressionsCache = repo.namespaceExpressionsCache;
		m_xsltFileTransformerCache = repo.xsltFileTransformerCache;
		m_xsltFileTemplateCache = repo.xsltFileTemplateCache;

		// fetch the per-thread Saxon objects
		xpath_configuration = xpathConfigurationThreadLocal.get();
		transformer_factory = transformerFactoryThreadLocal.get();
	}

	private static final Logger SAXON_LOG = Logger.getLogger("com.raldemex.caf.saxon");
	
	/**
	 * Creates an instance of a Saxon Configuration object
	 * 
	 * @return the Configuration used for the XPath operations
	 */
	public static Configuration createConfiguration() {
		Configuration c = new Configuration();

        SaxonErrorListener errorListener = new SaxonErrorListener(SAXON_LOG);
		c.setErrorListener( errorListener );
		
		return c;
	}

	/**
	 * Creates an instance of the TransformerFactory object used to compile
	 * XSLTs
	 * 
	 * @param xslt_configuration the xslt_configuration
	 * @return the tansformer factory parented by the Configuration
	 */
	public static TransformerFactory createTransformer( Configuration xslt_configuration ) {
		TransformerFactoryImpl t = new TransformerFactoryImpl( xslt_configuration );
		// Turns off the Saxon feature that warns when a stylesheet version differs from the
		// processor's.
		t.setAttribute( "http://saxon.sf.net/feature/version-warning", false );
		// No whitespace stripping, so whitespace-only text nodes in the source reach the
		// stylesheet.
		t.setAttribute( "http://saxon.sf.net/feature/strip-whitespace", "none" );
		return t;
	}

	/**
	 * Create a new DocumentInfo object for use in the XSLT<->XPATH domain. This
	 * object is consistent when returned from XPathUtil object as the result of
	 * Saxon XPathEvaluator usage. It is a specialized super class of NodeInfo.
	 * 
	 * @param source an InputSource representing the String version of the XML
	 *                 blob
	 * @return NodeInfo Object - specifically a DocumentInfo
	 */
	private NodeInfo buildNodeInfo( InputSource source ) {
		try {
			// The source is read through the restricted reader, so external entities and DTDs are
			// not loaded while parsing.
			SAXSource ss = new SAXSource( createXmlReader(), source );
			DocumentInfo info = xpath_configuration.buildDocument( ss );

			if ( LOG.debugEnabled() ) {
				LOG.debug( "Parsed source XML into a Saxon document " + getObjectIdentity( info ) + " using "
						+ getObjectIdentity( xpath_configuration ) );
			}

			return info;
		} catch ( XPathException e ) {
			// propagateException is expected to throw, so the final return null is reached only if
			// it does not.
			ExceptionUtil.propagateException( e );
		} catch ( ParserConfigurationException | SAXException e ) {
			ExceptionUtil.propagateException( new XPathException( e ) );
		}
		return null;
	}

	/**
	 * Creates a SAX reader that does not load external entities or external DTDs.
	 */
	private static XMLReader createXmlReader() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness is required for XPath and XSLT to match prefixed names.
		factory.setNamespaceAware( true );
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		return factory.newSAXParser().getXMLReader();
	}

	/**
	 * Creates a source for the given XML string read through {@link #createXmlReader()}.
	 */
	private static Source createStringSource( String xml ) throws TransformerException {
		try {
			return new SAXSource( createXmlReader(), new InputSource( new StringReader( xml ) ) );
		} catch ( ParserConfigurationException | SAXException e ) {
			throw new TransformerException( e );
		}
	}

	
	/**
	 * Perform an XPATH 2.0 evaluation against the provided XML data <b>value</b>
	 * 
	 * @param value a String representing the XML data.
	 * @param xpathExpression              the XPATH 2.0 expression
	 * @return SequenceExtent which contains Wrapped DOM objects.
	 * @throws TransformerException if the evaluation fails
	 */
	public SequenceExtent<?> computeXPath( String value, String xpathExpression ) throws TransformerException {

		// The String is the cache key, so the same string instance given again reuses its parsed
		// tree and skips parsing.
		NodeInfo node = ThreadLocalXmlCacheUtil.getOrCreateCachedSaxonNode( value, s -> {
			// This is where the parsing is done
			return this.buildNodeInfo( new InputSource( new StringReader( value ) ) );
		} );

		return computeXPath( node, xpathExpression );
	}

	/**
	 * Perform an XPATH 2.0 evaluation against the provided binary <b>value</b>
	 * 
	 * @param value byte[] to be used as the source XML data
	 * @param xpathExpression              the XPATH 2.0 expression
	 * @return SequenceExtent which contains Wrapped DOM objects.
	 * @throws TransformerException if the evaluation fails
	 */
	public SequenceExtent<?> computeXPath( byte[] value, String xpathExpression ) throws TransformerException {

		NodeInfo node = ThreadLocalXmlCacheUtil.getOrCreateCachedSaxonNode( value, s -> {
			return this.buildNodeInfo( new InputSource( new ByteArrayInputStream( value ) ) );
		} );

		return computeXPath( node, xpathExpression );
	}

	/**
	 * Perform an XPATH 2.0 evaluation against the provided binary stream
	 * <b>value</b>
	 * 
	 * @param value InputStream object representing a near XML blob
	 * @param xpathExpression              the XPATH 2.0 expression
	 * @return SequenceExtent which contains Wrapped DOM objects.
	 * @throws TransformerException if the evaluation fails
	 */
	public SequenceExtent<?> computeXPath( InputStream value, String xpathExpression ) throws TransformerException {

		// A stream can be read once only; a repeated call with the same stream instance uses the
		// cached tree instead of reading it again.
		NodeInfo node = ThreadLocalXmlCacheUtil.getOrCreateCachedSaxonNode( value, s -> {
			return this.buildNodeInfo( new InputSource( value ) );
		} );

		return computeXPath( node, xpathExpression );
	}

	/**
	 * Perform an XPATH 2.0 evaluation against the provided XML in DOM format
	 * <b>value</b>
	 * 
	 * @param value DOM object representing XML to be processed
	 * @param xpathExpression            parsing expression
	 * @return SequenceExtent which contains Wrapped DOM objects.
	 * @throws TransformerException if the evaluation fails
	 */
	public SequenceExtent<?> computeXPath( Node value, String xpathExpression ) throws TransformerException {

		// No parsing happens here: the DOM is wrapped in place, so later changes to the DOM can be
		// seen through the cached wrapper.
		NodeInfo node = ThreadLocalXmlCacheUtil.getOrCreateCachedSaxonNode( value, s -> {
			return processNodeForXpath( value );
		} );

		return computeXPath( node, xpathExpression );
	}

	/**
	 * the main version of all the computeXpath(..) methods above
	 * 
	 * @param nodeInfo prepared, usually, on top of domtree of the source document to be parsed
	 * @param xpathExpression parsing expression
	 * @return evaluation
	 * @throws TransformerException if unable to evaluate the expression
	 */
	private SequenceExtent<?> computeXPath( NodeInfo nodeInfo, String xpathExpression ) throws TransformerException {
		XPathExpression expr = retrieveExpression( xpathExpression );
		// The node is the context item for the evaluation.
		SequenceIterator<?> iter = expr.iterate( expr.createDynamicContext( nodeInfo ) );

		if ( LOG.debugEnabled() ) {
			LOG.debug( "Computed the XPath " + getObjectIdentity( expr ) + " against the source "
					+ getObjectIdentity( nodeInfo ) );
		}

		// Reads the whole iterator now, so the result no longer depends on a lazily evaluated
		// iterator.
		return new SequenceExtent<>( iter );
	}

	/**
	 * Perform an XSLT 2.0 evaluation against the provided XML data <b>value</b>
	 * 
	 * @param subject a String representing the XML data.
	 * @param uri                  the uri
	 * @param result                             an implementation of the JaxP
	 *                                           Result Source, typically DOM or
	 *                                           Stream
	 * @return same Result object as passed in to this method with the result of
	 *         the XSLT Translation
	 * @throws TransformerException if the transformation fails
	 */
	public Result computeXSLTfromURI( String subject, String uri, Result result) throws TransformerException {
		Transformer transformer = retrieveTransformerFromFile( uri );
		Source sourceToUse=null;
		// A null node sends the string to be parsed directly as a SAX source instead of being
		// wrapped as a DOM.
		Node nodeToUse = ThreadLocalXmlCacheUtil.fetchNodeFromCacheForXmlString( subject, true );

		if ( nodeToUse == null ) {
			sourceToUse = createStringSource( subject );
		} else {
			// XSLT needs document-level root access, so an element node is replaced by an
			// equivalent document first.
			nodeToUse = processNodeForXslt( nodeToUse );
			sourceToUse = new DOMSource( nodeToUse );
		}

		// synchronize against transformation operation
		synchronized ( transformer ) {
			// A shared Transformer is not meant for concurrent use, so transforms on the same
			// cached instance are serialised.
			transformer.transform( sourceToUse, result );
		}
		if ( LOG.debugEnabled() ) {
			LOG.debug( "Transformed the source XML " + getObjectIdentity( nodeToUse ) + " using "
					+ getObjectIdentity( transformer ) );

		}
		return result;
	}

	/**
	 * Perform an XSLT 2.0 evaluation against the provided XML data <b>value</b>
	 * 
	 * @param content a DOM Node containing XML data.
	 * @param uri the String path to the URI location of the XSL file. StreamSource.
	 * @param result an implementation of the JaxP Result Source, typically
	 *                 DOM or StreamSource.
	 * @return same Result object as passed in to this method with the result of the
	 *         XSLT Translation
	 * @throws TransformerException if the transformation fails
	 */
	public Result computeXSLTfromURI( Node content, String uri, Result result) throws TransformerException {
		Transformer transformer = retrieveTransformerFromFile( uri );

		DOMSource source = new DOMSource( content ); 
		
		// synchronize against transformation operation
		synchronized ( transformer ) {
			transformer.transform( source, result );
		}
		if ( LOG.debugEnabled() ) {
			LOG.debug( "Transformed the source XML " + getObjectIdentity( content ) + " using "
					+ getObjectIdentity( transformer ) );
		}
		return result;
	}

	/**
	 * Perform an XSLT 2.0 evaluation against the provided XML data <b>subject</b>
	 * 
	 * @param subject the DOM source subject for the given source.
	 * @param uri the String path to the URI location of the XSL file. StreamSource.
	 * @param result an implementation of the JaxP Result Source, typically
	 *                 DOM or StreamSource.
	 * @return same Result object as passed in to this method with the result of the
	 *         XSLT Translation
	 * @throws TransformerException if the transformation fails
	 */
	public Result computeXSLTfromURI( Source subject, String uri, Result result ) throws TransformerException {
		final Transformer transformer = retrieveTransformerFromFile( uri );
		// isolate against transformation operation
		synchronized ( transformer ) {
			transformer.transform( subject, result );
		}
		if ( LOG.debugEnabled() ) {
			LOG.debug( "Transformed the source XML " + getObjectIdentity( subject ) + " using "
					+ getObjectIdentity( transformer ) );
		}

		return result;
	}

	/**
	 * Perform an XSLT 2.0 evaluation against the provided XML data <b>value</b>
	 * 
	 * This XForm utility is optimized for frequent multi-threaded access to
	 * parsing operations from the same XSLT file used as a template for building
	 * additional transformer objects. Each call gets its own transformer, so no
	 * synchronization is needed for the transformation.
	 * 
	 * @param subject a String representing the XML data. 
	 * @param uri the String path to the URI location of the XSL file. StreamSource.
	 * @param result                            an implementation of the JaxP
	 *                                          Result Source, typically DOM or
	 *                                          Stream
	 * @return same Result object as passed in to this method with the result of the
	 *         XSLT Translation
	 * @throws TransformerException if the transformation fails
	 */
	protected Result computeMultiThreadedOptimizedXSLTfromURI( String subject, String uri,
			Result result ) throws TransformerException {
		// A fresh Transformer each call, so no lock is needed around transform.
		Transformer transformer = retrieveTemplateBasedTransformerFromFile( uri );
		
		Source sourceToUse = null;
		Node nodeToUse = ThreadLocalXmlCacheUtil.fetchNodeFromCacheForXmlString( subject, true );
		if ( nodeToUse == null ) {
			sourceToUse = createStringSource( subject );
		} else {
			nodeToUse = processNodeForXslt( nodeToUse );
			sourceToUse = new DOMSource( nodeToUse );
		}

		transformer.transform( sourceToUse, result );

		if ( LOG.debugEnabled() ) {
			LOG.debug( "Transformed the source XML " + getObjectIdentity( nodeToUse ) + " using "
					+ getObjectIdentity( transformer ) );
		}
		return result;
	}

	/**
	 * Perform an XSLT 2.0 evaluation against the provided XML data <b>Node</b>
	 * 
	 * This XForm utility is optimized for frequent multi-threaded access to
	 * parsing operations from the same XSLT file used as a template for building
	 * additional transformer objects. Each call gets its own transformer, so no
	 * synchronization is needed for the transformation.
	 * 
	 * @param content a DOM Node containing XML data.
	 * @param uri the String path to the URI location of the XSL file. StreamSource.
	 * @param result an implementation of the JaxP Result Source, typically
	 *                 DOM or StreamSource.
	 * @return same Result object as passed in to this method with the result of the
	 *         XSLT Translation
	 * @throws TransformerException if the transformation fails
	 */
	protected Result computeMultiThreadedOptimizedXSLTfromURI( Node content, String uri,
			Result result ) throws TransformerException {
		Transformer transformer = retrieveTemplateBasedTransformerFromFile( uri );

		DOMSource source = new DOMSource( content );

		transformer.transform( source, result );

		if ( LOG.debugEnabled() ) {
			LOG.debug( "Transformed the source XML " + getObjectIdentity( content ) + " using "
					+ getObjectIdentity( transformer ) );
		}
		return result;
	}

	/**
	 * Perform an XSLT 2.0 evaluation against the provided XML data <b>subject</b>
	 * 
	 * This XForm utility is optimized for frequent multi-threaded access to
	 * parsing operations from the same XSLT file used as a template for building
	 * additional transformer objects. Each call gets its own transformer, so no
	 * synchronization is needed for the transformation.
	 * 
	 * @param subject the DOM source subject for the given source.
	 * @param uri the String path to the URI location of the XSL file. StreamSource.
	 * @param result an implementation of the JaxP Result Source, typically DOM or
	 *                 StreamSource.
	 * @return same Result object as passed in to this method with the result of the
	 *         XSLT Translation
	 * @throws TransformerException if the transformation fails
	 */
	protected Result computeMultiThreadedOptimizedXSLTfromURI( Source subject, String uri,
			Result result ) throws TransformerException {
		Transformer transformer = retrieveTemplateBasedTransformerFromFile( uri );

		transformer.transform( subject, result );

		if ( LOG.debugEnabled() ) {
			LOG.debug( "Transformed the source XML " + getObjectIdentity( subject ) + " using "
					+ getObjectIdentity( transformer ) );
		}
		return result;
	}

	/**
	 * Converts a {@link SequenceExtent} containing {@link DOMNodeWrapper} objects
	 * to a list of the underlying node objects.
	 * 
	 * @param xpathValue the xpath value to convert to a list of nodes.
	 * @return The underlying nodes
	 */
	public static Object convertToDOMNodeList( SequenceExtent<?> xpathValue )
			throws TransformerException {
		final List<Node> list = new ArrayList<Node>();
		xpathValue.asIterable().forEach(item -> {
			// Every item must be a DOMNodeWrapper; any other item, such as an atomic value or a
			// node of a parsed tree, fails with ClassCastException.
			list.add(((DOMNodeWrapper) item).getUnderlyingNode());
		});
		return list;
	}

	/**
	 * Retrieve an expression given an xpath string. If the expression has been
	 * compiled before and is still cached, it is reused.
	 * 
	 * Called by the internal methods of the XForm
	 * @param xpathExpression a String value representing the parsing operation to carry out
	 * @return an XPathExpression object containing the XPath 2.0 expression to process
	 * @throws TransformerException if the expression cannot be compiled
	 */
	public XPathExpression retrieveExpression( String xpathExpression ) throws TransformerException {
		// The key is the expression text alone, so a repository must not be shared across
		// different namespace mappings.
		XPathExpression expr = m_namespaceExpressionsCache.getFromCache( xpathExpression );

		// Two threads missing at the same time on a shared cache both compile, and the later add
		// overwrites; both results are equivalent.
		if ( expr == null ) {
			expr = compileExpressionFromString( xpathExpression );
			m_namespaceExpressionsCache.addToCache( xpathExpression, expr );
		}

		return expr;
	}

	/**
	 * In Support of the Multi-Threaded Optimized Transformer Operations
	 * 
	 * Create only the necessary Templates objects then use those to create a new
	 * Transformer object for each call.
	 * 
	 * @param uri the String path to the URI location of the XSL file. StreamSource.
	 * @return a Transformer object built for use with the complied XSLT Templates
	 * @throws TransformerException if the XSLT cannot be compiled
	 */
	public Transformer retrieveTemplateBasedTransformerFromFile( String uri ) throws TransformerException {
		Transformer transformer = null;

		Templates template = m_xsltFileTemplateCache.getFromCache( uri );

		if ( template == null ) {
			StreamSource xsltSS = new StreamSource( uri );
			// Templates are reusable and hand out independent Transformers, so caching them is
			// valid across threads.
			template = transformer_factory.newTemplates( xsltSS );
			m_xsltFileTemplateCache.addToCache( uri, template );
			if ( LOG.debugEnabled() ) {
				LOG.debug( "Created " + getObjectIdentity( template ) + " using " + getObjectIdentity ( transformer_factory ) );
			}
		}
		// leave this out of the cache
		transformer = template.newTransformer();
		// ensure XSLT output has NO <?xml ... > header line
		Properties properties = new Properties();
		// Output properties apply to each new Transformer, since they are not stored on the
		// Templates.
		properties.put( "omit-xml-declaration", "yes" );
		transformer.setOutputProperties( properties );

		if ( LOG.debugEnabled() ) {
			LOG.debug( "Created " + getObjectIdentity( transformer ) + " from " + getObjectIdentity( template ) );
		}
		return transformer;
	}

	/**
	 * Retrieves a Transformer object that has been cached for use from the
	 * AdaptersLRUCache cache. If it has been built already, it is returned,
	 * otherwise it is built and cached then returned.
	 * 
	 * @param uri  the URI as a string
	 * @return a Transformer object created for an XSLT that defines the actual
	 *         transformation
	 * @throws TransformerException if the XSLT cannot be compiled
	 */
	private Transformer retrieveTransformerFromFile( String uri ) throws TransformerException {
		Transformer transformer = null;

		transformer = m_xsltFileTransformerCache.getFromCache( uri );
		if ( transformer == null ) {
			transformer = compileTransformerFromFile( uri );
			m_xsltFileTransformerCache.addToCache( uri, transformer );
		}

		return transformer;
	}

	/**
	 * Create a Transformer from a URI (filesystem or web)
	 * 
	 * @param uri  the String path to the URI location of the XSL file. StreamSource.
	 * @return the Transformer object created for an XSLT that defines the
	 *         transformation
	 * @throws TransformerException if the XSLT cannot be compiled
	 */
	private Transformer compileTransformerFromFile( String uri ) throws TransformerException {
		// create a StreamSource from the URI as a string
		StreamSource xsltSS = new StreamSource( uri );

		Transformer transformer = transformer_factory.newTransformer( xsltSS );
		// ensure XSLT output has NO <?xml ... > header line
		Properties properties = new Properties();
		properties.put( "omit-xml-declaration", "yes" );
		transformer.setOutputProperties( properties );
		
		if ( LOG.debugEnabled() ) {
			LOG.debug( "Created " + getObjectIdentity( transformer ) + " using " + getObjectIdentity( transformer_factory ) );
		}
		return transformer;
	}

	/**
	 * Compiles a XPath expression from string.
	 * 
	 * @param xpathExpression a XPath query string
	 * @return a XPath expression representing the supplied query string.
	 * @throws XPathException if the expression cannot be compiled
	 */
	private XPathExpression compileExpressionFromString( String xpathExpression ) throws XPathException {
		// access the XPathEvaluator, and set the namespace resolver for the
		// constructed static evaluation context
		XPathEvaluator xpe = new XPathEvaluator( xpath_configuration );
		XPathStaticContext staticContext = xpe.getStaticContext();
		staticContext.setNamespaceResolver( m_namespaceContext );
		
		// compile the xpathExpression
		XPathExpression expr = xpe.createExpression( xpathExpression );

		if ( LOG.debugEnabled() ) {
			LOG.debug( "Parsed the XPath expression into " + getObjectIdentity( expr ) + " using "
					+ getObjectIdentity( xpath_configuration ) + " and " + getObjectIdentity( m_namespaceContext ) );
		}

		return expr;
	}

	/**
	 * Converts a DOM {@link Node} to a {@link DOMNodeWrapper} understood by the
	 * Saxon XPath processor.
	 * 
	 * @param value the node that is to be converted to a format understood by Saxon
	 * @return the node understood by the Saxon processor.
	 */
	private NodeInfo processNodeForXpath( Node value ) {
		// The wrapper spans the whole owner document, or the Document itself when one is given, and
		// then locates the node, so XPath can navigate outside the given node.
		DocumentWrapper docWrapper = new DocumentWrapper( value instanceof Document ? (Document)value : value.getOwnerDocument(), "", xpath_configuration );

		NodeInfo n = docWrapper.wrap( value );

		if ( LOG.debugEnabled() ) {
			LOG.debug( "Parsed the source XML node into " + getObjectIdentity( n ) + " using "
					+ getObjectIdentity( xpath_configuration ) );
		}

		return n;
	}

	/**
	 * Utility method that returns an equivalent Document {@link Node} for the
	 * current node. If the node is an element directly under its owner document,
	 * the owner document is returned. Otherwise, an element is imported into a
	 * new empty document, which is returned. Other nodes are returned unchanged.
	 * 
	 * Synchronization against node for import
	 * 
	 * @param value Node to be converted to an equivalent document
	 * @return Node object that has been updated to support XSLT parsing to a
	 *         certain extent ( Root access )
	 */
	private Node processNodeForXslt( Node value ) {
		if ( value instanceof Element ) {
			// A top-level element is replaced by its document, which needs no copy.
			if ( value.getOwnerDocument().equals( value.getParentNode() ) ) {
				value = value.getOwnerDocument();
			} else {
				Document d = null;
				try {
					d = getEmptyDocument();
					Node n = null;
					
					// The node is locked while it is deep-copied.
					synchronized(value) {
						n = d.importNode( value, true );
					}
					// The copy is done on a new document, so later changes to the source do not
					// affect the transform.
					d.appendChild(n);

					value = d;
				} catch ( ParserConfigurationException e ) {
					LOG.debug(MessageFormatter.formatMessage(null, "EXP_XFORMUTIL_0020", null,
							MappingConstants.MAP_MESSAGES), e);
					// If building a document fails, the owner document is used, so the transform
					// sees the whole document rather than just the element.
					value = value.getOwnerDocument();
				}
			}
		}

		return value;
	}

	public static Document getEmptyDocument() throws ParserConfigurationException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();		
		return builder.newDocument();
	}
	 
	  /**
	   * Builds a class name and identity hash string for debug logging.
	   */
	  private static String getObjectIdentity( Object o )
	  {
	    if ( o == null ) {
	      return "<null>";
	    }
	    // Identity hash, not hashCode, so the log shows instance identity even for classes that
	    // override hashCode.
	    return o.getClass().getName() + "@" + Integer.toHexString( System.identityHashCode( o ) );
	  }

}
