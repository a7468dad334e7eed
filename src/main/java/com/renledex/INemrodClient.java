package com.renledex;

import com.renledex.model.Locale;
import com.renledex.model.Module;
import com.renledex.model.Project;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface INemrodClient {
	
	/**
	 * Login to nemrod with credential passed to the constructor.
	 * @return boolean <br> true if login succeed.
	 */
	public boolean login();
	
	/**
	 * NemrodClient matches the name exactly and returns null when no project has it.
	 */
	public Project findProject(String projectName);
	/**
	 * Each call fetches the list from the server; nothing is cached.
	 */
	public List<Project> listProject();
	
	public List<Locale> listLocale(Project project);
	/**
	 * NemrodClient compares the ISO name ignoring case and returns null when none matches.
	 */
	public Locale findLocale(Project project,String iso);
	
	public List<Module> listModule(Project project);
	/**
	 * Both name and path must match exactly; NemrodClient returns null otherwise.
	 */
	public Module findModule(Project project,String moduleName,String modulePath);
	
	
	/**
	 * Exports nemrod project to a File.
	 * 
	 * @param project
	 * @param locale
	 * @param module
	 * @param exportType 
	 * 		   name of the exporter to use.
	 * @param exportEmptyValues 
	 * 		   if true export nemrod entries with empty value.
	 * @param exportOnlyApprovedValues
	 * 		   if true export only nemrod values marked as approved.
	 * @param workFolder 
	 * 		   the folder where the result of export is written.
	 * @return File instance with name set from nemrod http answer header.
	 * @throws IOException
	 */
	public File export(Project project, Locale locale, Module module, String exportType, boolean exportEmptyValues, boolean exportOnlyApprovedValues,String workFolder) throws IOException;
	
	
	/**
	 * Sync/Import file in `masterFile` with nemrod entries.
	 * 
	 * @param project
	 * @param format 
	 * 		   name of the importer to use.
	 * @param module
	 * @param masterFile 
	 * 		   masterFile must be a exiting file.
	 * @return boolean true if the status message returned by nemrod is "OK"
	 */
	public boolean sync(Project project, String format, Module module, File masterFile);
	
}
