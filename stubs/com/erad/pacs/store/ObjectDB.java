// Stand-in for the registration DB's object table: one object.<fname> line a row.
package com.erad.pacs.store;

import imagemed.exception.IMException;

import java.util.Properties;

public class ObjectDB {
	public static class ImgObjInfo {
		public String fname;
		public String pbacqdate;
		public String pbacqtime;
	}

	public void touchObjCache(String study) throws IMException {
		Properties row = RegistrationDBConnector.row(study);
		row.setProperty("objCacheTouched", Long.toString(System.currentTimeMillis()));
		RegistrationDBConnector.saveRow(study, row);
	}
}
