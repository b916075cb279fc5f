package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the FTP server that receives uploads in mode=ftp: Apache FtpServer on localhost
 * with one user whose home is the given folder.
 *
 * Usage: java stubs.FtpServerLauncher PORT USER PASSWORD FOLDER
 */
public class FtpServerLauncher {
	private final FtpServer server;

	public FtpServerLauncher(int port, String user, String password, File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		account.setAuthorities(authorities);
		factory.getUserManager().save(account);
		server = factory.createServer();
		server.start();
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		File home = new File(args[3]);
		home.mkdirs();
		new FtpServerLauncher(Integer.parseInt(args[0]), args[1], args[2], home);
		System.out.println("FTP server on ftp://localhost:" + args[0] + "/ for " + args[1] + " storing in " + home.getAbsolutePath());
	}
}
