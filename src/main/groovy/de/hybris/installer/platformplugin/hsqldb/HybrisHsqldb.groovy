/*
 * Runs a local HSQLDB server process for a Gradle build and tracks the databases it serves.
 * Database names are collected through createDb first, because the server start arguments, the
 * JDBC URLs, the startup polling and the pid file all iterate dbNames. JDBC drivers must be loaded
 * before any connection attempt; startInBackground and stopInBackground do this themselves. The
 * pid file holds one JDBC URL per database. Its presence at startup triggers a reconnect check,
 * and stopping reads it to send a shutdown to each URL.
 */
package de.hybris.installer.platformplugin.hsqldb

import de.hybris.installer.platformplugin.util.HybrisPluginUtils
import groovy.sql.Sql
import java.sql.Driver
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import org.apache.commons.lang.StringUtils
import org.gradle.api.Project
import org.gradle.api.logging.Logger

/**
 * HSQLDB manager for hybris Gradle plugin. It also lists the jdbc drivers of the project.
 */
public class HybrisHsqldb {

	/**
	 * GradleProject
	 */
	private Project project

	/**
	 * Gradle default logger.
	 */
	protected Logger logger


	/**
	 * Username for connecting to the HSQL database.
	 */
	protected String user = "sa"

	/**
	 * Password for connecting to the HSQL database.
	 */
	protected String password = StringUtils.EMPTY

	/**
	 * HSQL driver class.
	 */
	protected String driverClass = "org.hsqldb.jdbc.JDBCDriver"

	/**
	 * Directory where the HSQL db files will be stored.
	 */
	protected String dbDir

	/**
	 * path of the pid file holding the jdbc urls of the running hsqldb databases
	 */
	protected String pidFilePath

	/**
	 * Default count of checks on startup performed to ensure that DB has been started.
	 */
	protected int startChecks = 5

	/**
	 * Default wait time before check if hsql is accessible
	 */
	protected int startCheckInterval = 1000

	/**
	 * Flag to indicate that drivers are initialized
	 */
	protected boolean driversInitialized = false

	/**
	 * temporary property for storing information in this execution whether hsql was already started or not
	 */
	protected boolean started = false

	/**
	 * Port for hsqldb to listen on
	 */
	protected int dbPort = 9009

	/**
	 * Order matters: the name at index i becomes the server's database slot i and is the name
	 * looked up by the int overloads.
	 */
	List<String> dbNames = []


	public HybrisHsqldb(Project project) {
		this.project = project
		this.logger = project.logger
		// The trailing slash lets pidFilePath and the database file paths be built by plain string
		// concatenation; the project must define installerWorkDir.
		this.dbDir = "${project.installerWorkDir}/hsqldb/"
		this.pidFilePath = "${dbDir}pid.txt"
		createWorkDirIfNeeded()
	}


	/**
	 * Creates hsqldb working dir if needed.
	 */
	public void createWorkDirIfNeeded() {
		File dbWorkDir = new File(dbDir)
		if (!dbWorkDir.exists()) {
			logger.info "DB workdir doesn\'t exist! Creating new one!"
			dbWorkDir.mkdirs()
		}
	}

	/**
	 * Gets a list of available jdbc drivers (all jars of the jdbcdriver configuration).
	 * @return list of drivers.
	 */
	public List<String> getAvailableDrivers() {
		List<String> drivers = []
		project.configurations.jdbcdriver.each {
			drivers.add(it.absolutePath)
		}
		return drivers
	}

	/**
	 * Gets the db dirs file reference.
	 * @return db dir file reference
	 */
	public File getDbDirFile() {
		return new File(dbDir)
	}

	/**
	 * Gets the hsqldb jar file
	 * @return hsqldb jar file reference
	 */
	protected File getHsqldbFile() {
		File result = null
		project.configurations.jdbcdriver.each {
			if (it.name.startsWith("hsqldb")) {
				result = it
				// Returning from the each closure only ends the current iteration, so the loop
				// keeps going and the last jar whose name starts with hsqldb is the one kept.
				return it
			}
		}
		// If no matching jar exists in the jdbcdriver configuration, this throws
		// NullPointerException with the given message.
		Objects.requireNonNull(result, "Couldn't find Hsqldb jar")
		return result
	}

	/**
	 * Deregisters all JDBC drivers and registers the HSQLDB driver.
	 */
	public def initDrivers() {
		logger.info "Initializing HSQLDB drivers"
		// The drivers are collected into a list first, so deregistration runs over a fixed set.
		def drivers = DriverManager.getDrivers().toList()
		for (Driver d : drivers) {
			DriverManager.deregisterDriver(d)
		}
		// Puts the hsqldb jar on the class loader of groovy.sql.Sql so that driverClass can be
		// loaded from it and registered.
		Sql.classLoader.addURL(getHsqldbFile().toURI().toURL())
		DriverManager.registerDriver(Sql.classLoader.loadClass(driverClass).newInstance())
		driversInitialized = true
		return true
	}

