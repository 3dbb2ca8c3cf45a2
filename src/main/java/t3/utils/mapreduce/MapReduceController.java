package t3.utils.mapreduce;

import java.util.Map;

/**
 * Turns map-reduce options into a shell script and back.
 */
public interface MapReduceController {

    /**
     * The script that runs a map-reduce job with the given options. Options named in
     * forcedIntoVars become variables of the script.
     */
    String generateShellCommand(Map<String, Object> runCommandOpts, Map<String, Object> forcedIntoVars);

    /**
     * The options of the map-reduce job that the script runs.
     */
    Map<String, Object> loadFromShellCommand(String script);
}
