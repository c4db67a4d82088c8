/*
 * Marks a result as live, static or mixed, and merges the states of its parts into one. Two
 * earliest helpers pick the smallest timestamp and treat null as absent. Jackson reads the state
 * from its text through from and writes it through asText.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.InsightsException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collection;

/**
 * State of a result denoting whether it changes over time.
 */
public enum State {

    /**
     * The whole result is live.
     */
    LIVE("live"),

    /**
     * The whole result is static.
     */
    STATIC("static"),

    /**
     * The result covers a mix of both static and live parts.
     */
    MIXED("mixed");

    private final String name;

    State(String name) {
        this.name = name;
    }

    @JsonCreator
    public static State from(String string) {
        // Lookup is exact and case-sensitive, so "Live" is rejected.
        for (State state : values()) {
            if (state.name.equals(string)) {
                return state;
            }
        }
        throw InsightsException.invalidParameters("unknown state: " + string);
    }

    /**
     * Equal states are kept. Any differing pair, such as LIVE with STATIC or LIVE with null,
     * yields MIXED.
     */
    public static State mix(State state, State anotherState) {
        if (state == anotherState) {
            return state;
        }
        return MIXED;
    }

    public static State mix(Collection<State> states) {
        // allMatch is true on an empty stream, so an empty collection yields LIVE.
        if (states.stream().allMatch(state -> state == LIVE)) {
            return LIVE;
        }
        if (states.stream().allMatch(state -> state == STATIC)) {
            return STATIC;
        }

        return MIXED;
    }

    /**
     * A null argument counts as missing, so the other value is returned. Two nulls give null, and
     * 5 with 3 gives 3.
     */
    public static Long earliest(Long created, Long anotherCreated) {
        Long min = null;

        if (created != null && anotherCreated != null) {
            min = created.compareTo(anotherCreated) < 0 ? created : anotherCreated;
        } else if (created != null) {
            min = created;
        } else {
            min = anotherCreated;
        }

        return min;
    }

    public static Long earliest(Collection<Long> timestamps) {
        Long min = null;

        for (Long current : timestamps) {
            // A null min takes the next value, null or not, and later nulls are skipped. So [null,
            // 7, null, 4] gives 4, and an empty collection gives null.
            if (min == null) {
                min = current;
            } else if (current != null) {
                min = min.compareTo(current) < 0 ? min : current;
            }
        }

        return min;
    }

    @JsonValue
    public String asText() {
        return name;
    }

}
