// Stand-in for the registration DB's study table, read from the study's row.
package com.erad.pacs.store;

import imagemed.exception.IMException;
import imagemed.types.enumeration.IMTypeps;

public class StudyDB {
	public String getETAG(String study) throws IMException {
		return RegistrationDBConnector.row(study).getProperty("etag");
	}

	public IMTypeps.PsValue getPreparingStatus(String study) throws IMException {
		return IMTypeps.PsValue.valueOf(RegistrationDBConnector.row(study).getProperty("status"));
	}
}
