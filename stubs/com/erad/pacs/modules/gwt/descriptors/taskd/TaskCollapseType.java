// Stand-in for the task daemon's collapse type: Post moves a collapsed task to the later due time.
package com.erad.pacs.modules.gwt.descriptors.taskd;

public enum TaskCollapseType {
	Normal, Post
}
