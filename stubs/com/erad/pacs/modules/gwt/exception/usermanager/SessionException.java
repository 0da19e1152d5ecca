// Stand-in for the user manager's session error; sign-in is not rebuilt.
package com.erad.pacs.modules.gwt.exception.usermanager;

public class SessionException extends Exception {
}
