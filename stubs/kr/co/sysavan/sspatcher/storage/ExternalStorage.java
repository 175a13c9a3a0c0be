// Stand-in for the maker's sspatcher SDK (it can't be had): the external storage and the patcher's folder,
// where the files that stand in for the servers lie.
package kr.co.sysavan.sspatcher.storage;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class ExternalStorage {

    private static ExternalStorage instance;

    public static ExternalStorage getInstance() {
        if (instance == null) {
            instance = new ExternalStorage();
        }
        return instance;
    }

    public boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public long getFreeSpace() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public File getFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "sspatcher");
        folder.mkdirs();
        return folder;
    }
}
