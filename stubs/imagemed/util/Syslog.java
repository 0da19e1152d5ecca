// Stand-in for the platform's syslog writer: lines go to stderr.
package imagemed.util;

public class Syslog {
	private final String ident;

	public Syslog(String ident, int unused, String facility) {
		this.ident = ident;
	}

	public void syslog(int level, String msg) {
		System.err.println(ident + "[" + level + "] " + msg);
	}
}
