// Stand-in for the task daemon's task type: JavaClass tasks name the script class first.
package com.erad.pacs.modules.gwt.descriptors.taskd;

public enum TaskType {
	JavaClass
}
