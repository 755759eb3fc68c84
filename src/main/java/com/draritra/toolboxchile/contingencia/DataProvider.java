package com.draritra.toolboxchile.contingencia;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.Header;
import com.draritra.toolboxchile.objects.ToaPetitionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Groups the TOA petitions list by state ("1" pending to "6" closed) for the expandable list, and
 * keeps what the last grouping found: how many petitions are in process and the oldest pending one.
 */
public class DataProvider {
    private static final String[] STATES = {"1", "2", "3", "4", "5", "6"};
    private static final String[] TITLES = {"Pendientes", "En proceso", "Suspendidas", "Rechazadas", "Aceptadas", "Cerradas"};
    private static final int[] SHAPES = {R.drawable.shape_state_pending, R.drawable.shape_state_processing,
            R.drawable.shape_state_suspended, R.drawable.shape_state_rejected,
            R.drawable.shape_state_accepted, R.drawable.shape_state_closed};

    private static int petitionsInProcessCount;
    private static ToaPetitionItem oldestItem;

    /**
     * One header per state that has petitions (position = state number), with its petitions
     * oldest first. Petitions of an unknown state are left out.
     */
    public static HashMap<Header, List<ToaPetitionItem>> getInfo(List<ToaPetitionItem> petitions) {
        HashMap<Header, List<ToaPetitionItem>> groups = new HashMap<>();
        petitionsInProcessCount = 0;
        oldestItem = null;
        for (int i = 0; i < STATES.length; i++) {
            List<ToaPetitionItem> items = new ArrayList<>();
            for (ToaPetitionItem item : petitions) {
                if (STATES[i].equals(item.getStatusId()))
                    items.add(item);
            }
            if (items.isEmpty())
                continue;
            // Dates come as "yyyy-MM-dd HH:mm:ss", so text order is time order.
            Collections.sort(items, (a, b) -> a.getOriginalDateTime().compareTo(b.getOriginalDateTime()));
            groups.put(new Header(TITLES[i], SHAPES[i], i + 1), items);
            if (STATES[i].equals("1"))
                oldestItem = items.get(0);
            if (STATES[i].equals("2"))
                petitionsInProcessCount = items.size();
        }
        return groups;
    }

    public static int getPetitionsInProcessCount() {
        return petitionsInProcessCount;
    }

    /** The pending petition with the earliest date in the last grouping, or null. */
    public static ToaPetitionItem getOldestItem() {
        return oldestItem;
    }
}
