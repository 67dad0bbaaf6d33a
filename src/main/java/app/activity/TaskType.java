/*
 * Three task kinds, each with an integer code from 1 to 3, plus a lookup list built over all
 * values.
 */
package app.activity;

import enumutil.EntryList;
import enumutil.EntryLists;

public enum TaskType {
        SAVE_LANDSCAPE(1),
        MIGRATION(2),
        RESTORATION(3);

        private final int code;

        private static final EntryList LOOKUP = EntryLists.of(values());

        TaskType(int code) {
            this.code = code;
        }
    }
