// Stand-in for the Bamboo host program (see README): it does Bamboo's part for the plug-ins and no more.
package be.evvero.bamboo.host;

import com.atlassian.bamboo.author.Author;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.commit.CommitContext;
import com.atlassian.bamboo.commit.CommitFile;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.event.BuildHungEvent;
import com.atlassian.bamboo.event.BuildQueueTimeoutEvent;
import com.atlassian.bamboo.event.PlanResultEvent;
import com.atlassian.bamboo.notification.AbstractNotification;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.notification.buildhung.BuildHungNotification;
import com.atlassian.bamboo.notification.buildqueuetimeout.BuildQueueTimeoutNotification;
import com.atlassian.bamboo.notification.recipients.AbstractNotificationRecipient;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;
import com.atlassian.bamboo.repository.RepositoryDefinition;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.template.TemplateRenderer;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bamboo.v2.build.BuildChanges;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.bandana.BandanaManager;
import com.opensymphony.xwork.TextProviderSupport;

import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads each plug-in's atlassian-plugin.xml from the class path, creates the classes it names, hands
 * them their services through their setters and runs one job on a properties file.
 */
public class BambooHost {
	private final Properties input;
	private final PrintStream out;
	private final List<Element> modules = new ArrayList<Element>();
	private final BandanaManager bandanaManager = new BandanaManager();
	private final TemplateRenderer templateRenderer = new TemplateRenderer();
	private final Map<String, ResultsSummary> resultsSummaries = new HashMap<String, ResultsSummary>();

	public static void main(String[] args) throws Exception {
		if (args.length != 2 || !args[0].matches("task|notify")) {
			System.err.println("usage: java -jar bamboo-host.jar task|notify <job.properties>");
			System.exit(2);
		}
		Properties input = new Properties();
		try (FileReader reader = new FileReader(args[1])) {
			input.load(reader);
		}
		BambooHost host = new BambooHost(input, System.out);
		System.exit((args[0].equals("task") ? host.runTask() : host.runNotify()) ? 0 : 1);
	}

	public BambooHost(Properties input, PrintStream out) throws Exception {
		this.input = input;
		this.out = out;
		for (URL descriptor : Collections.list(getClass().getClassLoader().getResources("atlassian-plugin.xml"))) {
			modules.addAll(new SAXBuilder().build(descriptor).getRootElement().getChildren());
		}
	}

	/** The task's forms, their check, and a build that runs the task. */
	public boolean runTask() throws Exception {
		Element taskType = module("taskType");
		AbstractTaskConfigurator configurator = (AbstractTaskConfigurator) create(taskType.getChild("configuration"));
		Map<Long, RepositoryDefinition> repositories = new TreeMap<Long, RepositoryDefinition>();
		for (String id : numbered("repository", "name")) {
			Properties configuration = new Properties();
			String url = input.getProperty("repository." + id + ".url");
			if (url != null) {
				configuration.setProperty("repository.svn.repositoryUrl", url);
			}
			repositories.put(Long.valueOf(id), new RepositoryDefinition(Long.parseLong(id), input.getProperty("repository." + id + ".name"), configuration));
		}
		Plan plan = new Plan(new ArrayList<RepositoryDefinition>(repositories.values()));

		Map<String, Object> context = planContext(plan);
		configurator.populateContextForCreate(context);
		out.println("== Create form ==\n" + templateRenderer.render(resource(taskType, "edit"), context));

		ActionParametersMap params = new ActionParametersMap(input);
		ErrorCollection errors = new SimpleErrorCollection();
		configurator.validate(params, errors);
		if (printed(errors)) {
			return false;
		}
		TaskDefinition definition = new TaskDefinition(configurator.generateTaskConfigMap(params, null));
		context = planContext(plan);
		configurator.populateContextForEdit(context, definition);
		out.println("== Edit form ==\n" + templateRenderer.render(resource(taskType, "edit"), context));
		context = planContext(plan);
		configurator.populateContextForView(context, definition);
		out.println("== View ==\n" + templateRenderer.render(resource(taskType, "view"), context));

		File workingDirectory = new File(input.getProperty("working.directory"));
		Map<File, Long> before = archives(workingDirectory);
		TaskType task = (TaskType) create(taskType);
		out.println("== Build ==");
		Object result = task.execute(new TaskContext(entry -> out.println("build log: " + entry),
				new ConfigurationMap(definition.getConfiguration()), new BuildContext(repositories, commits()), workingDirectory));
		out.println("Task result: " + result);
		for (Map.Entry<File, Long> archive : archives(workingDirectory).entrySet()) {
			if (!archive.getValue().equals(before.get(archive.getKey()))) {
				out.println("Archive " + archive.getKey().getName() + ":");
				try (ZipFile zip = new ZipFile(archive.getKey())) {
					Collections.list(zip.entries()).forEach(entry -> out.println("  " + entry.getName()));
				}
			}
		}
		return true;
	}

