// Stand-in for the platform's DICOM parser: reads <DATA_ROOT>/archive/<study>/<fname> and writes its
// rendition to <DATA_ROOT>/temp/<study>/. The CW4 codec is not rebuilt: the rendition is the object's bytes.
package imagemed.dicom;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;
import imagemed.util.BenchTimer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DicomParser {
	public BenchTimer bt;
	final String study;
	final String fname;
	Path rendition;

	public DicomParser(String study, String fname, boolean unused) {
		this.study = study;
		this.fname = fname;
	}

	public void forceCW4() {
		// every rendition here is the CW4 one
	}

	public void parse(boolean unused, String reason) throws IMException {
		Path root = Paths.get(IMEnvBase.getEnv("DATA_ROOT"));
		try {
			byte[] data = Files.readAllBytes(root.resolve("archive").resolve(study).resolve(fname));
			// a DICOM file: a 128-byte preamble, then "DICM"
			if (data.length < 132 || !"DICM".equals(new String(data, 128, 4, StandardCharsets.US_ASCII))) {
				throw new IMException(study + "/" + fname + " is not a DICOM file");
			}
			Path dir = Files.createDirectories(root.resolve("temp").resolve(study));
			rendition = Files.write(dir.resolve(fname), data);
		} catch (IOException e) {
			throw new IMException(study + "/" + fname + " not parsed for " + reason + ": " + e);
		}
	}

	public void cleanup() {
		if (rendition != null) {
			rendition.toFile().delete();
		}
	}
}
