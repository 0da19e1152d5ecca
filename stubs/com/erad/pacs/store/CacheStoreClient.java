// Stand-in for the cache store: the study's blob <study>.erblb is a zip of its processed files.
package com.erad.pacs.store;

import imagemed.exception.IMMultipleMountException;
import imagemed.imsession.IMEnvBase;
import imagemed.repohandler.Repository;
import imagemed.repohandler.ResourceTimePreserver;
import imagemed.util.Helper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class CacheStoreClient {
	private static Path cacheDir(String study) {
		return Paths.get(IMEnvBase.getEnv("DATA_ROOT"), "cache", study);
	}

	// The object a processed file or blob entry holds: the part after the first '#'
	private static String objectOf(String name) {
		return name.substring(name.indexOf('#') + 1);
	}

	private static Map<String, byte[]> readBlob(Path blob) throws IOException {
		Map<String, byte[]> entries = new TreeMap<>();
		if (Files.exists(blob)) {
			try (ZipFile zip = new ZipFile(blob.toFile())) {
				for (ZipEntry entry : Collections.list(zip.entries())) {
					entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
				}
			}
		}
		return entries;
	}

	// The names of the objects in the study's blob, none when it has no blob
	public static Set<String> blobObjects(String study) throws IOException {
		return readBlob(cacheDir(study).resolve(study + ".erblb")).keySet().stream()
				.map(CacheStoreClient::objectOf).collect(Collectors.toCollection(TreeSet::new));
	}

	public static int updateBlobs(String study, boolean preserveTimes) {
		Path dir = cacheDir(study);
		if (!Files.isDirectory(dir)) {
			return 0;
		}
		try (ResourceTimePreserver rtp = preserveTimes ? new ResourceTimePreserver(Repository.CACHE, study) : null;
				Stream<Path> files = Files.list(dir)) {
			List<Path> processed = files.filter(p -> p.getFileName().toString().contains("#"))
					.collect(Collectors.toList());
			if (processed.isEmpty()) {
				return 0;
			}
			Path blob = dir.resolve(study + ".erblb");
			Map<String, byte[]> entries = readBlob(blob);
			for (Path file : processed) {
				String name = file.getFileName().toString();
				entries.keySet().removeIf(entry -> objectOf(entry).equals(objectOf(name)));
				entries.put(name, Files.readAllBytes(file));
			}
			Path written = dir.resolve(study + ".erblb.new");
			try (OutputStream out = Files.newOutputStream(written); ZipOutputStream zip = new ZipOutputStream(out)) {
				for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
					zip.putNextEntry(new ZipEntry(entry.getKey()));
					zip.write(entry.getValue());
				}
			}
			Files.move(written, blob, StandardCopyOption.REPLACE_EXISTING);
			for (Path file : processed) {
				Files.delete(file);
			}
			return 0;
		} catch (IOException | IMMultipleMountException e) {
			Helper.defaultCatch(e);
			return 1;
		}
	}
}