	/** The admin form, the recipient's form, and a notification of a build event. */
	public boolean runNotify() throws Exception {
		Element save = null;
		Element show = null;
		for (Element action : (List<Element>) module("xwork").getChild("package").getChildren("action")) {
			if ("doExecute".equals(action.getAttributeValue("method"))) {
				save = action;
			} else {
				show = action;
			}
		}
		// the admin form is sent when the file holds any of its fields; they reach the action
		// through its setters, and as XWork does, a form with field errors is shown again
		BambooActionSupport admin = (BambooActionSupport) create(save);
		boolean sent = false;
		for (Method method : admin.getClass().getMethods()) {
			String name = method.getName();
			String field = name.length() > 3 ? Character.toLowerCase(name.charAt(3)) + name.substring(4) : "";
			if (name.startsWith("set") && input.containsKey(field)) {
				method.invoke(admin, input.getProperty(field));
				sent = true;
			}
		}
		if (sent) {
			admin.validate();
			if (admin.hasFieldErrors()) {
				printResult(save, "input", admin);
				return false;
			}
			admin.getClass().getMethod(save.getAttributeValue("method")).invoke(admin);
		}
		BambooActionSupport form = (BambooActionSupport) create(show);
		printResult(show, (String) form.getClass().getMethod(show.getAttributeValue("method")).invoke(form), form);

		Element recipientModule = module("notificationRecipient");
		AbstractNotificationRecipient recipient = recipient(recipientModule);
		Map<String, String[]> params = new HashMap<String, String[]>();
		input.stringPropertyNames().forEach(name -> params.put(name, new String[] { input.getProperty(name) }));
		recipient.populate(params);
		if (printed(recipient.validate(params))) {
			return false;
		}
		String configuration = recipient.getRecipientConfig();
		out.println("== Recipient form ==\n" + recipient.getEditHtml() + "\n== Recipient ==\n" + recipient.getViewHtml());

		BuildChanges changes = commits();
		BuildContext build = new BuildContext(Collections.<Long, RepositoryDefinition>emptyMap(), changes);
		String text = input.getProperty("im.text");
		String html = input.getProperty("html.text");
		String event = input.getProperty("event", "completed");
		Notification notification;
		if (event.equals("hung")) {
			notification = new BuildHungNotification(new BuildHungEvent(build), text, html);
		} else if (event.equals("queued")) {
			notification = new BuildQueueTimeoutNotification(new BuildQueueTimeoutEvent(build), text, html);
		} else {
			Set<Author> authors = new LinkedHashSet<Author>();
			changes.getChanges().forEach(commit -> authors.add(commit.getAuthor()));
			resultsSummaries.put("PLAN-JOB-1", new ResultsSummary(authors));
			notification = new AbstractNotification(new PlanResultEvent("PLAN-JOB-1"), text, html) {
			};
		}
		// as Bamboo does, a recipient is made afresh from its stored configuration to send
		AbstractNotificationRecipient stored = recipient(recipientModule);
		stored.init(configuration);
		for (NotificationTransport transport : stored.getTransports()) {
			transport.sendNotification(notification);
		}
		out.println("Notification of a " + event + " build handed to the transports.");
		return true;
	}

	private void printResult(Element action, String result, BambooActionSupport form) {
		for (Element view : (List<Element>) action.getChildren("result")) {
			if (result.equals(view.getAttributeValue("name"))) {
				out.println("== Admin form ==\n" + templateRenderer.render(view.getTextTrim(), Collections.<String, Object>singletonMap("action", form)));
			}
		}
	}

