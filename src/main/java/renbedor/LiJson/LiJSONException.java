package renbedor.LiJson;

/**
 * Thrown by LiJSONObject and LiJSONArray on bad JSON text, a missing key or a value of the wrong type.
 */
public class LiJSONException extends Exception {

	private static final long serialVersionUID = 1L;

	public LiJSONException(String message) {
		super(message);
	}

	public LiJSONException(Throwable cause) {
		// Takes the cause's message, so getMessage() shows the parser's text.
		super(cause.getMessage(), cause);
	}
}
