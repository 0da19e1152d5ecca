/*
 * Reprocesses one stored object of a study: it parses the object with CW4 output forced and moves
 * the result out of the temporary area with moveTemp2Processed. It then marks the study with a
 * PREPSTUDY activity and queues a PrepStudy child task for it. Arguments "-s study -f file [-t
 * tag] [-p]" come in through parseArguments. runCommand sets fixed child IDs, does the work and
 * logs numbered BenchTimer checkpoints. cleanup removes the study's REHEATIMAGE activity, while
 * the PREPSTUDY activity added here is removed by PrepStudy's own cleanup.
 */
package cases;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.modules.gwt.exception.usermanager.SessionException;
import com.erad.pacs.services.usermanager.client.Session;
import com.erad.pacs.store.ActiveStudyMgr;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.dicom.DicomParser;
import imagemed.dicom.ImageDicomFile;
import imagemed.taskd.Collapsible;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.taskd.TaskDuplicate;
import imagemed.taskd.Taskd;
import imagemed.util.BenchTimer;
import imagemed.util.DrWatson;
import imagemed.util.GetOpt;
import imagemed.util.Helper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ReheatImage extends IMScript implements Collapsible {

	/**
	 * Assigns child ID 1 to STUDY_SYNCHRONIZER and 2 to DCREG in the given context; runCommand
	 * calls it before creating its PREPSTUDY child task.
	 */
	static void setChildIDs(IMScriptContext context) {
		context.setChildID("STUDY_SYNCHRONIZER", 1);
		context.setChildID("DCREG", 2);
	}

	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		if (argv == null)
			return false;
		boolean bReturn = true;
		try {
			// -s study, -f file and -t tag each take a value and -p is a flag; unknown options or
			// a GetOpt error fail the parse.
			GetOpt go = new GetOpt(argv, "s:f:t:p");
			String opt = null;
			while (null != (opt = go.getNextOption())) {
				if ("s".equals(opt)) {
					prpArgs.setProperty("study", go.getArgument());
				} else if ("f".equals(opt)) {
					prpArgs.setProperty("file", go.getArgument());
				} else if ("t".equals(opt)) {
					prpArgs.setProperty("tag", go.getArgument());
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
		int returnCode = 0;
		BenchTimer bt = new BenchTimer();
		Session session = null;
		try {
			// A failure to get the session is only reported through defaultCatch, and the method
			// continues with session left null.
			session = getTaskdSession();
		} catch (InvalidKeyException | SessionException | KeyStoreException
				| NoSuchAlgorithmException | CertificateException
				| UnrecoverableEntryException | SignatureException
				| IOException e1) {
			Helper.defaultCatch(e1);
		}

		bt.benchTime(1);
		String parStudy = prpArgs.getProperty("study");
		String parFile = prpArgs.getProperty("file");
		String fileIDTag = prpArgs.getProperty("tag");
		// The tag always ends in "#": no -t gives "#", and "-t A1" gives "A1#"; the result goes to
		// moveTemp2Processed.
		if (fileIDTag == null)
			fileIDTag = "#";
		else
			fileIDTag += "#";
		boolean preserveTimes = "true".equals(prpArgs
				.getProperty("preserveTimes"));
		// A missing study or file returns -3 before child IDs or tasks are set up, and
		// getWatsonMessage gives no message for -3.
		if (parStudy == null || parFile == null) {
			return -3;
		}
		ReheatImage.setChildIDs(context);
		bt.benchTime(2);
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance();) {
			bt.benchTime(3);
			bt.benchTime(9);
			// Create datastore web objects
			bt.benchTime(10);
			DicomParser parser = null;
			try {
				// The parser gets this task's BenchTimer, and forceCW4 is called before parse so
				// CW4 output is produced whatever the configuration says.
				parser = new DicomParser(parStudy, parFile, false);
				parser.bt = bt;
				// ignore configuration and force CW4 reheat
				parser.forceCW4();
				parser.parse(true, "reheat");

				bt.benchTime(11);
				new ImageDicomFile(parser, true).moveTemp2Processed(false, bt,
						fileIDTag);
			} catch (Exception e) {
				// A parse or move failure sets -1 but does not stop the method: finally still
				// cleans up the parser, and the PREPSTUDY activity and child task below are still
				// created.
				Helper.defaultCatch(e);
				returnCode = -1;
			} finally {
				bt.benchTime(12);
				if (parser != null)
					parser.cleanup();
			}
			bt.benchTime(13);
			// The activity is added before the child task is queued; PrepStudy.cleanup removes it
			// again.
			Taskd.activeStudies.addActivity(parStudy,
					ActiveStudyMgr.Activity.PREPSTUDY);
			bt.benchTime(14);
			Helper.DEBUG("Reheat spawning PrepStudy task");
			String cmd = "cases.PrepStudy -s \"" + parStudy + "\""
					+ (preserveTimes ? " -p" : "");
			// Scheduled with future delay 3 and Post collapse; each reheated image queues one, and
			// they all share PrepStudy's per-study duplicate key.
			context.createChildTask("PREPSTUDY", cmd, TaskType.JavaClass,
					new TimeType(TimeType.TimeMode.future, 3),
					TaskCollapseType.Post);
		} catch (Exception e) {
			// Exceptions from the connector or from task creation are only logged; returnCode
			// keeps its value, 0 unless the parse failed.
			Helper.ERRORLOG("EXCEPTION ReheatImage runCommand: " + e.toString());
		}
		bt.benchTime(15);
		Helper.INFOLOG("ReheatImage benchmark " + parStudy + " " + parFile
				+ " times(nanosec): ;" + bt.getNumbers());

		return returnCode;
	}

	@Override
	protected void cleanup(Properties args) {
		BenchTimer bt = new BenchTimer();
		String study = args.getProperty("study");
		String file = args.getProperty("file");
		// Without both study and file, nothing is removed or logged.
		if (study == null || file == null)
			return;
		bt.benchTime(1);
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance();) {

			Taskd.activeStudies.removeActivity(study,
					ActiveStudyMgr.Activity.REHEATIMAGE);
		} catch (Exception e) {
			Helper.ERRORLOG("EXCEPTION ReheatImage cleanup: " + e.toString());
		}
		bt.benchTime(2);
		Helper.INFOLOG("ReheatImage cleanup " + study + " " + file
				+ " times(nanosec): ;" + bt.getNumbers());
	}

	@Override
	protected String toPrintString(Properties args) {
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		String file = args.getProperty("file", "UNKNOWN_OBJECT");
		return "Reheating " + study + "/" + file;
	}

	@Override
	protected DrWatson getWatsonMessage(Properties args, int retry,
			int returnCode) {
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		String file = args.getProperty("file", "UNKNOWN_OBJECT");
		String id = "ReheatImage." + study + "." + file;
		String message = "Reheating " + study + "/" + file;
		// -1 gives a FAILED message. Positive codes report only on retries divisible by 10, e.g.
		// retry 0, 10 or 20 but not 7. Zero and negative codes other than -1 give null.
		if (returnCode == -1) {
			return new DrWatson(id + ".failed", 1, 0,
					"FAILED: " + message);
		} else if (returnCode > 0 && retry % 10 == 0) {
			return new DrWatson(id + "." + retry, 1, 0,
					"ERROR: " + message + " [Retry #" + retry + "]");
		}
		return null;
	}

	@Override
	protected String getDisplayName(Properties args) {
		return "Creates cw4 files for image objects";
	}

	@Override
	protected String getProperty(String property, Properties args) {
		if ("1PST".equals(property)) {
			return args.getProperty("study", "Unknown study");
		} else {
			return super.getProperty(property, args);
		}
	}

	@Override
	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		// Asks for CPU and disk, whereas PrepStudy asks only for System.DB.
		resources.add("System.CPU");
		resources.add("System.DISK");
		return resources;
	}

	@Override
	public TaskDuplicate getDuplicateID(Properties args) {
		String study = args.getProperty("study");
		String file = args.getProperty("file");
		// The key covers both study and file, so different images of one study are not duplicates
		// of each other.
		return new TaskDuplicate("reheatimage_" + study + "_" + file, 1);
	}

	@Override
	public String[] getCollapsedArguments(String[] argRemains, String[] argDies) {
		return null;
	}
}
