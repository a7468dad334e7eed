/*
 * Talks to a nemrod server over HTTP through one Jersey client backed by Apache HttpClient, with
 * JSON bodies mapped onto the model classes. The constructor builds the client and a base resource
 * for the server URL, and every method derives its request from that resource. login() posts the
 * credentials, and the cookie-keeping client carries the resulting session into the list, find,
 * export and sync calls. The find methods fetch a full list and scan it locally, returning null
 * when nothing matches. export saves a download into a work folder under the server-chosen name,
 * and sync uploads a file as a multipart form.
 */
package com.renledex;

import com.renledex.model.Locale;
import com.renledex.model.Module;
import com.renledex.model.Project;
import com.renledex.model.StatusMessage;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;
import com.sun.jersey.core.header.ContentDisposition;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NemrodClient implements INemrodClient {
	private static final Log LOG = LogFactory.getLog(NemrodClient.class);

	private final String url;
	private final String login;
	private final String password;

	private final Client client;
	/**
	 * Base resource for the server URL; path() and queryParams() return new builders, so each call
	 * starts from this unchanged root.
	 */
	private WebResource webResource;
	
	public NemrodClient(String url, String login, String password) {
		this.url = url;
		this.login = login;
		this.password = password;
		ClientConfig cc = new DefaultApacheHttpClientConfig();
		// POJO mapping lets the JSON replies be read straight into StatusMessage, Project, Locale
		// and Module.
		cc.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
		// keep the session cookie obtained by login() for later requests
		cc.getProperties().put(ApacheHttpClientConfig.PROPERTY_HANDLE_COOKIES, Boolean.TRUE);
		client = ApacheHttpClient.create(cc);
		client.setFollowRedirects(true);
		webResource = client.resource(this.url);
	}
	
	@Override
	public boolean login() {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("username", login);
		queryParams.add("password", password);
		ClientResponse response = webResource.queryParams(queryParams).path("/login").accept(MediaType.APPLICATION_JSON).post(ClientResponse.class);
		StatusMessage msg = response.getEntity(StatusMessage.class);
		// Success only when the status text is exactly "OK"; any other text logs the server's
		// errors and returns false.
		if(!msg.getMessage().equals("OK")){
			LOG.error("Error : " + msg.getErrors());
			return false;
		}else{
			return true;
		}
		
	}
	
	@Override
	public Project findProject(String projectName) {
		List<Project> projects = listProject();
		for(Project project : projects){
			// Exact, case-sensitive name match; the first project in server order wins if names
			// repeat.
			if(project.getName().equals(projectName)){
				return project;
			}
		}
		return null;
	}
	
	@Override
	public List<Project> listProject() {
		GenericType<List<Project>> genericType = new GenericType<List<Project>>() {};
		return webResource.path("/projects/index").accept(MediaType.APPLICATION_JSON).get(genericType);
	}

	@Override
	public List<Locale> listLocale(Project project) {
		GenericType<List<Locale>> genericType = new GenericType<List<Locale>>() {};
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("projectId", project.getId().toString());
		return webResource.queryParams(queryParams).path("/projects/locales").accept(MediaType.APPLICATION_JSON).get(genericType);
	}
	
	@Override
	public Locale findLocale(Project project, String localeName) {
		List<Locale> locales = listLocale(project);
		for(Locale locale : locales){
			// The ISO name is compared ignoring case, so "en_US" matches "EN_us"; localeName must
			// not be null since the comparison is called on it.
			if(localeName.equalsIgnoreCase(locale.getIsoName())){
				return locale;
			}
		}
		return null;
	}
	
	@Override
	public List<Module> listModule(Project project) {
		GenericType<List<Module>> genericType = new GenericType<List<Module>>() {};
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("projectId", project.getId().toString());
		return webResource.queryParams(queryParams).path("/projects/modules").accept(MediaType.APPLICATION_JSON).get(genericType);
	}	
	
	@Override
	public Module findModule(Project project, String moduleName, String modulePath) {
		List<Module> modules = listModule(project);
		for(Module module : modules){
			// Both the module name and its full path must match exactly.
			if(module.getName().equals(moduleName) && module.getFullpath().equals(modulePath)){
				return module;
			}
		}
		return null;
	}
	
	@Override
	public File export(Project project, Locale locale, Module module, String exportType, boolean exportEmptyValues, boolean exportOnlyApprovedValues, String workFolder) throws IOException{
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("projectId", project.getId().toString());
		queryParams.add("localeId", locale.getId().toString());
		queryParams.add("moduleId", module.getId().toString());
		queryParams.add("exporter", exportType);
		// Flags travel as the text "true" or "false".
		queryParams.add("exportemptyvalues", Boolean.toString(exportEmptyValues));
		queryParams.add("onlyapprovedvalues", Boolean.toString(exportOnlyApprovedValues));
		ClientResponse response = webResource.queryParams(queryParams).path("/fileexporters/doexport").accept(MediaType.APPLICATION_OCTET_STREAM).get(ClientResponse.class);
		
		
		String header = response.getHeaders().getFirst("Content-Disposition");
		ContentDisposition cd;
		try {
			// The file name comes from the Content-Disposition header; a missing or unparsable
			// header closes the response and surfaces as IllegalStateException.
			cd = new ContentDisposition(header);
		} catch (ParseException e) {
			response.close();
			throw new IllegalStateException("header Content-disposition not found or invalid.",e);
		}
		String filename = cd.getFileName();
		InputStream is = response.getEntityInputStream();
		File dest = new File(workFolder, filename); 
		// Both paths are made canonical so that ".." parts and links resolve before the
		// containment check.
		String basePath = new File(workFolder, ".").getCanonicalPath();
		String destPath = dest.getCanonicalPath();
		// Appending the separator keeps a sibling such as "/tmp/work2" from passing for
		// "/tmp/work". Example: workFolder "/tmp/work" and filename "../x" give "/tmp/x", which
		// lacks the prefix "/tmp/work/" and is rejected.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!destPath.startsWith(basePrefix)) {
			response.close();
			throw new IOException("Exported file name '" + filename + "' resolves outside of work folder.");
		}
		// The whole body is read into memory, then written; FileUtils creates missing parent
		// folders of dest.
		FileUtils.writeByteArrayToFile(dest, IOUtils.toByteArray(is));
		return dest;
	}
	
	@Override
	public boolean sync(Project project, String format, Module module, File masterFile) {
		FormDataMultiPart form = new FormDataMultiPart();
		form.field("projectId", project.getId().toString());
		form.field("importer", format);
		form.field("moduleId", module.getId().toString());
		// The file goes as a part named "masterFile" with an octet-stream type, alongside the
		// three text fields.
		form.bodyPart(new FileDataBodyPart("masterFile", masterFile, MediaType.APPLICATION_OCTET_STREAM_TYPE));
		
		ClientResponse response = webResource.path("/projects/sync").type(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON).post(ClientResponse.class,form);
		StatusMessage msg = response.getEntity(StatusMessage.class);
		if(!msg.getMessage().equals("OK")){
			// Unlike login(), a failed sync logs the status detail instead of the error list.
			LOG.error("Error : " + msg.getDetail());
			return false;
		}else{
			return true;
		}
		
	}
}
