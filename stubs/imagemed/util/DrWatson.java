// Stand-in for the platform's problem report, printed by the task daemon.
package imagemed.util;

public class DrWatson {
	private final String id;
	private final String message;

	public DrWatson(String id, int unused, int unused2, String message) {
		this.id = id;
		this.message = message;
	}

	@Override
	public String toString() {
		return id + ": " + message;
	}
}
