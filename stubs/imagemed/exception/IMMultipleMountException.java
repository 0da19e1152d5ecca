// Stand-in for the repository error of a study mounted more than once.
package imagemed.exception;

public class IMMultipleMountException extends IMException {
	public IMMultipleMountException(String message) {
		super(message);
	}
}
