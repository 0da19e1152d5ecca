// Stand-in for the task daemon's collapse contract: queued duplicates of a task are merged.
package imagemed.taskd;

import java.util.Properties;

public interface Collapsible {
	TaskDuplicate getDuplicateID(Properties args);

	// The arguments the waiting task goes on with, null to keep both tasks
	String[] getCollapsedArguments(String[] argRemains, String[] argDies);
}
