/*
 * Stand-in for libmks (see MksEngine): serves AppShiftHelper's native commands of the sidebar and of
 * seamless windows. The remote desktop logs each command; a launched app opens a window group with one
 * window, and a closed window (or every window of a group) is reported closed, through NativeCallback's
 * window callbacks as the native code reports them.
 */
package standin.mks;

import com.solbevo.horizon.client.android.appshift.WindowInfo;
import com.solbevo.horizon.client.android.appshift.WindowInfoGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.solbevo.horizon.client.android.appshift.AppShiftHelper")
public class ShadowAppShiftHelper {
    /** The open windows of each group, by group id; each report is made of new objects, as JNI does. */
    private static final Map<Integer, List<Integer>> groups = new LinkedHashMap<>();
    private static final Map<Integer, String> paths = new LinkedHashMap<>();
    private static int nextId = 1;

    // Not named reset: a shadow's method of that name would stand in for AppShiftHelper.reset().
    @Resetter
    public static void forgetWindows() {
        groups.clear();
        paths.clear();
        nextId = 1;
    }

    @Implementation
    protected static void nativeActivateWindow(int groupId, int windowId) {
        MksEngine.receive("activate window " + groupId + "/" + windowId);
    }

    @Implementation
    protected static void nativeLaunchApp(String path) {
        MksEngine.receive("launch app " + path);
        open(path);
    }

    /** A window of the app at path opens, in a group of its own. */
    static void open(String path) {
        int groupId = nextId++;
        int windowId = nextId++;
        groups.put(groupId, new ArrayList<>(List.of(windowId)));
        paths.put(groupId, path);
        MksEngine.callback("nativeCallback_WindowGroupOpen", new WindowInfoGroup[] {group(groupId)}, 1);
        MksEngine.callback("nativeCallback_WindowInfoOpen", new WindowInfo[] {window(groupId, windowId)}, 1);
    }

    /** A window id of -1 closes every window of the group. */
    @Implementation
    protected static void nativeCloseWindow(int groupId, int windowId) {
        MksEngine.receive("close window " + groupId + "/" + windowId);
        List<Integer> open = groups.get(groupId);
        if (open == null) {
            return;
        }
        List<WindowInfo> closed = new ArrayList<>();
        for (Integer id : new ArrayList<>(open)) {
            if (windowId == -1 || id == windowId) {
                open.remove(id);
                closed.add(window(groupId, id));
            }
        }
        MksEngine.callback("nativeCallback_WindowInfoClose", closed.toArray(new WindowInfo[0]), closed.size());
        if (open.isEmpty()) {
            groups.remove(groupId);
            MksEngine.callback("nativeCallback_WindowGroupClose", new WindowInfoGroup[] {group(groupId)}, 1);
        }
    }

    @Implementation
    protected static void nativeOpenFile(String path) {
        MksEngine.receive("open file " + path);
    }

    private static WindowInfoGroup group(int groupId) {
        WindowInfoGroup group = new WindowInfoGroup(groupId);
        group.path = paths.get(groupId);
        group.name = group.path.substring(group.path.lastIndexOf('/') + 1);
        return group;
    }

    private static WindowInfo window(int groupId, int windowId) {
        WindowInfo window = new WindowInfo();
        window.oid = windowId;
        window.groupId = groupId;
        window.title = group(groupId).name;
        return window;
    }
}
