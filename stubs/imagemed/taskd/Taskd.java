// Stand-in for the task daemon, the host that loads the scripts by class name, and its start:
// main runs task command lines, and all the tasks they queue, earliest due first on a virtual clock.
package imagemed.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.store.ActiveStudyMgr;

import imagemed.util.DrWatson;
import imagemed.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Taskd {
	public static ActiveStudyMgr activeStudies = new ActiveStudyMgr();
	private static Storage storage = new Storage();

	public static Storage getStorage() {
		return storage;
	}

	// One argument a command line, e.g. cases.ReheatStudy -s "1.2.3.4" -d BASIC
	public static void main(String[] argv) {
		System.exit(run(argv));
	}

	// Starts anew and runs until the queue is empty: 0 when every task that ran returned 0, else 1
	public static int run(String... cmds) {
		activeStudies = new ActiveStudyMgr();
		storage = new Storage();
		for (String cmd : cmds) {
			storage.queue("MAIN", cmd, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal);
		}
		return storage.runAll();
	}

	private static class Task {
		String line;
		final String className;
		IMScript script;
		String[] argv;
		Properties args;
		long due;
		final long created;
		boolean running = false;

		Task(String line, long due, long created) {
			List<String> words = new ArrayList<>();
			Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
			while (m.find()) {
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			this.line = line;
			this.className = words.get(0);
			this.due = due;
			this.created = created;
			try {
				script = (IMScript) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				script = null;
			}
			setArgv(words.subList(1, words.size()).toArray(new String[0]));
		}

		void setArgv(String[] argv) {
			this.argv = argv;
			args = new Properties();
			if (script != null) {
				script.parseArguments(argv, args);
			}
		}

		boolean isOf(String study, String classList) {
			return script != null && classList.contains("'" + className + "'")
					&& study.equals(script.getProperty("1PST", args));
		}

		TaskDuplicate duplicateID() {
			return script instanceof Collapsible ? ((Collapsible) script).getDuplicateID(args) : null;
		}
	}

	public static class Storage {
		// Queued and running tasks
		private final List<Task> tasks = new ArrayList<>();
		// Each command line taken off the queue, with its return code, "unrun" or "dropped"
		public final List<String> history = new ArrayList<>();
		private long now = 0;

		void queue(String queue, String cmd, TimeType time, TaskCollapseType collapse) {
			Task task = new Task(cmd, time.dueAt(now), now);
			Helper.DEBUG("Taskd queue " + queue + " at " + task.due + ": " + cmd);
			TaskDuplicate id = task.duplicateID();
			for (Task waiting : tasks) {
				TaskDuplicate waitingID = waiting.duplicateID();
				if (id != null && !waiting.running && waitingID != null && id.key.equals(waitingID.key)) {
					String[] merged = ((Collapsible) task.script).getCollapsedArguments(waiting.argv, task.argv);
					if (merged != null) {
						Helper.DEBUG("Taskd collapsed into the waiting task: " + cmd);
						waiting.line = merged == task.argv ? task.line : waiting.line;
						waiting.setArgv(merged);
						if (collapse == TaskCollapseType.Post) {
							waiting.due = Math.max(waiting.due, task.due);
						}
						task.script.cleanup(task.args);
						return;
					}
				}
			}
			tasks.add(task);
		}

		public int runAll() {
			int result = 0;
			while (!tasks.isEmpty()) {
				Task task = tasks.get(0);
				for (Task other : tasks) {
					if (other.due < task.due) {
						task = other;
					}
				}
				now = Math.max(now, task.due);
				if (task.script == null) {
					finish(task, "unrun");
					continue;
				}
				int delay = task.script.delayRunnig(task.argv, 0);
				if (delay > 0) {
					Helper.DEBUG("Taskd delays by " + delay + ": " + task.line);
					task.due = now + delay;
					continue;
				}
				Properties args = new Properties();
				if (!task.script.parseArguments(task.argv, args)) {
					finish(task, "dropped");
					continue;
				}
				Helper.INFOLOG("Taskd runs " + task.script.toPrintString(args) + " (" + task.script.getDisplayName(args)
						+ ") 1PST " + task.script.getProperty("1PST", args) + " resources " + task.script.getResources(args));
				task.running = true;
				int rc = task.script.runCommand(args, 0, new IMScriptContext());
				task.script.cleanup(args);
				DrWatson report = task.script.getWatsonMessage(args, 0, rc);
				if (report != null) {
					Helper.ERRORLOG("DrWatson", report.toString());
				}
				finish(task, Integer.toString(rc));
				if (rc != 0) {
					result = 1;
				}
			}
			return result;
		}

		private void finish(Task task, String outcome) {
			tasks.remove(task);
			history.add(task.line + " -> " + outcome);
			Helper.INFOLOG("Taskd " + task.line + " -> " + outcome);
		}

		// Queued or running tasks of the listed classes ('cases.A','cases.B') for the study
		public int liveTasksYoungerThan(String study, String classList, int ageMinutes) {
			int count = 0;
			for (Task task : tasks) {
				if (task.isOf(study, classList) && now - task.created < ageMinutes) {
					count++;
				}
			}
			return count;
		}

		// The queueing time of the oldest live task of the listed classes for the study, -1 when none
		public long oldestTask(String study, String classList) {
			long oldest = -1;
			for (Task task : tasks) {
				if (task.isOf(study, classList) && (oldest < 0 || task.created < oldest)) {
					oldest = task.created;
				}
			}
			return oldest;
		}
	}
}
