/*
 * JUnit tests that run the cases scripts ReheatStudy, ReheatImage and PrepStudy, either through
 * Taskd.run or by calling their methods directly, against a data tree copied into a temporary
 * folder. Taskd.run queues command lines, runs them and every task they queue, and records each
 * finished line in history as "line -> outcome". The tests then read the results back from disk:
 * blob reads entry names from the study's zip in cache, status reads the db row, and cache builds
 * paths. Every Taskd.run replaces the task storage and the activity register, so history only ever
 * holds the last run's lines.
 */
package cases;

import com.erad.pacs.store.ActiveStudyMgr;

import imagemed.taskd.Collapsible;
import imagemed.taskd.IMScriptContext;
import imagemed.taskd.Taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test runs on a fresh copy of stubs/data: COLD study 1.2.3.4 (img1, img2), FROZEN study 1.2.3.5.
public class TaskScriptsTest {
	/**
	 * Each study id names both the db row file db/<id>.properties and the cache folder cache/<id>.
	 */
	static final String COLD = "1.2.3.4";
	static final String FROZEN = "1.2.3.5";
	/**
	 * Blob entry names are a prefix, '#', then the object's file name; CacheStoreClient treats
	 * only the part after the first '#' as the object, so a new entry for an object replaces the
	 * old one whatever its prefix.
	 */
	static final String IMG1 = "20200101120000#img1.dcm";
	static final String IMG2 = "20200101120100#img2.dcm";

	/**
	 * Each test gets its own empty folder, deleted afterwards, so cache files one test writes
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Path root;

	@Before
	public void setUp() throws IOException {
		// The temporary data root that every path helper resolves against.
		root = tmp.getRoot().toPath();
		Path data = Paths.get("stubs/data");
		try (Stream<Path> files = Files.walk(data)) {
			// The cast lets the for-each consume the stream; the enclosing try closes it and
			// releases the directory handles.
			for (Path from : (Iterable<Path>) files::iterator) {
				// For the data folder itself relativize gives an empty path, so the first step
				// maps onto root, which createDirectories accepts although it exists.
				Path to = root.resolve(data.relativize(from).toString());
				// Files.walk visits a directory before its contents, so each folder exists before
				// a file is copied into it.
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else {
					Files.copy(from, to);
				}
			}
		}
		// This must come before Taskd.run, because IMEnvBase.getEnv reads DATA_ROOT on every call,
		// and a system property wins over an environment variable of the same name.
		System.setProperty("DATA_ROOT", root.toString());
		// a daemon start with nothing queued: no tasks, no activities
		Taskd.run();
	}

	/**
	 * With an empty file name this gives the study folder itself, which the tests create or check.
	 */
	Path cache(String study, String file) {
		return root.resolve("cache").resolve(study).resolve(file);
	}

	/**
	 * Reads the row file directly rather than through StudyDB; it returns null when the row has no
	 * status line and throws when the row file is missing.
	 */
	String status(String study) throws IOException {
		Properties row = new Properties();
		try (Reader in = Files.newBufferedReader(root.resolve("db/" + study + ".properties"))) {
			row.load(in);
		}
		return row.getProperty("status");
	}

	/**
	 * Returns the full entry names, prefixes included, unlike CacheStoreClient.blobObjects; it
	 * throws when the study has no blob.
	 */
	Set<String> blob(String study) throws IOException {
		try (ZipFile zip = new ZipFile(cache(study, study + ".erblb").toFile())) {
			return zip.stream().map(ZipEntry::getName).collect(Collectors.toSet());
		}
	}

	List<String> history() {
		return Taskd.getStorage().history;
	}

	/**
	 * A bare class name counts all tasks of that class whatever their outcome; adding arguments to
	 * the prefix picks out a single study or file.
	 */
	long ran(String prefix) {
		return history().stream().filter(line -> line.startsWith(prefix)).count();
	}

