package t3.utils.mapreduce;

import java.util.Locale;

/**
 * Holder of the map-reduce output actions.
 */
public class MapReduceOptions {

    /**
     * Output action of a map-reduce job. toString() gives the server's key for the "out" document.
     */
    public enum OutAction {
        INLINE, REPLACE, MERGE, REDUCE;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * @return the action for a server key such as "merge", or null for any other key (e.g. "db")
         */
        public static OutAction fromString(String key) {
            for (OutAction action : values()) {
                if (action.toString().equals(key)) {
                    return action;
                }
            }
            return null;
        }
    }
}
