// Stand-in for the task daemon's duplicate id: tasks with equal keys are duplicates.
package imagemed.taskd;

public class TaskDuplicate {
	final String key;

	public TaskDuplicate(String key, int unused) {
		this.key = key;
	}
}
