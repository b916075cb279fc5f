package zalderex.transfer.client.util;

import java.io.File;
import java.io.FilePermission;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Security manager that refuses reading the listed paths and allows everything else.
 */
public class CustomSM extends SecurityManager {
	private List paths = new ArrayList();

	public CustomSM(List paths) {
		Iterator it = paths.iterator();
		while(it.hasNext()) {
			this.paths.add(normalize((String)it.next()).toLowerCase());
		}
	}

	public void checkPermission(Permission perm) {
		if(perm instanceof FilePermission && perm.getActions().indexOf("read") != -1) {
			String name = normalize(perm.getName()).toLowerCase();
			Iterator it = paths.iterator();
			while(it.hasNext()) {
				String path = (String)it.next();
				if(name.equals(path) || name.startsWith(path + "/")) {
					throw new AccessControlException("read denied: " + perm.getName(), perm);
				}
			}
		}
	}

	public void checkPermission(Permission perm, Object context) {
		checkPermission(perm);
	}

	private String normalize(String path) {
		String normalized = Conf.normalizeLocalPath(new File(path).getAbsolutePath());
		while(normalized.length() > 1 && normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length()-1);
		}
		return normalized;
	}
}
