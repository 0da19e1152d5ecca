// Stand-in for the platform's option parser: "s:" takes an argument, "p" is a flag.
package imagemed.util;

public class GetOpt {
	private final String[] argv;
	private final String optstring;
	private int index = 0;
	private int pos = 1;
	private String argument;
	private int error = 0;

	public GetOpt(String[] argv, String optstring) {
		this.argv = argv;
		this.optstring = optstring;
	}

	// The next option letter, null when the options end
	public String getNextOption() {
		argument = null;
		if (error != 0 || index >= argv.length || !argv[index].startsWith("-") || argv[index].length() < 2) {
			return null;
		}
		String word = argv[index];
		char letter = word.charAt(pos++);
		boolean wordDone = pos >= word.length();
		if (wordDone) {
			index++;
			pos = 1;
		}
		int at = optstring.indexOf(letter);
		if (at < 0 || letter == ':') {
			error = 1;
		} else if (at + 1 < optstring.length() && optstring.charAt(at + 1) == ':') {
			if (!wordDone) {
				argument = word.substring(pos);
				index++;
				pos = 1;
			} else if (index < argv.length) {
				argument = argv[index++];
			} else {
				error = 1;
			}
		}
		return String.valueOf(letter);
	}

	public String getArgument() {
		return argument;
	}

	public int getError() {
		return error;
	}
}
