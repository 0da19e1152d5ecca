// Stand-in for the task daemon's script base class; Taskd calls these for each task.
package imagemed.taskd;

import com.erad.pacs.modules.gwt.exception.usermanager.SessionException;
import com.erad.pacs.services.usermanager.client.Session;

import imagemed.util.DrWatson;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Properties;

public abstract class IMScript {
	protected abstract boolean parseArguments(String[] argv, Properties args);

	protected abstract int runCommand(Properties args, int retry, IMScriptContext context);

	protected void cleanup(Properties args) {
	}

	protected abstract String getDisplayName(Properties args);

	protected abstract String toPrintString(Properties args);

	protected abstract List<String> getResources(Properties args);

	protected String getProperty(String property, Properties args) {
		return null;
	}

	protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
		return null;
	}

	// Units of time to put the task back by, 0 to run it now
	public int delayRunnig(String[] argv, int retry) {
		return 0;
	}

	// Sign-in is not rebuilt: a plain session
	protected Session getTaskdSession() throws InvalidKeyException, SessionException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, UnrecoverableEntryException, SignatureException,
			IOException {
		return new Session();
	}
}
