// Stand-in for the platform's repository lookup: a study's folder is <DATA_ROOT>/<repository>/<study>.
package imagemed.repohandler;

import imagemed.exception.IMMultipleMountException;
import imagemed.imsession.IMEnvBase;

import java.io.File;
import java.nio.file.Paths;

public class StudyRepositoryWrapper {
	// The study's folder, null when it does not exist
	public static String getLocation(Repository repository, String study) throws IMMultipleMountException {
		File dir = Paths.get(IMEnvBase.getEnv("DATA_ROOT"), repository.name().toLowerCase(), study).toFile();
		return dir.isDirectory() ? dir.getPath() : null;
	}
}