	/**
	 * Initializes the drivers only if they have not been initialized yet.
	 */
	public def initDriversIfNeeded() {
		// When the drivers are already initialized, this returns null rather than true.
		if(!driversInitialized) {
			return initDrivers()
		}
	}

	/**
	 * Sets a port number
	 * @param port
	 */
	public void port(int port) {
		// The URLs are built from dbPort whenever they are requested, so changing the port after
		// the server has started makes them point at a port the running server does not use.
		logger.info "Setting Hsqldb port on $port"
		this.dbPort = port
	}

	/**
	 * Add a database to hsqldb
	 * @param dbName name of the database
	 * @return closure configuring the connection to the database
	 */
	public Closure createDb(String dbName) {
		validateDbName dbName
		validateDbNameNotExists dbName
		dbNames.add(dbName)

		// A platform's dbSetup runs this closure on its DatabaseHandler; the URL reads dbPort when
		// the closure runs, not when it is created.
		def result = {
			driver driverClass
			url "jdbc:hsqldb:hsql://localhost:${dbPort}/${dbName}"
			username "SA"
			password ""
		}
		return result
	}

	/**
	 * Add database with automatic name (db_0, db_1, ... db_n)
	 * @return closure configuring the connection to the database
	 */
	public Closure createDb() {
		// Names added through createDb(String) also count toward the size. For example, with
		// dbNames ["x"] the next automatic name is db_1; if that name is already taken,
		// validateDbNameNotExists throws.
		def newDbIdx = dbNames.size()
		// With db_0 through db_7 declared, the size is 8 and this throws.
		if(newDbIdx>=8) {
			throw new IllegalStateException("HSQLDB supports maximum number of 9 databases at once")
		}
		def dbName = "db_${newDbIdx}"
		return createDb(dbName)
	}

	/**
	 * Gets connection url for specific database
	 * @param dbName
	 * @return connection url
	 */
	public String getConnectionUrl(String dbName) {
		validateDbNameExists dbName
		return "jdbc:hsqldb:hsql://localhost:${dbPort}/${dbName}"
	}

	/**
	 * Gets connection url for database with specific index
	 * @param index
	 * @return connection url
	 */
	public String getConnectionUrl(int index) {
		validateDbIndexInRange(index)
		return getConnectionUrl(dbNames[index])
	}

	/**
	 * Tries to establish connection to the database.
	 * Returns true if succeeds, false if fails.
	 */
	public boolean tryConnection(String dbName) {
		validateDbNameExists dbName
		def result = true
		def url = getConnectionUrl(dbName)
		logger.info "Trying to connect to ${url}"
		try {
			// withInstance opens the connection and closes it after the closure. The result is
			// true only if the system_users query returns at least one row.
			Sql.withInstance(url, user, password) {
				sql ->
					sql.query("select user_name as user_name from information_schema.system_users") { ResultSet rs ->
						result = rs.next()
						logger.info("Connected, user_name = " + rs.getString("user_name"))
					}
			}
		}
		catch (SQLException e) {
			// Any SQLException, such as a refused connection while the server is still starting,
			// counts as not connected; other exceptions propagate.
			return false
		}

		return result
	}

	public boolean tryConnection(int index) {
		validateDbIndexInRange(index)
		return tryConnection(dbNames[index])
	}

	public File getPidFile() {
		def pidfile = new File(pidFilePath)
		// Prints the absolute path on every call, including the repeated calls made while starting
		// and stopping.
		println(pidfile.absolutePath)
		return pidfile
	}

	/**
	 * With startChecks 5, a database that never answers is tried 6 times with 5 sleeps of
	 * startCheckInterval between them, which is about 5 seconds at the defaults, before this
	 * returns false.
	 */
	public boolean waitForDbStart(String name) {
		int tries = 1
		while (!tryConnection(name)) {
			def url = getConnectionUrl(name)
			logger.info "Unsuccessful attempt to connect to db at $url"
			if (tries > startChecks) {
				return false
			}
			tries++
			sleep(startCheckInterval)
		}
		return true
	}

	private boolean canConnectToDeclaredDbs() {
		for (String dbName in dbNames) {
			// Stops at the first database that does not answer; each failing check can take the
			// full wait of waitForDbStart.
			if (!waitForDbStart(dbName)) return false
		}
		return true
	}

	/**
	 * starts hsqldb in background
	 */
	protected void start() {
		File hsqlDb = getHsqldbFile()
		if (HybrisPluginUtils.isWindowsOs()) {
			HybrisPluginUtils.runJava(hsqlDb.getAbsolutePath(), 'org.hsqldb.server.Server', renderStartArguments(), ["-Dapp=hsqldb"])
		} else {
			HybrisPluginUtils.runJava(hsqlDb.getAbsolutePath(), 'org.hsqldb.server.Server', renderStartArguments())
		}
		// This is set before anyone connects; startInBackground does the connection checks
		// afterwards.
		started = true
		logger.info "Started HSQLDB process from ${hsqlDb.getAbsolutePath()}"
	}


