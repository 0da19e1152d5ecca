package cases;

import com.erad.pacs.modules.gwt.descriptors.action.ReheatDeleteMode;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.store.ActiveStudyMgr;
import com.erad.pacs.store.ObjectDB;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.exception.IMMultipleMountException;
import imagemed.imsession.IMEnvBase;
import imagemed.repohandler.Repository;
import imagemed.repohandler.ResourceTimePreserver;
import imagemed.repohandler.StudyRepositoryWrapper;
import imagemed.taskd.Collapsible;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.taskd.TaskDuplicate;
import imagemed.taskd.Taskd;
import imagemed.types.enumeration.IMTypeps;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.Syslog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Stream;

public class ReheatStudy extends IMScript implements Collapsible {
	private static Syslog m_genLogger = new Syslog("prepstudy", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	//
	// Return a duplicate ID for TaskQ
	@Override
	public TaskDuplicate getDuplicateID(Properties args) {
		String study;

		study = args.getProperty("study");
		// The duplicate key holds only the study, so queued reheats of one study are duplicates
		// whatever their -p, -d or -u flags. A missing study gives "reheatstudy_null".
		return new TaskDuplicate("reheatstudy_" + study, 0);
	}

	//
	// Parse our parameters passed by Task Q
	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		boolean bReturn = true;

		if (null == argv) {
			return false;
		}
		try {
			// s and d take an argument. An unknown option or a parse error makes the whole parse
			// fail.
			GetOpt go = new GetOpt(argv, "s:pd:u");
			String opt = null;

			while (null != (opt = go.getNextOption())) {
				if ("s".equals(opt)) {
					prpArgs.setProperty("study", go.getArgument());
				} else if ("p".equals(opt)) {
					prpArgs.setProperty("preserveTimes", "true");
				} else if ("d".equals(opt)) {
					prpArgs.setProperty("deleteMode", go.getArgument());
				} else if ("u".equals(opt)) {
					prpArgs.setProperty("updateMode", "true");
				} else {
					bReturn = false;
				}
			}
			if (0 != go.getError()) {
				bReturn = false;
			}
		}
		catch (Throwable th) {
			bReturn = false;
		}
		return bReturn;
	} // parseArguments method

//
// Run the task
//  java cases.ReheatStudy -s STUDY [-p] [-d <FULL | BASIC | NONE>] [-u]
//	-s STUDY - study to reheat
//	-p - preserve file times
//	-d DeleteMode: FULL | BASIC | NONE
//	-u update the existing blob

	@Override
	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
		String parStudy;
		boolean preserveTimes;
		int returnCode = 0;
		Helper.DEBUG("ReheatStudy started");

		parStudy = prpArgs.getProperty("study");
		preserveTimes = "true".equals(prpArgs.getProperty("preserveTimes"));

		if (parStudy == null) {
			m_genLogger.syslog(3, "Missing arguments: [study]");
			return -3;
		}

		// Do not delete anything by default
		ReheatDeleteMode dm = ReheatDeleteMode.NONE;

		String dmStr = prpArgs.getProperty("deleteMode");

		if (dmStr != null) {
			try {
				// valueOf needs an exact, case-sensitive constant name. A bad value is only logged
				// and leaves NONE, so nothing is deleted and the task carries on.
				dm = ReheatDeleteMode.valueOf(dmStr);
			} catch (IllegalArgumentException iae) {
				// If delete mode is invalid
				Helper.ERRORLOG("Invalid DeleteMode parameter received: " + dmStr);
			}
		}

		if (dm != ReheatDeleteMode.NONE) {

			// The preserver exists only with -p. When it is null, try-with-resources skips closing
			// it. Deletion runs inside this block so any preserved times cover it.
			try (ResourceTimePreserver rtp = preserveTimes ? new ResourceTimePreserver(Repository.CACHE, parStudy) : null;
			) {

				String dirCache = rtp == null ? StudyRepositoryWrapper.getLocation(Repository.CACHE, parStudy)
						: rtp.getLocation();

				// A null location means there is no cache directory for the study, so deletion is
				// skipped and the reheat still goes ahead.
				if (dirCache != null) {
					Helper.DEBUG("dirCache exist: " + dirCache);
					Helper.DEBUG("deleteMode: " + dm.name());
					if (dm == ReheatDeleteMode.FULL) {
						// Delete the entire cache
						Helper.removeDirectoryRecursively(dirCache, true);
					} else if (dm == ReheatDeleteMode.BASIC) {
						// Delete erblb files and herpa-OBJECT.bin

						try (Stream<Path> tree = Files.walk(Paths.get(dirCache))) {
							// Matches by file name at any depth below the cache directory; other
							// files stay.
							tree.filter(p -> {
								return p.getFileName().toString().endsWith(".erblb")
										|| p.getFileName().toString().equals("herpa-OBJECT.bin");
							}).map(Path::toFile).forEach(f -> {
								f.delete();
								Helper.DEBUG("deleted " + f.getAbsolutePath());
							});

						} catch (IOException e) {
							Helper.defaultCatch(e);
						}

					} else {
						Helper.ERRORLOG("unhandled DeleteMode " + dm);
					}
				}
			} catch (IMMultipleMountException e) {
				Helper.defaultCatch(e);
			}

		}

