package cbsw;

/**
 * Thrown by every RegisterIo call when a transfer fails.
 */
public class RegisterIoException extends Exception {

	public RegisterIoException(String message) {
		super(message);
	}

	public String getDescription() {
		return getMessage();
	}

}
