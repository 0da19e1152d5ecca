// Stand-in for the platform's benchmark timer: nanoseconds from its making to each mark.
package imagemed.util;

public class BenchTimer {
	private final long start = System.nanoTime();
	private final StringBuilder numbers = new StringBuilder();

	public void benchTime(int mark) {
		numbers.append(mark).append('=').append(System.nanoTime() - start).append(';');
	}

	public String getNumbers() {
		return numbers.toString();
	}
}
