// Stand-in for the platform's image object: moves a parsed rendition into the study's cache.
package imagemed.dicom;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;
import imagemed.util.BenchTimer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class ImageDicomFile {
	private final DicomParser parser;

	public ImageDicomFile(DicomParser parser, boolean unused) {
		this.parser = parser;
	}

	// The rendition becomes <DATA_ROOT>/cache/<study>/<fileIDTag><fname>
	public void moveTemp2Processed(boolean unused, BenchTimer bt, String fileIDTag) throws IMException {
		try {
			Path dir = Files.createDirectories(Paths.get(IMEnvBase.getEnv("DATA_ROOT"), "cache", parser.study));
			Files.move(parser.rendition, dir.resolve(fileIDTag + parser.fname), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IMException(parser.study + "/" + parser.fname + " not moved to the cache: " + e);
		}
	}
}
