// Stand-in for the admin UI's reheat delete mode: what ReheatStudy removes from the cache first.
package com.erad.pacs.modules.gwt.descriptors.action;

public enum ReheatDeleteMode {
	NONE, BASIC, FULL
}
