/*
 * Gathers a Tomcat context's settings through fluent-style calls, renders them as a Context XML
 * descriptor, and lays out the matching files on disk. Paths inside the descriptor are resolved
 * under containerDir. setup writes the webapp, the extension jars and the resources at those same
 * paths beneath a local root, so the local tree mirrors the container layout. withWebApp,
 * withExtensions and withResources must be called before setup, because setup dereferences all
 * three.
 */
package de.hybris.installer.datahubplugin.deployment

import de.hybris.installer.datahubplugin.ClassPathResources
import de.hybris.installer.datahubplugin.ExtensionSet
import de.hybris.installer.datahubplugin.FileOps

/**
 * Describes Tomcat context and handles creation of the context's artefacts.
 */
class TomcatContext {

	private def containerDir = '/opt/tomcat-context' //directory with tomcat context xml files
	private def docBase = 'webapps/webapp.war' // path to webapp.war file relative to containerDir
	private def resourcesDir = 'resources' // path to resources directory relative to containerDir
	private def libDir = 'lib' //path to lib directory relative to containerDir
	boolean antiJARLocking = true
	boolean reloadable = true
	private File webApp
	private ExtensionSet extensions
	private ClassPathResources resources

	/**
	 * Null or blank arguments are ignored, so each of these setters keeps its default;
	 * containerDir('  ') leaves '/opt/tomcat-context'.
	 */
	void containerDir(def dir) { if (dir?.trim()) containerDir = dir }

	void docBase(def path) { if (path?.trim()) docBase = path }

	def docBase() { containerRelativePath docBase }

	void resourcesDir(def dir) { if (dir?.trim()) resourcesDir = dir }

	def resourcesDir() { containerRelativePath resourcesDir }

	void libDir(def dir) { if (dir?.trim()) libDir = dir }

	def libDir() { containerRelativePath libDir }

	void antiJARLocking(boolean flag) { antiJARLocking = flag }

	void reloadable(boolean flag) { reloadable = flag }

	/**
	 * docBase and both DirResourceSet bases come from the container-relative getters; with the
	 * defaults, the lib set points at '/opt/tomcat-context/lib', which is mounted as WEB-INF/lib.
	 */
	def generateContextCfgContent() {
		'<Context antiJARLocking="' + antiJARLocking + '"\n' +
				'\t\tdocBase="' + docBase() + '"\n' +
				'\t\treloadable="' + reloadable + '">\n' +
				'\t\t<Resources className="org.apache.catalina.webresources.StandardRoot">\n' +
				'\t\t\t\t<PostResources className="org.apache.catalina.webresources.DirResourceSet"\n' +
				'\t\t\t\t\t\tbase="' + resourcesDir() + '" internalPath="/" webAppMount="/WEB-INF/classes" />\n' +
				'\t\t\t\t<PostResources className="org.apache.catalina.webresources.DirResourceSet"\n' +
				'\t\t\t\t\t\tbase="' + libDir() + '" webAppMount="/WEB-INF/lib" />\n' +
				'\t\t</Resources>\n' +
				'</Context>'
	}

	// path below containerDir, always with forward slashes
	private String containerRelativePath(def dir) {
		// With the defaults, 'lib' gives '/opt/tomcat-context/lib'; the replacement keeps the
		// descriptor the same when it is built on Windows.
		new File(containerDir, dir).getPath().replaceAll('\\\\', '/')
	}

	void withWebApp(String path) {
		withWebApp(new File(path))
	}

	void withWebApp(File file) {
		webApp = file
	}

	void withExtensions(ExtensionSet set) {
		extensions = set
	}

	void withResources(ClassPathResources res) {
		resources = res
	}

	void setup(String contextPath, String imageName) {
		setup(new File(contextPath), imageName)
	}

	void setup(File contextPath, String imageName) {
		//copy extension jars into the lib directory
		extensions.copyTo directory(contextPath, libDir()).toPath()
		//copy resources into the resources directory
		resources.setup directory(contextPath, resourcesDir())
		// docBase() already includes containerDir, so with the root '/tmp/ctx' the war lands at
		// '/tmp/ctx/opt/tomcat-context/webapps/webapp.war'.
		copyFile webApp, new File(contextPath, docBase())
		//generate tomcat context xml descriptor
		FileOps.save(contextConfigFile(contextPath, imageName), generateContextCfgContent())
	}

	/**
	 * The descriptor sits directly in the root, not under containerDir; image 'app' gives
	 * 'app.xml'.
	 */
	private static File contextConfigFile(File dir, String imageName) {
		new File(dir, imageName + '.xml')
	}

	private static void copyFile(File src, File dest) {
		// The parent must exist before the copy, because nothing else creates the docBase
		// directory.
		FileOps.createDir dest.parentFile
		FileOps.copy src, dest
	}

	private static File directory(File parent, def subdir) {
		FileOps.createDir(new File(parent, subdir))
	}

	@Override
	String toString() {
		return 'TomcatContext{containerDir=' + containerDir + '}'
	}
}
