package tasks;

import com.five_corp.ad.internal.storage.j_2;

/** Runs on the storage's handler and hands it a control code (1 stops reading). */
public final class StorageTask implements Runnable {
    private final j_2 storage;
    private final int code;

    public StorageTask(j_2 storage, int code) {
        this.storage = storage;
        this.code = code;
    }

    @Override
    public void run() {
        storage.a(code);
    }
}
