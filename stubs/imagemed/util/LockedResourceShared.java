// Stand-in for the platform's held lock: closing it releases the lock.
package imagemed.util;

public interface LockedResourceShared extends AutoCloseable {
	@Override
	void close();
}
