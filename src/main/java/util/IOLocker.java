package util;

import java.io.File;
import java.io.IOException;

/**
 * 
 * Locks files of one directory against other updates by creating a lock file beside them
 *
 */
public class IOLocker {

	private static final String LOCK_EXTENSION = ".lock";
	private File directory;

	private IOLocker(String directory) {
		this.directory = new File(directory);
	}

	public static IOLocker getInstance(String directory) {
		// The locks are the files on disk, so any instance for the directory sees them
		return new IOLocker(directory);
	}

	/**
	 * Returns the id of the new lock, or null when the file is already locked
	 */
	public String lock(String fileName) {
		// The lock id is the lock file's name, e.g. PrivateLabel.mdb gives PrivateLabel.mdb.lock.
		String lockID = fileName + LOCK_EXTENSION;
		try {
			// createNewFile checks and creates in one atomic step, so when two callers race only
			// one gets the lock.
			if(!new File(directory, lockID).createNewFile()){
				lockID = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			lockID = null;
		}
		return lockID;
	}

	public void unlock(String lockID) {
		// A null id, as a failed lock returns, is ignored, so unlock can always be called.
		if(lockID != null && !new File(directory, lockID).delete()){
			// A lock file that cannot be deleted stays on disk and makes every later lock of that
			// file fail.
			System.err.println("Failed to remove lock " + lockID + " in " + directory);
		}
	}

}
