// Stand-in for the host platform's API (not the host's own code): named locks, local to this JVM.
package com.valtarex.mtp.core.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DistributedLockService {

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public boolean tryLock(String name, long wait, TimeUnit unit) {
        try {
            return locks.computeIfAbsent(name, key -> new ReentrantLock()).tryLock(wait, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock(String name) {
        locks.get(name).unlock();
    }
}
