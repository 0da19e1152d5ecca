// Stand-in for the platform's global lock: a file lock under <DATA_ROOT>/locks shared by all processes.
package imagemed.util;

import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeoutException;

public class LockSimpleGlobal implements LockedResourceShared {
	private final FileChannel channel;

	public LockSimpleGlobal(RegistrationDBConnector rdbc, String name, String owner, int timeoutMs)
			throws IMException, TimeoutException {
		try {
			Path dir = Files.createDirectories(Paths.get(IMEnvBase.getEnv("DATA_ROOT"), "locks"));
			channel = FileChannel.open(dir.resolve(name), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			long end = System.currentTimeMillis() + timeoutMs;
			while (!tryLock()) {
				if (System.currentTimeMillis() > end) {
					channel.close();
					throw new TimeoutException("lock " + name + " not had for " + owner);
				}
				Thread.sleep(50);
			}
		} catch (IOException | InterruptedException e) {
			throw new IMException("lock " + name + ": " + e);
		}
	}

	private boolean tryLock() throws IOException {
		try {
			return null != channel.tryLock();
		} catch (OverlappingFileLockException e) {
			// held by this process
			return false;
		}
	}

	@Override
	public void close() {
		try {
			channel.close();
		} catch (IOException e) {
			Helper.defaultCatch(e);
		}
	}
}
