/*
 * Collects the extension setup for a platform installation and writes it out as a
 * localextensions.xml file. Build-script code fills the handler through DSL-style calls such as
 * extName, scanPath and webApp closures, and customConfig can add more entries read from an XML
 * file in the custom config directory. All entries build up in ordered collections and
 * default-path flags until store renders them in one pass. The output order is fixed: explicit
 * scan paths, then the default path, then extension names, extension dirs and web apps.
 */
package de.hybris.installer.platformplugin.platform

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.util.slurpersupport.GPathResult
import groovy.xml.MarkupBuilder

@ToString(includeFields = true)
class ExtensionsHandler {
	String customConfigDir

	/**
	 * LinkedHashSet drops duplicate entries and keeps insertion order, so store emits each name or
	 * dir once, in the order it was first added.
	 */
	Set<String> extensionDirs = new LinkedHashSet<>()
	Set<String> extensionNames = new LinkedHashSet<>()

	/**
	 * Duplicates are kept here, unlike the sets, and every path is written before the default
	 * path.
	 */
	List<ScanPath> extensionsScanPaths = new ArrayList<>()
	List<WebApp> webApps = new ArrayList<>()

	/**
	 * Only defaultScanPathWithAutoLoad(Integer) sets this flag, and only then does store write a
	 * depth on the default path.
	 */
	boolean includeDefaultScanDepth = false
	boolean disableDefaultScanPath = false
	boolean defaultScanPathWithAutoLoad = false
	Integer depth

	ExtensionsHandler(String customConfigDir) {
		this.customConfigDir = customConfigDir
	}

	void extDir(String extDir) {
		extensionDirs.add(extDir)
	}

	void extensionDirs(String ... dirs) {
		extensionDirs.addAll(dirs)
	}

	void extName(String extName) {
		extensionNames.add(extName)
	}

	void extensionNames(String ... names) {
		extensionNames.addAll(names)
	}

	void scanPath(String scanPath) {
		extensionsScanPaths.add(ScanPath.withoutAutload(scanPath))
	}

	void scanPath(String scanPath, Integer depth) {
		extensionsScanPaths.add(ScanPath.withoutAutload(scanPath, depth))
	}

	void scanPathWithAutoLoad(String scanPath) {
		extensionsScanPaths.add(ScanPath.withAutload(scanPath))
	}

	void scanPathWithAutoLoad(String scanPath, Integer depth) {
		extensionsScanPaths.add(ScanPath.withAutload(scanPath, depth))
	}

	void disableDefaultScanPath() {
		disableDefaultScanPath = true
	}

	void defaultScanPathWithAutoLoad() {
		defaultScanPathWithAutoLoad = true
	}

	/**
	 * Passing a depth also turns autoload on for the default path, because autoload cannot be set
	 * to false through this call.
	 */
	void defaultScanPathWithAutoLoad(Integer depth) {
		defaultScanPathWithAutoLoad()
		includeDefaultScanDepth = true
		this.depth = depth
	}

	/**
	 * Calls such as context(...) inside the closure resolve against the handler, and the finished
	 * WebApp is added only after the closure returns.
	 */
	void webApp(@DelegatesTo(WebAppHandler) Closure closure) {
		def handler = new WebAppHandler()
		closure.delegate = handler
		closure()
		webApps.add(handler.webApp)
	}

	/**
	 * If the file is missing, the call silently does nothing.
	 */
	void customConfig(String fileName){
		File file = new File("$customConfigDir/${fileName}")
		if (file.exists())
		{
			customConfigInternal("$customConfigDir/${fileName}")
		}
	}

