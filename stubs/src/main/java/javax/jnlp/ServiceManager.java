package javax.jnlp;

/**
 * Stand-in for Java Web Start's service lookup, which can't be had here: it hands out the
 * BasicService stand-in.
 */
public class ServiceManager {

	public static Object lookup(String name) {
		// Any name yields BasicService; Web Start throws UnavailableServiceException for unknown
		// names.
		return new BasicService();
	}
}
