package launcher.ui;

import javax.swing.JComponent;

/**
 * Ambient motion primitives. Time is a single global that the launcher's
 * frame timer advances; widgets ease toward on/off and drift on sine waves
 * against it.
 */
final class Motion {
    private Motion() {
    }

    /**
     * Only the Swing timer on the event thread advances it.
     */
    private static float time;

    /** Called by the frame timer with the elapsed seconds. */
    static void advance(float dt) {
        time += dt;
    }

    static float time() {
        return time;
    }

    /**
     * Eased 0..1 toward the state's target. The current value lives in the
     * component's client property so each property animates independently.
     */
    static float ease(JComponent component, String key, boolean on) {
        Object value = component.getClientProperty(key);
        // With no stored value the animation starts at its target, so the first call returns the
        // end state without animating.
        float current = value instanceof Float f ? f : (on ? 1f : 0f);
        float target = on ? 1f : 0f;
        // Closes 22% of the remaining gap per call and snaps to the target once within 0.015.
        current += (target - current) * 0.22f;
        if (Math.abs(target - current) < 0.015f) current = target;
        component.putClientProperty(key, current);
        return current;
    }

    /** 0..1 sine wave over time at the given angular speed. */
    static float wave(float frequency) {
        // The frequency is in radians per unit of motion time.
        return (float) (0.5 + 0.5 * Math.sin(time * frequency));
    }
}
