/*
 * Brings one study's stored objects into the local datastore and, once no other activity on the
 * study remains, runs Herpa.cacheHerpa, marks the study done and queues a ConsolidateImageCache
 * child task. Arguments "-s study [-p]" are read by parseArguments, delayRunnig can postpone a run
 * while registration tasks for the study are live, and runCommand does the work. runCommand holds
 * a per-study local cache lock and a database-backed global "BLOB_<study>" lock for its whole
 * body. Whenever registration work for the study shows up, it schedules a copy of itself instead
 * of waiting. cleanup drops the study's PREPSTUDY activity.
 */
package cases;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.store.ActiveStudyMgr;
import com.erad.pacs.store.CacheStoreClient;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.dcprocessing.Herpa;
import imagemed.dicom.DicomFile;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;
import imagemed.taskd.Collapsible;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.taskd.TaskDuplicate;
import imagemed.taskd.Taskd;
import imagemed.util.BenchTimer;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.LockSimpleGlobal;
import imagemed.util.LockedResourceShared;
import imagemed.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 * Read all blobs to active datastore, then reduce quality
 */
public class PrepStudy extends IMScript implements Collapsible {

	/**
	 * Shared by all instances; in this class it only reports the missing-study error, and all
	 * other logging goes through Helper.
	 */
	private static Syslog m_genLogger = new Syslog("prepstudy", 0,
			IMEnvBase.getEnv("LOG_FACILITY"));

