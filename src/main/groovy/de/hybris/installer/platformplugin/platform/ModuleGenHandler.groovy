/*
 * Gathers four required values through builder-style methods, each rejecting null, and turns them
 * into Ant system-property options that select the modulegen target.
 */
package de.hybris.installer.platformplugin.platform

class ModuleGenHandler {

	String module
	String moduleName
	String modulePackage
	String template


	def module(String module){
		this.module = Objects.requireNonNull(module,"module is required")
	}

	def moduleName(String moduleName){
		this.moduleName = Objects.requireNonNull(moduleName,"moduleName is required")
	}

	def modulePackage(String modulePackage){
		this.modulePackage = Objects.requireNonNull(modulePackage,"modulePackage is required")
	}

	def template(String template){
		this.template = Objects.requireNonNull(template,"template is required")
	}

	/**
	 * Fields never set are rendered as the text null, because nothing here checks them.
	 */
	def getAntOpts(){
		return "-Dhybris.target=modulegen -Dinput.module=${module} -Dinput.name=${moduleName} -Dinput.package=${modulePackage} -Dinput.template=${template}"
	}

}
