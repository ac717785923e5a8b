/*
 * Tracks a seek driven by holding a remote key. begin jumps 10 s from the current position in the
 * chosen direction, and each advance adds a step that grows with hold time. The target always
 * stays between 0 and one second before the end.
 */
package com.gallatia.app;

final class RemoteSeekState {
    private long duration, startedAt, target;
    private int direction;
    private boolean active;

    void begin(long position, long duration, int direction, long now) {
        this.duration = Math.max(0, duration);
        this.direction = direction < 0 ? -1 : 1;
        startedAt = now;
        active = true;
        target = clamp(position + this.direction * 10_000L);
    }

    void advance(long now) {
        if (!active) return;
        long held = Math.max(0, now - startedAt);
        // Held 3 s, each advance moves 30,000 ms; from 5 s on it moves 60,000 ms.
        long step = held >= 5_000 ? 60_000 : held >= 2_000 ? 30_000 : 10_000;
        target = clamp(target + direction * step);
    }

    boolean active() { return active; }
    long target() { return target; }
    void finish() { active = false; }

    private long clamp(long value) {
        // With a duration of 0 or under a second, the upper bound is 0, so the target stays at 0.
        return Math.max(0, Math.min(Math.max(0, duration - 1_000), value));
    }
}
