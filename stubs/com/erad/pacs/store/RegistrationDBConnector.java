// Stand-in for the registration DB connection: a study's row is <DATA_ROOT>/db/<study>.properties.
package com.erad.pacs.store;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class RegistrationDBConnector implements AutoCloseable {
	public static RegistrationDBConnector instance() {
		return new RegistrationDBConnector();
	}

	public StudyDB sDB() {
		return new StudyDB();
	}

	public ObjectDB oDB() {
		return new ObjectDB();
	}

	@Override
	public void close() {
		// each call reads and writes the row itself, nothing stays open
	}

	private static Path rowFile(String study) {
		return Paths.get(IMEnvBase.getEnv("DATA_ROOT"), "db", study + ".properties");
	}

	static Properties row(String study) throws IMException {
		Properties row = new Properties();
		try (Reader in = Files.newBufferedReader(rowFile(study))) {
			row.load(in);
		} catch (IOException e) {
			throw new IMException("no registration of study " + study + ": " + e);
		}
		return row;
	}

	static void saveRow(String study, Properties row) throws IMException {
		try (Writer out = Files.newBufferedWriter(rowFile(study))) {
			row.store(out, null);
		} catch (IOException e) {
			throw new IMException("registration of study " + study + " not saved: " + e);
		}
	}
}
