// Stand-in for the task daemon's due time of a queued task: now, or some units from now.
package com.erad.pacs.modules.gwt.descriptors.taskd;

public class TimeType {
	public enum TimeMode {
		normal, future
	}

	private final TimeMode mode;
	private final int units;

	public TimeType(TimeMode mode) {
		this(mode, 0);
	}

	public TimeType(TimeMode mode, int units) {
		this.mode = mode;
		this.units = units;
	}

	// The due time on the daemon's clock
	public long dueAt(long now) {
		return mode == TimeMode.future ? now + units : now;
	}
}
