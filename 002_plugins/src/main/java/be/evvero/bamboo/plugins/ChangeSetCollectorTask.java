package be.evvero.bamboo.plugins;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.commit.CommitContext;
import com.atlassian.bamboo.commit.CommitFile;
import com.atlassian.bamboo.repository.RepositoryDefinition;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.AntPathMatcher;

/**
 * Collects the files changed in one Subversion repository for this build and zips them as a source
 * delta and/or a class delta in the working directory.
 */
public class ChangeSetCollectorTask implements TaskType {

	@Override
	public @NotNull TaskResult execute(@NotNull TaskContext taskContext) throws TaskException {
		final BuildLogger buildLogger = taskContext.getBuildLogger();
		String srcInclFilter = taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.filter.incl");
		String srcExclFilter = taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.filter.excl");
		Long repoId = Long.parseLong(taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.repo"));
		RepositoryDefinition repoDefinition = taskContext.getBuildContext().getRepositoryDefinitionMap().get(repoId);
		Boolean createSrcDeltaArchive  = taskContext.getConfigurationMap().getAsBoolean("be.evvero.bamboo.plugins.csc.src");
		
		//If a previous version of the archive exists, remove it to prevent
		// content from a previous run that now has no changes from being archived
		if(createSrcDeltaArchive == null){
			// A missing option counts as off.
			createSrcDeltaArchive = false;
		} 
		else if(createSrcDeltaArchive){
			File archive = new File(taskContext.getWorkingDirectory().getAbsolutePath()+"/"+taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.src.artefact"));
			if(archive.exists()){
				archive.delete();
			}
		}

		Boolean createClassDeltaArchive  = taskContext.getConfigurationMap().getAsBoolean("be.evvero.bamboo.plugins.csc.class");
		//If a previous version of the archive exists, remove it to prevent
		// content from a previous run that now has no changes from being archived
		if(createClassDeltaArchive == null){
			createClassDeltaArchive = false;
		} 
		else if(createClassDeltaArchive){
			File archive = new File(taskContext.getWorkingDirectory().getAbsolutePath()+"/"+taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.class.artefact"));
			if(archive.exists()){
				archive.delete();
			}
		}
		
		// Only Subversion repositories are supported. A missing url property fails the task before
		// any change is read.
		Object repoUrl = repoDefinition.getConfiguration().getProperty("repository.svn.repositoryUrl");
		if (repoUrl == null) {
			//we are not using svn,
			//notice and fail
			buildLogger.addBuildLogEntry("Unable to get repositoy url from repository configuration (not an svn repository?).");
			return TaskResultBuilder.create(taskContext).failed().build();
		}
		String commonUrl = null;


		// Changes are looked up by the repository id narrowed to int.
		List<CommitContext> changes = taskContext.getBuildContext().getBuildChanges().getChanges(repoId.intValue());
		// With no changes nothing is archived. Any old archives were already deleted above, so
		// none remain after this run.
		if(!changes.isEmpty()){
			Iterator<CommitContext> it = changes.iterator();
			List<String> deltaFiles = new ArrayList<String>();
			while(it.hasNext()){
				CommitContext commitContext = it.next();
				List<CommitFile> files = commitContext.getFiles();
				for (CommitFile f: files) {
					AntPathMatcher antPathMatcher = new AntPathMatcher();
					if(srcExclFilter != null &&
							srcExclFilter.length() > 0 &&
							antPathMatcher.match("/"+srcExclFilter, f.getCleanName())){
						continue;
					}
					
					if(srcInclFilter != null &&
							srcInclFilter.length() != 0 &&
							!antPathMatcher.match("/"+srcInclFilter, f.getCleanName())){
						continue;
					}
					
					//the path to the file in the repo
					if (commonUrl == null) {
						// commonUrl is computed from the first file that passes the filters and
						// reused for every later file.
						commonUrl = findMatchingPath(repoUrl.toString(), f.getCleanName());
					}
					
					String fileName = f.getCleanName().replaceFirst(f.getCleanName().startsWith("/") ? "/"+commonUrl : commonUrl, "");
					// clean leading separators
					fileName = fileName.replaceFirst("/", "");
					// a file changed by several commits is listed once
					if (!deltaFiles.contains(fileName)) {
						deltaFiles.add(fileName);
					}
				}
			}

			// get the location where the changes are expected (ie. "src" or "classes")
			String srcPath  = taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.path");

			// create the zip for "local" compilation
			if (createSrcDeltaArchive && !deltaFiles.isEmpty()) {
				
				String srcMapping  = taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.src.mapping");
				// For "src, test" this gives "(/|src(?=/)|test(?=/))*". It strips any leading run of
				// "/" and of the folders "src" and "test", e.g. "src/com/A.java" becomes "com/A.java".
				String mapRegex = generateMatcherForFolderPrefix(srcMapping);
				
				if (!buildArchive(deltaFiles, 
						taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.src.artefact"), 
						taskContext.getWorkingDirectory().getAbsolutePath(), 
						srcPath, 
						mapRegex)) {
					buildLogger.addBuildLogEntry("Unable to write the source delta archive.");
					return TaskResultBuilder.create(taskContext).failed().build();
				}
			}
			
			// create the zip for deltaUnit testing
			if (!deltaFiles.isEmpty() && createClassDeltaArchive) {
				String outFilename  = taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.class.artefact");
				String classLocation = taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.class.location");
				String srcMapping  = taskContext.getConfigurationMap().get("be.evvero.bamboo.plugins.csc.class.mapping");

				String mapRegex = generateMatcherForFolderPrefix(srcMapping);
				
				List<String> deltaClassFiles = new ArrayList<String>();
				for (String srcFile: deltaFiles) {
					String classFile = srcFile;
					if (mapRegex != null) {
						classFile = classFile.replaceFirst(mapRegex, "");
					}
					// The replacement "\\.class" yields ".class". With class location "classes",
					// "com/A.java" becomes "classes/com/A.class".
					classFile = classFile.replaceFirst("\\.java", "\\.class");
					if (classLocation != null) {
						classFile = classLocation + "/" + classFile;
					}
					deltaClassFiles.add(classFile);
				}
				if (!deltaClassFiles.isEmpty()) {
					if (!buildArchive(deltaClassFiles, 
							outFilename, 
							taskContext.getWorkingDirectory().getAbsolutePath(), 
							null,
							classLocation == null ? null : "(" + classLocation + ")")) {
						buildLogger.addBuildLogEntry("Unable to write the class delta archive.");
						return TaskResultBuilder.create(taskContext).failed().build();
					}
				}
			}

		}
		else {
			buildLogger.addBuildLogEntry("No changes found for repository " + repoUrl);
		}
		return TaskResultBuilder.create(taskContext).success().build();
	}


	/**
	 * creates a regex for all passed in prefixes
	 * @param srcMapping comma separated list of folder prefixes
	 * @return the regex, or null when no prefixes are given
	 */
	private String generateMatcherForFolderPrefix(String srcMapping) {
		String mapRegex = null;
		if (srcMapping != null && srcMapping.length() > 0) {
			// Only whitespace after a comma is dropped. "src ,test" keeps "src " with its trailing
			// space.
			String[] matchers = srcMapping.split(",\\s*");
			if (matchers.length > 0) {
				mapRegex = "(/";
				for (int i=0; i < matchers.length; i++) {
					mapRegex += "|";
					mapRegex += matchers[i] + "(?=/)";
				}
				mapRegex += ")*";
			}
		}
		return mapRegex;
	}


	/**
	 * find the common part of the path (by comparing this build's url to the file's url)
	 * @param repositoryUrl the repository url
	 * @param filePath the path of the changed file
	 * @return the common part, without the leading separator of the file path
	 */
	private String findMatchingPath(String repositoryUrl, String filePath) {
		StringBuilder common = new StringBuilder();
		int filePathIdx = 0;
		for(int i=0; i<repositoryUrl.length(); i++) {
			char c = repositoryUrl.charAt(i);
			char f = filePath.charAt(filePathIdx);
			if (c == f) {
				common.append(c);
				filePathIdx++;
			}
			else if (i == repositoryUrl.length() -1) {
				break;
			}
			else {
				// start over at the file path's start, after its leading separator, one character
				// after where the failed match began
				i -= common.length();
				common.setLength(0);
				filePathIdx = filePath.startsWith("/") ? 1 : 0;
			}
		}
		return common.toString();
	}


	/**
	 * Writes the given files from the working directory into a zip archive.
	 * @param filenames the files to add
	 * @param outFilename the archive name, relative to the working directory
	 * @param workingDir the working directory
	 * @param srcPath optional folder below the working directory holding the files
	 * @param entryCleanPrefixPattern optional regex removed from the entry names
	 * @return true when the archive was written
	 */
	private boolean buildArchive(List<String> filenames, String outFilename, String workingDir, String srcPath, String entryCleanPrefixPattern) {
		byte[] buf = new byte[1024];
		ZipOutputStream out = null;
		FileInputStream in = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(workingDir + "/" + outFilename));

			for (String fileName: filenames) {
				// add this file to the zip
				// Associate a file input stream for the current file
				File file = new File(workingDir + (srcPath==null ? "" :"/" + srcPath) + "/"+fileName);
				if (!file.isFile()) {
					// not on disk, e.g. deleted by a commit in this build
					continue;
				}
				in = new FileInputStream(file);
				String zipEntryFileName = fileName.startsWith("/") ? fileName.replaceFirst("/", "") : fileName;
				if (entryCleanPrefixPattern != null) {
					zipEntryFileName = zipEntryFileName.replaceFirst(entryCleanPrefixPattern, "");
					if (zipEntryFileName.startsWith("/") ) {
						zipEntryFileName = zipEntryFileName.replaceFirst("/", "");
					}
				}
				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry(zipEntryFileName));
				// Transfer bytes from the file to the ZIP file
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
				// Complete the entry
				out.closeEntry();
				in.close();
				in = null;
			}
			out.close();
			return true;
		}
		catch(IOException e) {
			// Any other IO failure stops the archive and returns false, and execute fails the task.
			return false;
		}
		finally {
			try { if (out != null) out.close(); } catch (IOException e2) {}
			// in is non-null here only when a failure hit while a file was being copied.
			try { if (in != null) in.close(); } catch (IOException e2) {}
		}
	}
}