	@Test
	public void reheatStudyRebuildsTheCacheAndCooksTheStudy() throws Exception {
		// Run returns 0 when every task that actually ran returned 0; tasks ending "unrun" never
		// set it to 1.
		assertEquals(0, Taskd.run("cases.ReheatStudy -s \"" + COLD + "\" -d BASIC"));
		assertEquals(Set.of(IMG1, IMG2), blob(COLD));
		assertEquals(2, ran("cases.ReheatImage"));
		// the PrepStudy of the second image collapses into the first's
		assertEquals(1, ran("cases.PrepStudy"));
		// The first line is the etag from the study's row, followed by the blob's object names in
		// sorted order (blobObjects collects them into a TreeSet).
		assertEquals("etag-1.2.3.4\nimg1.dcm\nimg2.dcm\n", Files.readString(cache(COLD, "herpa-OBJECT.bin")));
		assertEquals("HOT", status(COLD));
		// "unrun" means Taskd could not load the class as an IMScript; the line shows the task was
		// still queued.
		assertTrue(history().contains("cases.ConsolidateImageCache -s \"" + COLD + "\" -> unrun"));
	}

	@Test
	public void reheatImageRendersOneObjectAndQueuesPrepStudy() throws Exception {
		// The queued PrepStudy keeps -p, and the single entry name starts with the -t value before
		// '#'.
		assertEquals(0, Taskd.run("cases.ReheatImage -s \"" + COLD + "\" -f \"img1.dcm\" -t \"tag\" -p"));
		assertTrue(history().contains("cases.PrepStudy -s \"" + COLD + "\" -p -> 0"));
		assertEquals(Set.of("tag#img1.dcm"), blob(COLD));
	}

	@Test
	public void prepStudyPacksProcessedFilesAndCooksTheStudy() throws Exception {
		// A file whose name contains '#' counts as processed, so PrepStudy packs it into the blob
		// and then deletes it, as the next lines check.
		Files.createDirectories(cache(COLD, ""));
		Files.write(cache(COLD, IMG1), new byte[1]);
		assertEquals(0, Taskd.run("cases.PrepStudy -s \"" + COLD + "\""));
		assertEquals(Set.of(IMG1), blob(COLD));
		assertFalse(Files.exists(cache(COLD, IMG1)));
		assertTrue(Files.exists(cache(COLD, "herpa-OBJECT.bin")));
		assertEquals("HOT", status(COLD));
	}

	@Test
	public void parseArgumentsRefusesBadCommandLinesAndKeepsFlags() {
		Properties args = new Properties();
		// The refusals cover an unknown flag, -s with no value at the end, and a null argv.
		assertFalse(new ReheatStudy().parseArguments(new String[] {"-s", COLD, "-x"}, args));
		assertFalse(new ReheatImage().parseArguments(new String[] {"-f", "img1.dcm", "-s"}, args));
		assertFalse(new PrepStudy().parseArguments(null, args));
		assertTrue(new ReheatStudy().parseArguments(new String[] {"-s", COLD, "-p", "-u", "-d", "FULL"}, args));
		assertEquals("true", args.getProperty("preserveTimes"));
		assertEquals("true", args.getProperty("updateMode"));
		assertEquals("FULL", args.getProperty("deleteMode"));
	}

	@Test
	public void missingStudyGivesMinusThree() {
		// An empty Properties has no study, and each script returns -3 for that even though the
		// context passed is null.
		assertEquals(-3, new ReheatStudy().runCommand(new Properties(), 0, null));
		assertEquals(-3, new ReheatImage().runCommand(new Properties(), 0, null));
		assertEquals(-3, new PrepStudy().runCommand(new Properties(), 0, null));
	}