		// Next general plan:
		//
		// 0) If the status is frozen, run ReindexStudy instead and quit.
		// 1) Get the study object, and ignore what you don't need.
		// 2) Decide on a per-object basis if a reheat is needed or not.
		// 3) If no objects need to be reheated, exit, fly home, and be done with it.
		// 4) Done if there was nothing to reheat.
		//

		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {

			// A preparing status below COLD counts as frozen. Only ReindexStudy is queued on
			// STORESCPREG, and the task returns 0 without touching the cache or objects.
			if (rdbc.sDB().getPreparingStatus(parStudy).getDbValue() < IMTypeps.PsValue.COLD.getDbValue()) {
				Helper.INFOLOG("ReheatStudy spawning ReindexStudy for frozen study " + parStudy);
				String cmd = "cases.ReindexStudy -s \"" + parStudy + '"';

				context.createChildTask("STORESCPREG", cmd);

				// This task is done. Flying home, soon as the next task has been created...
				return returnCode;
			}

			rdbc.oDB().touchObjCache(parStudy);

			// If -u is specified, only objects that are in the DB but missing from the blob
			// will be reheated.
			boolean updateMode = "true".equals(prpArgs.getProperty("updateMode"));

			// Passing null when -u is given, and an empty set otherwise, is how update mode
			// reaches the lookup; the result is the list of objects to reheat.
			List<ObjectDB.ImgObjInfo> imgObjects = ActiveStudyMgr.objectsMissingFromBlob(parStudy, rdbc,
					updateMode ? null : new TreeSet<>());

			if (imgObjects.isEmpty()) {
				//
				// No images to reheat, exit
				Helper.INFOLOG("ReheatStudy no images to reheat, exiting");
				return 0;
			}

			// Manual cooking is signalled once, only when at least one image will be spawned.
			ActiveStudyMgr.signalManualCooking(parStudy, rdbc);

			for (ObjectDB.ImgObjInfo ioi : imgObjects) {
				String tag;
				// The acquisition date and time joined together become the child's -t tag.
				tag = ioi.pbacqdate + ioi.pbacqtime;
				// One REHEATIMAGE activity is added per image before its child task is created.
				Taskd.activeStudies.addActivity(parStudy, ActiveStudyMgr.Activity.REHEATIMAGE);
				Helper.DEBUG("Spawning ReheatImage task for " + parStudy + '/' + ioi.fname);
				String cmd = "cases.ReheatImage -s \"" + parStudy + "\" -f \"" + ioi.fname + "\" -t \"" + tag + '"'
						+ (preserveTimes ? " -p" : "");
				context.createChildTask("REHEAT", cmd, TaskType.JavaClass);
			}
		} catch (Exception e) {
			Helper.defaultCatch(e);
			returnCode = 1;
		}
		return returnCode;
	}

	//
	// Return name of task
	@Override
	protected String getDisplayName(Properties args) {
		return "Recreates image cache for study";
	}

	//
	// Return string suitable for Q Manager
	@Override
	protected String toPrintString(Properties args) {
		String study;
		study = args.getProperty("study", "UNKNOWN_STUDY");
		return "Reheating study " + study;
	}

	//
	// Track 1PST
	@Override
	protected String getProperty(String property, Properties args) {
		if ("1PST".equals(property)) {
			return args.getProperty("study", "Unknown study");
		}
		return super.getProperty(property, args);
	}

	//
	// Return resources we use so that TaskQ can throttle us
	@Override
	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System.DB");
		return resources;
	}

	//
	// Collapse function when multiple duplicate tasks are queued.
	// The task whose arguments contain "-r" wins; otherwise the remaining task is kept.
	@Override
	public String[] getCollapsedArguments(String[] argRemains, String[] argDies) {
		int iFnameR, iFnameD;

		// A null side yields the other side unchanged.
		if (null == argRemains) {
			return argDies;
		}
		if (null == argDies) {
			return argRemains;
		}
		// The remaining task's arguments are checked first, so it wins when both contain -r.
		for (iFnameR = 0; iFnameR < (argRemains.length - 1); iFnameR++) {
			if ("-r".equals(argRemains[iFnameR])) {
				Helper.DEBUG("collapsed arguments, result:" + Helper.toString(argRemains));
				return argRemains;
			}
		}
		for (iFnameD = 0; iFnameD < (argDies.length - 1); iFnameD++) {
			if ("-r".equals(argDies[iFnameD])) {
				Helper.DEBUG("collapsed arguments, result:" + Helper.toString(argDies));
				return argDies;
			}
		}
		Helper.DEBUG("collapsed arguments, result:" + Helper.toString(argRemains));
		return argRemains;
	}
} // ReheatStudy class