	protected void customConfigInternal(String templatePath) {
		def slurper = new XmlSlurper()
		GPathResult result = slurper.parse(new File(templatePath))

		// Only grandchildren of the root element are read, e.g. the entries inside an extensions
		// element, and any element name other than the three below is ignored.
		result.childNodes().each {it.childNodes().each{
			if("path".equals(it.name)){
				def depthAttribute = getAttribute(it, "depth")
				// A missing autoload attribute gives false, a missing depth stays null, and a
				// non-numeric depth makes parseInt throw.
				extensionsScanPaths.add(new ScanPath (dir: getAttribute(it, "dir"), autoload: Boolean.valueOf(getAttribute(it,"autoload")), depth: (depthAttribute == null ? null : Integer.parseInt(depthAttribute))))
			}
			if("extension".equals(it.name)){
				// Groovy truth skips both absent and empty attributes, so neither adds a blank
				// entry.
				if(getAttribute(it, "name")) extensionNames.add(getAttribute(it, "name"))
				if(getAttribute(it, "dir")) extensionDirs.add(getAttribute(it, "dir"))
			}
			if("webapp".equals(it.name)){
				webApps.add(new WebApp(context: getAttribute(it, "context"), contextRoot: getAttribute(it, "contextroot"), path: getAttribute(it, "path")))
			}
		}}

	}

	private String getAttribute(it, String attr) {
		return it.attributes.get(attr)
	}

	/**
	 * Writes or overwrites localextensions.xml directly inside configDirPath.
	 */
	void store(String configDirPath) {
		new File(configDirPath, 'localextensions.xml').withWriter { out ->
			def xml = new MarkupBuilder(out)
			// With this setting, a null depth or an unset web app field produces no attribute
			// rather than an empty one.
			xml.omitNullAttributes = true
			xml.hybrisconfig('xmlns:xsi': "http://www.w3.org/2001/XMLSchema-instance", 'xsi:noNamespaceSchemaLocation': "../bin/platform/resources/schemas/extensions.xsd") {
				extensions {
					for (scanPath in extensionsScanPaths) {
						if (scanPath.depth == null)
							path(dir: scanPath.dir, autoload: scanPath.autoload ? 'true' : 'false')
						else
							path(dir: scanPath.dir, autoload: scanPath.autoload ? 'true' : 'false', depth: scanPath.depth)
					}
					// the default path
					if (!disableDefaultScanPath && includeDefaultScanDepth) {
						// The single quotes keep ${HYBRIS_BIN_DIR} as literal text in the XML
						// instead of interpolating it.
						path(dir: '${HYBRIS_BIN_DIR}', autoload: defaultScanPathWithAutoLoad ? 'true' : 'false', depth: depth)
					} else if (!disableDefaultScanPath && !includeDefaultScanDepth) {
						path(dir: '${HYBRIS_BIN_DIR}', autoload: defaultScanPathWithAutoLoad ? 'true' : 'false')
					}
					for (extName in extensionNames) {
						extension(name: extName)
					}
					for (extDir in extensionDirs) {
						extension(dir: extDir)
					}
					for (webApp in webApps) {
						webapp(context: webApp.context, contextroot: webApp.contextRoot, path: webApp.path)
					}
				}
			}
		}
	}

	/**
	 * Receives the calls made inside a webApp closure, which write straight into one fresh WebApp.
	 */
	private static class WebAppHandler {
		WebApp webApp = new WebApp()

		void context(String context) {
			webApp.context = context
		}

		void contextRoot(String contextRoot) {
			webApp.contextRoot = contextRoot
		}

		void path(String path) {
			webApp.path = path
		}
	}

	@ToString(includeFields = true)
	@EqualsAndHashCode(includeFields = true)
	static class ScanPath {
		String dir
		boolean autoload
		Integer depth

		static def withAutload(String dir, Integer depth) {
			return new ScanPath(dir: dir,  autoload: true, depth: depth)
		}
		static def withAutload(String dir) {
			return new ScanPath(dir: dir,  autoload: true, depth: null)
		}
		static def withoutAutload(String dir) {
			return new ScanPath(dir: dir,  autoload: false, depth: null)
		}
		static def withoutAutload(String dir, Integer depth) {
			return new ScanPath(dir: dir,  autoload: false, depth: depth)
		}
	}

	@ToString(includeFields = true)
	@EqualsAndHashCode(includeFields = true)
	static class WebApp {
		String context
		String contextRoot
		String path
	}
}
