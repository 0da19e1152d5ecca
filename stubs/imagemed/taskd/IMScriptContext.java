// Stand-in for the task daemon's context of a running task: queues the tasks a script creates.
package imagemed.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

public class IMScriptContext {
	public void setChildID(String queue, int id) {
		// one queue here: child ids choose nothing
	}

	public void createChildTask(String queue, String cmd) {
		createChildTask(queue, cmd, TaskType.JavaClass);
	}

	public void createChildTask(String queue, String cmd, TaskType type) {
		createChildTask(queue, cmd, type, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal);
	}

	public void createChildTask(String queue, String cmd, TaskType type, TimeType time, TaskCollapseType collapse) {
		Taskd.getStorage().queue(queue, cmd, time, collapse);
	}

	public void createCloneTask(String queue, String cmd, TaskType type, TimeType time, TaskCollapseType collapse) {
		createChildTask(queue, cmd, type, time, collapse);
	}
}
