/*
 * Chooses the rollout state on each initialize call and keeps it in static fields that the getters
 * read. The choice combines a state saved in a file, the rollout config, and a stable fraction
 * derived from the anonymous id. Until initialize runs, the getters see UNSET.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class UserStateManager {

    private static final String tag = UserStateManager.class.getSimpleName();

    private static RolloutState state = RolloutState.UNSET;
    private static RolloutState storedState = RolloutState.UNSET;

    private static final String[] strings;

    // Strings are stored XOR-masked with a repeating five-value key
    static {
        String[] encoded = {"", "", "", "", ""};
        int[] key = {127, 45, 102, 92, 24};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % 5]);
            }
            strings[i] = new String(chars).intern();
        }
    }

    public static void initialize(
        Context context,
        String anonId,
        RolloutConfig config
    )
    {
        int flag = Apptimize.flowFlag;
        // INACTIVE is set first, so an id that cannot be parsed leaves the state INACTIVE.
        state = RolloutState.INACTIVE;
        loadStoredState(context);
        UUID uuid;
        try {
            // An id that is not a valid UUID ends initialization here, and nothing is logged.
            uuid = UUID.fromString(anonId);
        } catch (Exception e) {
            return;
        }

        decide: {
            // When the config uses the stored state, a saved state wins, then ACTIVE if the config
            // is enabled, and otherwise INACTIVE.
            if (config.useStoredState()) {
                if (storedState != RolloutState.UNSET) {
                    state = storedState;
                    if (flag == 0) break decide;
                }
                if (config.isEnabled()) {
                    state = RolloutState.ACTIVE;
                    if (flag == 0) break decide;
                }
                state = RolloutState.INACTIVE;
                if (flag == 0) break decide;
            }

            if (config.isEnabled()) {
                // A saved CONTROL keeps the user in control even inside the active fraction. A
                // saved ACTIVE always counts as inside, through isInRollout.
                if (isInRollout(uuid, RolloutState.ACTIVE) && storedState != RolloutState.CONTROL) {
                    state = RolloutState.ACTIVE;
                } else {
                    state = RolloutState.CONTROL;
                }
                if (flag == 0) break decide;
            }

            // PENDING can only be chosen for a user with no saved state. Otherwise the state stays
            // INACTIVE.
            if (storedState == RolloutState.UNSET && isInRollout(uuid, RolloutState.PENDING)) {
                state = RolloutState.PENDING;
            }
        }

        Logger.info(tag, strings[0] + state.getValue());
    }

    public static int getStateValue() {
        return state.getValue();
    }
    public static boolean isActive() {
        return state == RolloutState.ACTIVE;
    }
    public static boolean isPending() {
        return state == RolloutState.PENDING;
    }

    private static boolean isInRollout(UUID uuid, RolloutState candidate) {
        // A saved state equal to the candidate counts as inside, whatever the id.
        if (storedState == candidate) {
            return true;
        }
        // The low 28 bits of the id's least significant half, divided by 0xfffffff, give a
        // fraction from 0 to 1. Bits 0x4000000 give about 0.25, which is inside any candidate
        // whose fraction is above that. The same id always gives the same fraction.
        long lower = uuid.getLeastSignificantBits() & 0xfffffff;
        long upper = 0xfffffffL;
        double fraction = (double)lower / (double)upper;
        return fraction < candidate.getFraction();
    }
    private static void loadStoredState(Context context) {
        int flag = Apptimize.flowFlag;
        // storedState is reset on each load, so a missing or unreadable file leaves it UNSET.
        storedState = RolloutState.UNSET;
        long inputState = storedState.getValue();
        File file = new File(strings[4], strings[2]);
        String userState = MiscUtils.readFirstToken(file);
        if (userState != null) {
            try {
                // A token that fails to parse is logged, and the UNSET value is kept.
                inputState = Long.parseLong(userState);
            } catch (Exception e) {
                Logger.error(tag, strings[3] + userState, e);
            }
        }
        // A parsed value that matches no state also leaves storedState UNSET.
        for (RolloutState stateToCheck : RolloutState.values()) {
            if (stateToCheck.getValue() == inputState) {
                storedState = stateToCheck;
                if (flag == 0) break;
            }
            if (flag != 0) break;
        }
        // A log line is written only when the file yielded a token.
        if (userState != null) {
            Logger.info(tag, strings[1] + storedState.getValue());
        }
    }
}
