package testsupport;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The messages the Unity stand-in logged, each as "object.method(message)". */
public final class UnityMessages {
    public static List<String> sent() {
        // A copy in log order, so messages logged later don't change the returned list.
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            out.add(item.msg);
        }
        return out;
    }
}