	/**
	 * starts hsqldb in background, only if not already started
	 * writes the JDBC urls of all databases to the pid file
	 * throws IllegalStateException when not able to connect to started DB
	 */
	public void startInBackground() {
		logger.info "Starting hsql in background"
		initDriversIfNeeded()

		// An existing pid file is taken to mean that an earlier run started a server.
		if (getPidFile().exists()) {
			if (canConnectToDeclaredDbs()) {
				// old one is connected
				started = true
				logger.info "HSQL is already started"
			} else {
				// old one can't be connected, so this is corrupt hsqldb
				logger.info "Running Hsql is corrupted or not started by installer - killing"
				// kill ends with clearFiles, which removes pid.txt as well, so started stays false
				// and a fresh server is launched below.
				kill()
			}
		}

		if (!started) {
			start()
			// wait until each database accepts connections
			dbNames.each { dbName ->
				if (!waitForDbStart(dbName)) {
					throw new IllegalStateException('Could not connect to database')
				}
			}

			// The pid file is written only after every declared database has accepted a
			// connection.
			saveConnectionUrlsToFile()
		}
		logger.lifecycle "Hsqldb successfully started: "
		for(String name in dbNames) {
			def padded = (name.padRight(20))
			println "  ${padded} ${getConnectionUrl(name)}"
		}
	}

	/**
	 * Saves connection urls to pid file
	 */
	protected void saveConnectionUrlsToFile() {
		getPidFile().withWriter { out ->
			for (String dbName in getDbNames()) {
				out.println getConnectionUrl(dbName)
			}
		}
	}

	/**
	 * stops currently started hsqldb
	 * @return true, hsqldb is considered stopped afterwards
	 */
	public boolean stopInBackground() {
		logger.info "Stopping in background"
		initDriversIfNeeded()
		if (!getPidFile().exists()) {
			logger.lifecycle "PID file not found. Assuming that HSQLDB is stopped"
			return true
		}
		// A failed shutdown is only logged. The remaining URLs are still tried, and the pid file
		// is deleted and true is returned regardless.
		getPidFile().eachLine { currUrl ->
			logger.info "Trying to gracefully stop db $currUrl"
			try {

				return Sql.withInstance(currUrl, user, password) { it.execute('shutdown') }
			} catch (SQLException e) {
				logger.error "DB stop was unsuccesful"
				return false
			}
		}
		logger.lifecycle "Hsqldb was stopped"
		getPidFile().delete()
		started = false
		return true
	}

	/**
	 * kills the running hsqldb process and clears its files
	 */
	public void kill() {
		if (HybrisPluginUtils.isWindowsOs()) {
			String pid = HybrisPluginUtils.getHsqldbPidOnWindows()
			if (StringUtils.isNotEmpty(pid)) {
				HybrisPluginUtils.killProcessOnWindows(pid)
			}
		} else {
			HybrisPluginUtils.killProcessByName("[o]rg.hsqldb.server.Server")
		}
		// Clearing the files also deletes the pid file, so the next startInBackground does not try
		// to reconnect.
		clearFiles()
	}


	/**
	 * Gets the arguments passed to process building to start HSQLDB server.
	 * Example: --port 9009 --database.0 file://<dbDir>db_0 --dbname.0 db_0
	 * @return list of arguments
	 */
	public List<String> renderStartArguments() {
		def arguments = new ArrayList<String>()
		arguments.addAll('--port', dbPort.toString())

		// i ties each --database.i argument to its matching --dbname.i and to the position of the
		// name in dbNames.
		int i = 0
		for (def dbName in dbNames) {
			arguments.addAll(
					"--database." + i, "file://" + dbDir + dbName,
					"--dbname." + i, dbName
			)
			i++
		}
		return arguments
	}

	/**
	 * clears files from hsqldb working dir
	 * Does not remove directories
	 */
	public def clearFiles() {
		logger.lifecycle "Db dir: $dbDir"
		return new File(dbDir).eachFile { f ->
			if (f.name ==~ /.*.(tmp|txt|lck|log|properties|script|data)/) {
				f.delete()
			}
		}
	}

	private void validateDbNameNotExists(String dbName) {
		if(dbName in getDbNames() ) {
			throw new IllegalStateException("Database named ${dbName} exist in Hsql configuration")
		}
	}

	private void validateDbNameExists(String dbName) {
		if(!(dbName in getDbNames()) ) {
			throw new IllegalStateException("Database named ${dbName} doesn't exist in Hsql configuration")
		}
	}

	private void validateDbName(String dbName) {
		if(StringUtils.isEmpty(dbName)) {
			throw new IllegalStateException("Database name cannot be empty")
		}
	}

	private void validateDbIndexInRange(int index) {
		// With no databases declared, the range is empty and every index throws.
		if(!(index in 0..<dbNames.size()) ) {
			throw new IllegalStateException("Database with index ${index} doesn't exist in Hsql configuration")
		}
	}
}