	/**
	 * Writes a blob inside a subfolder, the header cache and an unrelated file, so that each
	 * delete mode starts from the same three files.
	 */
	void reheatFrozen(String deleteMode) throws Exception {
		Files.createDirectories(cache(FROZEN, "sub"));
		for (String file : new String[] {"sub/" + FROZEN + ".erblb", "herpa-OBJECT.bin", "keep"}) {
			Files.write(cache(FROZEN, file), new byte[1]);
		}
		String cmd = "cases.ReheatStudy -s \"" + FROZEN + "\" -d " + deleteMode;
		assertEquals(0, Taskd.run(cmd));
		// frozen: only ReindexStudy is queued, no image is reheated
		assertEquals(List.of(cmd + " -> 0", "cases.ReindexStudy -s \"" + FROZEN + "\" -> unrun"), history());
		assertEquals("FROZEN", status(FROZEN));
	}

	@Test
	public void deleteModesThenTheFrozenStudyIsReindexedOnly() throws Exception {
		// Lowercase "basic" removes neither file, while BASIC below removes both.
		reheatFrozen("basic");
		assertTrue(Files.exists(cache(FROZEN, "sub/" + FROZEN + ".erblb")));
		assertTrue(Files.exists(cache(FROZEN, "herpa-OBJECT.bin")));
		reheatFrozen("BASIC");
		assertFalse(Files.exists(cache(FROZEN, "sub/" + FROZEN + ".erblb")));
		assertFalse(Files.exists(cache(FROZEN, "herpa-OBJECT.bin")));
		assertTrue(Files.exists(cache(FROZEN, "keep")));
		// FULL removes the whole study folder, including the unrelated file.
		reheatFrozen("FULL");
		assertFalse(Files.exists(cache(FROZEN, "")));
	}