	@Override
	public TaskDuplicate getDuplicateID(Properties args) {
		// The key depends only on the study, so any two PrepStudy tasks for one study share it
		// whether or not -p was given; a missing study yields "prepstudy_null".
		String study = args.getProperty("study");
		return new TaskDuplicate("prepstudy_" + study, 0);
	}

	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		if (argv == null)
			return false;
		boolean bReturn = true;
		try {
			// In "s:p", -s takes the study as its value and -p is a bare flag stored as
			// preserveTimes="true"; any other option or a GetOpt error fails the whole parse,
			// though properties already set stay in prpArgs.
			GetOpt go = new GetOpt(argv, "s:p");
			String opt = null;
			while (null != (opt = go.getNextOption())) {
				if ("s".equals(opt)) {
					prpArgs.setProperty("study", go.getArgument());
				} else if ("p".equals(opt)) {
					prpArgs.setProperty("preserveTimes", "true");
				} else {
					bReturn = false;
				}
			}
			if (0 != go.getError()) {
				bReturn = false;
			}
		} catch (Throwable e) {
			// possibly wrong arguments -> fail
			bReturn = false;
		}
		return bReturn;
	}

	@Override
	protected int runCommand(Properties prpArgs, final int retry,
			IMScriptContext context) {
		long starttime = System.nanoTime();
		int returnCode = 0;
		Helper.DEBUG("PrepStudy started");
		String parStudy = prpArgs.getProperty("study");
		boolean preserveTimes = "true".equals(prpArgs
				.getProperty("preserveTimes"));
		// A missing study returns -3 before any lock is taken, so nothing is logged as finished.
		if (parStudy == null) {
			m_genLogger.syslog(3, "Missing arguments: [study]");
			return -3;
		}

		// An IMException or TimeoutException raised anywhere in this block ends in return code 1
		// and still reaches the finish log below.
		try (LockedResourceShared lck = DicomFile.localCacheLock
				.lock(parStudy, true, 15000L)) {

			// The connector and the global lock are opened in this order and closed in reverse, so
			// the lock is released first; both stay held across the blob update, the finalize step
			// and task creation.
			try (RegistrationDBConnector rdbc = RegistrationDBConnector
					.instance();

					LockSimpleGlobal lsg = new LockSimpleGlobal(rdbc,
							"BLOB_" + parStudy,
							"PrepStudy", 15000);) {
				// if there is any asynch registration, retry this task
				int stillQueued = countRegistrationTasks(parStudy);
				// While registration tasks are live the blobs may be incomplete, so a copy of this
				// task is scheduled with the same arguments (including -p) and this run returns 0
				// without touching any blobs.
				if (0 < stillQueued) {
					Helper.DEBUG("PrepStudy images are still being processed locally ("
							+ stillQueued
							+ ") for "
							+ parStudy
							+ " rescheduling self");
					String cmd = "cases.PrepStudy -s \"" + parStudy + "\""
							+ (preserveTimes ? " -p" : "");
					context.createCloneTask("PREPSTUDY", cmd,
							TaskType.JavaClass, new TimeType(
									TimeType.TimeMode.future, 2),
							TaskCollapseType.Post);
					return 0;
				}

				Helper.DEBUG("PrepStudy processing");

				// Move files to local datastore
				Helper.DEBUG("PrepStudy update blobs");
				int result = 0;

				// A nonzero result is returned as is and skips finalizing; like every early return
				// inside the try, it also skips the duration log at the end.
				result = CacheStoreClient.updateBlobs(parStudy, preserveTimes);

				if (result != 0) {
					return result;
				}

				// check there are still images being processed
				stillQueued = countRegistrationTasks(parStudy);
				// Checked again after the update because registration tasks may have started while
				// blobs were being copied; the reaction is the same self-reschedule as above.
				if (0 != stillQueued) {
					Helper.DEBUG("PrepStudy images are still being processed ("
							+ stillQueued
							+ ") for "
							+ parStudy
							+ " rescheduling self");
					String cmd = "cases.PrepStudy -s \"" + parStudy + "\""
							+ (preserveTimes ? " -p" : "");
					context.createCloneTask("PREPSTUDY", cmd,
							TaskType.JavaClass, new TimeType(
									TimeType.TimeMode.future, 2),
							TaskCollapseType.Post);
					return 0;
				}

				// if this is the last processing phase of the study, do
				// finalize
				try {
					// Finalizing happens only when the active-study manager reports no other
					// activity on the study; otherwise this run simply ends with 0.
					if (Taskd.activeStudies.amIAlone(parStudy, rdbc)) {
						Helper.INFOLOG("PrepStudy finalize for study:"
								+ parStudy);

						// The study's ETag is passed into cacheHerpa; a nonzero result is logged
						// and returned before cookingDone, so the study is not marked done.
						String etag = rdbc.sDB().getETAG(parStudy);

						result = Herpa.cacheHerpa(parStudy,
								Herpa.ThumbnailMode.CW4, 1, true,
								Herpa.TagType.OBJECT, etag, preserveTimes);
						if (result != 0) {
							Helper.ERRORLOG("PrepStudy herpa creation error for study "
									+ parStudy);
							return result;
						}
						// Runs only after cacheHerpa succeeded; the consolidation child task is
						// queued afterwards with the same study and the -p flag carried over.
						Taskd.activeStudies.cookingDone(parStudy, rdbc, null);

						String cmd = "cases.ConsolidateImageCache -s \""
								+ parStudy + "\""
								+ (preserveTimes ? " -p" : "");
						context.createChildTask("PREPSTUDY", cmd,
								TaskType.JavaClass, new TimeType(
										TimeType.TimeMode.normal),
										TaskCollapseType.Normal);
					}
				} catch (IMException e) {
					// An IMException here returns 1 directly, so unlike the outer catches it skips
					// the finish log.
					Helper.ERRORLOG("PrepStudy",
							"Failed to set processing status for study "
									+ parStudy);
					e.printStackTrace();
					return 1;
				}

			}
		} catch (IMException e) {
			Helper.ERRORLOG("PrepareStudy exception: " + e.toString());
			returnCode = 1;
		} catch (TimeoutException e) {
			Helper.ERRORLOG("PrepareStudy timeout: " + e.toString());
			returnCode = 1;
		}
		// Duration is the nanoTime difference divided by 1,000,000, e.g. 2,500,000,000 ns is
		// logged as 2500.
		Helper.INFOLOG("PrepareStudy finished for study:" + parStudy
				+ " result:" + returnCode + " duration[ms]"
				+ (System.nanoTime() - starttime) / 1000000L);

		return returnCode;
	}

	@Override
	protected void cleanup(Properties args) {
		BenchTimer bt = new BenchTimer();
		String study = args.getProperty("study");
		// Removes the PREPSTUDY activity that ReheatImage adds before spawning this task;
		// exceptions are logged, not rethrown, and the timing line is written either way.
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
			Taskd.activeStudies.removeActivity(study,
					ActiveStudyMgr.Activity.PREPSTUDY);
			bt.benchTime(1);
		} catch (Exception e) {
			Helper.ERRORLOG("EXCEPTION PrepStudy cleanup: " + e.toString());
		}
		Helper.INFOLOG("PrepStudy cleanup " + study + " times(nanosec): ;"
				+ bt.getNumbers());
	}

	@Override
	protected String getDisplayName(Properties args) {
		return "Prepares study for efficient opening";
	}

	@Override
	protected String toPrintString(Properties args) {
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		return "Preparing study " + study;
	}

	@Override
	protected String getProperty(String property, Properties args) {
		// "1PST" answers with the study, defaulting to "Unknown study"; every other key goes to
		// IMScript.
		if ("1PST".equals(property)) {
			return args.getProperty("study", "Unknown study");
		} else {
			return super.getProperty(property, args);
		}
	}

	@Override
	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System.DB");
		return resources;
	}

	@Override
	public String[] getCollapsedArguments(String[] argRemains, String[] argDies) {
		// A null side yields the other side. Otherwise the first array holding "-r" anywhere but
		// its last slot wins, with argRemains checked first, and with no "-r" argRemains is kept;
		// e.g. remains {"-s","A"} and dies {"-r","x"} returns dies.
		if (argRemains == null)
			return argDies;
		if (argDies == null)
			return argRemains;
		for (int iFnameR = 0; iFnameR < argRemains.length - 1; iFnameR++) {
			if ("-r".equals(argRemains[iFnameR])) {
				Helper.DEBUG("collapsed arguments, result:"
						+ Helper.toString(argRemains));
				return argRemains;
			}
		}
		for (int iFnameD = 0; iFnameD < argDies.length - 1; iFnameD++) {
			if ("-r".equals(argDies[iFnameD])) {
				Helper.DEBUG("collapsed arguments, result:"
						+ Helper.toString(argDies));
				return argDies;
			}
		}
		Helper.DEBUG("collapsed arguments, result:"
				+ Helper.toString(argRemains));
		return argRemains;
	}

	/**
	 * Counts live tasks of the six registration and reheat classes for the study, passing the
	 * classes as one quoted, comma-separated string and 30 as the age bound to
	 * liveTasksYoungerThan.
	 */
	private int countRegistrationTasks(String study) {
		String blockingTasks = "'cases.StorescpReg','cases.Dcreg','cases.DcregImages','cases.DcregUpdateStudy','cases.ReheatStudy','cases.ReheatImage'";
		return Taskd.getStorage().liveTasksYoungerThan(study, blockingTasks,
				30);
	}

	private long oldestRegistrationTask(String study) {
		String blockingTasks = "'cases.StorescpReg','cases.Dcreg','cases.DcregImages','cases.DcregUpdateStudy','cases.ReheatStudy','cases.ReheatImage'";
		return Taskd.getStorage().oldestTask(study, blockingTasks);
	}

	@Override
	public int delayRunnig(String[] argv, int retry) {
		Properties args = new Properties();
		if (parseArguments(argv, args)) {
			String parStudy = args.getProperty("study");
			if (parStudy != null) {
				if (0 < countRegistrationTasks(parStudy)) {
					return 2;
				}
			}
		}
		return 0;
	}
}
