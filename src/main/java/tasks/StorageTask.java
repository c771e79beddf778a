package tasks;

import com.five_corp.ad.internal.storage.StorageReader;

/** Runs on the storage's handler and hands it a control code (1 stops reading). */
public final class StorageTask implements Runnable {
    private final StorageReader storage;
    private final int code;

    public StorageTask(StorageReader storage, int code) {
        this.storage = storage;
        this.code = code;
    }

    @Override
    public void run() {
        storage.control(code);
    }
}
