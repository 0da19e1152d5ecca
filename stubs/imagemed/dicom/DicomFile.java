// Stand-in for the platform's DICOM file: localCacheLock is one lock a study inside this process.
package imagemed.dicom;

import imagemed.util.LockedResourceShared;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

public class DicomFile {
	public static final StudyLocks localCacheLock = new StudyLocks();

	public static class StudyLocks {
		private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

		public LockedResourceShared lock(String study, boolean unused, long timeoutMs) throws TimeoutException {
			ReentrantLock lock = locks.computeIfAbsent(study, s -> new ReentrantLock());
			try {
				if (lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
					return lock::unlock;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			throw new TimeoutException("local cache lock of study " + study + " not had");
		}
	}
}
