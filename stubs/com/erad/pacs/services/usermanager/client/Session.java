// Stand-in for the user manager's session: sign-in is not rebuilt, so it holds nothing.
package com.erad.pacs.services.usermanager.client;

public class Session {
}
