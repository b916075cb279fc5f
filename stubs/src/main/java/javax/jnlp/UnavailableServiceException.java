package javax.jnlp;

/**
 * Stand-in for Java Web Start's answer to a lookup of a service it does not have.
 */
public class UnavailableServiceException extends Exception {

	public UnavailableServiceException(String name) {
		super(name);
	}
}
