/*
 * Runs ChangeSetCollectorTask in a temporary working directory, with a build whose changes and
 * repository definition all use id 7, and reads back the zip entries it writes. The cases cover
 * include and exclude filters, mapping prefixes stripped from entry names, and source paths turned
 * into class files. They also cover stripping the repository path from changed paths, duplicates,
 * an archive that cannot be written, removal of a stale archive and a repository without a
 * Subversion URL.
 */
package be.evvero.bamboo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.author.Author;
import com.atlassian.bamboo.commit.CommitContext;
import com.atlassian.bamboo.commit.CommitFile;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.repository.RepositoryDefinition;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.v2.build.BuildChanges;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChangeSetCollectorTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit creates an instance per test, so both start empty; a test may change config between
	 * two runs, and log gathers every message the task logs.
	 */
	private final Map<String, String> config = new HashMap<String, String>();
	private final List<String> log = new ArrayList<String>();

	/**
	 * The repo id is set to 7 on every call to match the changes and definition. A null url leaves
	 * the Subversion URL property out. Each changed path becomes its own commit by alice.
	 */
	private TaskResult run(String url, String... changedFiles) throws Exception {
		config.put(ChangeSetCollectorConfigurator.CSC_REPO, "7");
		Properties repository = new Properties();
		if (url != null) {
			repository.setProperty("repository.svn.repositoryUrl", url);
		}
		BuildChanges changes = new BuildChanges();
		for (String file : changedFiles) {
			changes.addChange(7, new CommitContext(new Author("alice"), List.of(new CommitFile(file))));
		}
		BuildContext build = new BuildContext(Collections.singletonMap(7L, new RepositoryDefinition(7, "trunk", repository)), changes);
		return new ChangeSetCollectorTask().execute(new TaskContext(log::add, new ConfigurationMap(config), build, folder.getRoot()));
	}

	/**
	 * Creates missing parent directories and writes the path itself as the content.
	 */
	private void file(String path) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), path.getBytes());
	}

	/**
	 * Returns entry names in the order the archive holds them.
	 */
	private List<String> entries(String archive) throws Exception {
		List<String> entries = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(new File(folder.getRoot(), archive))) {
			Collections.list(zip.entries()).forEach(entry -> entries.add(entry.getName()));
		}
		return entries;
	}

	@Test
	public void filtersAndMappingPrefixesShapeBothArchives() throws Exception {
		for (String path : new String[] { "src/com/A.java", "test/com/ATest.java", "src/com/Skip.java", "classes/com/A.class", "classes/com/ATest.class",
				"src/testing/B.java", "classes/testing/B.class" }) {
			file(path);
		}
		// Includes .java files at any depth, then excludes Skip*.java wherever it lies.
		config.put(ChangeSetCollectorConfigurator.CSC_FILTER_INCL, "**/*.java");
		config.put(ChangeSetCollectorConfigurator.CSC_FILTER_EXCL, "/**/Skip*.java");
		config.put(ChangeSetCollectorConfigurator.CSC_SRC, "true");
		config.put(ChangeSetCollectorConfigurator.CSC_SRC_ARTEFACT, "srcDelta.zip");
		// Per the expected entries, these leading directories are stripped: src/com/A.java is
		// stored as com/A.java, and in the class archive it becomes classes/com/A.class, stored as
		// com/A.class.
		config.put(ChangeSetCollectorConfigurator.CSC_SRC_MAPPING, "src, test");
		config.put(ChangeSetCollectorConfigurator.CSC_CLASS, "true");
		config.put(ChangeSetCollectorConfigurator.CSC_CLASS_ARTEFACT, "classDelta.jar");
		config.put(ChangeSetCollectorConfigurator.CSC_CLASS_LOCATION, "classes");
		config.put(ChangeSetCollectorConfigurator.CSC_CLASS_MAPPING, "src, test");

		// README.txt fails the include filter and Skip.java is excluded, so five changes give
		// three entries. testing/B keeps "testing", which shows that only the whole "test"
		// directory is stripped, not a name starting with it.
		assertEquals(TaskResult.SUCCESS, run("http://svn.local/repo/trunk", "/repo/trunk/src/com/A.java", "/repo/trunk/README.txt",
				"/repo/trunk/src/com/Skip.java", "/repo/trunk/test/com/ATest.java", "/repo/trunk/src/testing/B.java"));
		assertEquals(List.of("com/A.java", "com/ATest.java", "testing/B.java"), entries("srcDelta.zip"));
		assertEquals(List.of("com/A.class", "com/ATest.class", "testing/B.class"), entries("classDelta.jar"));
	}

	@Test
	public void repositoryPathIsStrippedFromTheChangedFile() throws Exception {
		file("src/A.java");
		config.put(ChangeSetCollectorConfigurator.CSC_SRC, "true");
		config.put(ChangeSetCollectorConfigurator.CSC_SRC_ARTEFACT, "srcDelta.zip");
		// Three URL shapes: the URL's path extends beyond the changed path, matches it, or repeats
		// "project". Each is expected to leave the same repository-relative src/A.java.
		run("http://svn.example.com/repos/project/trunk", "/project/trunk/src/A.java");
		assertEquals(List.of("src/A.java"), entries("srcDelta.zip"));
		run("http://svn.local/repo/trunk", "/repo/trunk/src/A.java");
		assertEquals(List.of("src/A.java"), entries("srcDelta.zip"));
		run("http://svn.local/project/project/trunk", "/project/trunk/src/A.java");
		assertEquals(List.of("src/A.java"), entries("srcDelta.zip"));
	}

	@Test
	public void eachChangedFileOnDiskIsArchivedOnceAndAnArchiveNotWrittenFailsTheTask() throws Exception {
		file("src/A.java");
		file("src/B.java");
		config.put(ChangeSetCollectorConfigurator.CSC_SRC, "true");
		config.put(ChangeSetCollectorConfigurator.CSC_SRC_ARTEFACT, "srcDelta.zip");
		// Gone.java is not on disk and is skipped without failing; A.java changed twice but
		// appears once.
		assertEquals(TaskResult.SUCCESS, run("http://svn.local/repo/trunk", "/repo/trunk/src/A.java", "/repo/trunk/src/Gone.java",
				"/repo/trunk/src/A.java", "/repo/trunk/src/B.java"));
		assertEquals(List.of("src/A.java", "src/B.java"), entries("srcDelta.zip"));
		// The out directory does not exist, so the archive cannot be written; the log holds only
		// this message, so the earlier successful run logged nothing.
		config.put(ChangeSetCollectorConfigurator.CSC_SRC_ARTEFACT, "out/srcDelta.zip");
		assertEquals(TaskResult.FAILED, run("http://svn.local/repo/trunk", "/repo/trunk/src/A.java"));
		assertEquals(List.of("Unable to write the source delta archive."), log);
	}

	@Test
	public void oldArchivesAreRemovedWhenNothingChanged() throws Exception {
		// A leftover archive in place; a run with no changes is expected to delete it and log "No
		// changes found" first, still succeeding.
		file("srcDelta.zip");
		config.put(ChangeSetCollectorConfigurator.CSC_SRC, "true");
		config.put(ChangeSetCollectorConfigurator.CSC_SRC_ARTEFACT, "srcDelta.zip");
		assertEquals(TaskResult.SUCCESS, run("http://svn.local/repo/trunk"));
		assertFalse(new File(folder.getRoot(), "srcDelta.zip").exists());
		assertTrue(log.get(0).startsWith("No changes found"));
	}

	@Test
	public void repositoryWithoutSubversionUrlFails() throws Exception {
		// Without the Subversion URL property the task fails even though a change exists.
		assertEquals(TaskResult.FAILED, run(null, "/repo/trunk/src/A.java"));
	}
}
