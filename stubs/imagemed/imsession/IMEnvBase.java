// Stand-in for the platform's settings: a system property, else an environment variable.
package imagemed.imsession;

public class IMEnvBase {
	public static String getEnv(String name) {
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}
}