	private AbstractNotificationRecipient recipient(Element module) throws Exception {
		AbstractNotificationRecipient recipient = (AbstractNotificationRecipient) create(module);
		recipient.setModuleDescriptor(new NotificationRecipientModuleDescriptor(resource(module, "edit")));
		return recipient;
	}

	/** Creates the class that the element names and hands it the services that its setters take. */
	private Object create(Element element) throws Exception {
		// Unlike Spring-wired Atlassian plug-ins, which can also take services through
		// constructors, a class here needs a no-argument constructor. It gets only the three
		// services below plus one text provider per i18n resource of its own plug-in. Each
		// one-argument setter is called once for every service its parameter type accepts, so a
		// setter taking Object would be called with each service in turn and keep the last.
		Object created = Class.forName(element.getAttributeValue("class")).getDeclaredConstructor().newInstance();
		// The results manager here answers only from resultsSummaries, which only runNotify fills,
		// so during runTask it returns null for every key, unlike Bamboo's, which looks up stored
		// build results.
		List<Object> services = new ArrayList<Object>(Arrays.asList(bandanaManager, templateRenderer, (ResultsSummaryManager) resultsSummaries::get));
		Element plugin = element.getParentElement();
		while (!plugin.getName().equals("atlassian-plugin")) {
			plugin = plugin.getParentElement();
		}
		for (Element resource : (List<Element>) plugin.getChildren("resource")) {
			if ("i18n".equals(resource.getAttributeValue("type"))) {
				services.add(new TextProviderSupport(ResourceBundle.getBundle(resource.getAttributeValue("location")), Locale::getDefault));
			}
		}
		for (Method method : created.getClass().getMethods()) {
			for (Object service : services) {
				if (method.getName().startsWith("set") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(service)) {
					method.invoke(created, service);
				}
			}
		}
		return created;
	}

	/**
	 * Only the first module of the type across all descriptors is returned. With two plug-ins that
	 * each declare a taskType, the second is never exercised, whereas Bamboo enables the modules
	 * of every plug-in.
	 */
	private Element module(String type) {
		for (Element module : modules) {
			if (module.getName().equals(type)) {
				return module;
			}
		}
		throw new IllegalStateException("No plug-in on the class path declares a " + type);
	}

	private static String resource(Element module, String name) {
		for (Element resource : (List<Element>) module.getChildren("resource")) {
			if (name.equals(resource.getAttributeValue("name"))) {
				return resource.getAttributeValue("location");
			}
		}
		return null;
	}

	private static Map<String, Object> planContext(Plan plan) {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("plan", plan);
		return context;
	}

	/** The numbers N of the input's keys prefix.N.suffix, in order. */
	private List<String> numbered(String prefix, String suffix) {
		return input.stringPropertyNames().stream().filter(key -> key.matches(prefix + "\\.\\d+\\." + suffix))
				.map(key -> key.split("\\.")[1]).sorted(Comparator.comparing(Long::valueOf)).collect(Collectors.toList());
	}

	/** commit.N.author, commit.N.repository and commit.N.files (paths split on commas). */
	private BuildChanges commits() {
		BuildChanges changes = new BuildChanges();
		for (String number : numbered("commit", "author")) {
			List<CommitFile> files = new ArrayList<CommitFile>();
			for (String path : input.getProperty("commit." + number + ".files", "").split(",")) {
				if (!path.trim().isEmpty()) {
					files.add(new CommitFile(path.trim()));
				}
			}
			changes.addChange(Integer.parseInt(input.getProperty("commit." + number + ".repository", "0")),
					new CommitContext(new Author(input.getProperty("commit." + number + ".author")), files));
		}
		return changes;
	}

	private static Map<File, Long> archives(File directory) {
		Map<File, Long> archives = new TreeMap<File, Long>();
		File[] files = directory.listFiles((dir, name) -> name.endsWith(".zip") || name.endsWith(".jar"));
		for (File file : files == null ? new File[0] : files) {
			archives.put(file, file.lastModified());
		}
		return archives;
	}

	/** Prints the errors; true when there are any. */
	private boolean printed(ErrorCollection errors) {
		errors.getErrors().forEach((field, message) -> out.println("Error in " + field + ": " + message));
		errors.getErrorMessages().forEach(message -> out.println("Error: " + message));
		return !errors.getErrors().isEmpty() || !errors.getErrorMessages().isEmpty();
	}
}
