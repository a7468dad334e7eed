/*
 * Drives the client end to end from the command line. It logs in, prints the projects, locales and
 * modules, and resolves the named project, locale and module. It then uploads the master file with
 * sync and exports that locale into the work folder, printing the file's text. Each step needs the
 * one before, so it stops with a message at the first failed login, lookup or sync.
 */
import com.renledex.NemrodClient;
import com.renledex.model.Locale;
import com.renledex.model.Module;
import com.renledex.model.Project;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

// Runs every job of the library against a Nemrod server (or the stand-in in stubs/).
// Arguments: URL LOGIN PASSWORD PROJECT LOCALE MODULE PATH MASTERFILE WORKFOLDER [EMPTYVALUES] [APPROVEDONLY]
public class NemrodExample {
	public static void main(String[] args) throws Exception {
		NemrodClient client = new NemrodClient(args[0], args[1], args[2]);
		if (!client.login()) {
			System.out.println("Login failed.");
			return;
		}
		System.out.println("Projects: " + client.listProject().stream().map(Project::getName).collect(Collectors.joining(", ")));
		Project project = client.findProject(args[3]);
		if (project == null) {
			System.out.println("No project " + args[3]);
			return;
		}
		System.out.println("Locales: " + client.listLocale(project).stream().map(Locale::getIsoName).collect(Collectors.joining(", ")));
		System.out.println("Modules: " + client.listModule(project).stream().map(m -> m.getName() + " " + m.getFullpath()).collect(Collectors.joining(", ")));
		Locale locale = client.findLocale(project, args[4]);
		Module module = client.findModule(project, args[5], args[6]);
		if (locale == null || module == null) {
			System.out.println("No locale " + args[4] + " or no module " + args[5] + " at " + args[6]);
			return;
		}
		// The importer name is fixed to "properties" here.
		boolean synced = client.sync(project, "properties", module, new File(args[7]));
		System.out.println("Sync: " + synced);
		if (!synced) {
			return;
		}
		// Missing optional arguments count as false, so with nine arguments both the empty-values
		// and approved-only flags are off.
		File file = client.export(project, locale, module, "properties", args.length > 9 && Boolean.parseBoolean(args[9]), args.length > 10 && Boolean.parseBoolean(args[10]), args[8]);
		System.out.println("Exported " + file + ":\n" + Files.readString(file.toPath()));
	}
}