	@Test
	public void updateModeReheatsOnlyObjectsMissingFromTheBlob() throws Exception {
		Files.createDirectories(cache(COLD, ""));
		// The entry has no data; only its name matters to -u, which skips img1.dcm because the
		// blob already lists it.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(cache(COLD, COLD + ".erblb")))) {
			zip.putNextEntry(new ZipEntry(IMG1));
		}
		assertEquals(0, Taskd.run("cases.ReheatStudy -s \"" + COLD + "\" -u"));
		assertEquals(1, ran("cases.ReheatImage"));
		assertEquals(1, ran("cases.ReheatImage -s \"" + COLD + "\" -f \"img2.dcm\""));
		// The existing img1 entry is kept and an img2 entry is added next to it.
		assertEquals(Set.of(IMG1, IMG2), blob(COLD));
	}

	@Test
	public void reheatImageOfAFileThatIsNotDicomFails() throws Exception {
		// "not dicom" is shorter than 132 bytes, so DicomParser finds no DICM marker and rejects
		// it; ReheatImage then returns -1, which makes run return 1.
		Files.write(root.resolve("archive/" + COLD + "/bad.dcm"), "not dicom".getBytes());
		String cmd = "cases.ReheatImage -s \"" + COLD + "\" -f \"bad.dcm\"";
		assertEquals(1, Taskd.run(cmd));
		assertTrue(history().contains(cmd + " -> -1"));
		Properties args = new Properties();
		new ReheatImage().parseArguments(new String[] {"-s", COLD, "-f", "bad.dcm"}, args);
		assertTrue(new ReheatImage().getWatsonMessage(args, 0, -1).toString().contains("FAILED: Reheating " + COLD + "/bad.dcm"));
	}

	@Test
	public void prepStudyWaitsWhileOtherPhasesOfTheStudyAreActive() throws Exception {
		Files.createDirectories(cache(COLD, ""));
		Files.write(cache(COLD, IMG1), new byte[1]);
		Properties args = new Properties();
		args.setProperty("study", COLD);
		IMScriptContext context = new IMScriptContext();
		// Queues onto the storage of the run made in setUp; nothing runs it, so it stays live
		// while PrepStudy is called directly.
		context.createChildTask("REHEAT", "cases.ReheatImage -s \"" + COLD + "\" -f \"img2.dcm\"");
		assertEquals(2, new PrepStudy().delayRunnig(new String[] {"-s", COLD}, 0));
		assertEquals(0, new PrepStudy().runCommand(args, 0, context));
		// rescheduled itself and packed nothing
		assertEquals(1, Taskd.getStorage().liveTasksYoungerThan(COLD, "'cases.PrepStudy'", 30));
		assertFalse(Files.exists(cache(COLD, COLD + ".erblb")));

		// Resets the storage and the activity register, dropping both queued tasks, so only the
		// two PREPSTUDY activities below count.
		Taskd.run();
		Taskd.activeStudies.addActivity(COLD, ActiveStudyMgr.Activity.PREPSTUDY);
		// amIAlone allows at most one PREPSTUDY activity, so a second one counts as another
		// PrepStudy besides the caller's.
		Taskd.activeStudies.addActivity(COLD, ActiveStudyMgr.Activity.PREPSTUDY);
		assertEquals(0, new PrepStudy().runCommand(args, 0, context));
		// packed, but another PrepStudy is active: not finalized
		assertEquals(Set.of(IMG1), blob(COLD));
		assertFalse(Files.exists(cache(COLD, "herpa-OBJECT.bin")));
		assertEquals("COLD", status(COLD));
	}

	@Test
	public void prepStudyReschedulesItselfWithItsMinusP() throws Exception {
		Properties args = new Properties();
		args.setProperty("study", COLD);
		args.setProperty("preserveTimes", "true");
		IMScriptContext context = new IMScriptContext();
		context.createChildTask("REHEAT", "cases.ReheatImage -s \"" + COLD + "\" -f \"img2.dcm\"");
		assertEquals(0, new PrepStudy().runCommand(args, 0, context));
		// the ReheatImage's PrepStudy without -p collapses into the clone
		assertEquals(0, Taskd.getStorage().runAll());
		assertTrue(history().contains("cases.PrepStudy -s \"" + COLD + "\" -p -> 0"));
	}

	@Test
	public void collapsedArgumentsPreferTheSideWithMinusR() {
		String[] plain = {"-s", COLD};
		String[] withR = {"-r", "x"};
		String[] trailingR = {"-s", "-r"};
		// The result is checked with assertSame because Storage.queue tests merged == task.argv by
		// identity to decide which command line the waiting task keeps.
		for (Collapsible script : new Collapsible[] {new ReheatStudy(), new PrepStudy()}) {
			assertSame(withR, script.getCollapsedArguments(withR, plain));
			assertSame(withR, script.getCollapsedArguments(plain, withR));
			// A trailing -r with no value after it does not count, so the plain arguments win.
			assertSame(plain, script.getCollapsedArguments(plain, trailingR));
			assertSame(plain, script.getCollapsedArguments(null, plain));
			assertSame(plain, script.getCollapsedArguments(plain, null));
		}
		// Returning null means two ReheatImage tasks are never merged; Storage.queue then keeps
		// both.
		assertNull(new ReheatImage().getCollapsedArguments(plain, withR));
	}

	@Test
	public void queuedReheatsOfOneStudyAreDuplicatesWhateverTheirFlags() throws Exception {
		String cold = "cases.ReheatStudy -s \"" + COLD + "\"";
		String frozen = "cases.ReheatStudy -s \"" + FROZEN + "\"";
		// The -u line collapses into the waiting COLD line because the duplicate key ignores
		// flags, and the waiting line's text is kept because the merged argv is not the new task's
		// own array; FROZEN has a different key, so it stays a separate task.
		assertEquals(0, Taskd.run(cold, cold + " -u", frozen));
		// The filter leaves out the tasks the reheats queue themselves.
		assertEquals(List.of(cold + " -> 0", frozen + " -> 0"),
				history().stream().filter(line -> line.startsWith("cases.ReheatStudy")).collect(Collectors.toList()));
	}
}
