/*
 * Part of the stand-in for the game's native engine: the native stand-in hands each call that the
 * game receives (logincallback, buycallback, ...) to record, as well as printing it.
 */
package enginestub;

import java.util.ArrayList;
import java.util.List;

public class EngineLog {
	public static final List<String> calls = new ArrayList<String>();

	public static synchronized void record(String line) {
		calls.add(line);
	}
}
