// Stand-in for the platform's header cache: herpa-<TagType>.bin holds the study's etag and blob object names.
package imagemed.dcprocessing;

import com.erad.pacs.store.CacheStoreClient;

import imagemed.exception.IMMultipleMountException;
import imagemed.imsession.IMEnvBase;
import imagemed.repohandler.Repository;
import imagemed.repohandler.ResourceTimePreserver;
import imagemed.util.Helper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Herpa {
	public enum ThumbnailMode {
		CW4
	}

	public enum TagType {
		OBJECT
	}

	// 0, or 1 when the study has no blob or the header cache is not written
	public static int cacheHerpa(String study, ThumbnailMode mode, int unused, boolean unused2, TagType tagType,
			String etag, boolean preserveTimes) {
		Path dir = Paths.get(IMEnvBase.getEnv("DATA_ROOT"), "cache", study);
		if (!Files.exists(dir.resolve(study + ".erblb"))) {
			Helper.ERRORLOG("Herpa", "no blob for study " + study);
			return 1;
		}
		try (ResourceTimePreserver rtp = preserveTimes ? new ResourceTimePreserver(Repository.CACHE, study) : null) {
			StringBuilder header = new StringBuilder(etag).append('\n');
			for (String object : CacheStoreClient.blobObjects(study)) {
				header.append(object).append('\n');
			}
			Files.write(dir.resolve("herpa-" + tagType + ".bin"), header.toString().getBytes(StandardCharsets.UTF_8));
			return 0;
		} catch (IOException | IMMultipleMountException e) {
			Helper.defaultCatch(e);
			return 1;
		}
	}
}
