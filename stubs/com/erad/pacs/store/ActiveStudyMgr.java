// Stand-in for the task daemon's study activity register and the study's cooking state.
package com.erad.pacs.store;

import imagemed.exception.IMException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class ActiveStudyMgr {
	public enum Activity {
		PREPSTUDY, REHEATIMAGE
	}

	private final Map<String, Integer> activities = new HashMap<>();

	public synchronized void addActivity(String study, Activity activity) {
		activities.merge(study + '/' + activity, 1, Integer::sum);
	}

	public synchronized void removeActivity(String study, Activity activity) {
		activities.computeIfPresent(study + '/' + activity, (key, count) -> count > 1 ? count - 1 : null);
	}

	private synchronized int count(String study, Activity activity) {
		return activities.getOrDefault(study + '/' + activity, 0);
	}

	// No image is being reheated and no other PrepStudy than the caller's is active
	public boolean amIAlone(String study, RegistrationDBConnector rdbc) {
		return count(study, Activity.REHEATIMAGE) == 0 && count(study, Activity.PREPSTUDY) <= 1;
	}

	public void cookingDone(String study, RegistrationDBConnector rdbc, String unused) throws IMException {
		Properties row = RegistrationDBConnector.row(study);
		row.setProperty("status", "HOT");
		row.remove("manualCooking");
		RegistrationDBConnector.saveRow(study, row);
	}

	public static void signalManualCooking(String study, RegistrationDBConnector rdbc) throws IMException {
		Properties row = RegistrationDBConnector.row(study);
		row.setProperty("manualCooking", "true");
		RegistrationDBConnector.saveRow(study, row);
	}

	// The row's objects whose names are not in inBlob; null reads the names from the study's blob
	public static List<ObjectDB.ImgObjInfo> objectsMissingFromBlob(String study, RegistrationDBConnector rdbc,
			Set<String> inBlob) throws IMException {
		Properties row = RegistrationDBConnector.row(study);
		if (inBlob == null) {
			try {
				inBlob = CacheStoreClient.blobObjects(study);
			} catch (IOException e) {
				throw new IMException("blob of study " + study + " not read: " + e);
			}
		}
		List<ObjectDB.ImgObjInfo> missing = new ArrayList<>();
		for (String key : new TreeSet<>(row.stringPropertyNames())) {
			if (key.startsWith("object.") && !inBlob.contains(key.substring(7))) {
				String[] acquired = row.getProperty(key).split(" ");
				ObjectDB.ImgObjInfo info = new ObjectDB.ImgObjInfo();
				info.fname = key.substring(7);
				info.pbacqdate = acquired[0];
				info.pbacqtime = acquired.length > 1 ? acquired[1] : "";
				missing.add(info);
			}
		}
		return missing;
	}
}
