// Stand-in for the platform's time preserver: sets a study folder's modification time back on close.
package imagemed.repohandler;

import imagemed.exception.IMMultipleMountException;

import java.io.File;

public class ResourceTimePreserver implements AutoCloseable {
	private final String location;
	private final long modified;

	public ResourceTimePreserver(Repository repository, String study) throws IMMultipleMountException {
		location = StudyRepositoryWrapper.getLocation(repository, study);
		modified = location == null ? 0 : new File(location).lastModified();
	}

	public String getLocation() {
		return location;
	}

	@Override
	public void close() {
		if (location != null && new File(location).isDirectory()) {
			new File(location).setLastModified(modified);
		}
	}
}
