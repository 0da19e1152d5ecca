// Stand-in for the platform's checked error.
package imagemed.exception;

public class IMException extends Exception {
	public IMException(String message) {
		super(message);
	}
}
