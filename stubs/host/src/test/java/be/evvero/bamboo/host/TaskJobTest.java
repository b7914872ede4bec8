/*
 * Runs the host's task job twice on a temporary working directory with one repository and one
 * commit: a named artefact yields a zip holding com/A.java, while an empty name stops before the
 * build.
 */
package be.evvero.bamboo.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The change set collector as the host joins it: forms, check, stored configuration and a build. */
public class TaskJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String run(String plan) throws Exception {
		Properties input = new Properties();
		input.load(new StringReader(plan + "working.directory=" + folder.getRoot().getPath().replace('\\', '/') + "\n"
				+ "repository.1.name=trunk\nrepository.1.url=http://svn.local/repo/trunk\n"
				+ "commit.1.repository=1\ncommit.1.author=alice\ncommit.1.files=/repo/trunk/src/com/A.java\n"
				+ "be.evvero.bamboo.plugins.csc.repo=1\nbe.evvero.bamboo.plugins.csc.src=true\n"
				+ "be.evvero.bamboo.plugins.csc.src.mapping=src\n"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new BambooHost(input, new PrintStream(out, true)).runTask();
		return out.toString();
	}

	@Test
	public void savedTaskZipsTheChangedSourcesOfTheBuild() throws Exception {
		File source = new File(folder.getRoot(), "src/com/A.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), "class A {}".getBytes());

		String output = run("be.evvero.bamboo.plugins.csc.src.artefact=srcDelta.zip\n");
		assertTrue(output, output.contains("value=\"srcDelta.zip\""));
		assertTrue(output, output.contains("Task result: SUCCESS\nArchive srcDelta.zip:\n  com/A.java\n"));

		output = run("be.evvero.bamboo.plugins.csc.src.artefact=\n");
		assertTrue(output, output.contains("Error in be.evvero.bamboo.plugins.csc.src.artefact: Please give the name"));
		assertFalse(output, output.contains("== Build =="));
	}
}
