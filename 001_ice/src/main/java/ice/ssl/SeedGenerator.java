package ice.ssl;

import java.security.SecureRandom;

/**
 * Runs in the background: gathers a fresh seed and hands it to the RandomAdapter, which mixes it
 * in and saves a new seed to the data storage.
 */
final class SeedGenerator implements Runnable {

    private RandomAdapter adapter;

    SeedGenerator(RandomAdapter adapter) {
        this.adapter = adapter;
    }

    public void run() {
        SecureRandom seed = new SecureRandom(new SecureRandom().generateSeed(20));
        synchronized (adapter) {
            adapter.setSeedAndStamp(seed);
        }
    }
}
